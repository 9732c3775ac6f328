/*
 * Drives an interstitial ad. Once preloading ends, an InterstitialAdLoadedListener gets the ad,
 * and renderAd loads the first ad's name field as HTML into the view given to setAdView. Showing
 * puts that view in a full-screen dialog on AppConfig's activity. The dialog is made on the first
 * show and reused after that. The displayed flag is reset at each show, so onVisible reports one
 * display per show.
 */
package com.zenvelio.sdk.core;

import android.app.Dialog;
import android.content.DialogInterface;

import com.zenvelio.sdk.listener.InterstitialAdLoadedListener;
import com.zenvelio.sdk.model.AdEventReporter;
import com.zenvelio.sdk.util.AppConfig;

/**
 * class InterstitialController
 * shows the ad's HTML full screen over the app's activity, in one dialog kept for the ad; dismissing
 * it (back) closes the ad. Each show is one display, reported once.
 */
public class InterstitialController extends AdController {

	private InterstitialAdView adView = null;
	private Dialog dialog = null;
	private boolean displayed = false;

	public InterstitialController(InterstitialAd ad) {
		super(ad);
	}

	public void setAdView(InterstitialAdView adView) {
		this.adView = adView;
	}

	@Override
	public void preloadDone() {
		if (eventListener instanceof InterstitialAdLoadedListener) {
			((InterstitialAdLoadedListener) eventListener).onReceiveAd((InterstitialAd) ad);
		}
	}

	@Override
	public void renderAd() {
		adView.loadHtml(response.getAd().name);
	}

	@Override
	protected void showAdView() {
		// Cleared before a reused dialog comes back, so every show reports its own display.
		displayed = false;
		if (dialog != null) {
			dialog.show();
			return;
		}
		dialog = new Dialog(AppConfig.getInstance().activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(adView);
		// Runs on every dismiss, whether from back or from hideAdView, so each close is reported
		// and passed to the display listener.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				new AdEventReporter(response).reportClose();
				if (displayListener != null) {
					displayListener.onAdClosed(ad);
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void hideAdView() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void onVisible() {
		if (displayed) {
			return;
		}
		displayed = true;
		new AdEventReporter(response).reportDisplay();
		if (displayListener != null) {
			displayListener.onAdDisplayed(ad);
		}
	}
}
