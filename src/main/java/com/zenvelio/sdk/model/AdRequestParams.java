/*
 * Gathers one ad request's slot, ad type and size. toUrl then combines them with AppConfig's code
 * and ids into a GET url for the server. Unset numbers go out as 0, and adType must be set before
 * toUrl is called.
 */
package com.zenvelio.sdk.model;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.zenvelio.sdk.core.AdType;
import com.zenvelio.sdk.core.SDKSettings;
import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

/**
 * One ad request: the slot (bid), the kind and size of ad, with the app's code and ids.
 */
public class AdRequestParams {

	private final Context context;
	private int bid;
	private AdType adType;
	private int width;
	private int height;

	public AdRequestParams(Context context) {
		this.context = context;
	}

	public void setBid(int bid) {
		this.bid = bid;
	}

	public void setAdType(AdType adType) {
		this.adType = adType;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * The server address with the request's query; lat and lon only while location is enabled
	 * and known.
	 */
	public String toUrl(String server) {
		AppConfig config = AppConfig.getInstance();
		// With bid 7, BANNER and a size of 320 by 50, the query begins ?bid=7&type=1&w=320&h=50,
		// followed by the URL-encoded code, sid and fid.
		StringBuilder url = new StringBuilder(server).append("?bid=").append(bid)
				.append("&type=").append(adType.getValue()).append("&w=").append(width)
				.append("&h=").append(height).append("&code=").append(Uri.encode(config.code))
				.append("&sid=").append(Uri.encode(config.searchID))
				.append("&fid=").append(Uri.encode(config.flowID));
		if (SDKSettings.isLocationEnabled()) {
			try {
				LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				// Only the network provider's last fix is read; with no fix, or without
				// permission, the request simply carries no lat and lon.
				Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					url.append("&lat=").append(location.getLatitude()).append("&lon=").append(location.getLongitude());
				}
			} catch (SecurityException e) {
				Util.logWarn("AdRequestParams no location permission");
			}
		}
		return url.toString();
	}
}
