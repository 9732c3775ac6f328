/*
 * InterstitialController.preloadDone passes the loaded interstitial to onReceiveAd.
 */
package com.zenvelio.sdk.listener;

import com.zenvelio.sdk.core.InterstitialAd;

public interface InterstitialAdLoadedListener extends AdEventListener {

	public void onReceiveAd(InterstitialAd ad);
}
