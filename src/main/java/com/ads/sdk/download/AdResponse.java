/*
 * Holds one ad-server reply. Each JSON constructor passes the body to parseJson, which reads the
 * reply id and result code, keeps the raw ads array, and turns ad entries into AdItem objects.
 * Only the first entry becomes an AdItem, because the loop stops after its first successful add.
 * The URL getters take the tracking lists of ads.get(0) and fill their placeholders with values
 * the caller supplies. The other constructors build a reply with no parsed data, carrying either a
 * name and size or an HTTP error flag.
 */
package com.ads.sdk.download;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器返回的广告数据
 */
public class AdResponse {
	public static final int STATE_IDLE = 0;
	public static final int STATE_LOADING = 1;
	public static final int STATE_DONE = 2;

	// 请求id
	private String id = "";
	/** 服务器返回自定义的结果码 */
	private int resultCode;
	// 返回信息
	private String message;
	/**
	 * Values callers attach with putExtra; this class only hands them back through getExtras.
	 */
	private HashMap<String, Object> extras = new HashMap<String, Object>();
	private boolean loaded = false;
	private boolean httpError = false;
	private List<AdItem> ads = new ArrayList<AdItem>();
	private int adBlockKey = 0;
	private String name;
	private int width;
	private int height;
	/**
	 * Holds the whole ads array from the last parse, including entries past the one kept in ads;
	 * it is null if the reply had no ads array or parsing failed before reaching it.
	 */
	private JSONArray adsJson = null;

	/**
	 * 通过响应报文构造AdResponse
	 */
	public AdResponse(HttpResponse aResponse) {
		// The wrapper's request id is set first, but parseJson overwrites it with the JSON id
		// field. That field becomes "" when absent, and the overwrite is skipped only if the body
		// is not valid JSON.
		setId(aResponse.getRequestId());
		String json = aResponse.getContent();
		parseJson(json);
	}

	protected AdResponse(String name, int width, int height) {
		this.name = name;
		this.width = width;
		this.height = height;
	}

	/**
	 * 返回结果封装为对象
	 */
	public AdResponse(String result, Map<String, List<String>> headers) {
		// A null or empty body skips parsing, leaving id "", resultCode 0 and an empty ads list.
		if (!TextUtils.isEmpty(result)) {
			Tool.logInfo("\u670d\u52a1\u5668\u8fd4\u56de\u6570\u636e\uff1a " + result);
			logHeaders(headers);
			parseJson(result);
		}
	}

	public AdResponse(boolean httpError) {
		this.httpError = httpError;
	}

