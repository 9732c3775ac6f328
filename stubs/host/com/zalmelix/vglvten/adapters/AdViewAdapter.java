package com.zalmelix.vglvten.adapters;

import android.content.Context;

import com.zalmelix.adview.manager.AdViewManager;
import com.zalmelix.adview.util.AdViewUtil;
import com.zalmelix.adview.util.obj.AdRation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad-aggregation host's adapter base class. The host makes an adapter, calls
 * initAdapter and handle (and showInstl to show); the adapter reports back through the on...
 * callbacks, which this stand-in prints and keeps in reports, in order.
 */
public abstract class AdViewAdapter {

	public static final List<String> reports = new ArrayList<String>();

	protected AdRation ration;
	protected WeakReference<AdViewManager> adViewManagerReference;
	/** Set by the host when it asked to show before the ad arrived. */
	public boolean isShow = false;

	public void initAdapter(Context context, AdViewManager adViewManager, AdRation ration) {
		this.ration = ration;
		this.adViewManagerReference = new WeakReference<AdViewManager>(adViewManager);
	}

	public void handle() {
	}

	public void showInstl(Context context) {
	}

	private void report(String event, String key) {
		AdViewUtil.logInfo(event + " " + key);
		reports.add(event + " " + key);
	}

	public void onAdFailed(Context context, String key, AdRation ration) {
		report("onAdFailed", key);
	}

	public void onAdReturned(Context context, String key, AdRation ration, List list) {
		report("onAdReturned " + list, key);
	}

	public void onAdRecieved(Context context, String key, AdRation ration) {
		report("onAdRecieved", key);
	}

	public void onAdReady(Context context, String key, AdRation ration) {
		report("onAdReady", key);
	}

	public void onAdRotated(Context context, String key, AdRation ration) {
		report("onAdRotated", key);
	}

	public void onAdDisplyed(Context context, String key, AdRation ration) {
		report("onAdDisplyed", key);
	}

	public void onAdClick(Context context, String key, AdRation ration) {
		report("onAdClick", key);
	}

	public void onAdClosed(Context context, String key, AdRation ration) {
		report("onAdClosed", key);
	}

	public void onAdStartPlay(Context context, String key, AdRation ration) {
		report("onAdStartPlay", key);
	}

	public void onAdEndPlay(Context context, String key, AdRation ration, boolean complete) {
		report("onAdEndPlay " + complete, key);
	}
}
