/*
 * Gets the video, web template and web resource packages of a WebView ad ready on disk, then
 * reports the video file and the android.html page to the listener. startLoad derives cache names
 * from hashes of each URL's path. It uses folders that are already unpacked, unzips zips that are
 * already present, and asks DownloadManager for the rest, whose results arrive at
 * onDownloadNotify. Once all three zips exist, UnzipTask unpacks them in the background and
 * loadFromFolder builds the result. These steps share the ready flags and the DownloadStatus that
 * startLoad creates.
 */
package com.ads.sdk.download;

import android.net.Uri;
import android.text.TextUtils;

import com.ads.sdk.download.AdResponse.AdItem;
import com.ads.sdk.tool.SimpleAsyncTask;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.tool.ZipUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

/**
 * WebView广告资源下载
 */
public class ResourceDownloadTask implements DownloadManager.DownloadListener {

	/** 临时文件夹以.temp后缀命名 */
	public static final String TEMP_SUFFIX = ".temp";
	/** 全屏模式 */
	public static final String MODE_FULL = "FULL";
	/** 适应模式 */
	public static final String MODE_SCALE = "SCALE";

	/** 结果通知回调 */
	DownloadResultListener listener = null;
	private AdItem adItem = null;
	private DownloadStatus result = null;

	/**
	 * Each flag is true when its zip is on disk or its unpacked folder already exists. All three
	 * must be true before unzipping starts.
	 */
	private boolean videoZipReady = false;
	private boolean webTempReady = false;
	private boolean webResReady = false;

	/**
	 * Set when the unpacked folder already exists; only when both are set does startLoad skip
	 * downloading and unzipping.
	 */
	private boolean videoFolderReady = false;
	private boolean webFolderReady = false;

	private String videoZipName;
	private String videoZipPath;
	private String videoFolderPath;
	private String webTempZipName;
	private String webTempZipPath;
	private int webTemplateHash;
	private String webResZipName;
	private String webResZipPath;
	private int webResHash;
	/** 视频http链接hashcode */
	private int videoHash;
	private String webFolderPath;
	private Uri resourceUri;
	/** 全屏模式 */
	private boolean fullMode = false;

	/**
	 * 构造广告资源下载器
	 */
	public ResourceDownloadTask(Boolean fullMode, DownloadResultListener resultListener) {
		listener = resultListener;
		this.fullMode = fullMode;
	}

	/**
	 * 下载结果通知
	 */
	protected void notifyResult(DownloadStatus result) {
		Tool.logInfo("postExecute code :" + result.getProgress());

		if (listener != null) {
			// Any progress other than STATUS_OK, including one never set, is reported as failure.
			if (result.getProgress() == DownloadStatus.STATUS_OK) {
				listener.onDownloadSuccess(result);
			} else {
				listener.onDownloadFailed(result);
			}
		}
	}

	/**
	 * 清理文件夹
	 */
	private void clearOldCache() {
		// Skipped while DownloadManager has any tasks, so files still being written are not
		// removed.
		if (!DownloadManager.getInstance().hasTasks()) {
			File folderFile = new File(Tool.getVideoRootPath());
			if (folderFile.exists()) {
				long fileSize = Tool.getDirSizeMb(folderFile);
				long space = Tool.getUsableSpaceMb(folderFile);
				Tool.logInfo("\u8bbe\u5907\u53ef\u7528\u5bb9\u91cf:" + space + "MB");
				Tool.logInfo("\u89c6\u9891\u6587\u4ef6\u5939\u5927\u5c0f\u4e3a " + fileSize + "mb ");
				// allow max 1/8 of device space
				if (fileSize > (space / 8)) {
					// The limit uses integer division. Example: 8000 MB usable allows 1000 MB, so
					// a 1200 MB folder is deleted in full, zips and unpacked folders alike. With 7
					// MB usable the limit is 0, so a folder measuring 1 MB or more is removed.
					Tool.deleteFile(folderFile);
					Tool.logInfo("\u5220\u9664\u4e86\u6574\u4e2a\u6587\u4ef6\u5939 " + fileSize + "mb ");
				}
			}
		}
	}

