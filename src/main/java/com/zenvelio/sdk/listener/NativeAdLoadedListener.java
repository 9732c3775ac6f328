/*
 * NativeController.preloadDone passes the loaded native ad to onReceiveAd.
 */
package com.zenvelio.sdk.listener;

import com.zenvelio.sdk.core.NativeAd;

public interface NativeAdLoadedListener extends AdEventListener {

	public void onReceiveAd(NativeAd ad);
}
