/*
 * Keeps what a native adapter sets and prints it with the ration's adKey and the origin's class
 * name.
 */
package com.zalmelix.adview.natives;

import com.zalmelix.adview.util.obj.AdRation;

/**
 * Stand-in for the ad-aggregation host's native ad record, filled by a native adapter.
 */
public class NativeAdInfo {
	private AdRation ration;
	private Object origin;
	private String title;
	private String iconUrl;
	private String description;
	private String imageUrl;
	private String adLogoFlag;

	public void setRation(AdRation ration) {
		this.ration = ration;
	}

	public void setOrigin(Object origin) {
		this.origin = origin;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public void setAdLogoFlag(String adLogoFlag) {
		this.adLogoFlag = adLogoFlag;
	}

	@Override
	public String toString() {
		return "NativeAdInfo[" + ration.adKey + ", " + origin.getClass().getSimpleName() + "] title=" + title
				+ " icon=" + iconUrl + " description=" + description + " image=" + imageUrl + " logo=" + adLogoFlag;
	}
}