	/**
	 * 判断并下载角标
	 */
	private void downloadLogoIfNeeded() {
		if (adItem.logoPosition == AdItem.POSITION_NONE) {
			Tool.logInfo("\u65e0\u9700\u4e0b\u8f7dlogo ");
		} else if (TextUtils.isEmpty(adItem.logoUrl)) {
			Tool.logInfo("logo_url\u4e3a\u7a7a");
		} else {
			// The logo is cached as the URL's hashCode plus ".png" and downloaded under a .temp
			// name, which onDownloadNotify renames once the download completes. If the file
			// already exists, nothing is downloaded and no callback follows.
			String fileName = adItem.logoUrl.hashCode() + ".png";
			String filePath = Tool.getVideoRootPath() + File.separator + fileName;
			if (!Tool.fileExists(filePath)) {
				Tool.logInfo("\u4e0d\u5b58\u5728logo \u9700\u4e0b\u8f7d" + filePath);
				DownloadManager.getInstance().startDownload(this, adItem.logoUrl, fileName + TEMP_SUFFIX);
			}

		}
	}

	/**
	 * 开始准备下载
	 */
	public void startLoad() {

		result = new DownloadStatus();

		// Without an AdItem, the listener gets STATUS_ERROR at once and nothing is downloaded.
		if (adItem == null) {
			result.setProgress(DownloadStatus.STATUS_ERROR);
			notifyResult(result);
			return;
		}

		// Clearing runs before the prepare steps look for files, so a wiped cache leads to fresh
		// downloads instead of paths that no longer exist.
		clearOldCache();

		downloadLogoIfNeeded();
		prepareVideo();
		prepareWeb();

		// if all folder ready
		if (webFolderReady && videoFolderReady) {
			// Both folders present means there is nothing to download or unzip. Otherwise any
			// missing zips were requested above, and onDownloadNotify continues the flow when they
			// arrive.
			loadFromFolder();
			return;
		}

		// check if all zip ready, to unzip
		if (videoZipReady && webTempReady && webResReady) {
			// Reached when all zips exist but a folder is missing; unzipping all three rebuilds
			// both folders.
			new UnzipTask().execute();
		}

	}

	private void prepareVideo() {
		// video hashcode
		resourceUri = Uri.parse(adItem.videoFile);
		// Only the URL path is hashed, so URLs that differ only in their query share one cache
		// entry. Example: a path hashing to 123 in full mode gives root/123_video.zip and the
		// folder root/FULL/123.
		videoHash = resourceUri.getPath().hashCode();
		videoZipName = videoHash + "_video.zip";
		videoZipPath = Tool.getVideoRootPath() + File.separator + videoZipName;
		if (fullMode) {
			videoFolderPath = Tool.getVideoRootPath() + File.separator + MODE_FULL + File.separator + videoHash;
		} else {
			videoFolderPath = Tool.getVideoRootPath() + File.separator + MODE_SCALE + File.separator + videoHash;
		}

		// 存视频Zip包
		if (!Tool.fileExists(videoFolderPath)) {
			videoFolderReady = false;
			Tool.logInfo("\u4e0d\u5b58\u5728\u89c6\u9891\u8d44\u6e90\u6587\u4ef6\u5939");
			if (Tool.fileExists(videoZipPath)) {
				videoZipReady = true;
				Tool.logInfo("\u5b58\u5728\u89c6\u9891\u8d44\u6e90zip");
			} else {
				videoZipReady = false;
				Tool.logInfo("\u4e0d\u5b58\u5728\u89c6\u9891zip\uff0c\u6240\u4ee5\u5148\u8fdb\u884c\u4e0b\u8f7d " + adItem.videoFile);
				// Saved under a .temp name; onDownloadNotify renames it on success or deletes it
				// on failure, so a partial file never matches videoZipPath.
				DownloadManager.getInstance().startDownload(this, adItem.videoFile, videoZipName + TEMP_SUFFIX);
			}
		} else {
			// An existing folder sets both flags, so the zip file itself is not looked for.
			videoFolderReady = true;
			videoZipReady = true;
		}

	}

