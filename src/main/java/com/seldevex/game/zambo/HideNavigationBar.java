/*
 * Puts the window into sticky immersive full screen, hiding the navigation and status bars and
 * laying content out beneath them; below KitKat it does nothing.
 */
package com.seldevex.game.zambo;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class HideNavigationBar 
{
	public static void Enable(View decorView) 
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
		{
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}
}
