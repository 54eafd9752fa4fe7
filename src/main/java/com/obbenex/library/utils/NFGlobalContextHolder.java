package com.obbenex.library.utils;

import android.app.Activity;
import android.content.Context;

/**
 * Holds the game's main activity and the application context for the library's classes.
 */
public class NFGlobalContextHolder {
	private static Activity mainActivity = null;
	private static Context globalContext = null;

	public static void setMainActivity(Activity activity) {
		mainActivity = activity;
		globalContext = activity.getApplicationContext();
	}

	public static Activity getMainActivity() {
		return mainActivity;
	}

	public static Context getGlobalContext() {
		return globalContext;
	}
}
