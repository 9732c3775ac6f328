/*
 * A web view that shows ad HTML with JavaScript on, no zoom, no scrollbars and a see-through
 * background. It hands every navigation other than a javascript: URL to its AdWebListener, when
 * one is set, instead of loading it. When a page finishes loading, it marks itself loaded and
 * pushes the listener's JS data into the page through Bid_M.setData. From then on, switchScenes
 * can tell the page whether it is a banner (1) or an interstitial (2).
 */
package com.zenvelio.sdk.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

public class AdWebView extends WebView {
	
	private AdWebListener listener = null;
	/**
	 * Set only by onPageFinished and never cleared; switchScenes does nothing while it is false.
	 */
	private boolean pageLoaded = false;

	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	public AdWebView(Context context, AdWebListener listener) {
		super(context);
		setupWebSettings();
		setup(listener);
	}
	
	private void setupWebSettings() {
		// Records the WebView's default user agent string in the shared AppConfig before any other
		// setting is changed.
		AppConfig.getInstance().userAgent = getSettings().getUserAgentString();
		getSettings().setJavaScriptEnabled(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setBuiltInZoomControls(false);
		getSettings().setLightTouchEnabled(false);
		getSettings().setLoadsImagesAutomatically(true);
		getSettings().setSupportZoom(false);
		getSettings().setUseWideViewPort(false);
		
		setHorizontalScrollbarOverlay(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollbarOverlay(false);
		setVerticalScrollBarEnabled(false);
		
		setBackgroundColor(Color.TRANSPARENT);
		setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	}
	
	protected void setup(AdWebListener listener) {
		this.listener = listener;
		setWebViewClient(new PageClient());
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}
	
	private void onPageReady() {
		pushJsData();
	}
	
	private void pushJsData() {
		// The object's toString text is placed as is inside a JavaScript call, so it must be a
		// valid JS expression; JSON such as {"a":1} yields javascript:Bid_M.setData({"a":1});.
		String data = listener.getJsData().toString();
		Util.log("setJsData " + data);
		String jscmd = "javascript:Bid_M.setData("+data+");";
		
		this.loadUrl(jscmd);
	}

	public void switchScenes() {
		if(!pageLoaded) {
			return;
		}
		// Posted to the main looper so that the JavaScript call runs on the UI thread, whatever
		// thread calls switchScenes.
		mainHandler.post(new Runnable() {
			
			@Override
			public void run() {
				//1:BANNER, 2:INTERSTITIAL
				String jscmd = "javascript:Bid_M.switchScenes("+(listener.isInterstitial() ? 2 : 1)+");";
				AdWebView.this.loadUrl(jscmd);
			}
		});
	}
	

	private class PageClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String adurl) {
			Util.log("shouldOverrideUrlLoading " + Uri.decode(adurl));
			// Returning true keeps the WebView from loading the URL itself. javascript: URLs
			// return false so the view runs them, and any other URL goes to handleUrl while the
			// page stays put.
			boolean result = true;
			
			if(adurl.startsWith("javascript:")) {
				//dont do anything
				result = false;
			}else {
				if (null == listener) {
					result = true;
				}else {
					listener.handleUrl(adurl);
				}
			}
			
			return result;
		}

		/**
		 * Makes the same decision as the String overload, taking the URL from the request object.
		 */
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			String adurl = request.getUrl().toString();
			Util.log("shouldOverrideUrlLoading " + Uri.decode(adurl));

			boolean result = true;
			
			if(adurl.startsWith("javascript:")) {
				//dont do anything
				result = false;
			}else {
				if (null == listener) {
					result = true;
				}else {
					listener.handleUrl(adurl);
				}
			}
			
			return result;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// The flag is set before the data push so that later switchScenes calls post their
			// command. Each finished page load pushes the data again.
			pageLoaded = true;
			onPageReady();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
	}
}
