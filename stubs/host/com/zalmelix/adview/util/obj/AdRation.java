package com.zalmelix.adview.util.obj;

/**
 * Stand-in for the ad-aggregation host's ration: which network unit to load. key is the ad
 * unit, key2 the app key, adKey the host's own key for the ad place.
 */
public class AdRation {
	public String key;
	public String key2;
	public String adKey;
}
