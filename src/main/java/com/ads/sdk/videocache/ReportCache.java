package com.ads.sdk.videocache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ads.sdk.tool.Tool;

import java.util.HashSet;
import java.util.Set;

/**
 * Singleton that holds report URLs which failed to send. It writes them to SharedPreferences three
 * seconds after the most recent addReport, removeReport or scheduleFlush call.
 */
public class ReportCache {
	// 发送失败的报告，先保存在缓存
	private Set<String> pendingReports = new HashSet<String>();
	private static ReportCache INSTANCE = new ReportCache();

	private final String prefsName = "sunteng_video_file";
	private final String reportKey = "report";

	public static ReportCache getInstance() {
		return INSTANCE;
	}

	public void addReport(String reportUrl) {
		synchronized (pendingReports) {
			pendingReports.add(reportUrl);
		}

		scheduleFlush();
	}

	private Handler handler = null;
	private Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			saveToPrefs();
		}
	};

	/**
	 * Removing the pending task before posting it again debounces the save: a burst of calls leads
	 * to one write, three seconds after the last call. The handler is bound to the main looper, so
	 * saveToPrefs always runs on the main thread.
	 */
	public void scheduleFlush() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.removeCallbacks(flushTask);
		handler.postDelayed(flushTask, 3 * 1000);
	}

	/**
	 * Returns the live set, not a copy. Whatever it holds when flushTask runs is what gets saved.
	 */
	public Set<String> getReports() {
		return pendingReports;
	}

	/**
	 * An empty set is written too, so a report sent since the last save is not loaded again.
	 */
	private void saveToPrefs() {
		Context context = Tool.appContext;
		synchronized (pendingReports) {
			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putStringSet(reportKey, pendingReports);
			editor.apply();
			Tool.logInfo("保存发送失败的数据");
		}
	}

	/**
	 * Adds the stored set to the in-memory one and then deletes the key, so each saved batch is
	 * loaded at most once.
	 */
	public void restoreFromPrefs() {
		synchronized (pendingReports) {
			Context context = Tool.appContext;
			SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
			Set<String> reports = prefs.getStringSet(reportKey, null);
			if (reports != null) {
				pendingReports.addAll(reports);
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(reportKey);
				editor.apply();
			}
			Tool.logInfo("读取上次发送失败的数据 " + pendingReports);
		}
	}

	public void removeReport(String reportUrl) {
		synchronized (pendingReports) {
			if (pendingReports.contains(reportUrl)) {
				pendingReports.remove(reportUrl);
			}
		}

		scheduleFlush();
	}
}
