/*
 * Fetches one native ad through the com.zenvelio SDK and hands it to the adapter base as a
 * NativeAdInfo list. load registers the class as "66_native". initAdapter must run before handle,
 * since handle uses the activity and ration it stores. handle starts the SDK, loads a NativeAd for
 * ration.key and routes the result to onAdReturned or onAdFailed.
 */
package com.zalmelix.adview.natives.adapters;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.zalmelix.adview.AdNetworkRegistry;
import com.zalmelix.vglvten.adapters.AdViewAdapter;
import com.zalmelix.adview.manager.AdViewManager;
import com.zalmelix.adview.natives.NativeAdInfo;
import com.zalmelix.adview.util.obj.AdRation;
import com.zenvelio.sdk.AdService;
import com.zenvelio.sdk.core.NativeAd;
import com.zenvelio.sdk.listener.NativeAdLoadedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 顺飞
 * 
 */
public class SuntengAdapter extends AdViewAdapter {

	private NativeAd ad;
	Activity activity;
	String key;

	public SuntengAdapter() {
	}

	public static void load(AdNetworkRegistry registry) {
		try {
			if (Class.forName("com.zenvelio.sdk.AdService") != null) {
				registry.register(SuntengAdapter.networkType() + "_native",
						SuntengAdapter.class);
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	private static int networkType() {
		return 66;
	}

	/**
	 * Returns a list holding exactly one NativeAdInfo, or null if any step throws. For example, a
	 * null icon or logo image makes getUrl throw, so the caller gets null rather than a partial
	 * entry. An empty image list only leaves imageUrl unset; the entry is still added.
	 */
	final List toNativeInfoList(NativeAd nativeAd) {
		List list = new ArrayList();
		try {
			NativeAdInfo info = new NativeAdInfo();
			info.setRation(this.ration);
			info.setOrigin(nativeAd);
			info.setTitle(nativeAd.getTitle());
			info.setIconUrl(nativeAd.getIconImage().getUrl());
			info.setDescription(nativeAd.getDescription());
			List<NativeAd.Image> images = nativeAd.getImages();
			// Only the first image is used; any others are ignored.
			if (images.size() > 0) {
				info.setImageUrl(images.get(0).getUrl());
			}
			info.setAdLogoFlag(nativeAd.getLogoImage().getUrl());
			list.add(info);
		} catch (Exception e) {
			e.printStackTrace();
			list = null;
		}
		return list;
	}

	@Override
	public void handle() {
		super.handle();
		// The SDK is initialised with ration.key2 on every handle call, before the ad is created.
		AdService.init(activity, ration.key2);
		AdService.setDebug(true);
		// A new NativeAd replaces the field on each call.
		ad = new NativeAd(ration.key);
		ad.loadAd(new NativeAdLoadedListener() {

			@Override
			public void onFailedToReceiveAd(String errorMsg, int errorCode) {
				SuntengAdapter.super.onAdFailed(activity, key, ration);
				switch (errorCode) {
				case AdService.CODE_BLANK_RESPONSE:
					Toast.makeText(activity, "原生广告留白", Toast.LENGTH_SHORT).show();
					break;
				case AdService.CODE_BACK_AMOUNT:
					Toast.makeText(activity, "原生广告返量", Toast.LENGTH_SHORT).show();
					break;
				default:
					 Toast.makeText(activity, "原生广告展示失败"+errorCode, Toast.LENGTH_SHORT).show();
					break;
				}
			}

			@Override
			public void onReceiveAd(NativeAd nativeAd) {
				// The list passed on may be null when conversion failed.
				SuntengAdapter.super.onAdReturned(activity, key, ration,
						toNativeInfoList(nativeAd));
			}

		});
	}

	@Override
	public void initAdapter(Context context, AdViewManager adViewManager,
			AdRation ration) {
		super.initAdapter(context, adViewManager, ration);
		this.key = ration.adKey;
		// The activity comes from the context the manager holds for this key, not from the context
		// argument.
		this.activity = (Activity) AdViewManager.getAdRationContext(key);
	}

}
