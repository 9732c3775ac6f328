/*
 * Downloads one URL to a local file on a background thread. start calls execute, and
 * doInBackground streams the HTTP body to savePath and returns whether it finished. onPostExecute
 * stores that flag and reports the task to DownloadManager, which can read the flag through
 * getResult. Tasks compare equal by URL alone.
 */
package com.ads.sdk.download;

import com.ads.sdk.tool.AsyncTaskBase;
import com.ads.sdk.tool.Tool;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileDownloadTask extends AsyncTaskBase<Void, Void, Boolean> implements DownloadTask {

	String url = null;
	String savePath = null;
	boolean success = false;

	public FileDownloadTask(String url, String savePath) {
		super();
		this.url = url;
		this.savePath = savePath;
	}

	@Override
	protected void onPostExecute(Boolean aResult) {
		// success stays false until this runs, so getResult returns false while the download is
		// still running.
		success = aResult;
		DownloadManager.getInstance().onTaskFinished(this);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Tool.logInfo("download: " + url);

		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		OutputStream fileWriter = null;
		URL uri = null;
		try {
			uri = new URL(url);
		} catch (MalformedURLException e) {
			Tool.logInfo(" String convert to URL exception");
			return false;
		}

		try {
			urlConnection = (HttpURLConnection) uri.openConnection();
			// Redirects are followed. Connecting may take up to 60 s and each read may wait up to
			// 30 s; a timeout throws an IOException, which ends the download as failed.
			urlConnection.setInstanceFollowRedirects(true);
			urlConnection.setConnectTimeout(60000);
			urlConnection.setReadTimeout(30000);
			urlConnection.setDoInput(true);
			urlConnection.connect();
			Tool.logInfo("\u5f00\u59cb\u4e0b\u8f7d\uff01");

			// Any status other than 200 counts as failure, including other 2xx codes such as 206.
			// The error body is logged when the server sends one.
			if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Tool.logError("errorResponseCode = " + urlConnection.getResponseCode());
				InputStream inputstream = urlConnection.getErrorStream();
				if (inputstream != null) {
					Tool.logError("errorResponseCode = " + readStreamAsString(inputstream, "UTF-8"));
				}
				return false;
			}
			
			inputStream = urlConnection.getInputStream();
			byte[] buffer = new byte[8 * 1024];
			int count = 0;
			fileWriter = Tool.createOutputStream(savePath);
			// read returns -1 at end of stream, which ends the loop. With an 8192-byte buffer it
			// blocks rather than returning 0, so a zero count cannot cut the copy short.
			do {
				count = inputStream.read(buffer);
				if (count > 0) {
					fileWriter.write(buffer, 0, count);
				}
			} while (count > 0);
			Tool.closeQuietly(fileWriter);

		} catch (FileNotFoundException e) {
			Tool.logInfo("download exception FileNotFoundException: " + e.toString());
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			Tool.logInfo("download IOException: " + e.toString());
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			Tool.logInfo("download exception: " + e.toString());
			return false;
		} finally {
			Tool.closeQuietly(inputStream);
			Tool.closeQuietly(fileWriter);
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return true;
	}

	/**
	 * Read stream content as string
	 */
	private String readStreamAsString(InputStream inputstream, String encode) {
		String line = "";
		try {
			// A null or empty encoding falls back to UTF-8, and each line is stored with a
			// trailing newline. On an encoding or read error it returns the last line read, or ""
			// if none was read.
			if (encode == null || encode.equals("")) {
				encode = "utf-8";
			}
			BufferedReader in = new BufferedReader(new InputStreamReader(inputstream, encode));
			StringBuffer buffer = new StringBuffer();
			while ((line = in.readLine()) != null) {
				buffer.append(line).append("\n");
			}
			return buffer.toString();
		} catch (UnsupportedEncodingException e) {
			Tool.logInfo(e.toString());
		} catch (IOException e) {
			Tool.logInfo(e.toString());
		}
		return line;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		FileDownloadTask that = (FileDownloadTask) o;

		// Two tasks with the same URL are equal even when their save paths differ, and two null
		// URLs are equal too. hashCode uses the same field, so the two methods agree.
		if (url != null ? !url.equals(that.url) : that.url != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		return url != null ? url.hashCode() : 0;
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
