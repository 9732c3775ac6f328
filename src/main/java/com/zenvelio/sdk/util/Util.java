/*
 * Static SDK state and helpers: the application context and screen size set by init, logging that
 * prints only in debug mode, and conversion from dp to pixels.
 */
package com.zenvelio.sdk.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.zenvelio.sdk.core.SDKSettings;

public class Util {

	private static final String TAG = "ZenvelioSDK";

	public static Context context;
	public static Context appContext;
	public static int screenWidth;
	public static int screenHeight;

	/**
	 * Takes the application context and the screen size in pixels from the app's activity.
	 */
	public static void init(Activity activity) {
		appContext = activity.getApplicationContext();
		// context also starts as the application context; ScreenState listens through it.
		context = appContext;
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
	}

	/**
	 * The log methods print only in debug mode (AdService.setDebug).
	 */
	public static void log(String msg) {
		if (SDKSettings.isDebugModel()) {
			Log.d(TAG, msg);
		}
	}

	public static void logWarn(String msg) {
		if (SDKSettings.isDebugModel()) {
			Log.w(TAG, msg);
		}
	}

	public static void logError(String msg) {
		if (SDKSettings.isDebugModel()) {
			Log.e(TAG, msg);
		}
	}

	public static int dpToPx(Context context, float dp) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5F);
	}
}
