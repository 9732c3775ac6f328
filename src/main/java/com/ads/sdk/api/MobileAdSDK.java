/*
 * Static entry point for the SDK: initSDKWithPublishedID splits the ad unit ID and stores its
 * parts and the app secret in SdkConfig, the setters hold process-wide flags, and the create
 * methods return video ads from one lazily built AdManager. AdRequestTask reads isDebug,
 * isLocationEnable and the SdkConfig values when it builds a request, so these need to be set
 * before ads are requested. Without an app id, the request body cannot be built and the request
 * fails.
 */
package com.ads.sdk.api;

import android.os.Build;
import android.text.TextUtils;

import com.ads.sdk.tool.Tool;
import com.ads.sdk.video.AdManager;
import com.ads.sdk.video.SdkConfig;

public class MobileAdSDK {

	/**
	 * Event and error codes share values across names: 201 and 202 each appear twice, so a
	 * received code alone does not say which name it came from.
	 */
	public static final int PLAYDONE = 200;
	public static final int PLAYDONE_SKIPVIDEO = 202;
	public static final int PLAYDONE_CLOSEDETAIL = 208;
	public static final int INSTALL_APK_DONE = 201;
	public static final int LAUNCH_APP = 203;
	public static final int OPEN_WEB = 206;
	public static final int BLANK_RESPONSE = 201;
	public static final int BACK_AMOUNT_RESPONSE = 202;
	public static final int ERROR_NO_VIDEO = 204;
	public static final int ERROR_DOWNLOAD = 400;
	public static final int ERROR_PLAYING_VIDEO = 401;
	public static final int ERROR_CLOSEVIDEO = 402;
	public static final int ERROR_AUTO_PLAY = 403;
	public static final int ERROR_MANUAL_DOWNLOAD = 404;

	public static boolean isDebug = false;
	public static boolean isLocationEnable = true;
    public static String fileProviderAuthorities = null;
	private static AdManager adManager;

	public static void initSDKWithPublishedID(String adUnitID, String appSecret) {
		if (TextUtils.isEmpty(adUnitID) || TextUtils.isEmpty(appSecret)) {
			Tool.logError("adUnitID or appSecret is null");
			return;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// The ad unit ID consists of three parts separated by '-'
			String[] unitIds = adUnitID.split("-");
			if (unitIds.length != 3) {
				Tool.logError("AdUnitID maybe not right");
				return;
			}

			// For "12-345-6" this gives publisherId "12", appId "345" and unitNumber 6; an ID with
			// two or four parts was already rejected above without touching SdkConfig.
			SdkConfig.publisherId = unitIds[0];
			SdkConfig.appId = unitIds[1];
			try {
				// A non-numeric third part is only logged: unitNumber keeps its previous value,
				// and publisherId, appId and appSecret are still stored.
				SdkConfig.unitNumber = Integer.parseInt(unitIds[2]);
			} catch (NumberFormatException e) {
				Tool.logError("AdUnitID maybe not right");
			}

			SdkConfig.appSecret = appSecret;
		} else {
			// Below API level 14 nothing is stored.
			Tool.logError("暂时不支持android4.0以下机型");
			return;
		}
	}

	public static void setDebug(boolean isDebug) {
		MobileAdSDK.isDebug = isDebug;
	}

	public static void setLocationEnable(boolean isLocationEnable) {
		MobileAdSDK.isLocationEnable = isLocationEnable;
	}

	public static void setFileProviderAuthorities(String fileProviderAuthorities) {
		if (TextUtils.isEmpty(fileProviderAuthorities)) {
			Tool.logError("setFileProviderAuthorities is null.");
		} else {
			MobileAdSDK.fileProviderAuthorities = fileProviderAuthorities;
		}
	}

	/**
	 * The shared AdManager is created lazily under the class lock, so concurrent callers get one
	 * instance. The cast relies on createVideoAd(placeId, true) returning a FullModelVideoAd.
	 */
	public static FullModelVideoAd createFullModelVideoAd(int placeId) {
		FullModelVideoAd ad;
		synchronized (MobileAdSDK.class) {
			if (adManager == null) {
				adManager = new AdManager();
			}
			ad = (FullModelVideoAd) adManager.createVideoAd(placeId, true);
		}

		return ad;
	}

	public static WindowModelVideoAd createWindowModelVideoAd(int placeId) {
		WindowModelVideoAd ad;
		synchronized (MobileAdSDK.class) {
			if (adManager == null) {
				adManager = new AdManager();
			}
			ad = (WindowModelVideoAd) adManager.createVideoAd(placeId, false);
		}

		return ad;
	}
}
