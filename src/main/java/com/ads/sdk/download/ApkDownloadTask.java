/*
 * Resolves an ad's APK. start looks for a cached file named from the product name and the hash of
 * the URL path. It reports success at once if that file exists, and otherwise hands the download
 * to DownloadManager, which calls back onDownloadNotify. Callers set the AdItem and download URL
 * before start. The outcome travels in the DownloadStatus progress field as CODE_SUCCESS or
 * CODE_FAILED.
 */
package com.ads.sdk.download;

import android.content.Context;
import android.net.Uri;

import com.ads.sdk.download.AdResponse.AdItem;
import com.ads.sdk.tool.Tool;

import java.io.File;

public class ApkDownloadTask implements DownloadManager.DownloadListener {

	public static final int CODE_SUCCESS = 100;
	public static final int CODE_FAILED = 101;

	private DownloadStatus result;
	DownloadResultListener listener = null;

	private String apkFileName = "";
	private String apkPath;

	private String downloadUrl = "";
	private AdItem adItem = null;

	private int defaultCode = CODE_SUCCESS;

	private ApkDownloadTask() {
	}

	/**
	 * 构造apk下载任务
	 */
	public ApkDownloadTask(Context context, DownloadResultListener listener) {
		this.context = context;
		this.listener = listener;

	}

	Context context;

	/**
	 * Dispatches on the progress field, not the status field, which start fills with defaultCode.
	 */
	protected void notifyListener(DownloadStatus result) {
		if (listener != null) {
			if (result.getProgress() == CODE_SUCCESS) {
				listener.onDownloadSuccess(result);
			} else {
				listener.onDownloadFailed(result);
			}
		}
	}

	public void start() {
		result = new DownloadStatus();
		result.setStatus(defaultCode);

		if (adItem == null) {
			result.setProgress(CODE_FAILED);
			notifyListener(result);
		} else {
			// isApkDownloaded also sets apkFileName and apkPath, which startDownload and
			// onDownloadNotify reuse, so it must run before the download starts.
			if (isApkDownloaded(downloadUrl)) {
				result.setProgress(CODE_SUCCESS);
				result.setFileName(apkPath);
				result.setSuccess(true);
				Tool.logInfo("exist apk path = " + apkPath);
				notifyListener(result);
			} else {
				Tool.showToastMessage(Tool.appContext, "\u5f00\u59cb\u4e0b\u8f7d");
				DownloadManager.getInstance().startDownload(this, downloadUrl, apkFileName);
			}
		}

	}

	public boolean isApkDownloaded(String downloadUrl) {
		final Uri downloadUri = Uri.parse(downloadUrl);

		String urlPath = downloadUri.getPath();
		int urlHash = urlPath.hashCode();

		// define unique apk path
		apkFileName = toFileNamePart(adItem.productName) + urlHash + ".apk";
		apkPath = Tool.getVideoRootPath() + File.separator + apkFileName;
		Tool.logInfo("apk path = " + apkPath);

		// check if the apk already exists
		return Tool.fileExists(apkPath);

	}

	private static String toFileNamePart(String name) {
		return String.valueOf(name).replace('/', '_').replace('\\', '_');
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {

		Tool.logInfo("decode before " + downloadUrl);
		// remove protocol header and decode
		this.downloadUrl = Uri.decode(downloadUrl).replace(Tool.DOWNLOAD_SCHEME, "");
		Tool.logInfo("decode after " + this.downloadUrl);
	}

	public void setAdItem(AdItem param) {
		adItem = param;
	}

	@Override
	public void onDownloadNotify(String url, Object object) {
		Tool.logInfo("\u4e0b\u8f7d\u8d44\u6e90\u4efb\u52a1\uff1aonDownloadNotify " + url + " " + object);
		// Non-Boolean payloads are ignored, and the listener is not called for them.
		if (object instanceof Boolean) {
			boolean downloadResult = (Boolean) object;
			if (downloadResult) {
				// result is created only by start, so a notification that arrives before start is
				// dropped.
				if (result != null) {
					Tool.logInfo("\u4e0b\u8f7dApk\u4efb\u52a1\u5b8c\u6210");
					result.setProgress(CODE_SUCCESS);
					result.setFileName(Tool.getVideoRootPath() + File.separator + apkFileName);
					notifyListener(result);
				}

			} else {
				if (result != null) {
					result.setProgress(CODE_FAILED);
					notifyListener(result);
				}
			}
		}
	}
}
