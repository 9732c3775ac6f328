package com.ads.sdk.api;

public interface VideoAdListener {
	void onVideoAdFinished(int adType, int events);
	void onVideoAdError(int adType, int error);
	void onReadyPlay(int displayMode);
}
