/*
 * runDownload works off the main thread. onPostResult, on the main thread, stores the outcome and
 * calls DownloadManager.onTaskFinished, where getResult can read it. start only calls execute.
 */
package com.ads.sdk.download;

import com.ads.sdk.tool.AsyncTaskBase;
import com.ads.sdk.tool.Tool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads into name.temp under the video root and renames it to name when complete. A part left
 * by an earlier attempt is continued with a Range request.
 */
public class ResumableDownloadTask extends AsyncTaskBase<Void, Void, Boolean> implements DownloadTask {

	private String url;
	private String targetPath;
	private String filePath;
	/**
	 * False until onPostResult runs; getResult returns it.
	 */
	private boolean success = false;

	public ResumableDownloadTask(String url, String name) {
		this.url = url;
		targetPath = Tool.getVideoRootPath() + File.separator + name;
		filePath = targetPath + ResourceDownloadTask.TEMP_SUFFIX;
	}

	@Override
	protected Boolean runDownload(Void... params) {
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			File part = new File(filePath);
			part.getParentFile().mkdirs();
			// Zero when no part file exists; otherwise the bytes already kept, which become the
			// resume offset.
			long done = part.length();
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(30000);
			// Ranges are sent only when there is something to continue; with 4096 bytes kept the
			// header is "bytes=4096-".
			if (done > 0) {
				connection.setRequestProperty("Range", "bytes=" + done + "-");
			}
			int code = connection.getResponseCode();
			// A 206 continues the part. A 200 starts it over from zero. Any other code fails and
			// leaves the part file as it was.
			if (code != HttpURLConnection.HTTP_PARTIAL) {
				if (code != HttpURLConnection.HTTP_OK) {
					Tool.logError("errorResponseCode = " + code);
					return false;
				}
				// The whole file came back, so the part starts again.
				done = 0;
			}
			long expected = connection.getContentLength();
			in = connection.getInputStream();
			// Appends only when continuing; otherwise the file is truncated.
			out = new FileOutputStream(part, done > 0);
			byte[] buffer = new byte[8 * 1024];
			int count;
			while ((count = in.read(buffer)) > 0) {
				out.write(buffer, 0, count);
			}
			out.close();
			// For a 206 the content length covers only the remaining bytes: 4096 kept plus 6000
			// sent must give 10096. A length of -1 (unknown) skips the check.
			if (expected >= 0 && part.length() != done + expected) {
				Tool.logInfo("download incomplete, kept to resume: " + filePath);
				return false;
			}
			// The rename result is the task's result.
			return part.renameTo(new File(targetPath));
		} catch (Exception e) {
			Tool.logInfo("download exception: " + e.toString());
			return false;
		} finally {
			Tool.closeQuietly(in);
			Tool.closeQuietly(out);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostResult(Boolean result) {
		// A null result counts as failure.
		success = result != null && result;
		DownloadManager.getInstance().onTaskFinished(this);
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public Boolean getResult() {
		return success;
	}

	@Override
	public void start() {
		execute();
	}
}
