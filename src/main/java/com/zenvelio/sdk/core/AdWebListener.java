package com.zenvelio.sdk.core;

/**
 * What an AdWebView asks of the ad that it shows.
 */
public interface AdWebListener {

	/**
	 * The data pushed to the page's Bid_M.setData once it is ready; its toString must be a
	 * JavaScript expression.
	 */
	public Object getJsData();

	public boolean isInterstitial();

	/**
	 * A link tapped in the ad page, other than javascript: ones.
	 */
	public void handleUrl(String url);

	public void onVisible();

	public void onInvisible();
}
