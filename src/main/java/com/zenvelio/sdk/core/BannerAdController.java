/*
 * Drives one banner. It shows the BannerAdView, reports displays and closes, and runs a countdown
 * that re-requests the ad. After a display or a fresh response whose ad has a positive priority, a
 * RefreshTimer of priority seconds starts. When the timer ends, it sends a new request through
 * BannerRefreshTask, unless the view is hidden or the screen is locked, and then restarts itself.
 * BannerRequest takes that response, replaces the shared response field, reloads the HTML and
 * notifies the BannerAdListener. hideAdView stops the cycle.
 */
package com.zenvelio.sdk.core;

import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.zenvelio.sdk.Ad;
import com.zenvelio.sdk.AdService;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.BannerAdListener;
import com.zenvelio.sdk.listener.BannerAdLoadedListener;
import com.zenvelio.sdk.model.AdData;
import com.zenvelio.sdk.model.AdEventReporter;
import com.zenvelio.sdk.model.AdRequestParams;
import com.zenvelio.sdk.model.AdResponse;
import com.zenvelio.sdk.model.BannerRefreshTask;
import com.zenvelio.sdk.util.Util;

/**
 * class BannerAdController
 * control how to reload 
 *
 */
public class BannerAdController extends AdController  implements AdDisplayListener , BannerAdLoadedListener{

	private BannerAdView adView ;
	/**
	 * Null while no refresh cycle runs; each method here that starts a timer cancels the previous
	 * one first.
	 */
	RefreshTimer refreshTimer ;
	Handler mainHandler = new Handler(Looper.getMainLooper());
	private BannerAdListener listener = null;
	
	/**
	 * Class RefreshTimer
	 * a timer to auto reload the ad 
	 */	
	class RefreshTimer extends CountDownTimer{

		public RefreshTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
		}
		
