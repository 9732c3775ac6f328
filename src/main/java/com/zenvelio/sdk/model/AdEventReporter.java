package com.zenvelio.sdk.model;

import com.zenvelio.sdk.util.Util;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends an ad's reports as GETs on a background thread: display to its impressionUrls, click to
 * its clickUrls, close to its trackingUrls.
 */
public class AdEventReporter {

	private final AdData ad;

	public AdEventReporter(AdResponse response) {
		ad = (response != null) ? response.getAd() : null;
	}

	public void reportDisplay() {
		if (ad != null) {
			send(ad.impressionUrls);
		}
	}

	public void reportClick() {
		if (ad != null) {
			send(ad.clickUrls);
		}
	}

	public void reportClose() {
		if (ad != null) {
			send(ad.trackingUrls);
		}
	}

	private void send(final List<String> urls) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String url : urls) {
					try {
						HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
						Util.log("AdEventReporter " + url + " : " + conn.getResponseCode());
						conn.disconnect();
					} catch (Exception e) {
						Util.logWarn("AdEventReporter failed " + url + " " + e);
					}
				}
			}
		}).start();
	}
}
