package com.ads.sdk.download;

import android.location.Location;

/**
 * The last location chosen by AdRequestTask, shared by all requests.
 */
public class LocationHelper {
	private static Location cachedLocation = null;

	public static Location getCachedLocation() {
		return cachedLocation;
	}

	public static void setCachedLocation(Location location) {
		cachedLocation = location;
	}

	/**
	 * MobileAdSDK.setLocationEnable is the only switch, so this always allows.
	 */
	public static boolean isLocationAllowed() {
		return true;
	}

	/**
	 * -1: the request carries the coordinates.
	 */
	public static int getLocationMode() {
		return -1;
	}
}
