package com.ads.sdk.api;

import android.app.Activity;

import com.ads.sdk.video.BaseVideoAd;

/**
 * A video ad played full screen in VideoActivity.
 */
public class FullModelVideoAd extends BaseVideoAd {

	public FullModelVideoAd(int placeId) {
		super(placeId, true);
	}

	public void showVideo(Activity activity, VideoAdListener listener) {
		load(activity, listener);
	}
}
