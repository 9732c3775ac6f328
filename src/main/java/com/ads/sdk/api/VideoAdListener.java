/*
 * Callbacks carrying a placement id with its finish event, error code or readiness to play.
 */
package com.ads.sdk.api;

public interface VideoAdListener {
	void onVideoAdFinished(int placeId, int events);
	void onVideoAdError(int placeId, int error);
	void onReadyPlay(int placeId);
}
