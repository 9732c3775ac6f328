package com.zalmelix.adview.manager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.zalmelix.adview.util.obj.AdRation;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad-aggregation host's manager of one ad place: the context the place lives
 * in and the view its banners go into, looked up by the place's key.
 */
public class AdViewManager {

	private static final Map<String, AdViewManager> managers = new HashMap<String, AdViewManager>();

	private final Context context;
	private final ViewGroup view;

	public AdViewManager(String key, Context context, ViewGroup view) {
		this.context = context;
		this.view = view;
		managers.put(key, this);
	}

	public static Context getAdRationContext(String key) {
		AdViewManager manager = managers.get(key);
		return manager == null ? null : manager.context;
	}

	public static ViewGroup getView(AdViewManager manager, String key) {
		return manager.view;
	}

	public static void pushSubView(ViewGroup view, View subView, AdRation ration) {
		view.removeAllViews();
		view.addView(subView);
	}
}
