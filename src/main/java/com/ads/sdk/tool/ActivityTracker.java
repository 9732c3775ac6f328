package com.ads.sdk.tool;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.WebSettings;

import com.ads.sdk.download.ReportTask;
import com.ads.sdk.videocache.ReportCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device and app facts gathered when an ad starts (track), read by AdRequestTask and ReportTask.
 * The first track of a process is the start of the SDK: it sets Tool.appContext and sends again
 * the reports that the last run could not send.
 */
public class ActivityTracker {
	/** Where AdRequestTask posts the ad request. Empty, so nowhere, until the app sets it. */
	public static String adRequestUrl = "";
	/** The report address. Empty until the app sets it. */
	public static String trackingUrl = "";

	private static ActivityTracker instance = null;

	public String userAgent = "";
	public String packageName = "";
	public String deviceName;
	public String deviceModel;
	public String deviceBrand;
	public boolean isLimited = false;
	public String carrierName;
	public boolean isFirstLaunch = false;
	public String mobileCountryCode;
	public String mobileNetworkCode;
	public String tagPrefix = "";
	public String language;
	public List<String> categories = new ArrayList<String>();
	public boolean testModeAllowed = false;

	public static synchronized ActivityTracker getInstance() {
		if (instance == null) {
			instance = new ActivityTracker();
		}
		return instance;
	}

	public void track(Activity activity) {
		Context context = activity.getApplicationContext();
		packageName = context.getPackageName();
		tagPrefix = packageName;
		deviceName = Build.DEVICE;
		deviceModel = Build.MODEL;
		deviceBrand = Build.BRAND;
		language = Locale.getDefault().getLanguage();
		try {
			userAgent = WebSettings.getDefaultUserAgent(context);
		} catch (Exception e) {
			userAgent = System.getProperty("http.agent", "");
		}

		if (Tool.appContext != context) {
			Tool.appContext = context;
			SharedPreferences prefs = context.getSharedPreferences("video_sdk_tracker", Context.MODE_PRIVATE);
			isFirstLaunch = !prefs.getBoolean("launched", false);
			prefs.edit().putBoolean("launched", true).apply();
			ReportCache.getInstance().restoreFromPrefs();
			new ReportTask(null).reportLastRecords();
		}
	}
}
