/*
 * Takes one BaseVideoAd from request to close, using whichever VideoWindow is currently set.
 * handleAction starts an AdRequestTask. onResponseReceived keeps the first ad and starts the
 * resource and preview-image downloads side by side. onDownloadSuccess stores the video and detail
 * paths, then plays or shows the start state if a play was asked for. Window and page callbacks
 * then move through playing, the detail page and close, and a ReportTask is sent at each step.
 * playPending carries an early prepare over to a later download, and finishCode carries how
 * playback ended to close.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.text.TextUtils;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.ads.sdk.download.AdConfig;
import com.ads.sdk.download.AdRequestCallback;
import com.ads.sdk.download.AdRequestTask;
import com.ads.sdk.download.AdResponse;
import com.ads.sdk.download.AdResponse.AdItem;
import com.ads.sdk.download.ApkDownloadTask;
import com.ads.sdk.download.DownloadCallback;
import com.ads.sdk.download.DownloadResultListener;
import com.ads.sdk.download.DownloadStatus;
import com.ads.sdk.download.ImageDownloadTask;
import com.ads.sdk.download.ReportTask;
import com.ads.sdk.download.ResourceDownloadTask;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.tool.ZipUtil;
import com.ads.sdk.videocache.AdResourceNames;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs one video ad: the request, the resource and image downloads, the play window's events,
 * the detail page's links and the reports. Actions: 100 prepare the window (and play it when full
 * screen), 125 pre-download, 140 tell whether a video is ready. Lifecycle: 114 pause, 115 resume.
 */
