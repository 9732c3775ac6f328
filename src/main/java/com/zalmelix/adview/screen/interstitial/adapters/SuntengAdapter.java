/*
 * Loads and shows a com.zenvelio interstitial through the adapter base. load registers the class
 * under the "_instl" suffix. initAdapter stores key and activity and starts the SDK; handle then
 * loads an InterstitialAd for ration.key. On receipt the ad is shown at once if the inherited
 * isShow flag is set. Otherwise it waits for showInstl. show attaches a display listener that
 * forwards clicks, closes and displays to the base.
 */
package com.zalmelix.adview.screen.interstitial.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zalmelix.adview.AdNetworkRegistry;
import com.zalmelix.vglvten.adapters.AdViewAdapter;
import com.zalmelix.adview.manager.AdViewManager;
import com.zalmelix.adview.util.AdViewUtil;
import com.zalmelix.adview.util.obj.AdRation;
import com.zenvelio.sdk.Ad;
import com.zenvelio.sdk.AdService;
import com.zenvelio.sdk.core.InterstitialAd;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.InterstitialAdLoadedListener;

/**
 * 顺飞
 * 
 */
public class SuntengAdapter extends AdViewAdapter {

	Activity activity;
	private InterstitialAd interstitialAd;
	String key;
	/**
	 * True from receipt until the ad is shown; it is cleared before each show, so one received ad
	 * is shown at most once.
	 */
	boolean isRecieved = false;

	public SuntengAdapter() {
	}

	public static void load(AdNetworkRegistry registry) {
		try {
			// Probes com.zenvelio.sdk.Ad and registers "85_instl". A missing SDK is ignored
			// silently.
			if (Class.forName("com.zenvelio.sdk.Ad") != null) {
				registry.register(SuntengAdapter.networkType() + "_instl",
						SuntengAdapter.class);
			}
		} catch (ClassNotFoundException e) {
		}

	}

	private static int networkType() {
		return 85;
	}

	@Override
	public void handle() {
		// A new InterstitialAd is created per handle call; show needs this field, so handle must
		// run first.
		interstitialAd = new InterstitialAd(ration.key);
		interstitialAd.loadAd(new InterstitialAdLoadedListener() {

			@Override
			public void onFailedToReceiveAd(String errorMsg, int errorCode) {
				SuntengAdapter.super.onAdFailed(activity, key, ration);
				switch (errorCode) {
				case AdService.CODE_BLANK_RESPONSE:
					Toast.makeText(activity, "插屏留白", Toast.LENGTH_SHORT).show();
					break;
				case AdService.CODE_BACK_AMOUNT:
					Toast.makeText(activity, "插屏返量", Toast.LENGTH_SHORT).show();
					break;
				default:
					 Toast.makeText(activity, "插屏展示失败", Toast.LENGTH_SHORT).show();
					break;
				}
			}

			@Override
			public void onReceiveAd(InterstitialAd ad) {
				// Set before the base is told, so a showInstl call made during onAdRecieved would
				// find the ad ready.
				isRecieved = true;
				SuntengAdapter.super
						.onAdRecieved(activity, key, ration);
				// When isShow is already set, both flags are cleared and the ad is shown now;
				// otherwise showInstl shows it later.
				if (isShow) {
					isRecieved = false;
					isShow = false;
					show();
				}
			}

		});
	}

	@Override
	public void initAdapter(Context context, AdViewManager adViewManager,
			AdRation ration) {
		super.initAdapter(context, adViewManager, ration);
		this.key = ration.adKey;
		this.activity = (Activity) AdViewManager.getAdRationContext(key);
		AdService.init(activity, ration.key2);
		AdService.setDebug(true);
	}

	public void clean() {
	}

	/**
	 * Any exception from showAd, including a null interstitialAd when handle has not run, is
	 * printed and swallowed.
	 */
	public void show() {
		try {
			interstitialAd.showAd(new AdDisplayListener() {

				@Override
				public void onAdClicked(Ad ad) {
					SuntengAdapter.super
							.onAdClick(activity, key, ration);
					Toast.makeText(activity, "插屏点击", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onAdClosed(Ad ad) {
					SuntengAdapter.super
							.onAdClosed(activity, key, ration);
					Toast.makeText(activity, "插屏关闭", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onAdDisplayed(Ad ad) {
					AdViewUtil.logInfo("onAdDisplayed()");
					SuntengAdapter.super
							.onAdDisplyed(activity, key,
									ration);
					Toast.makeText(activity, "插屏展示", Toast.LENGTH_SHORT).show();
				}

			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void showInstl(Context context) {
		try {
			// After one receipt, the first showInstl shows the ad and clears the flag. A second
			// call finds it false and only reaches super.showInstl.
			if (isRecieved) {
				isRecieved = false;
				show();
			}
			// Called whether or not an ad was shown.
			super.showInstl(context);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
