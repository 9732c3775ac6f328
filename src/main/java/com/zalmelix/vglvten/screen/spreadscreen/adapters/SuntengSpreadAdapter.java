/*
 * Shows a com.zenvelio splash ad in a full-screen PopupWindow over the current activity. load
 * registers the class under the "_spread" suffix. initAdapter keeps ration.adKey and the context,
 * cast to Activity. handle starts the SDK and asks the SplashManager singleton for an ad for
 * ration.key. A loaded ad's view is wrapped in the popup. The display listener reports received
 * and displayed together, and dismisses the popup on click or close. Failures are logged, reported
 * to the base and toasted by error code.
 */
package com.zalmelix.vglvten.screen.spreadscreen.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zalmelix.adview.AdNetworkRegistry;
import com.zalmelix.vglvten.adapters.AdViewAdapter;
import com.zalmelix.adview.manager.AdViewManager;
import com.zalmelix.adview.util.AdViewUtil;
import com.zalmelix.adview.util.obj.AdRation;
import com.zenvelio.sdk.Ad;
import com.zenvelio.sdk.AdService;
import com.zenvelio.sdk.core.SplashAd;
import com.zenvelio.sdk.core.SplashManager;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.SplashAdLoadedListener;

/**
 * 顺飞
 * 
 */
public class SuntengSpreadAdapter extends AdViewAdapter {

	Activity activity;
	String key;
    /**
     * Assigned only after the splash view is built. The click and close callbacks are created
     * before that assignment, so they read this field when they fire.
     */
    PopupWindow mPopupWindow;
	
	public SuntengSpreadAdapter() {
	}

	public  static void load(AdNetworkRegistry registry) {
		try {
			if (Class.forName("com.zenvelio.sdk.Ad") != null) {
				// Registered as "82_spread" only when com.zenvelio.sdk.Ad loads.
				registry.register(SuntengSpreadAdapter.networkType() + "_spread",
	    				SuntengSpreadAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}

	}


	private static int networkType() {
		return 82;
	}

	public void handle() {
		super.handle();
		// With no activity, failure is reported and the SDK is never touched.
		if(activity==null){super.onAdFailed(activity, key, ration); return;}
		AdService.init(activity, ration.key2);
		AdService.setDebug(true);
		// The request is keyed by ration.key; the SDK was initialised just above with ration.key2.
		SplashManager.getIns().loadAd(ration.key, new SplashAdLoadedListener() {
			@Override
			public void onReceiveAd(SplashAd splashAd) {
				 // A received but not loaded ad leads to no callback to the base at all, neither
				 // success nor failure.
				 if (splashAd.isLoaded()) {

                     View splashView = splashAd.getSplashView(new AdDisplayListener() {
						@Override
                         public void onAdDisplayed(Ad ad) {
                        	 AdViewUtil.logInfo("onAdPresent");
                             // Receipt is reported only when the splash is actually displayed,
                             // immediately followed by the display report.
                             SuntengSpreadAdapter.super.onAdRecieved(activity, key, ration);
 							 SuntengSpreadAdapter.super.onAdDisplyed(activity, key, ration);
 							 Toast.makeText(activity, "开屏显示了", Toast.LENGTH_SHORT).show();
                         }

                         @Override
                         public void onAdClicked(Ad ad) {
                        	 AdViewUtil.logInfo("onAdClicked");
							 SuntengSpreadAdapter.super.onAdClick(activity, key, ration);
							 Toast.makeText(activity, "开屏被点击", Toast.LENGTH_SHORT).show();
                             // The popup is dismissed after the base has been told of the click.
                             mPopupWindow.dismiss();
                         }

                         @Override
                         public void onAdClosed(Ad ad) {
                        	 AdViewUtil.logInfo("onAdDismissed");
							 SuntengSpreadAdapter.super.onAdClosed(activity, key, ration);
							 Toast.makeText(activity, "开屏关闭", Toast.LENGTH_SHORT).show();
                             mPopupWindow.dismiss();
                         }
                     });
					 
					 // MATCH_PARENT in both directions with focus set, so the popup covers the
					 // window and takes input until dismissed.
					 mPopupWindow = new PopupWindow(splashView, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT,true);
					 mPopupWindow.setTouchable(true);
					 mPopupWindow.setOutsideTouchable(true);
					 mPopupWindow.setFocusable(true);
					 // Anchored to the activity's decor view, centred with zero offset; the
					 // activity must have a window attached for this to show.
					 mPopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
				 }					
			}

			@Override
			public void onFailedToReceiveAd(String errorMsg, int errorCode) {
				AdViewUtil.logInfo("onFailedToReceiveAd, errorCode: "+ errorCode);
				// Failure is reported before the toast; codes other than the two named ones get
				// the generic message.
				SuntengSpreadAdapter.super.onAdFailed(activity, key, ration);
				switch (errorCode) {
				case AdService.CODE_BLANK_RESPONSE:
					Toast.makeText(activity, "开屏留白", Toast.LENGTH_SHORT).show();
					break;
				case AdService.CODE_BACK_AMOUNT:
					Toast.makeText(activity, "开屏返量", Toast.LENGTH_SHORT).show();
					break;
				default:
					 Toast.makeText(activity, "开屏展示失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}

			
		});
	}

	@Override
	public void initAdapter(Context context,AdViewManager adViewManager,
			AdRation ration) {
		super.initAdapter(context,adViewManager, ration);
		this.key = ration.adKey;
		// The context must be an Activity, or the cast throws ClassCastException.
		this.activity = (Activity)context;
	}
	
}
