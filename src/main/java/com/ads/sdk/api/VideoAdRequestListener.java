/*
 * Callbacks reporting, per placement id, request success, failure with an error code, and
 * resources being ready.
 */
package com.ads.sdk.api;

public interface VideoAdRequestListener {
	public void onRequestSucceed(int placeId);
	public void onRequestFail(int placeId, int errorCode);
	public void onAdResourceReady(int placeId);
}
