/*
 * A download's outcome, success or failure, each with its DownloadStatus.
 */
package com.ads.sdk.download;

public interface DownloadResultListener {
	void onDownloadSuccess(DownloadStatus result);

	void onDownloadFailed(DownloadStatus result);
}