		@Override
		public void onFinish() {		
			// Refreshes only when both the view's own flag and its visibility say visible;
			// BannerAdView clears the flag on detach or when it turns INVISIBLE.
			if (adView != null && adView.visible && adView.getVisibility() == View.VISIBLE) {
				ScreenState screenState = ScreenState.getInstance();
				if (screenState.locked) {//in lock screen
					Util.log("LOCK SCREEN");
				} else {
					//refresh this banner ad
					BannerRequest request = new BannerRequest();
					(new BannerRefreshTask(request)).startRequest(new Void[0]);		
					Util.log("Banner  RefreshTimer isVisible = " + adView.getVisibility());
				}
			}else {
				Util.log("Banner INVISIABLE!");
			}					
			// The timer restarts for the same duration in every case, so the check repeats every
			// priority seconds until it is cancelled by hideAdView or by a new display or
			// response.
			start();	
		}	
	}

	/**
	 * Constructor
	 * @param ad : the ad that couple with the controller
	 */
	public BannerAdController(Ad ad) {
		super(ad);
	}
	
	@Override
	public void preloadDone() {
		Util.log("AdController preloadDone " + eventListener);
		// Only a BannerAdLoadedListener that is paired with a BannerAd is told of the finished
		// load.
		if( eventListener != null && eventListener instanceof BannerAdLoadedListener && ad instanceof BannerAd) {	
			((BannerAdLoadedListener)eventListener).onReceiveAd((BannerAd)ad);
		}
	}
	
	@Override
	protected void showAdView() {
		if(adView != null) {
			adView.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void hideAdView() {
		if(adView != null) {
			adView.setVisibility(View.GONE);
		}
		
		if (refreshTimer != null) {
			refreshTimer.cancel();
			// Clearing the field ends the refresh cycle; a later display or response starts a new
			// one.
			refreshTimer = null;
		}
	}

	@Override
	public void renderAd() {
		if ( adView != null && response != null ) {
			// The ad's name field carries the HTML markup that is loaded into the web view.
			adView.loadHtml(response.getAd().name);
		}
	}

	/**
	 * set the BannerAdView
	 * @param adView : 
	 */
	public void setAdView(BannerAdView adView) {
		this.adView = adView;
	}

	/**
	 * send ad request report
	 */
	private void reportRequest() {
		new AdEventReporter(response).reportDisplay();
	}
	
	@Override
	public void  onAdDisplayed(Ad ad) {
		Util.log("Banner onAdDisplayed");
		reportRequest();
		if (refreshTimer != null) {
			Util.logWarn("mRefreshTimer.cancel() ");
			refreshTimer.cancel();
			refreshTimer = null;
		}
		
		if ( response!= null && response.getAd() != null && response.getAd().priority > 0) {
			// Priority counts seconds: a priority of 30 gives a 30000 ms countdown, whose
			// one-second ticks do nothing.
			refreshTimer = new RefreshTimer(response.getAd().priority*1000, 1000L);
			refreshTimer.start();
		}
	}

	@Override
	public void onAdClicked(Ad ad) {
		Util.log("Banner onAdClicked");
	}

	@Override
	public void onAdClosed(Ad ad) {
		Util.log("Banner onAdClosed");
		new AdEventReporter(response).reportClose();
	}

	@Override
	public void onReceiveAd(final BannerAd ad) {
		Util.log("onReceiveAd onReceiveAd");
		// Shows the ad with the stored display listener and tells the BannerAdListener. It then
		// posts onAdDisplayed to the main thread, so the display report and the timer start run in
		// a later message.
		show(displayListener);
		if (listener != null) {
			listener.onShowSuccess(adView);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				onAdDisplayed(ad);
			}
		});
	}

	/**
	 * set the BannerAdListener
	 * @param listener
	 */
	public void setAdListener(BannerAdListener listener) {
		this.listener = listener;
	}

	@Override
	public void onFailedToReceiveAd(String msg, int code) {
		Util.log("onFailedToReceiveAd onAdNotDisplayed , error code:" + code);
		if (listener != null) {
			listener.onShowFailed(adView, code);
		}
	}

	/**
	 * Class BannerRequest
	 * use for send the ad request
	 */
	public class BannerRequest implements AdRequestListener{
		
		@Override
		public void onRequestFailed(BannerRefreshTask task, int resultCode) {
			Util.log("Banner refresh failed , result code :" + resultCode);
		}
		
		@Override
		public void onReceiveResponse(AdResponse adResponse) {
			Util.log("BannerRequest onReceiveResponse ");
			// Replaces the controller's shared response, so renderAd, the reports and the next
			// timer all use the refreshed ad.
			response = adResponse;
			
			if (refreshTimer != null) {
				Util.logWarn("mRefreshTimer.cancel() ");
				refreshTimer.cancel();
				refreshTimer = null;
			}
			
			if ( response!= null && response.getAd() != null && response.getAd().priority > 0) {
				refreshTimer = new RefreshTimer(response.getAd().priority*1000, 1000L);
				refreshTimer.start();
			}
						
			// An empty ad list leaves the previous ad on screen. Status 1 and 2 become failure
			// codes that onRequestFailed only logs, and other statuses are ignored.
			if (adResponse != null && adResponse.getAds().size() > 0) {
				if (adView != null) {
					AdData adData = response.getAd();
					if (adData != null) {
						adView.loadHtml(adData.name);
						reportRequest();
					}
				}
				if (listener != null) {
					// Called for any non-empty list, even when the view or the ad data is missing.
					listener.onSwitched(adView);
				}
			} else {
				switch (adResponse.getStatus()) {
				case 1:
					onRequestFailed(null, AdService.CODE_BLANK_RESPONSE);
					break;
				case 2:
					onRequestFailed(null, AdService.CODE_BACK_AMOUNT);
					break;
				default:
					break;
				}
			}
		}

		@Override
		public AdRequestParams getRequestParams() {
			AdRequestParams params = new AdRequestParams(Util.appContext);
			// The bid is the third dash-separated part of the unit ID, parsed as a number; for
			// "2-38-50" it is 50.
			params.setBid(Integer.parseInt(ad.getAdUnitID().split("-")[2]));
			params.setAdType(ad.getAdType());
			params.setWidth(ad.getAdWidth());
			params.setHeight(ad.getAdHeight());
			return params;
		}
		
	}
}
