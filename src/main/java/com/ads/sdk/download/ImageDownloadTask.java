/*
 * Fetches the preview image named by an ad item, reusing a copy already on disk when one exists.
 * setConfig must run before execute: it stores the item and decodes its image URL, and without it
 * execute returns an error status and never calls the callback. execute derives a local file name
 * from the URL path, answers the callback at once when that file exists, and otherwise hands the
 * download to DownloadManager with itself as the listener, finishing in onDownloadNotify.
 */
package com.ads.sdk.download;

import static com.ads.sdk.download.DownloadStatus.STATUS_ERROR;
import static com.ads.sdk.download.DownloadStatus.STATUS_OK;

import android.net.Uri;

import com.ads.sdk.download.DownloadManager.DownloadListener;
import com.ads.sdk.tool.Tool;

import java.io.File;
import java.net.URI;

public class ImageDownloadTask implements DownloadListener {
    DownloadCallback callback = null;
    private String fileName = "";
    private String url = "";
    private AdResponse.AdItem downloadConfig = null;
    private DownloadStatus result = null;

    public ImageDownloadTask(DownloadCallback callback) {
        this.callback = callback;
    }

    protected DownloadStatus runDownload(Void... params) {
        return startDownload();
    }

    /**
     * STATUS_OK goes to onResult with the status object; any other status goes to onFailed with
     * this task. With no callback the result is dropped.
     */
    protected void onPostResult(DownloadStatus result) {
        if (callback != null) {
            if (result.getStatus() == STATUS_OK) {
                callback.onResult(result);
            } else {
                callback.onFailed(this);
            }
        }
    }

    public void execute() {
        runDownload(new Void[]{});
    }

    private DownloadStatus startDownload() {
        result = new DownloadStatus();

        // Returns before onPostResult, so the callback hears nothing when setConfig was never
        // called.
        if (downloadConfig == null) {
            result.setStatus(STATUS_ERROR);
            return result;
        }

        try {
            URI uri = new URI(url);
            String uriPath = uri.getPath();
            int hashCode = uriPath.hashCode();
            // The name is the hash of the URL's path plus ".png", so two URLs that differ only in
            // host or query map to the same file.
            fileName = hashCode + ".png";

            String key = Tool.getVideoRootPath() + File.separator + fileName;
            Tool.logInfo("png path = " + key);

            boolean exists = Tool.fileExists(key);
            if (exists) {
                result.setStatus(STATUS_OK);
                result.setFilePath(key);
                result.setSuccess(true);
                Tool.logInfo("exist png path = " + key);
                onPostResult(result);
                return result;
            }

            // This task is passed as an ordinary listener, so DownloadManager runs a
            // FileDownloadTask for it; the outcome arrives later in onDownloadNotify.
            DownloadManager.getInstance().startDownload(this, url, fileName);
        } catch (Exception e) {
            e.printStackTrace();
            Tool.logInfo(e.toString());
            if (result != null) {
                result.setStatus(STATUS_ERROR);
            }
            // A URL that cannot be parsed, or any other failure before the download starts,
            // reports STATUS_ERROR to the callback straight away.
            onPostResult(result);
        }

        return result;
    }

    public String getUrl() { return url; }

    private void decodeUrl(String urlIn) {
        Tool.logInfo("decode before " + urlIn);
        url = Uri.decode(urlIn);
        Tool.logInfo("decode after " + url);
    }

    public void setConfig(AdResponse.AdItem config) {
        downloadConfig = config;
        decodeUrl(config.videoImage);
    }

    @Override
    public void onDownloadNotify(String url, Object message) {
        Tool.logInfo("onDownloadNotify " + url + " " + message);
        // Only a Boolean message is acted on; the file path is rebuilt from the root path and the
        // fileName set in startDownload, and a notification arriving before startDownload created
        // result is ignored.
        if (message instanceof Boolean) {
            Boolean isSuccess = (Boolean) message;
            if (result != null) {
                if (isSuccess) {
                    result.setStatus(STATUS_OK);
                    result.setFilePath(Tool.getVideoRootPath() + File.separator + fileName);
                } else {
                    if (result != null) {
                        result.setStatus(STATUS_ERROR);
                    }
                }
                onPostResult(result);
            }
        }
    }
}