	private void prepareWeb() {
		Uri webTemplateUri = Uri.parse(adItem.webTemplateUrl);
		// Each web URL gets its own zip keyed by its path hash, while both unpack into one folder
		// named from the two hashes; for example, 11 and 22 give root/SCALE/11_22 in scale mode.
		// The zips sit outside the mode folders, so FULL and SCALE share them.
		webTemplateHash = webTemplateUri.getPath().hashCode();
		webResHash = Uri.parse(adItem.webResourceUrl).getPath().hashCode();

		// define unique zip paths
		webTempZipName = webTemplateHash + "_web_temp.zip";
		webTempZipPath = Tool.getVideoRootPath() + File.separator + webTempZipName;
		webResZipName = webResHash + "_web_res.zip";
		webResZipPath = Tool.getVideoRootPath() + File.separator + webResZipName;
		if (fullMode) {
			webFolderPath = Tool.getVideoRootPath() + File.separator + MODE_FULL + File.separator + webTemplateHash + "_" + webResHash;
		} else {
			webFolderPath = Tool.getVideoRootPath() + File.separator + MODE_SCALE + File.separator + webTemplateHash + "_" + webResHash;
		}

		// 存模板和资源Zip包
		if (!Tool.fileExists(webFolderPath)) {
			// Each zip is checked and fetched on its own, so one may be downloading while the
			// other is already present.
			Tool.logInfo("\u4e0d\u5b58\u5728\u6a21\u677f\u548c\u8d44\u6e90\u7684\u6587\u4ef6\u5939");
			webFolderReady = false;
			if (Tool.fileExists(webTempZipPath)) {
				Tool.logInfo("\u5b58\u5728WebTemp\u8d44\u6e90zip");
				webTempReady = true;
			} else {
				webTempReady = false;
				Tool.logInfo("\u8fdb\u884c\u4e0b\u8f7dwebTemp\u6a21\u677fzip");
				DownloadManager.getInstance().startDownload(this, adItem.webTemplateUrl, webTempZipName + TEMP_SUFFIX);
			}
			if (Tool.fileExists(webResZipPath)) {
				Tool.logInfo("\u5b58\u5728WebRes\u8d44\u6e90zip");
				webResReady = true;
			} else {
				webResReady = false;
				Tool.logInfo("\u8fdb\u884c\u4e0b\u8f7dWebRes\u8d44\u6e90");
				DownloadManager.getInstance().startDownload(this, adItem.webResourceUrl, webResZipName + TEMP_SUFFIX);
			}
		} else {
			webFolderReady = true;
			webTempReady = true;
			webResReady = true;
		}

	}

	public void setAdItem(AdItem param) {
		adItem = param;
		Tool.logInfo("videoParam " + adItem);
	}

	@Override
	public void onDownloadNotify(String url, Object result) {
		Tool.logInfo("\u4e0b\u8f7d\u8d44\u6e90\u4efb\u52a1\uff1aonDownloadNotify " + url + " " + result);
		if (result instanceof Boolean) {
			boolean downloadResult = (Boolean) result;
			Tool.logInfo("\u4e0b\u8f7d\u5e7f\u544a\u89c6\u9891\u8d44\u6e90: " + url + " \u4efb\u52a1result\uff1a" + downloadResult);
			if (this.result != null) {
				// Branches match by exact URL string in this order, so a URL equal to both the
				// logo URL and a zip URL is handled only as the logo.
				if (url.equals(adItem.logoUrl)) {
					if (downloadResult) {
						// Rebuilds the base path the logo was saved under and passes the
						// ".png.temp" and ".png" suffixes, the same base-plus-suffix form the zip
						// renames use.
						String logoTempPath = Tool.getVideoRootPath() + File.separator + adItem.logoUrl.hashCode();
						Tool.renameFile(logoTempPath, ".png.temp", ".png");
					}
				} else if (url.equals(adItem.webResourceUrl)) {
					// webRes
					if (downloadResult) {
						Tool.renameFile(webResZipPath, TEMP_SUFFIX, "");
						this.webResReady = true;
					} else {
						// A failed zip's partial file is deleted and STATUS_ERROR is reported at
						// once. Each further failed download reports again, and the cleared flag
						// keeps unzipping from starting.
						Tool.deletePath(webResZipPath + TEMP_SUFFIX);
						this.webResReady = false;
						this.result.setProgress(DownloadStatus.STATUS_ERROR);
						notifyResult(this.result);
					}
				} else if (url.equals(adItem.webTemplateUrl)) {
					// webtemp
					if (downloadResult) {
						Tool.renameFile(webTempZipPath, TEMP_SUFFIX, "");
						this.webTempReady = true;
					} else {
						Tool.deletePath(webTempZipPath + TEMP_SUFFIX);
						this.webTempReady = false;
						this.result.setProgress(DownloadStatus.STATUS_ERROR);
						notifyResult(this.result);
					}
				} else if (url.equals(adItem.videoFile)) {
					// video
					if (downloadResult) {
						Tool.renameFile(videoZipPath, TEMP_SUFFIX, "");
						videoZipReady = true;
					} else {
						Tool.deletePath(videoZipPath + TEMP_SUFFIX);
						videoZipReady = false;
						this.result.setProgress(DownloadStatus.STATUS_ERROR);
						notifyResult(this.result);
					}
				}

			}

		}
		// Checked after every non-logo notification, including a non-Boolean one. So whichever zip
		// finishes last starts UnzipTask, while a logo that finishes last does not.
		if (!url.equals(adItem.logoUrl) && videoZipReady && webTempReady && webResReady) {
			new UnzipTask().execute();
		}
	}

