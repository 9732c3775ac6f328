/*
 * Each startRequest call runs one GET on a new thread and posts the outcome to the main looper
 * through the shared handler, so the listener is always called there. A parsed AdResponse goes to
 * onReceiveResponse whatever its status; otherwise onRequestFailed gets the code of the step that
 * failed.
 */
package com.zenvelio.sdk.model;

import android.os.Handler;
import android.os.Looper;

import com.zenvelio.sdk.AdService;
import com.zenvelio.sdk.core.AdRequestListener;
import com.zenvelio.sdk.core.SDKSettings;
import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One ad request: a GET of SDKSettings.adServerUrl with the listener's params, sent on a
 * background thread; the listener hears the answer or the failure code on the main thread.
 */
public class BannerRefreshTask {

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final AdRequestListener listener;

	public BannerRefreshTask(AdRequestListener listener) {
		this.listener = listener;
	}

	/**
	 * The varargs are ignored.
	 */
	public void startRequest(Void... params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdResponse response = null;
				// code follows the step in progress: UNKNOWN while building the url, BAD_NETWORK
				// while connecting, HTTP_ERROR for any status other than 200, and UNKNOWN again
				// while reading and parsing the body.
				int code = AdService.CODE_UNKNOWN_ERROR;
				try {
					String url = listener.getRequestParams().toUrl(SDKSettings.adServerUrl);
					Util.log("BannerRefreshTask request " + url);
					code = AdService.CODE_BAD_NETWORK;
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// Connecting and reading each wait at most 10 seconds.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					if (AppConfig.getInstance().userAgent != null) {
						conn.setRequestProperty("User-Agent", AppConfig.getInstance().userAgent);
					}
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						code = AdService.CODE_UNKNOWN_ERROR;
						response = new AdResponse(read(conn.getInputStream()));
					} else {
						code = AdService.CODE_HTTP_ERROR;
					}
					conn.disconnect();
				} catch (Exception e) {
					Util.logWarn("BannerRefreshTask failed " + e);
				}
				answer(response, code);
			}
		}).start();
	}

	private void answer(final AdResponse response, final int code) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (response != null) {
					listener.onReceiveResponse(response);
				} else {
					listener.onRequestFailed(BannerRefreshTask.this, code);
				}
			}
		});
	}

	/**
	 * Reads the whole body into memory, then decodes it as UTF-8 text.
	 */
	private static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
