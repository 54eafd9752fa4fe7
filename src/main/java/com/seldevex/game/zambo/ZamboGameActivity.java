/*
 * Unity game activity that hooks the library wrapper into its lifecycle: it initialises on create,
 * disposes on destroy and forwards activity results. It re-applies immersive mode on every focus
 * change, because the system can bring the bars back.
 */
package com.seldevex.game.zambo;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class ZamboGameActivity extends UnityPlayerNativeActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        NFLibraryWrapper.Init(this);
	}
	
    @Override
    protected void onDestroy()
    {
    	super.onDestroy();

        NFLibraryWrapper.Dispose();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) 
    {
    	super.onWindowFocusChanged(hasFocus);
		HideNavigationBar.Enable(getWindow().getDecorView()); 
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        NFLibraryWrapper.OnActivityResult(requestCode, resultCode, data);
    }
}