	/**
	 * Runs unzipResources in doInBackground and passes the outcome to handleResult from
	 * onPostExecute.
	 */
	class UnzipTask extends SimpleAsyncTask {

		@Override
		protected Boolean doInBackground(Object... params) {
			return unzip(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((Boolean) result);
		}

		protected Boolean unzip(Object... params) {
			boolean result;
			try {
				result = unzipResources();
			} catch (Throwable ex) {
				// Catches any Throwable, not only exceptions, and turns it into false. The stack
				// trace is captured as text so it reaches the SDK log.
				result = false;
				final ByteArrayOutputStream stream = new ByteArrayOutputStream();
				try {
					ex.printStackTrace(new PrintStream(stream));
				} finally {
					try {
						stream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				Tool.logInfo("\u89e3\u538b\u51fa\u73b0\u5f02\u5e38 " + stream.toString());
			}
			return result;
		}

		protected void handleResult(Boolean result) {
			Tool.logInfo("UnZipTask done \uff1a" + result);
			if (result) {
				loadFromFolder();
			} else {
				// The outer task's shared DownloadStatus carries the error to the listener.
				ResourceDownloadTask.this.result.setProgress(DownloadStatus.STATUS_ERROR);
				notifyResult(ResourceDownloadTask.this.result);
			}
		}

	}

	private boolean unzipResources() throws Throwable {
		boolean result = false;

		// These paths are null or empty only before prepareVideo and prepareWeb have run; in that
		// case nothing is unpacked and the false result is reported as an error.
		if (!TextUtils.isEmpty(videoZipPath) && !TextUtils.isEmpty(webTempZipPath) && !TextUtils.isEmpty(webResZipPath)) {
			ZipUtil.unzip(videoZipPath, videoFolderPath);
			ZipUtil.unzip(webTempZipPath, webFolderPath);
			// The template and resource zips unpack into the same web folder, the resource zip
			// after the template zip.
			ZipUtil.unzip(webResZipPath, webFolderPath);

			result = true;
		}
		return result;
	}

	private void loadFromFolder() {
		Tool.logInfo("videoFolderPath" + videoFolderPath);
		// The first entry in the video folder is taken as the video file.
		String videoFile = Tool.getFirstChildName(videoFolderPath);
		if (videoFile != null) {
			result.setProgress(DownloadStatus.STATUS_OK);
			result.setFileName(videoFolderPath + File.separator + videoFile);
			// The page path is always android.html inside the web folder, built without checking
			// that the file exists.
			result.setFilePath(webFolderPath + File.separator + "android.html");
			notifyResult(result);
		} else {
			Tool.logInfo(" videoFile is error");
			result.setProgress(DownloadStatus.STATUS_ERROR);
			// Deleting the folder means the next startLoad finds it missing, then unzips the kept
			// zip or downloads it again.
			Tool.deletePath(videoFolderPath);
			notifyResult(result);
		}
	}

}
