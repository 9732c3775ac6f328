/*
 * Wraps a com.zenvelio BannerAdView as a banner adapter. load registers the class as "81_banner".
 * initAdapter starts the SDK and builds the banner with this object as its listener. The SDK then
 * calls onShowFailed or onShowSuccess. onShowSuccess hands the banner view to the AdViewManager
 * and reports each stage to the AdViewAdapter base, keyed by ration.adKey.
 */
package com.zalmelix.adview.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zalmelix.adview.AdNetworkRegistry;
import com.zalmelix.vglvten.adapters.AdViewAdapter;
import com.zalmelix.adview.manager.AdViewManager;
import com.zalmelix.adview.util.AdViewUtil;
import com.zalmelix.adview.util.obj.AdRation;
import com.zenvelio.sdk.AdService;
import com.zenvelio.sdk.core.BannerAdView;
import com.zenvelio.sdk.listener.BannerAdListener;

/**
 * 顺飞
 * 
 */
public class SuntengAdapter extends AdViewAdapter implements BannerAdListener {

	/**
	 * Set in initAdapter by casting the given Context, so that context must be an Activity or the
	 * cast throws ClassCastException.
	 */
	private Activity activity;
	BannerAdView bannerAdView;
	private String key;

	public SuntengAdapter() {
	}

	public static void load(AdNetworkRegistry registry) {
		try {
			if (Class.forName("com.zenvelio.sdk.AdService") != null) {
				// Registry key is networkType() plus a suffix, i.e. "81_banner"; a
				// ClassNotFoundException is printed and nothing is registered.
				registry.register(SuntengAdapter.networkType() + "_banner",
						SuntengAdapter.class);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	private static int networkType() {
		return 81;
	}

	public void clean() {
	}

	@Override
	public void handle() {
		AdViewUtil.logInfo("Into ShunFei");
		AdViewManager adViewManager = adViewManagerReference.get();

		if (null == adViewManager || null != activity) {
			return;
		}
	}

	@Override
	public void initAdapter(Context context,AdViewManager adViewManager, AdRation ration) {
		super.initAdapter(context,adViewManager, ration);
		this.key = ration.adKey;
		this.activity = (Activity)context;
		// The SDK is initialised with ration.key2 before the banner is created with ration.key.
		AdService.init(activity,  ration.key2);
		AdService.setDebug(true);
		// The banner is always requested at a fixed 1080 by 200 size.
		bannerAdView = new BannerAdView(activity, ration.key,1080, 200);
		// Makes the SDK report results to onShowSuccess and onShowFailed below.
		bannerAdView.setAdListener(this);
	}

	@Override
	public void onSwitched(BannerAdView bannerAdView) {
	}

	@Override
	public void onShowFailed(BannerAdView bannerAdView, int errorCode) {
		AdViewUtil.logInfo("onShowFailed, errorMsg="+ errorCode);
		// Failure is reported to the base first; then one toast is chosen by error code, with a
		// generic message for any code not matched.
		super.onAdFailed(activity, key, ration);
		switch (errorCode) {
		case AdService.CODE_BLANK_RESPONSE:
			   Toast.makeText(activity, "banner留白", Toast.LENGTH_SHORT).show();
			break;
		case AdService.CODE_BACK_AMOUNT:
			   Toast.makeText(activity, "banner返量", Toast.LENGTH_SHORT).show();
			break;
		default:
			 Toast.makeText(activity, "banner展示失败", Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onShowSuccess(BannerAdView bannerAdView) {
		AdViewManager adViewManager = adViewManagerReference.get();
		// When the manager reference yields null, nothing is reported or shown.
		if (null != adViewManager) {
			AdViewUtil.logInfo("onShowSuccess");
			// Order: ready, then the banner is pushed into the manager's view for key, then
			// rotated and displayed are reported.
			super.onAdReady(activity, key, ration);
			adViewManager.pushSubView(adViewManager.getView(
					adViewManager, key), bannerAdView, ration);
			super.onAdRotated(activity, key, ration);
			super.onAdDisplyed(activity, key, ration);
		}
	}


}