	public int getResultCode() {
		return resultCode;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * 打印http headers
	 */
	private void logHeaders(Map<String, List<String>> headers) {
		// Headers are printed only while MobileAdSDK.isDebug is set, and a null map is skipped.
		if (headers != null && MobileAdSDK.isDebug)
			Tool.logInfo("\u670d\u52a1\u5668\u8fd4\u56deHeaders:  " + headers.toString());
	}

	private List<String> parseStringArray(JSONArray array) {
		List<String> list = new ArrayList<String>();
		// A null array yields an empty list. Each element is read with optString, so non-string
		// values are stored in their text form.
		for (int i = 0; array != null && i < array.length(); ++i) {
			list.add(array.optString(i));
		}
		return list;
	}

	/**
	 * 解析json文本为AdResponse对象
	 */
	private void parseJson(String jsonString) {
		parseAds(jsonString);
	}

	/**
	 * Returns true only when an AdItem was added. Any exception, such as invalid JSON, is printed
	 * and swallowed, and fields set before it keep their values.
	 */
	private boolean parseAds(String jsonString) {
		boolean result = false;
		try {
			// 大JsonObject
			JSONObject nodeRes = new JSONObject(jsonString);
			// 解析id
			id = nodeRes.optString("id");
			// 返回结果码
			resultCode = nodeRes.optInt("result");
			Tool.logInfo("request result: " + resultCode);

			// A missing "ads" key gives null here, and the length() call that follows then throws
			// into the catch below.
			JSONArray ads = nodeRes.optJSONArray("ads");
			adsJson = ads;
			// 解析广告
			for (int i = 0; i < ads.length(); i++) {
				// A non-object entry gives a null cell, whose first field read throws and ends
				// parsing through the catch.
				JSONObject cell = ads.optJSONObject(i);
				AdItem ad = new AdItem();
				// 广告ID
				ad.adslotId = cell.optInt("adslot_id");
				// 视频名称
				ad.videoName = cell.optString("v_name");
				ad.webTemplateUrl = cell.optString("web_temp");
				ad.webResourceUrl = cell.optString("web_res");
				// 深度链接
				ad.deepUrl = cell.optString("deep_url");
				// 视频地址
				ad.videoFile = cell.optString("v_file");
				// 视频时长
				ad.videoDuration = cell.optInt("v_duration");
				// 视频控制条
				ad.videoControl = cell.optInt("v_control");
				// 视频跳过时长
				ad.videoSkip = cell.optInt("v_skip");
				ad.clickType = cell.optInt("click_type");
				ad.expired = cell.optInt("expired");
				ad.productName = cell.optString("p_name");
				ad.videoImage = cell.optString("v_img");
				// logo
				ad.logoPosition = cell.optInt("logo_position");
				ad.logoUrl = cell.optString("logo_url");

				// auto_rotate defaults to false when absent, while the int and string fields above
				// default to 0 and "".
				ad.autoRotate = cell.optBoolean("auto_rotate", false);

				// 广告的监测
				ad.videoExposureUrls = parseStringArray(cell.optJSONArray("video_exposure"));
				ad.imageExposureUrls = parseStringArray(cell.optJSONArray("image_exposure"));
				ad.imageClickUrls = parseStringArray(cell.optJSONArray("image_click"));
				ad.actionUrls = parseStringArray(cell.optJSONArray("action_url"));
				ad.clickUrls = parseStringArray(cell.optJSONArray("click_url"));
				// equals compares only adslotId. Because ads is empty at construction, the first
				// entry is always added, and the break then ends the loop. Example: entries for
				// slots 5, 7 and 9 leave ads holding only slot 5, while all three stay in adsJson.
				if (!this.ads.contains(ad)) {
					this.ads.add(ad);
					result = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getName() {
		// Returns "" instead of null; the JSON constructors never set a name.
		return null != name ? name : "";
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getMessage() {
		return message;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	public boolean isHttpError() {
		return httpError;
	}

	public HashMap<String, Object> getExtras() {
		return extras;
	}

	/**
	 * 携带广告属性的扩展
	 */
	public void putExtra(String key, Object value) {
		extras.put(key, value);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Substitutes the six placeholder tokens in every URL and returns a new list, leaving the
	 * AdItem's list unchanged. Example: "?a={action}&t={time}" with action "click" and time "12"
	 * becomes "?a=click&t=12". Every argument must be non-null, since String.replace throws on a
	 * null replacement.
	 */
	private List<String> replacePlaceholders(List<String> urls, String action, String playTime, String time, String process,
			String reqTime, String prePlayTime) {
		List<String> tempList = new ArrayList<String>();
		for (String url : urls) {
			url = url.replace("{action}", action).replace("{play_time}", playTime).replace("{time}", time)
					.replace("{process}", process).replace("{req_time}", reqTime).replace("{pre_play_time}", prePlayTime);
			tempList.add(url);
		}
		return tempList;
	}

	public List<String> getActionUrls(String action, String playTime, String time, String process, String reqTime,
			String prePlayTime) {
		// Returns null, not an empty list, when no ad was parsed.
		return ads.isEmpty() ? null : replacePlaceholders(ads.get(0).actionUrls, action, playTime, time, process,
				reqTime, prePlayTime);
	}

	public List<String> getClickUrls(String action, String playTime, String time, String process, String reqTime,
			String prePlayTime) {
		// Follows the same null-when-empty rule as getActionUrls, applied to the click tracking
		// list.
		return ads.isEmpty() ? null : replacePlaceholders(ads.get(0).clickUrls, action, playTime, time, process,
				reqTime, prePlayTime);
	}

	public List<String> getImageExposureUrls(String action, String playTime, String time, String process,
			String reqTime, String prePlayTime) {
		// There is no empty check here: ads.get(0) throws IndexOutOfBoundsException when no ad was
		// parsed, so callers must check getAds first.
		return replacePlaceholders(ads.get(0).imageExposureUrls, action, playTime, time, process, reqTime,
				prePlayTime);
	}

	public List<String> getVideoExposureUrls(String action, String playTime, String time, String process,
			String reqTime, String prePlayTime) {
		// Needs at least one parsed ad, like getImageExposureUrls.
		return replacePlaceholders(ads.get(0).videoExposureUrls, action, playTime, time, process, reqTime,
				prePlayTime);
	}

	public List<String> getImageClickUrls(String action, String playTime, String time, String process, String reqTime,
			String prePlayTime) {
		// Needs at least one parsed ad, like getImageExposureUrls.
		return replacePlaceholders(ads.get(0).imageClickUrls, action, playTime, time, process, reqTime, prePlayTime);
	}

	public List<AdItem> getAds() {
		return ads;
	}

	public JSONArray getAdsJson() {
		return adsJson;
	}

	public void setAds(List<AdItem> ads) {
		// Replaces the list object itself, and the URL getters then read index 0 of the new list.
		this.ads = ads;
	}

	public void setAdBlockKey(int adBlockKey) {
		this.adBlockKey = adBlockKey;
	}

	public int getAdBlockKey() {
		return adBlockKey;
	}

	/** 一条广告内容 */
	public static class AdItem {
		/** 广告ID */
		public int adslotId;
		/** 产品包ID */
		public int productId;
		/**
		 * id and showType, like productId, are not filled by parseAds.
		 */
		public String id;
		public String showType;
		/** 视频名称 */
		public String videoName;
		/** 视频魔板地址 */
		public String webTemplateUrl;
		/** 视频资源文件地址 */
		public String webResourceUrl;
		/** 深度链接地址 */
		public String deepUrl;
		/** Video file url */
		public String videoFile;
		/** Duration of video */
		public int videoDuration;
		public int videoControl;
		public int videoSkip;
		/** 广告点击类型 */
		public int clickType;
		public int expired;
		public String productName;
		public String videoImage;
		public Bitmap bitmap;
		/** 角标位置 */
		public static final int POSITION_NONE = 9;
		public static final int POSITION_TOP_LEFT = 0;
		public static final int POSITION_TOP_RIGHT = 1;
		public static final int POSITION_BOTTOM_LEFT = 2;
		public static final int POSITION_BOTTOM_RIGHT = 3;
		/** 角标图片链接 */
		public String logoUrl;
		/** 角标显示位置 */
		public int logoPosition;
		/** 自动旋转 */
		public boolean autoRotate;

		/** 点击监测 */
		public List<String> clickUrls;
		/** 视频曝光监测 */
		public List<String> videoExposureUrls;
		/** 图片曝光监测 */
		public List<String> imageExposureUrls;
		/** 图片点击监测 */
		public List<String> imageClickUrls;
		/** 关键行为监测 */
		public List<String> actionUrls;

		/**
		 * Every tracking list starts empty instead of null. Top-left is also what a missing
		 * logo_position parses to, since optInt defaults to 0.
		 */
		public AdItem() {
			clickUrls = new ArrayList<String>();
			videoExposureUrls = new ArrayList<String>();
			imageExposureUrls = new ArrayList<String>();
			imageClickUrls = new ArrayList<String>();
			actionUrls = new ArrayList<String>();
			logoPosition = POSITION_TOP_LEFT;
			autoRotate = false;
		}

		@Override
		public String toString() {
			String result = "ad_id " + adslotId + " vender_id  product_id " + productId + " v_name " + videoName + "web_temp "
					+ webTemplateUrl + " web_res " + webResourceUrl + " deep_url " + deepUrl + " v_file " + videoFile + " v_duration "
					+ videoDuration + " v_control " + videoControl + " auto_rotate " + autoRotate;
			return result;
		}

		@Override
		public int hashCode() {
			// Derived from adslotId alone to agree with equals; for example, slot 5 hashes to 36.
			return adslotId + 31;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			AdItem other = (AdItem) obj;
			// Items with the same adslotId are equal whatever their other fields hold, which is
			// how ads.contains in parseAds detects duplicates.
			if (adslotId != other.adslotId)
				return false;
			return true;
		}
	}
}
