package com.ads.sdk.video;

import android.net.Uri;

import com.ads.sdk.tool.Tool;

import org.json.JSONObject;

public class VideoUrlHandler {

    private VideoWebView webView = null;
    private VideoWebListener listener = null;

    public VideoUrlHandler(VideoWebView webView) {
        this.webView = webView;
    }

    /**
     * urlStr must not be null. The http test also matches https URLs.
     */
    public void handleUrl(String urlStr) {
        if (urlStr.startsWith("video://close")) {
            if(listener != null) {
                listener.onClose();
            }
        } else if (urlStr.startsWith("video://replay")) {
            if(listener != null) {
                listener.onReplay();
            }
        } else if (urlStr.startsWith("http")) {
            if(listener != null) {
                listener.onOpenUrl(urlStr);
                // The http branch passes 1 to onLinkClick, while the market and deeplink branches
                // pass null.
                listener.onLinkClick(1);
            }
        } else if (urlStr.startsWith(Tool.DOWNLOAD_SCHEME)) {
            // replace strips every occurrence of the scheme text, not only the leading one.
            String downloadUrl = urlStr.replace(Tool.DOWNLOAD_SCHEME, "");
            Tool.logInfo("DownloadUrl - " + downloadUrl);
            if(listener != null) {
                listener.onDownload(downloadUrl);
            }
        } else if (urlStr.startsWith("open://")) {
            String schemeUrl = urlStr.replace("open://", "");
            Tool.openApp(webView.getContext(), schemeUrl);
        } else if (urlStr.startsWith("market://")) {
            if (webView != null) {
                Tool.openUrl(webView.getContext(), urlStr);
            }
            if (listener != null) {
                listener.onLinkClick(null);
            }
        } else if (urlStr.startsWith("dplink://")) {
            // Percent-escapes are decoded before the prefix is stripped, so the app receives the
            // plain scheme URL.
            String schemeUrl = Uri.decode(urlStr).replace("dplink://", "");
            Tool.openApp(webView.getContext(), schemeUrl);
            if (listener != null) {
                listener.onLinkClick(null);
                listener.onDeepLinkOpen(null);
            }
        } else if(urlStr.startsWith("senddata://")) {
            String data = Uri.decode(urlStr).replace("senddata://", "");
            if(listener != null) {
                listener.onSendData(data);
            }
        }
    }

    public void onPageFinished() {
        if(listener != null) {
            listener.onPageLoaded(null);
        }
    }

    public void onPageStart() {

    }

    public void onPageError() {

    }

    public void setWebviewListener(VideoWebListener listener) {
        this.listener = listener;
    }

    /**
     * False when no listener is set.
     */
    public boolean isListenerLoaded() {
        return listener != null ? listener.isLoaded(): false;
    }

    public boolean isListenerReady() {
        // isReady is asked only after isLoaded returns true.
        if(listener != null && listener.isLoaded() && listener.isReady()) {
            return true;
        }
        return false;
    }

    public JSONObject getPageData() {
        return listener != null ? listener.getPageData() : null;
    }

}
