/*
 * Stand-in for the Unity engine's activity, which hosts the game: a plain Activity here.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
