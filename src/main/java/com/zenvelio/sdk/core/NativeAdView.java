package com.zenvelio.sdk.core;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * class NativeAdView
 * the app's own layout of a native ad's content, registered with NativeAd.registerAdView
 */
public class NativeAdView extends RelativeLayout {

	public NativeAdView(Context context) {
		super(context);
	}
}
