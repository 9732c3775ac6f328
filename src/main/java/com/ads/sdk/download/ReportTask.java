/*
 * Sends ad tracking reports as HTTP GET requests to a list of URLs and keeps failed ones for a
 * later resend. Each public report method fills urls, mostly through the AdResponse with an action
 * code and the shared counters, and then calls execute; doInBackground walks the list. Every URL
 * gets up to three attempts: a local failure stores it in ReportCache, a non-200 reply is logged
 * and dropped. reportLastRecords resends the cached set with retryingLast on, removing each entry
 * that no longer fails locally.
 */
package com.ads.sdk.download;

import android.text.TextUtils;

import com.ads.sdk.tool.ActivityTracker;
import com.ads.sdk.tool.AsyncTaskBase;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.videocache.ReportCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ReportTask extends AsyncTaskBase<Void, Integer, Void> {
    public static final int MAX_RETRIES = 15;
    /**
     * Static, so every instance puts the same count and timestamps into the URLs it builds;
     * nothing in this class changes them.
     */
    public static int reportCount = 0;
    // 下载时间戳
    public static long downloadStartTime = 0;
    public static long downloadEndTime = 0;
    // 安装时间戳
    public static long installStartTime = 0;
    public static long installEndTime = 0;

    private AdResponse reporter = null;
    /**
     * The list doInBackground sends; each report method replaces it before execute, and a null
     * list sends nothing.
     */
    private List<String> urls = null;
    /**
     * Set only by reportLastRecords; it makes doInBackground remove cache entries and tags the log
     * line in sendReport.
     */
    private boolean retryingLast = false;

    /**
     * Internal outcomes from sendReport, not raw HTTP statuses: 200 for an HTTP 200 reply, 100 for
     * an unparsable URL or a connection error, 400 for any other reply code.
     */
    private final int SUCCESS_CODE = 200;
    private final int LOCAL_ERROR_CODE = 100;
    private final int SERVER_ERROR_CODE = 400;

    public ReportTask(AdResponse reporter) {
        this.reporter = reporter;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (urls == null) {
            return null;
        }

        // Empty entries are skipped without any request.
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            int state = LOCAL_ERROR_CODE;

            // 失败后重试
            for (int i = 0; i < 3; i++) {
                // At most three attempts, stopping at the first success; state keeps the last
                // attempt, so two local errors followed by a server error count as a server error.
                state = sendReport(url);
                if (state == SUCCESS_CODE) {
                    break;
                }
            }

            // 更新本地数据
            if (state == LOCAL_ERROR_CODE) {
                // Only local failures are cached for a later resend; a server error is logged and
                // then dropped.
                ReportCache.getInstance().addReport(url);
                Tool.logInfo("发送失败保存本条发送数据" + url);
            } else if (state == SERVER_ERROR_CODE) {
                Tool.logInfo("发送失败，因为是服务器错误，所以不保存");
            }

            // In resend mode, a success or a server error removes the URL from the cache, as a
            // server error is not kept on a first send either.
            if (retryingLast && state != LOCAL_ERROR_CODE) {
                ReportCache.getInstance().removeReport(url);
                Tool.logInfo("report last record success");
            }
        }

        return null;
    }

    /**
     * Whole seconds since the epoch, with the remainder truncated.
     */
    private long currentTimeSeconds() {
        long currentTimeMillis = System.currentTimeMillis();
        return currentTimeMillis / 1000;
    }

    private int getSdkState() {
        return Tool.sdkState;
    }

    /**
     * A negative span is sent as 0: a start of 1000 with the end still 0 gives -1000, reported as
     * 0. The long is then narrowed to int.
     */
    private int getDownloadDuration() {
        long duration = downloadEndTime - downloadStartTime;
        if (duration < 0) {
            duration = 0;
        }
        return (int) duration;
    }

    private int getInstallDuration() {
        long duration = installEndTime - installStartTime;
        if (duration < 0) {
            duration = 0;
        }
        return (int) duration;
    }

    private List<String> buildUrls(int actionValue) {
        if (reporter != null) {
            return reporter.getActionUrls("" + actionValue, "" + reportCount,
                    "" + currentTimeSeconds(), "" + getSdkState(),
                    "" + getDownloadDuration(), "" + getInstallDuration());
        }
        return null;
    }

    /**
     * The int and the String are concatenated, so action 6 with "abc" gives the action string
     * "6abc".
     */
    private List<String> buildUrlsWithParam(int action, String actionParameterValue) {
        if (reporter != null) {
            return reporter.getActionUrls(action + actionParameterValue, "" + reportCount,
                    "" + currentTimeSeconds(), "" + getSdkState(),
                    "" + getDownloadDuration(), "" + getInstallDuration());
        }
        return null;
    }

    /**
     * The action string is passed through as given, such as "7,5" or "102".
     */
    private List<String> buildUrlsFromParam(String actionParameterValue) {
        if (reporter != null) {
            return reporter.getActionUrls(actionParameterValue, "" + reportCount,
                    "" + currentTimeSeconds(), "" + getSdkState(),
                    "" + getDownloadDuration(), "" + getInstallDuration());
        }
        return null;
    }

    private List<String> buildThirdPartyUrls(int actionValue) {
        if (reporter != null) {
            return reporter.getImageExposureUrls("" + actionValue, "" + reportCount,
                    "" + currentTimeSeconds(), "" + getSdkState(),
                    "" + getDownloadDuration(), "" + getInstallDuration());
        }
        return null;
    }

    private List<String> buildVideoUrls(int actionValue) {
        if (reporter != null) {
            return reporter.getVideoExposureUrls("" + actionValue, "" + reportCount,
                    "" + currentTimeSeconds(), "" + getSdkState(),
                    "" + getDownloadDuration(), "" + getInstallDuration());
        }
        return null;
    }

    private List<String> buildClickUrls(int actionValue) {
        if (reporter != null) {
            return reporter.getImageClickUrls("" + actionValue, "" + reportCount,
                    "" + currentTimeSeconds(), "" + getSdkState(),
                    "" + getDownloadDuration(), "" + getInstallDuration());
        }
        return null;
    }

    public List<String> buildUrlsForEvent(int actionValue) {
        if (reporter != null) {
            return reporter.getClickUrls("" + actionValue, "" + reportCount,
                    "" + currentTimeSeconds(), "" + getSdkState(),
                    "" + getDownloadDuration(), "" + getInstallDuration());
        }
        return null;
    }

    public void reportDownload() {
        // Action 1; reportInstall and reportStart use 2 and 3 with the same builder.
        urls = buildUrls(1);
        Tool.logInfo("reportDownload :" + urls);
        execute(new Void[0]);
    }

    public void reportInstall() {
        urls = buildUrls(2);
        Tool.logInfo("reportInstall :" + urls);
        execute(new Void[0]);
    }

    public void reportStart() {
        urls = buildUrls(3);
        Tool.logInfo("reportStart :" + urls);
        execute(new Void[0]);
    }

    /**
     * Sends the click with the extra value on this task, then starts a second ReportTask for the
     * image click URLs, since each task holds a single urls list.
     */
    public void reportClickWithUrl(String value) {
        urls = buildUrlsWithParam(6, value);
        Tool.logInfo("reportClick :" + urls);
        execute(new Void[0]);

        ReportTask reportTask = new ReportTask(reporter);
        reportTask.reportClickEvent();
    }

    public void reportClick() {
        urls = buildUrls(6);
        Tool.logInfo("reportClick: " + urls);
        execute(new Void[0]);
    }

    /**
     * Sends the given URL unchanged, with no action code or counter values added.
     */
    public void reportScalePicture(String url) {
        List<String> list = new ArrayList<>();
        list.add(url);
        urls = list;
        Tool.logInfo("reportScalePictureInDetail :" + urls);
        execute(new Void[0]);
    }

    /// 关闭视频
    public void reportCloseVideo() {
        // 0x65 is 101 in decimal, the action value placed into the URLs.
        urls = buildUrls(0x65);
        execute(new Void[0]);
        Tool.logInfo("reportCloseVideo :");
    }

    public void reportCustomEvent() {
        urls = buildUrls(0x08);
        execute(new Void[0]);
    }

    public void reportWindowToFull() {
        urls = buildUrlsFromParam("102");
        execute(new Void[0]);
        Tool.logInfo("reportWindowToFull!");
    }

    /**
     * One action string "7,5" is sent on this task, and a separate task sends the third-party
     * image impression URLs.
     */
    public void reportSkipAndImage() {
        // skip video
        urls = buildUrlsFromParam("7,5");
        execute(new Void[0]);
        // 图片监测
        ReportTask reportTask = new ReportTask(reporter);
        reportTask.reportThirdImpression();
        Tool.logInfo("reportSkipAndImage!");
    }

    /**
     * This task sends the combined action "4,5"; two further tasks send the video exposure and the
     * image impression URLs.
     */
    public void reportVideoAndImage() {
        urls = buildUrlsFromParam("4,5");
        execute(new Void[0]);
        // video exposure
        ReportTask videoTask = new ReportTask(reporter);
        videoTask.reportVideoEvent();
        // 图片监测
        ReportTask imageTask = new ReportTask(reporter);
        imageTask.reportThirdImpression();
        Tool.logInfo("reportVideoAndImage!");
    }

    public void reportThirdImpression() {
        urls = buildThirdPartyUrls(0x05);
        execute(new Void[0]);
        Tool.logInfo(" reportThirdImpression " + urls);
    }

    public void reportVideoEvent() {
        urls = buildVideoUrls(0x04);
        execute(new Void[0]);
    }

    public void reportClickEvent() {
        urls = buildClickUrls(6);
        execute(new Void[0]);
    }

    /**
     * Resends every cached report. retryingLast makes each success or server error remove its
     * entry from the cache.
     */
    public void reportLastRecords() {
        Tool.logInfo("reportLastReport!");

        // Set before execute, so doInBackground runs in resend mode for every URL in this list.
        retryingLast = true;

        Set<String> records = ReportCache.getInstance().getReports();
        // Copies the cached set into a new list, so doInBackground iterates the copy rather than
        // the cache it removes entries from.
        urls = new ArrayList<>();
        Iterator<String> iterator = records.iterator();
        while (iterator.hasNext()) {
            String url = iterator.next();
            urls.add(url);
        }

        execute(new Void[0]);
    }

    private int sendReport(String url) {
        URL reportUrl = null;
        try {
            Tool.logInfo("report url " + url + (retryingLast ? "(上次发送失败本次重发)" : ""));
            reportUrl = new URL(url);
        } catch (MalformedURLException e) {
            Tool.logInfo("String convert to URL exception");
            // A URL that cannot be parsed counts as a local failure, so doInBackground caches it
            // for the next resend.
            return LOCAL_ERROR_CODE;
        }

        HttpURLConnection connection = null;
        int responseCode;
        try {
            //连接配置
            connection = (HttpURLConnection) reportUrl.openConnection();
            connection.setUseCaches(false);
            connection.setInstanceFollowRedirects(true);
            // Waits up to 60 seconds to connect and up to 30 seconds for each read.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setRequestProperty("User-Agent", ActivityTracker.getInstance().userAgent);

            //检查HTTP Response
            responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Tool.logInfo("report success!");
                return SUCCESS_CODE;
            } else {
                Tool.logInfo("errorResponseCode = " + connection.getResponseCode() );
                if (connection.getErrorStream() != null) {
                    Tool.logInfo("errorResponseCode = " + readStream(connection.getErrorStream(), "UTF-8"));
                }

                // Any other code, including other 2xx codes, maps to SERVER_ERROR_CODE, which is
                // never cached.
                return SERVER_ERROR_CODE;
            }
        } catch (Exception e) {
            Tool.logInfo("doGetRequest " + e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Reached only after an exception, so connection and read errors count as local failures;
        // the finally block has already disconnected.
        return LOCAL_ERROR_CODE;
    }

    /**
     * Joins every line with a trailing newline; a null or empty encoding falls back to utf-8, and
     * on a read error it returns the last line read, or an empty string if none was read.
     */
    private String readStream(InputStream is, String encoding) {
        String message = "";
        try {
            if (encoding == null || encoding.equals("")) {
                encoding = "utf-8";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding));
            StringBuffer stringBuffer = new StringBuffer();
            while ((message = reader.readLine()) != null) {
                stringBuffer.append(message).append("\n");
            }
            return stringBuffer.toString();
        } catch (UnsupportedEncodingException e) {
            Tool.logInfo(e.toString());
        } catch (IOException e) {
            Tool.logInfo(e.toString());
        }
        return message;
    }
}
