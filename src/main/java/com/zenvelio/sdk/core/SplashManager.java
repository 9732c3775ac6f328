package com.zenvelio.sdk.core;

import com.zenvelio.sdk.listener.SplashAdLoadedListener;

/**
 * class SplashManager
 * loads splash ads for the app
 */
public class SplashManager {

	private static SplashManager instance = null;

	public static synchronized SplashManager getIns() {
		if (instance == null) {
			instance = new SplashManager();
		}
		return instance;
	}

	/**
	 * Loads a new SplashAd for the ad unit ("a-b-c", c the slot); the listener gets it when loaded.
	 */
	public void loadAd(String adUnitID, SplashAdLoadedListener listener) {
		new SplashAd(adUnitID).loadAd(listener);
	}
}
