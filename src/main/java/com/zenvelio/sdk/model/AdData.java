/*
 * Plain data holder for one ad: its kind, size, target URLs and tracking URL lists, with identity
 * based on adId alone.
 */
package com.zenvelio.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class AdData {

	/**
	 * Values for type; 4 to 8 are not defined here.
	 */
	public static final int TYPE_NONE = 0;
	public static final int TYPE_IMAGE = 1;
	public static final int TYPE_VIDEO = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_SPLASH = 9;

	public int adId;
	public int type;
	public String name;
	public int width;
	public int height;
	public String url;
	/**
	 * The lists start empty, not null, so callers can add to them or iterate over them without
	 * checks.
	 */
	public List<String> urls = new ArrayList<String>();
	public int refreshInterval;
	public int status = 0;
	public String landingUrl;
	public String imageUrl;
	public String clickUrl;
    public int count;
    public long timestamp;
    public String packageName;
    public int priority;
    public List<String> impressionUrls = new ArrayList<String>();
	public List<String> clickUrls = new ArrayList<String>();
	public List<String> downloadUrls = new ArrayList<String>();
	public List<String> trackingUrls = new ArrayList<String>();
	public String md5;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only adId, which matches equals; for example, adId 5 gives 31 * 1 + 5 =
		// 36.
		result = prime * result + adId;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The class must match exactly, so a subclass instance never equals an AdData with the
		// same adId.
		if (getClass() != obj.getClass())
			return false;
		AdData other = (AdData) obj;
		if (adId != other.adId)
			return false;
		return true;
	}

}
