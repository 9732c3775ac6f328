package com.jalnotra.callback;

/**
 * Called when an ad's download is to start.
 */
public interface DownloadCallback {
   void startDownload();
}
