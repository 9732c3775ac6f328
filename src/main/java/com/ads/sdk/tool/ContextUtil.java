/*
 * Maps any context to its application context.
 */
package com.ads.sdk.tool;

import android.content.Context;

public class ContextUtil {

	public static Context getContext(Context context) {
		return context.getApplicationContext();
	}
}
