/*
 * Collects device, app, network and location details when constructed, then posts them as a JSON
 * body to ActivityTracker.adRequestUrl and passes the resulting AdResponse to the
 * AdRequestCallback. All collection happens in the constructor on the calling thread. Carrier
 * name, MCC/MNC and the chosen location are cached in ActivityTracker and LocationHelper, so later
 * tasks reuse them. runDownload checks connectivity and calls doPostRequest, which builds and
 * signs the body, sends it, and turns a bad URL, a non-200 status or any exception into the shared
 * EMPTY_RESPONSE. onPostResult then sends a null or error-flagged result to onRequestFailed and
 * anything else to onResponseReceived.
 */
package com.ads.sdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.tool.ActivityTracker;
import com.ads.sdk.tool.AsyncTaskBase;
import com.ads.sdk.tool.Md5Util;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.video.SdkConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdRequestTask extends AsyncTaskBase<Void, Integer, AdResponse> {
	/**
	 * One shared instance, returned by doPostRequest for a bad URL, a non-200 status and every
	 * caught exception; it never receives a block key.
	 */
	private static final AdResponse EMPTY_RESPONSE = new AdResponse(true);

	/**
	 * Both references are weak, so a pending request does not keep the caller or its context
	 * alive. Once they are collected, results and failures are silently dropped and
	 * isNetworkAvailable reports false.
	 */
	private WeakReference<AdRequestCallback> listenerRef;
	private WeakReference<Context> contextRef;
	private String userAgent;
	private String appPackageName;
	private String detectedLanguage;
	private String categoryList;
	private String requestTag;
	private String accuracy;
	private String locationAgeMs;
	private String optOutFlag;
	private String soundEnabledFlag;
	private ArrayList<Pair<String, String>> extraParams;
	private String sessionToken;
	private String requestNonce;
	private String requestId;
	private String orientation;
	private String androidId;
	private boolean isLimited;

	private String mobileCountryCode;
	private String mobileNetworkCode;
	private String carrierName;
	private int wirelessNetworkType;

	private String deviceModel;
	private String deviceBrand;
	private String deviceName;

	/**
	 * Sent as the adslot width and height; taken from Tool's screen size when the task is created.
	 */
	private int adWidth = Tool.screenWidth;
	private int adHeight = Tool.screenHeight;
	private float latitude;
	private float longitude;
	private int adBlockKey;
	private int videoDuration = -1;
	private int videoTimeout = -1;
	private float volume = 0;

	private boolean isFullModel = false;
	private boolean isTablet = false;

	private boolean isFirstLaunch;

	/**
	 * Defaults reported when Build.VERSION.RELEASE has fewer parts or fails to parse partway
	 * through.
	 */
	private int osVersionMajor = 5;
	private int osVersionMinor = 0;
	private int osVersionMicro = 1;

	static HashSet<String> urlSet = null;

	/**
	 * Set only once buildRequestBody has finished; it is null before the first request or if
	 * building threw.
	 */
	private JSONObject lastRequestJson = null;

	@SuppressLint("HardwareIds")
	public AdRequestTask(AdRequestCallback adRequestCallback) {
		listenerRef = new WeakReference<AdRequestCallback>(adRequestCallback);
		// The callback is dereferenced right away, so a null callback fails here with a
		// NullPointerException; the slot key comes from its config.
		AdConfig config = listenerRef.get().getRequestConfig();
		adBlockKey = config.getType();
		Context context = config.getContext();
		contextRef = new WeakReference<Context>(config.getContext());

		Location cached = LocationHelper.getCachedLocation();
		Location best = null;
		// A cached location wins. Providers are scanned only when nothing is cached, and nothing
		// is looked up at all when MobileAdSDK.isLocationEnable is false or
		// LocationHelper.isLocationAllowed() returns false.
		if (MobileAdSDK.isLocationEnable && LocationHelper.isLocationAllowed()) {
			best = cached;
			if (best == null) {
				final int fineCheck = context
						.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION");
				final int coarseCheck = context
						.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION");
				if (PackageManager.PERMISSION_GRANTED != fineCheck
						&& PackageManager.PERMISSION_GRANTED != coarseCheck) {
					Tool.logInfo("RR.string.permissions_missing_location");
				} else {
					LocationManager locationManager = (LocationManager) context
							.getSystemService(Context.LOCATION_SERVICE);
					List<String> providers = locationManager.getProviders(true);
					// Keep the most recent last known location of all enabled providers
					for (String provider : providers) {
						Location loc = locationManager.getLastKnownLocation(provider);
						if (loc != null) {
							// The first non-null fix is taken. A later fix replaces it only if
							// both times are positive and the later one is newer: time 2000
							// replaces 1000, while a fix with time 0 never replaces one.
							if (best == null
									|| (loc.getTime() > 0 && best.getTime() > 0 && loc.getTime() > best
											.getTime())) {
								best = loc;
							}
						}
					}
				}
			}
		}

		// Writing back only on change also clears the cache to null when location is turned off,
		// because best then stays null.
		if (cached != best) {
			LocationHelper.setCachedLocation(best);
		}

		if (best != null) {
			// Coordinates are filled only when getLocationMode() returns -1. Otherwise they stay 0
			// and the geo block sends 0, while accuracy and age are still set.
			if (LocationHelper.getLocationMode() == -1) {
				latitude = (float) best.getLatitude();
				longitude = (float) best.getLongitude();
			}
			accuracy = String.valueOf(best.getAccuracy());
			// Clamped, so a fix stamped ahead of the device clock gives an age of 0 rather than a
			// negative value.
			locationAgeMs = String.valueOf(Math.max(0,
					(System.currentTimeMillis() - best.getTime())));
		} else {
			accuracy = "";
			locationAgeMs = "";
		}

		final int result = context
				.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE");
		// Without network-state permission, the failure is reported from inside the constructor,
		// before the caller even holds the task, and every field below keeps its default.
		if (result != PackageManager.PERMISSION_GRANTED) {
			Tool.logInfo("RR.string.permissions_missing_network_state)");
			notifyFailed();
			cancel(true);
		} else {
			ActivityTracker activityTracker = ActivityTracker.getInstance();
			Resources resources = context.getResources();
			orientation = resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "h"
					: "v";
			androidId = Settings.Secure.getString(
					context.getContentResolver(), Settings.Secure.ANDROID_ID);
			deviceName = activityTracker.deviceName;
			deviceModel = activityTracker.deviceModel;
			deviceBrand = activityTracker.deviceBrand;
			isLimited = activityTracker.isLimited;

			// Looked up once and cached in ActivityTracker; a SecurityException caches an empty
			// name, so the lookup is not retried.
			if (activityTracker.carrierName == null) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				try {
					activityTracker.carrierName = telephonyManager.getNetworkOperatorName();
				} catch (SecurityException e) {
					activityTracker.carrierName = "";
				}
			}
			carrierName = activityTracker.carrierName;

			isFirstLaunch = activityTracker.isFirstLaunch;

			userAgent = activityTracker.userAgent;

			if (isFullModel) {
				videoTimeout = config.getTimeout();
				videoDuration = config.getDuration();
			} else {
				videoTimeout = config.getTimeout();
				videoDuration = config.getDuration();
			}

			if (activityTracker.mobileCountryCode == null || activityTracker.mobileNetworkCode == null) {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				String networkOperator = telephonyManager
						.getNetworkOperator();
				// CDMA phones with a ready SIM use the SIM operator instead of the network
				// operator.
				if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA
						&& telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
					networkOperator = telephonyManager.getSimOperator();
				}
				// MCC is the first three digits and MNC the rest, two or three digits: "310260" gives
				// 310 and 260, "46001" gives 460 and 01. A shorter operator leaves both unset, so the
				// lookup repeats on the next request.
				if (networkOperator != null && networkOperator.length() >= 5) {
					activityTracker.mobileCountryCode = networkOperator.substring(0, 3);
					activityTracker.mobileNetworkCode = networkOperator.substring(3);
				}
			}
			mobileCountryCode = activityTracker.mobileCountryCode;
			mobileNetworkCode = activityTracker.mobileNetworkCode;

			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();

			if (activeNetworkInfo != null) {
				final int type = activeNetworkInfo.getType();
				// Only Wi-Fi sets a value: 1 when connected, 3 otherwise; any other network type
				// leaves 0.
				if (type == ConnectivityManager.TYPE_WIFI) {
					wirelessNetworkType = activeNetworkInfo.isConnected() ? 1 : 3;
				}
			}

			// The tag is the tracker prefix plus whole seconds since the epoch: at 1234567 ms it
			// ends in "_1234".
			requestTag = ActivityTracker.getInstance().tagPrefix + "_"
					+ System.currentTimeMillis() / 1000;

			optOutFlag = config.isOptOut() ? "1" : "0";
			volume = config.getVolume();
			// Any positive volume forces the flag to "0"; at zero or below, it is "1" unless the
			// config is muted.
			if (volume <= 0) {
				soundEnabledFlag = !config.isMuted() ? "1" : "0";
			} else {
				soundEnabledFlag = "0";
			}

			extraParams = config.getParams();

			mobileCountryCode = activityTracker.mobileCountryCode;
			mobileNetworkCode = activityTracker.mobileNetworkCode;
			detectedLanguage = activityTracker.language;

			StringBuilder categories = new StringBuilder();
			// Categories are joined with commas and no trailing separator: a and b give "a,b", and
			// none gives an empty string.
			for (String category : activityTracker.categories) {
				if (categories.length() > 0) {
					categories.append(",");
				}

				categories.append(category);
			}
			categoryList = categories.toString();

			isTablet = Tool.isTablet(context);

			// "8.1.0" gives 8.1.0, "8.1" gives 8.1 with micro left at 1, and "15" gives 15.0.1. A
			// non-numeric part throws after the earlier parts were assigned.
			try {
				String osStr = Build.VERSION.RELEASE;
				String[] arr = osStr.split("\\.");
				if (arr.length >= 3) {
					osVersionMajor = Integer.valueOf(arr[0]);
					osVersionMinor = Integer.valueOf(arr[1]);
					osVersionMicro = Integer.valueOf(arr[2]);
				} else if (arr.length >= 2) {
					osVersionMajor = Integer.valueOf(arr[0]);
					osVersionMinor = Integer.valueOf(arr[1]);
				} else {
					osVersionMajor = Integer.valueOf(arr[0]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when the callback has been collected.
	 */
	private void notifyFailed() {
		AdRequestCallback requestCallback = listenerRef.get();
		if (null != requestCallback) {
			requestCallback.onRequestFailed(this);
		}
	}

	String getRequestUrl() {
		return buildRequestUrl();
	}

	/**
	 * Returns ActivityTracker.adRequestUrl unchanged; no query parameters are appended.
	 */
	private String buildRequestUrl() {
		StringBuilder requestUrl = new StringBuilder(ActivityTracker.adRequestUrl);
		return requestUrl.toString();
	}

	String getTrackingUrl() {
		StringBuilder trackingUrl = new StringBuilder(ActivityTracker.trackingUrl);
		return trackingUrl.toString();
	}

	@Override
	protected AdResponse runDownload(Void... params) {
		AdResponse adResponse = null;

		if (!isNetworkAvailable()) {
			Tool.logInfo("getString(RR.string.no_connectivity)");
		} else {
			adResponse = fetchAd();
		}

		return adResponse;
	}

	/**
	 * Builds the body from the fields the constructor filled; string fields left null are absent
	 * from the JSON, either through the isEmpty checks or because JSONObject.put drops a null
	 * value.
	 */
	private String buildRequestBody() throws Exception {
		JSONObject json = new JSONObject();

		json.put("sdk_version", "2.0.5");

		if (ActivityTracker.getInstance().testModeAllowed) {
			json.put("is_test", MobileAdSDK.isDebug);
		} else {
			json.put("is_test", false);
		}

		if (!TextUtils.isEmpty(userAgent)) {
			json.put("user_agent", userAgent);
		}

		if (!TextUtils.isEmpty(detectedLanguage)) {
			json.put("detected_language", detectedLanguage);
		}

		// One timestamp in seconds feeds both detected_time and the signature; detected_time is
		// omitted when the constructor never set requestTag.
		long timestamp = System.currentTimeMillis() / 1000;
		if (!TextUtils.isEmpty(requestTag)) {
			json.put("detected_time", timestamp);
		}

		JSONObject geo = new JSONObject();
		json.put("geo", geo);
		geo.put("latitude", latitude);
		geo.put("longitude", longitude);

		JSONArray adslot = new JSONArray();
		JSONObject adslotItem = new JSONObject();
		adslotItem.put("ad_block_key", adBlockKey);
		adslotItem.put("adslot_type", 13);
		adslotItem.put("width", adWidth);
		adslotItem.put("height", adHeight);
		adslot.put(adslotItem);
		json.put("adslot", adslot);

		JSONObject mobile = new JSONObject();

		if (!TextUtils.isEmpty(androidId)) {
			mobile.put("android_id", androidId);
		}

		mobile.put("device_type", isTablet ? 2 : 1);
		mobile.put("platform", 2);
		JSONObject osVersion = new JSONObject();
		osVersion.put("os_version_major", osVersionMajor);
		osVersion.put("os_version_minor", osVersionMinor);
		osVersion.put("os_version_micro", osVersionMicro);
		mobile.put("os_version", osVersion);

		mobile.put("brand", deviceBrand);
		mobile.put("model", deviceModel);
		mobile.put("screen_width", Tool.screenWidth);
		mobile.put("screen_height", Tool.screenHeight);

		// MCC and MNC are concatenated and parsed: "310" and "260" give 310260, and "460" and "01"
		// give 46001. A missing part or a parse failure sends 0.
		int carrierId = 0;
		if (!TextUtils.isEmpty(mobileCountryCode)
				&& !TextUtils.isEmpty(mobileNetworkCode)) {
			String carrierCode = mobileCountryCode + mobileNetworkCode;
			try {
				carrierId = Integer.parseInt(carrierCode);
			} catch (Exception e) {
				Tool.logInfo("parseInt " + e.toString());
			}
		}
		mobile.put("carrier_id", carrierId);

		mobile.put("wireless_network_type", wirelessNetworkType);
		mobile.put("for_advertising_id", Tool.advertisingId);

		JSONObject mobileApp = new JSONObject();
		mobileApp.put("app_bundle_id", ActivityTracker.getInstance().packageName);

		// An empty appId is only logged; Integer.valueOf then throws, and doPostRequest catches
		// that and returns EMPTY_RESPONSE.
		if (TextUtils.isEmpty(SdkConfig.appId)) {
			Tool.logError("appId is empty");
		}
		mobileApp.put("app_id", Integer.valueOf(SdkConfig.appId));

		// Request signature: MD5 of publisher id, app secret and timestamp
		StringBuilder sb = new StringBuilder(SdkConfig.publisherId).append(SdkConfig.appSecret).append(timestamp);
		String sign = Md5Util.md5(sb.toString());
		Tool.logInfo("MD5 sign: " + sign);
		mobileApp.put("sign", sign);

		mobileApp.put("first_launch", isFirstLaunch);
		mobile.put("mobile_app", mobileApp);
		json.put("mobile", mobile);

		lastRequestJson = json;
		return json.toString();
	}

	public JSONObject getLastRequestJson() {
		return lastRequestJson;
	}

	private AdResponse doPostRequest() {
		// The start time is recorded on every call, but the end time only after a 200 response has
		// been fully read.
		ReportTask.downloadStartTime = System.currentTimeMillis();

		URL url = null;
		try {
			// Uses adRequestUrl directly rather than getRequestUrl; a malformed URL returns
			// EMPTY_RESPONSE before any connection is opened.
			url = new URL(ActivityTracker.adRequestUrl);
		} catch (MalformedURLException e) {
			Tool.logInfo("String convert to URL exception");
			return EMPTY_RESPONSE;
		}

		HttpURLConnection connection = null;
		AdResponse adResponse = null;

		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			// Waits up to 60 s to connect and 30 s between reads; a timeout surfaces as an
			// IOException and ends in EMPTY_RESPONSE.
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(30000);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Connection", "Keep-Alive");
			connection.setRequestProperty("Charset", "UTF-8");

			// The body is built before connect() because its UTF-8 byte length goes into
			// Content-Length, and request headers must be set before connecting. Multi-byte
			// characters make that byte count larger than the character count.
			String postContent = buildRequestBody();
			Tool.logInfo("PostContent " + postContent);

			connection.setRequestProperty("Content-Length",
					String.valueOf(postContent.getBytes("UTF-8").length));
			connection.setRequestProperty("Content-Type",
					"application/json;charset=UTF-8");
			connection.setRequestProperty("User-Agent", ActivityTracker.getInstance().userAgent);
			connection.connect();

			OutputStream outputStream = connection.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(outputStream, "UTF-8"));
			writer.write(postContent);
			writer.flush();
			outputStream.close();
			writer.close();

			final int responseCode = connection.getResponseCode();
			// Any status other than 200 logs the error body, when there is one, and returns
			// EMPTY_RESPONSE.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				Tool.logError("errorResponseCode = "
						+ connection.getResponseCode());
				if (null != connection.getErrorStream()) {
					Tool.logError("errorResponseCode = "
							+ readStream(connection.getErrorStream(), "UTF-8"));
				}

				adResponse = EMPTY_RESPONSE;
			} else {
				Map<String, List<String>> headerFields = connection
						.getHeaderFields();
				InputStream inputStream = connection.getInputStream();
				// The reader uses the platform default charset, and readLine drops line breaks, so
				// a multi-line body is joined without separators.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(inputStream));
				StringBuffer stringBuffer = new StringBuffer();
				String line = null;
				while ((line = reader.readLine()) != null) {
					stringBuffer.append(line);
				}

				inputStream.close();
				reader.close();

				final String responseBody = stringBuffer.toString();
				adResponse = new AdResponse(responseBody, headerFields);
				// The slot key from the config is copied onto successful responses only.
				adResponse.setAdBlockKey(adBlockKey);
				ReportTask.downloadEndTime = System.currentTimeMillis();
			}
		} catch (IOException e) {
			Tool.logInfo("doPostRequest IOException" + Log.getStackTraceString(e));
			adResponse = EMPTY_RESPONSE;
		} catch (Exception e) {
			Tool.logInfo("doPostRequest Exception " + Log.getStackTraceString(e));
			adResponse = EMPTY_RESPONSE;
		} finally {
			// Runs on the success, non-200 and exception paths alike.
			if (null != connection) {
				connection.disconnect();
			}
		}

		return adResponse;
	}

	private AdResponse fetchAd() {
		return doPostRequest();
	}

	private boolean isNetworkAvailable() {
		Context context = contextRef.get();

		// A collected context or no active network gives false; a network that is still connecting
		// counts as available.
		if (null != context) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetworkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (null != activeNetworkInfo
					&& activeNetworkInfo.isConnectedOrConnecting()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Falls back to utf-8 for a null or empty encoding and ends every line with a newline; an
	 * unsupported encoding name returns an empty string.
	 */
	private String readStream(InputStream is, String contentEncoding) {
		String result = "";
		try {
			String encoding = "utf-8";
			if (!(contentEncoding == null || contentEncoding.equals(""))) {
				encoding = contentEncoding;
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is,
					encoding));
			StringBuffer buffer = new StringBuffer();
			// On a read error the last line read is returned
			while ((result = br.readLine()) != null) {
				buffer.append(result).append("\n");
			}
			result = buffer.toString();
		} catch (UnsupportedEncodingException e) {
			Tool.logInfo(e.toString());
		} catch (IOException e) {
			Tool.logInfo(e.toString());
		}
		return result;
	}

	@Override
	protected void onPostResult(AdResponse result) {
		if (null == result) {
			Tool.logInfo("check for invalid responses");
			notifyFailed();
		} else if (result.isHttpError()) {
			Tool.logError("result.isHttpError()");
			notifyFailed();
		} else {
			// Valid responses are delivered only while the callback is still reachable.
			AdRequestCallback requestCallback = listenerRef.get();
			if (null != requestCallback) {
				requestCallback.onResponseReceived(result);
			}
		}
	}
}
