package com.zenvelio.sdk.listener;

/**
 * Hears how a load ends; each ad's listener adds its own onReceiveAd.
 */
public interface AdEventListener {

	public void onFailedToReceiveAd(String errorMsg, int errorCode);
}
