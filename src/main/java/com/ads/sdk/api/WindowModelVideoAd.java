package com.ads.sdk.api;

import com.ads.sdk.video.BaseVideoAd;

/**
 * A video ad played in the app's own container, see playInContainer.
 */
public class WindowModelVideoAd extends BaseVideoAd {

	public WindowModelVideoAd(int placeId) {
		super(placeId, false);
	}
}
