package com.zenvelio.sdk.core;

public class SDKSettings {

	private static boolean debugModel = false;
	private static boolean locationEnabled = false;

	/**
	 * The display ad server's address (ad requests GET it with the ad's query). Empty, so
	 * nothing is reached, until the app sets it.
	 */
	public static String adServerUrl = "";

	public static void setIsDebugModel(boolean enabled) {
		debugModel = enabled;
	}

	public static boolean isDebugModel() {
		return debugModel;
	}

	/**
	 * When enabled, ad requests carry the last known location.
	 */
	public static void setLocationEnabled(boolean enabled) {
		locationEnabled = enabled;
	}

	public static boolean isLocationEnabled() {
		return locationEnabled;
	}
}
