package com.zenvelio.sdk.util;

import android.app.Activity;

/**
 * The SDK's shared settings from the app: its code, its activity and the ids of the last ad unit.
 */
public class AppConfig {

	private static AppConfig instance = null;

	public Activity activity;
	public String code;
	public String searchID;
	public String flowID;
	/**
	 * The ad web view's user agent, sent with ad requests.
	 */
	public String userAgent;

	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public void init(Activity activity, String code) {
		this.activity = activity;
		this.code = code;
		Util.init(activity);
	}

	public void setIds(String searchID, String flowID) {
		this.searchID = searchID;
		this.flowID = flowID;
	}
}
