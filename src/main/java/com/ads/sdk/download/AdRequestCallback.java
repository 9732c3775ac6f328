package com.ads.sdk.download;

public interface AdRequestCallback {
	long toLocalTime(long time);
	void onRequestBegin();
	void onResponseReceived(AdResponse response);
	/**
	 * Receives the task itself on a missing network permission, a null result or a response
	 * flagged isHttpError.
	 */
	void onRequestFailed(AdRequestTask task);
	/**
	 * Read in the AdRequestTask constructor, which needs a non-null config with a context.
	 */
	public AdConfig getRequestConfig();
}
