package com.ads.sdk.api;

public interface VideoAdRequestListener {
	public void onRequestSucceed(int adType);
	public void onRequestFail(int adType, int errorCode);
	public void onAdResourceReady(int adType);
}