public class VideoController implements VideoWindowListener, AdRequestCallback, DownloadResultListener,
        DownloadCallback, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * handleAction compares against these three values and ignores any other.
     */
    public static final int ACTION_PREPARE = 100;
    public static final int ACTION_PRE_DOWNLOAD = 125;
    public static final int ACTION_CHECK = 140;

    /**
     * When this is a VideoActivity the controller counts as full screen, which changes playVideo,
     * close and onScale.
     */
    private Activity activity;
    private BaseVideoAd videoAd;
    /**
     * Set by setVideoWindow. The window callbacks use it without a null check, since they reach
     * this controller only through a set window.
     */
    private VideoWindow videoWindow = null;
    private VideoAdListener adListener = null;
    private VideoAdRequestListener requestListener = null;
    /**
     * True hides the bar and close button while playing, and close then ends the activity without
     * recreating the ad.
     */
    private boolean fullModel = true;
    /**
     * Only 1 starts playback as soon as the video is prepared; any other value shows the start
     * state and waits for a play click.
     */
    private int playMode = 0; // 1 全屏页面, 2 应用的容器
    /**
     * Set by ACTION_PREPARE so that a download finishing later still starts onVideoPrepared;
     * cleared when prepared or when fail handles it.
     */
    private boolean playPending = false;

    /**
     * Stays null until a response with ads arrives; each ReportTask is built from it.
     */
    private AdResponse response = null;
    private AdItem adItem = null;
    /**
     * Non-null exactly when the video can play; set from the resource download's file name.
     */
    private String videoPath = null;
    /**
     * If this is null, or its file is gone, showDetail falls back to the replay and close buttons.
     */
    private String detailPath = null;
    /**
     * May arrive before or after the window is set, so both setVideoWindow and onResult hand it to
     * the window.
     */
    private Bitmap videoPicture = null;
    private boolean pageLoaded = false;
    /**
     * Flipped by each video click and reset to true by playVideo.
     */
    private boolean controlsShown = true;
    /**
     * Set to PLAYDONE on completion and to PLAYDONE_SKIPVIDEO on skip, and reset by playVideo;
     * close(0) turns into an ERROR_CLOSEVIDEO error.
     */
    private int finishCode = 0; // 0 while the video has not ended

    public VideoController(Activity activity, BaseVideoAd videoAd) {
        this.activity = activity;
        this.videoAd = videoAd;
        // Unpacked at construction, so the controls' images are on disk before any window is
        // created.
        unpackResources(activity);
    }

    /** The controls' images ship as assets/videoAdRes.zip and are read from filesDir/videoAdRes. */
    private static void unpackResources(Context context) {
        File dir = new File(context.getFilesDir(), AdResourceNames.videoAdResDir);
        // Only the folder's existence is checked.
        if (dir.exists()) {
            return;
        }
        // The asset is copied out first because ZipUtil reads from a file path; the copy is
        // deleted afterwards, whether unzipping succeeded or not.
        File zip = new File(context.getFilesDir(), AdResourceNames.videoAdResZip);
        try {
            InputStream in = context.getAssets().open(AdResourceNames.videoAdResZip);
            OutputStream out = new FileOutputStream(zip);
            byte[] buffer = new byte[8 * 1024];
            for (int count; (count = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, count);
            }
            in.close();
            out.close();
            ZipUtil.unzip(zip.getPath(), dir.getPath());
        } catch (Exception e) {
            // A failure is only logged.
            Tool.logError("unpack " + AdResourceNames.videoAdResZip + " failed: " + e);
        }
        zip.delete();
    }

    public void setFullModel(boolean fullModel) {
        this.fullModel = fullModel;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setRequestListener(VideoAdRequestListener listener) {
        this.requestListener = listener;
    }

    public VideoAdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(VideoAdListener listener) {
        this.adListener = listener;
    }

    public void setPlayMode(int playMode) {
        this.playMode = playMode;
    }

    public void setVideoWindow(VideoWindow window) {
        this.videoWindow = window;
        // Registers this controller for the window's events, then hands over any preview picture
        // already decoded; that is null if none has arrived yet.
        window.setListeners(this);
        window.setVideoViewClickListener(this);
        window.setVideoPicture(videoPicture);
    }

    public boolean isVideoReady() {
        return videoPath != null;
    }

    public void handleAction(int action) {
        Tool.logInfo("handleAction " + action);
        // If an earlier pre-download already finished, videoPath is set and onVideoPrepared runs
        // at once with no new request; otherwise a request starts and playPending waits for the
        // download.
        if (action == ACTION_PREPARE) {
            playPending = true;
            if (videoWindow != null) {
                videoWindow.showLoadingState();
            }
            if (isVideoReady()) {
                onVideoPrepared();
            } else {
                requestAd();
            }
        } else if (action == ACTION_PRE_DOWNLOAD) {
            // playPending is not set here, so a later download success only tells requestListener.
            requestAd();
        } else if (action == ACTION_CHECK && requestListener != null) {
            if (isVideoReady()) {
                requestListener.onAdResourceReady(videoAd.getPlaceId());
            } else {
                requestListener.onRequestFail(videoAd.getPlaceId(), MobileAdSDK.ERROR_NO_VIDEO);
            }
        }
    }

    public void onLifecycle(int event) {
        // Lifecycle events that arrive before a window is set are dropped.
        if (videoWindow == null) {
            return;
        }
        if (event == 114) {
            videoWindow.pauseVideo();
        } else if (event == 115) {
            videoWindow.resumeVideo();
        }
    }

    private boolean isFullScreen() {
        return activity instanceof VideoActivity;
    }

    private void requestAd() {
        onRequestBegin();
        new AdRequestTask(this).execute();
    }

    // the request or its resources failed
    private void fail(int code) {
        if (requestListener != null) {
            requestListener.onRequestFail(videoAd.getPlaceId(), code);
        }
        if (playPending && videoWindow != null) {
            playPending = false;
            videoWindow.showRetryState();
            if (adListener != null) {
                adListener.onVideoAdError(videoAd.getPlaceId(), code);
            }
        }
    }

    private void onVideoPrepared() {
        playPending = false;
        if (adListener != null) {
            adListener.onReadyPlay(videoAd.getPlaceId());
        }
        // Outside mode 1, the start state waits for a play click, which goes through onPlayClick
        // and onRetry to playVideo.
        if (playMode == 1) {
            playVideo();
        } else if (videoWindow != null) {
            videoWindow.showStartState();
        }
    }

    /** Plays the downloaded video from its start. */
    public void playVideo() {
        // Does nothing without a window or a downloaded video.
        if (videoWindow == null || !isVideoReady()) {
            return;
        }
        finishCode = 0;
        if (isFullScreen()) {
            videoWindow.startPlayWindow();
        } else {
            videoWindow.stopPlayWindow();
        }
        // The full model hides the bar and close button while playing; the window model keeps
        // close visible.
        if (fullModel) {
            videoWindow.hidePlayWindowBar();
            videoWindow.hideCloseButton();
        } else {
            videoWindow.showCloseButton();
        }
        videoWindow.showPlayWindowControls();
        controlsShown = true;
        videoWindow.showPlayingState();
        videoWindow.startPlayback(videoPath);
        videoWindow.setPlaying(true);
        // Sent on every play, replays included.
        new ReportTask(response).reportStart();
        // adItem is set here, since a video path exists only after a response was accepted.
        EventCenter.getInstance().dispatch(EventCenter.EVENT_PLAY, adItem.videoSkip);
    }

    // after the video's end or a skip: the detail page, or the replay and close buttons
    private void showDetail() {
        videoWindow.setPlaying(false);
        // The detail page needs both a path and the file on disk.
        if (detailPath != null && Tool.fileExists(detailPath)) {
            videoWindow.refreshWebView();
            videoWindow.loadDetailUrl("file://" + detailPath, adItem.deepUrl);
        } else {
            videoWindow.showReplayButton();
            videoWindow.showCloseButton();
        }
    }

    private void close(int code) {
        // The close report and event are sent before any activity or view is torn down.
        new ReportTask(response).reportCloseVideo();
        EventCenter.getInstance().dispatch(EventCenter.EVENT_CLOSE, null);
        // In a container the ad is closed and recreated. Full screen with the full model only
        // closes the activity. Full screen with the window model (reached by scaling up) closes
        // the activity and recreates the ad.
        if (!isFullScreen()) {
            videoAd.closeVideoAndRecreate();
        } else if (fullModel) {
            videoAd.closeFullActivity(activity);
        } else {
            videoAd.closeFullActivityAndRecreate(activity);
        }
        if (adListener == null) {
            return;
        }
        // 0 means the close came before the video ended, so it is reported as an error; for
        // example, a completed video closed from the page passes PLAYDONE_CLOSEDETAIL and is
        // reported as finished.
        if (code == 0) {
            adListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_CLOSEVIDEO);
        } else {
            adListener.onVideoAdFinished(videoAd.getPlaceId(), code);
        }
    }

    // AdRequestCallback

    @Override
    public long toLocalTime(long time) {
        // Times are returned unchanged.
        return time;
    }

    @Override
    public void onRequestBegin() {
        Tool.logInfo("request video ad " + videoAd.getPlaceId());
    }

    @Override
    public void onResponseReceived(AdResponse response) {
        int code = response.getResultCode();
        // Blank and back-amount codes fail with that code, and an empty ad list fails with
        // ERROR_NO_VIDEO; in each case the earlier response is kept.
        if (code == MobileAdSDK.BLANK_RESPONSE || code == MobileAdSDK.BACK_AMOUNT_RESPONSE) {
            fail(code);
            return;
        } else if (response.getAds().isEmpty()) {
            fail(MobileAdSDK.ERROR_NO_VIDEO);
            return;
        }
        this.response = response;
        // Only the first ad of the response is used.
        adItem = response.getAds().get(0);
        if (requestListener != null) {
            requestListener.onRequestSucceed(videoAd.getPlaceId());
        }
        // The resource and image downloads run side by side, and their callbacks may come in
        // either order. A failed image is only logged, so it never stops playback.
        ResourceDownloadTask resourceTask = new ResourceDownloadTask(fullModel, this);
        resourceTask.setAdItem(adItem);
        resourceTask.startLoad();
        ImageDownloadTask imageTask = new ImageDownloadTask(this);
        imageTask.setConfig(adItem);
        imageTask.execute();
    }

    @Override
    public void onRequestFailed(AdRequestTask task) {
        fail(MobileAdSDK.ERROR_NO_VIDEO);
    }

    @Override
    public AdConfig getRequestConfig() {
        AdConfig config = new AdConfig(activity.getApplicationContext());
        // The request type is the place id.
        config.setType(videoAd.getPlaceId());
        return config;
    }

    // DownloadResultListener of ResourceDownloadTask

    @Override
    public void onDownloadSuccess(DownloadStatus result) {
        // The status's file name is the video; its file path is the detail page.
        videoPath = result.getFileName();
        detailPath = result.getFilePath();
        EventCenter.getInstance().dispatch(EventCenter.EVENT_PREPARED, videoAd.getPlaceId());
        if (requestListener != null) {
            requestListener.onAdResourceReady(videoAd.getPlaceId());
        }
        if (playPending) {
            onVideoPrepared();
        }
    }

    @Override
    public void onDownloadFailed(DownloadStatus result) {
        fail(MobileAdSDK.ERROR_DOWNLOAD);
    }

    // DownloadCallback of ImageDownloadTask

    @Override
    public void onResult(DownloadStatus result) {
        // decodeFile returns null for an unreadable file, and the window then receives null.
        videoPicture = BitmapFactory.decodeFile(result.getFilePath());
        if (videoWindow != null) {
            videoWindow.setVideoPicture(videoPicture);
        }
    }

    @Override
    public void onFailed(ImageDownloadTask task) {
        Tool.logInfo("preview image failed " + task.getUrl());
    }

    // the play window

    @Override
    public void onCompletion(MediaPlayer mp) {
        finishCode = MobileAdSDK.PLAYDONE;
        new ReportTask(response).reportVideoAndImage();
        EventCenter.getInstance().dispatch(EventCenter.EVENT_COMPLETE, null);
        showDetail();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Tool.logError("play error " + what + " " + extra);
        videoWindow.setPlaying(false);
        videoWindow.showRetryState();
        if (adListener != null) {
            adListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_PLAYING_VIDEO);
        }
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called after it.
        return true;
    }

    @Override
    public void onVideoClick() {
        controlsShown = !controlsShown;
        if (controlsShown) {
            videoWindow.showPlayWindowControls();
        } else {
            videoWindow.hidePlayWindowControls();
        }
    }

    @Override
    public void onSkip() {
        // The skip code is kept, so a later close from the page reports the skip.
        finishCode = MobileAdSDK.PLAYDONE_SKIPVIDEO;
        new ReportTask(response).reportSkipAndImage();
        videoWindow.stopVideo();
        showDetail();
    }

    @Override
    public void onCloseClick() {
        // A close before the end passes 0, which close reports as ERROR_CLOSEVIDEO.
        close(finishCode);
    }

    @Override
    public void onScale() {
        // Scaling toggles between views: full screen goes back to the container, and a container
        // opens full screen after a report.
        if (isFullScreen()) {
            videoWindow.stopPlayWindow();
            videoAd.closeActivityAndRecover(activity);
        } else {
            new ReportTask(response).reportWindowToFull();
            videoAd.openFullScreenVideo(activity);
        }
    }

    @Override
    public void onRetry() {
        // Replays a downloaded video; otherwise it runs the whole prepare again.
        if (isVideoReady()) {
            playVideo();
        } else {
            handleAction(ACTION_PREPARE);
        }
    }

    @Override
    public void onPlayClick() {
        onRetry();
    }

    // the detail page (VideoWebListener)

    @Override
    public void onDownload(Object param) {
        // On success the download is reported, Tool.installApk is timed into ReportTask's static
        // fields, and the install is reported. A failure goes only to the ad listener.
        ApkDownloadTask task = new ApkDownloadTask(activity, new DownloadResultListener() {
            @Override
            public void onDownloadSuccess(DownloadStatus result) {
                new ReportTask(response).reportDownload();
                ReportTask.installStartTime = System.currentTimeMillis();
                Tool.installApk(activity, result.getFileName());
                ReportTask.installEndTime = System.currentTimeMillis();
                new ReportTask(response).reportInstall();
            }

            @Override
            public void onDownloadFailed(DownloadStatus result) {
                if (adListener != null) {
                    adListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_MANUAL_DOWNLOAD);
                }
            }
        });
        task.setAdItem(adItem);
        // String.valueOf turns a null param into "null".
        task.setDownloadUrl(String.valueOf(param));
        task.start();
    }

    @Override
    public void onOpenUrl(Object param) {
        Tool.openUrl(activity, String.valueOf(param));
    }

    @Override
    public void onLinkClick(Object param) {
        // Sends the click report with an empty URL; param is not used.
        new ReportTask(response).reportClickWithUrl("");
    }

    @Override
    public void onDeepLinkOpen(Object param) {
        Tool.logInfo("deeplink opened");
    }

    @Override
    public void onPageLoaded(Object param) {
        // The WebView is shown only after the page reports it has loaded.
        pageLoaded = true;
        videoWindow.showWebView();
    }

    /** From the detail page: after a skip PLAYDONE_SKIPVIDEO, else PLAYDONE_CLOSEDETAIL. */
    @Override
    public void onClose() {
        // After a completion finishCode is PLAYDONE, so PLAYDONE_CLOSEDETAIL is sent; after a
        // skip, PLAYDONE_SKIPVIDEO is kept.
        close(finishCode == MobileAdSDK.PLAYDONE_SKIPVIDEO ? finishCode : MobileAdSDK.PLAYDONE_CLOSEDETAIL);
    }

    @Override
    public void onReplay() {
        playVideo();
    }

    /** The page hands a report address; it is sent as it is. */
    @Override
    public void onSendData(String data) {
        // Null or empty data sends nothing.
        if (!TextUtils.isEmpty(data)) {
            new ReportTask(response).reportScalePicture(data);
        }
    }

    @Override
    public boolean isLoaded() {
        return pageLoaded;
    }

    /** True once the video is downloaded and can play. */
    @Override
    public boolean isReady() {
        return isVideoReady();
    }

    @Override
    public JSONObject getPageData() {
        // The first ad's JSON; null before any response, or when the response has no ads JSON.
        return response != null && response.getAdsJson() != null ? response.getAdsJson().optJSONObject(0) : null;
    }
}
