package com.zenvelio.sdk.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvelio.sdk.util.Util;

/**
 * Follows the system's screen broadcasts: locked from screen off until the user is present.
 */
public class ScreenState {

	private static ScreenState instance = null;

	public boolean locked = false;
	private Context context = null;

	public static synchronized ScreenState getInstance() {
		if (instance == null) {
			instance = new ScreenState();
		}
		return instance;
	}

	/**
	 * Listens through Util.context, once for each context.
	 */
	public void start() {
		if (context == Util.context) {
			return;
		}
		context = Util.context;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				locked = Intent.ACTION_SCREEN_OFF.equals(intent.getAction());
				Util.log("ScreenState locked = " + locked);
			}
		}, filter);
	}
}
