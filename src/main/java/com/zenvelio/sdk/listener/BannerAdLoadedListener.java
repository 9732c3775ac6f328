/*
 * Load listener whose success callback hands over the loaded banner ad.
 */
package com.zenvelio.sdk.listener;

import com.zenvelio.sdk.core.BannerAd;

public interface BannerAdLoadedListener extends AdEventListener {

	public void onReceiveAd(BannerAd ad);
}
