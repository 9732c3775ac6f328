/*
 * Base class for ad formats that fetch one ad response and show it through a subclass's view. load
 * hands a LoadRequest to a BannerRefreshTask. A response with ads is stored, the controller is
 * marked loaded, and the images from imageUrls are downloaded on a worker thread before
 * preloadDone runs on the main thread. show renders the ad only once it is loaded, and handleUrl
 * turns a tap into an opened link, a click report and a listener call.
 */
package com.zenvelio.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zenvelio.sdk.Ad;
import com.zenvelio.sdk.AdService;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.AdEventListener;
import com.zenvelio.sdk.model.AdEventReporter;
import com.zenvelio.sdk.model.AdRequestParams;
import com.zenvelio.sdk.model.AdResponse;
import com.zenvelio.sdk.model.BannerRefreshTask;
import com.zenvelio.sdk.util.Util;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * class AdController
 * loads an ad from the ad server and shows it through the subclass's view
 */
public abstract class AdController implements AdWebListener {

	protected Ad ad;
	protected AdEventListener eventListener = null;
	protected AdDisplayListener displayListener = null;
	protected AdResponse response = null;
	protected Context context = null;
	/**
	 * Images preloaded with the ad, by URL.
	 */
	protected final Map<String, Drawable> drawables = new HashMap<String, Drawable>();
	/**
	 * Turns true as soon as a non-empty response is stored, before image preloading ends, so show
	 * can render before preloadDone runs.
	 */
	private boolean loaded = false;
	/**
	 * Main-looper handler that brings preloadDone back to the UI thread from the download thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AdController(Ad ad) {
		this.ad = ad;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Requests an ad; once it and its images (imageUrls) are in, preloadDone tells the listener.
	 * No ads gives onFailedToReceiveAd with 201 for status 1, 202 for status 2.
	 */
	public void load(AdEventListener listener) {
		eventListener = listener;
		new BannerRefreshTask(new LoadRequest()).startRequest();
	}

	/**
	 * Keeps the listener; a loaded ad is rendered and shown at once.
	 */
	public void show(AdDisplayListener listener) {
		displayListener = listener;
		// Before the ad is loaded, only the listener is kept; show does not display the ad later
		// by itself.
		if (loaded) {
			renderAd();
			showAdView();
		}
	}

	public abstract void preloadDone();

	public abstract void renderAd();

	protected abstract void showAdView();

	protected abstract void hideAdView();

	/**
	 * The image URLs to fetch before preloadDone; none by default.
	 */
	protected List<String> imageUrls() {
		return new ArrayList<String>();
	}

	@Override
	public Object getJsData() {
		return (response != null) ? response.getAdJson() : new JSONObject();
	}

	@Override
	public boolean isInterstitial() {
		return ad.getAdType() == AdType.INTERSTITIAL;
	}

	/**
	 * A tap: opens the landing page, reports the click and tells the display listener.
	 */
	@Override
	public void handleUrl(String url) {
		Util.log("AdController handleUrl " + url);
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed to start an activity from a non-Activity context, such as the application-context
		// fallback.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			((context != null) ? context : Util.appContext).startActivity(intent);
		} catch (Exception e) {
			Util.logWarn("AdController cannot open " + url);
		}
		// The click is reported and the listener told even if no activity could open the URL.
		new AdEventReporter(response).reportClick();
		if (displayListener != null) {
			displayListener.onAdClicked(ad);
		}
	}

	@Override
	public void onVisible() {
	}

	@Override
	public void onInvisible() {
	}

	private void preload() {
		// The list is taken once on the calling thread; the worker then fetches each URL in turn.
		final List<String> urls = imageUrls();
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : urls) {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						drawables.put(url, Drawable.createFromStream(conn.getInputStream(), url));
						conn.disconnect();
					} catch (Exception e) {
						Util.logWarn("AdController image failed " + url);
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						preloadDone();
					}
				});
			}
		}).start();
	}

	private class LoadRequest implements AdRequestListener {

		@Override
		public void onRequestFailed(BannerRefreshTask task, int resultCode) {
			Util.logWarn("AdController load failed, code " + resultCode);
			if (eventListener != null) {
				eventListener.onFailedToReceiveAd("ad request failed", resultCode);
			}
		}

		@Override
		public void onReceiveResponse(AdResponse adResponse) {
			if (adResponse.getAds().isEmpty()) {
				int status = adResponse.getStatus();
				// An empty ad list is treated as a failure with no task: status 1 maps to
				// CODE_BLANK_RESPONSE, 2 to CODE_BACK_AMOUNT and any other status to
				// CODE_UNKNOWN_ERROR.
				onRequestFailed(null, status == 1 ? AdService.CODE_BLANK_RESPONSE
						: status == 2 ? AdService.CODE_BACK_AMOUNT : AdService.CODE_UNKNOWN_ERROR);
				return;
			}
			response = adResponse;
			loaded = true;
			preload();
		}

		@Override
		public AdRequestParams getRequestParams() {
			AdRequestParams params = new AdRequestParams(Util.appContext);
			// The ad unit ID needs at least three dash-separated parts, with an integer as the
			// third; for "x-y-42" the bid is 42.
			params.setBid(Integer.parseInt(ad.getAdUnitID().split("-")[2]));
			params.setAdType(ad.getAdType());
			params.setWidth(ad.getAdWidth());
			params.setHeight(ad.getAdHeight());
			return params;
		}
	}
}
