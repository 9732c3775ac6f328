package com.zenvelio.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zenvelio.sdk.util.Util;

/**
 * Hears the system's package-added broadcasts and logs each installed package.
 */
public class InstallReceiver extends BroadcastReceiver {

	private static Context registered = null;

	/**
	 * Registers once for each context; a repeated AdService.init adds no second receiver.
	 */
	public static void register(Context context) {
		if (registered == context) {
			return;
		}
		registered = context;
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		filter.addDataScheme("package");
		context.registerReceiver(new InstallReceiver(), filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Util.log("InstallReceiver installed " + intent.getData().getSchemeSpecificPart());
	}
}
