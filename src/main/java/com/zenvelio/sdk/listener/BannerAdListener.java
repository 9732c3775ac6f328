package com.zenvelio.sdk.listener;

import com.zenvelio.sdk.core.BannerAdView;

public interface BannerAdListener {

	public void onShowSuccess(BannerAdView bannerAdView);

	public void onShowFailed(BannerAdView bannerAdView, int errorCode);

	/**
	 * A timed refresh has put a new ad in the view.
	 */
	public void onSwitched(BannerAdView bannerAdView);
}
