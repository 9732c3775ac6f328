/*
 * How an ImageDownloadTask hands back its file or its failure.
 */
package com.ads.sdk.download;

public interface DownloadCallback {
	void onResult(DownloadStatus result);

	void onFailed(ImageDownloadTask task);
}
