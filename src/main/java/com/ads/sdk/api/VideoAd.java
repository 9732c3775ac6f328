/*
 * Contract for a video ad placement: onResume and onPause hooks, loading with a VideoAdListener,
 * pre-downloading or checking for a video with a VideoAdRequestListener, and playing either a
 * prepared video or one inside a given RelativeLayout.
 */
package com.ads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

public interface VideoAd {
	public void onResume();

	public void onPause();

	public void load(Context context,VideoAdListener adListener);
	
	public void preDownloadResource(Activity context,
									VideoAdRequestListener listener, boolean isMobileNetEnabled);

	
	public void  isHaveVideo(Activity context,
							 VideoAdRequestListener listener);

	public void playAlreadyPreparedVideo();

	public void playInContainer(Activity context, RelativeLayout container, VideoAdListener listener);

}
