/*
 * Serves a loaded native ad's content to the app. Each getter goes through data(), which throws
 * AdException until the ad is loaded, and maps one AdData field to a title, text, button or image.
 * Images wrap drawables kept by the controller, so they only carry a picture when preloading
 * fetched it. Rendering, showing and hiding do nothing here; the app lays out its own NativeAdView
 * and reports attach and click to this controller.
 */
package com.zenvelio.sdk.core;

import android.graphics.drawable.Drawable;

import com.zenvelio.sdk.listener.NativeAdLoadedListener;
import com.zenvelio.sdk.model.AdData;
import com.zenvelio.sdk.model.AdEventReporter;
import com.zenvelio.sdk.util.AdException;

import java.util.ArrayList;
import java.util.List;

/**
 * class NativeController
 * the native content comes from AdData: title = name, description = url, icon = imageUrl,
 * images = urls, logo = clickUrl, button text = packageName; timestamp is the expiry time (ms).
 */
public class NativeController extends AdController {

	private NativeAdView adView = null;
	private boolean displayed = false;

	public NativeController(NativeAd ad) {
		super(ad);
	}

	public void setAdView(NativeAdView adView) {
		this.adView = adView;
	}

	private AdData data() throws AdException {
		if (!isLoaded()) {
			throw new AdException("NativeAd is not loaded.");
		}
		return response.getAd();
	}

	public String getTitle() throws AdException {
		return data().name;
	}

	public String getDescription() throws AdException {
		return data().url;
	}

	public String getButtonContent() throws AdException {
		return data().packageName;
	}

	public NativeAd.Image getIconImage() throws AdException {
		return image(data().imageUrl);
	}

	public NativeAd.Image getLogoImage() throws AdException {
		return image(data().clickUrl);
	}

	public List<NativeAd.Image> getImages() throws AdException {
		List<NativeAd.Image> images = new ArrayList<NativeAd.Image>();
		for (String url : data().urls) {
			images.add(image(url));
		}
		return images;
	}

	/**
	 * 0 for a loaded ad still in time, 1 for an expired one.
	 */
	public int getAdState() throws AdException {
		// Called only for its throw, so an unloaded ad fails here instead of reading as expired.
		data();
		return isExpired() ? 1 : 0;
	}

	/**
	 * An ad not loaded counts as expired.
	 */
	public boolean isExpired() {
		// timestamp is compared in milliseconds: with timestamp 1000 and a clock at 1500, the ad
		// is expired and getAdState returns 1.
		return response == null || response.getAd().timestamp < System.currentTimeMillis();
	}

	/**
	 * The ad is on screen: its display is reported once.
	 */
	public void onAttachedToWindow() {
		// displayed is never reset, so one controller reports at most one display.
		if (isLoaded() && !displayed) {
			displayed = true;
			new AdEventReporter(response).reportDisplay();
		}
	}

	public void onClickAd() {
		handleUrl(response.getAd().landingUrl);
	}

	@Override
	protected List<String> imageUrls() {
		List<String> urls = new ArrayList<String>();
		// Without preloading the list is empty; with it, the order is the images, then the icon,
		// then the logo.
		if (((NativeAd) ad).isPreloadImageResource()) {
			AdData data = response.getAd();
			urls.addAll(data.urls);
			urls.add(data.imageUrl);
			urls.add(data.clickUrl);
		}
		return urls;
	}

	@Override
	public void preloadDone() {
		if (eventListener instanceof NativeAdLoadedListener) {
			((NativeAdLoadedListener) eventListener).onReceiveAd((NativeAd) ad);
		}
	}

	@Override
	public void renderAd() {
	}

	@Override
	protected void showAdView() {
	}

	@Override
	protected void hideAdView() {
	}

	/**
	 * A null url yields a null Image; a url with no kept drawable yields an Image with a null
	 * drawable and a size of 0 by 0.
	 */
	private NativeAd.Image image(final String url) {
		if (url == null) {
			return null;
		}
		final Drawable drawable = drawables.get(url);
		return new NativeAd.Image() {
			@Override
			public String getUrl() {
				return url;
			}

			@Override
			public Drawable getDrawable() {
				return drawable;
			}

			@Override
			public int getWidth() {
				return (drawable != null) ? drawable.getIntrinsicWidth() : 0;
			}

			@Override
			public int getHeight() {
				return (drawable != null) ? drawable.getIntrinsicHeight() : 0;
			}
		};
	}
}
