/*
 * A splash ad that builds its own view. Loading goes through an anonymous AdController that
 * preloads the ad's image and logo, then tells a SplashAdLoadedListener when that is done.
 * getSplashView shows the loaded ad in a full-screen frame, reports a display on attach, and
 * closes the ad on a main-thread timer. The controller's response must be set, so getSplashView
 * needs a loaded ad and a non-null listener.
 */
package com.zenvelio.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zenvelio.sdk.Ad;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.AdEventListener;
import com.zenvelio.sdk.listener.SplashAdLoadedListener;
import com.zenvelio.sdk.model.AdData;
import com.zenvelio.sdk.model.AdEventReporter;
import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

import java.util.Arrays;
import java.util.List;

/**
 * class SplashAd
 * a full-screen ad: the ad's image (imageUrl) with its logo (clickUrl) in an AdLogoView, shown
 * for refreshInterval seconds (5 when unset)
 */
public class SplashAd implements Ad {

	private String adUnitId;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AdController controller = new AdController(this) {

		@Override
		protected List<String> imageUrls() {
			return Arrays.asList(response.getAd().imageUrl, response.getAd().clickUrl);
		}

		@Override
		public void preloadDone() {
			if (eventListener instanceof SplashAdLoadedListener) {
				((SplashAdLoadedListener) eventListener).onReceiveAd(SplashAd.this);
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
	};

	public SplashAd(String adUnitID) {
		// With exactly three parts, as in 1001-12-7, the first two become AppConfig's ids (1001
		// and 12); any other count only logs a warning and leaves the ids as they were.
		String[] unitIDArray = adUnitID.split("-");
		if (unitIDArray.length != 3) {
			Util.logWarn("SplashAd init adUnitID maybe not right.");
		} else {
			AppConfig.getInstance().setIds(unitIDArray[0], unitIDArray[1]);
		}
		this.adUnitId = adUnitID;
	}

	/**
	 * The view of a loaded ad: displayed once it is on screen, clicked on a tap, closed when its
	 * time runs out.
	 */
	public View getSplashView(final AdDisplayListener listener) {
		// The controller's show runs before the view is built; the drawables read below are the
		// ones the preload kept for imageUrl and clickUrl.
		controller.show(listener);
		final AdData data = controller.response.getAd();
		Context context = Util.appContext;
		FrameLayout view = new FrameLayout(context);
		ImageView image = new ImageView(context);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		image.setImageDrawable(controller.drawables.get(data.imageUrl));
		view.addView(image, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		AdLogoView logo = new AdLogoView(context);
		logo.setImageDrawable(controller.drawables.get(data.clickUrl));
		view.addView(logo, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));

		// One object serves both the timer and the removeCallbacks calls, so that cancelling finds
		// it.
		final Runnable close = new Runnable() {
			@Override
			public void run() {
				new AdEventReporter(controller.response).reportClose();
				listener.onAdClosed(SplashAd.this);
			}
		};
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap cancels the pending close before opening the landing url, so the ad is not
				// closed behind the user.
				mainHandler.removeCallbacks(close);
				controller.handleUrl(data.landingUrl);
			}
		});
		view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
				new AdEventReporter(controller.response).reportDisplay();
				listener.onAdDisplayed(SplashAd.this);
				// Every attach reports a display and schedules a close. A refreshInterval of 3
				// gives 3000 ms, and 0 or less falls back to 5000 ms. The long multiply keeps
				// large intervals from overflowing.
				mainHandler.postDelayed(close, (data.refreshInterval > 0 ? data.refreshInterval : 5) * 1000L);
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Detaching cancels the close, so a removed view never calls onAdClosed.
				mainHandler.removeCallbacks(close);
			}
		});
		return view;
	}

	@Override
	public void loadAd(AdEventListener listener) {
		controller.load(listener);
	}

	@Override
	public boolean isLoaded() {
		return controller.isLoaded();
	}

	@Override
	public AdType getAdType() {
		return AdType.SPLASH;
	}

	@Override
	public int getAdWidth() {
		// The screen size comes from Util.init and is 0 until that runs.
		return Util.screenWidth;
	}

	@Override
	public int getAdHeight() {
		return Util.screenHeight;
	}

	@Override
	public String getAdUnitID() {
		return adUnitId;
	}

	@Override
	public void setAdUnitID(String adUnitID) {
		this.adUnitId = adUnitID;
	}
}
