/*
 * Hosts the ad's detail page in a WebView that routes every navigation, load start, load finish
 * and error to a VideoUrlHandler. The handler is built around this view and given the listener.
 * The page reads its data by calling getPageData through the script object the constructor
 * registers.
 */
package com.ads.sdk.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * The detail page. Its links and page loads go through VideoUrlHandler to the listener; the page
 * asks for its data through the "videoSdk" script object.
 */
public class VideoWebView extends WebView {
    private VideoUrlHandler urlHandler;
    private String deepLink = null;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public VideoWebView(Context context, VideoWebListener listener) {
        super(context);
        urlHandler = new VideoUrlHandler(this);
        urlHandler.setWebviewListener(listener);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setAllowFileAccess(true);
        // Registering this object lets page script call its methods marked with
        // @JavascriptInterface, which here is only getPageData.
        addJavascriptInterface(this, "videoSdk");
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                urlHandler.handleUrl(url);
                // Returning true stops the WebView from loading the URL itself, so the handler
                // decides what each link does.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                urlHandler.onPageStart();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                urlHandler.onPageFinished();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                urlHandler.onPageError();
            }
        });
    }

    /** The page data, "" until the page has loaded. */
    @JavascriptInterface
    public String getPageData() {
        JSONObject data = urlHandler.isListenerLoaded() ? urlHandler.getPageData() : null;
        // The result is also empty when the handler has no data, so the script always receives a
        // string.
        return data != null ? data.toString() : "";
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    public void setVideoDisplayMode() {
        setBackgroundColor(0xff000000);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
    }
}
