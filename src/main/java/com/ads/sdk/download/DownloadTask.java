package com.ads.sdk.download;

/**
 * A download run by DownloadManager, which is told through onTaskFinished when it ends.
 */
public interface DownloadTask {
	String getUrl();

	/**
	 * True once the file was fully written.
	 */
	Boolean getResult();

	void start();
}
