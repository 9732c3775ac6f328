/*
 * SplashAd's controller calls onReceiveAd once preloading is done.
 */
package com.zenvelio.sdk.listener;

import com.zenvelio.sdk.core.SplashAd;

public interface SplashAdLoadedListener extends AdEventListener {

	public void onReceiveAd(SplashAd ad);
}
