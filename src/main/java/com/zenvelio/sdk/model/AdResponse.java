package com.zenvelio.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's answer: {"status":0,"ads":[{AdData fields by their Java names}]}. Status 1
 * (blank) and 2 (back amount) come with no ads.
 */
public class AdResponse {

	private final int status;
	private final List<AdData> ads = new ArrayList<AdData>();
	private JSONObject adJson = new JSONObject();

	@SuppressWarnings("unchecked")
	public AdResponse(String body) throws Exception {
		JSONObject json = new JSONObject(body);
		status = json.optInt("status");
		JSONArray array = json.optJSONArray("ads");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject item = array.getJSONObject(i);
			AdData data = new AdData();
			for (Field field : AdData.class.getFields()) {
				String name = field.getName();
				if (Modifier.isStatic(field.getModifiers()) || !item.has(name)) {
					continue;
				}
				if (field.getType() == int.class) {
					field.setInt(data, item.getInt(name));
				} else if (field.getType() == long.class) {
					field.setLong(data, item.getLong(name));
				} else if (field.getType() == String.class) {
					field.set(data, item.getString(name));
				} else {
					JSONArray list = item.getJSONArray(name);
					for (int j = 0; j < list.length(); j++) {
						((List<String>) field.get(data)).add(list.getString(j));
					}
				}
			}
			if (i == 0) {
				adJson = item;
			}
			ads.add(data);
		}
	}

	/**
	 * The first ad, or null when there is none.
	 */
	public AdData getAd() {
		return ads.isEmpty() ? null : ads.get(0);
	}

	public List<AdData> getAds() {
		return ads;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * The first ad as the server sent it, the data pushed to the ad page.
	 */
	public JSONObject getAdJson() {
		return adJson;
	}
}
