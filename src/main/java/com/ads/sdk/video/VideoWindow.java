/*
 * Layered RelativeLayout that stacks, in adding order, a web view for the detail page, the play
 * window, a snapshot image, a loading spinner, a centered play button and, when first needed, a
 * retry view. The show*State methods and loadDetailUrl switch which layers are visible, and the
 * playback and control methods forward to VideoPlayWindow. The constructor's listener gets web
 * callbacks, play-button clicks and retry events; setListeners and setVideoViewClickListener wire
 * the play window separately.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.tool.Tool;
import com.ads.sdk.widget.AdDialog;
import com.ads.sdk.widget.RetryLoadView;

public class VideoWindow extends RelativeLayout {
    private ProgressBarView progressBar = null; // 转圈的等待条

    private VideoPlayWindow playWindow = null; // 视频的播放窗口

    private PlayButton playButton = null; // 播放按钮

    private VideoShot videoShot = null; // 给予真实播放窗口加载时的默认截图
    private Bitmap videoPicture = null;
    /**
     * Fixed id so refreshWebView can tell whether the web view is still a child.
     */
    private int webViewId = 34438;
    private VideoWebView webView = null;
    private Context context = null;

    private VideoWindowListener listener = null;
    /**
     * Empty until loadDetailUrl loads a page, so the first non-empty URL always loads.
     */
    private String currentUrl = "";

    /**
     * Fills its parent and builds every layer at once.
     */
    public VideoWindow(Context context, VideoWindowListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        this.setLayoutParams(params);
        initViews(listener);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
    }

    public VideoPlayWindow getPlayWindow() {
        return playWindow;
    }

    // 初始化本地的控件
    private void initViews(VideoWebListener videoWebListener) {
        // 初始化android 的WebView
        webView = new VideoWebView(context, videoWebListener);
        webView.setId(webViewId);
        // layoutWebView both sizes and adds the web view, making it the bottom child that later
        // layers draw over.
        layoutWebView();
        webView.setVisibility(View.INVISIBLE);

        // 初始化播放窗
        playWindow = new VideoPlayWindow(context);
        RelativeLayout.LayoutParams playWindowParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this.addView(playWindow, playWindowParams);
        playWindow.setVisibility(View.INVISIBLE);

        videoShot = new VideoShot(context);
        RelativeLayout.LayoutParams videoShotParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoShotParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.addView(videoShot, videoShotParams);

        progressBar = new ProgressBarView(context);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The spinner is capped at 100 dp by both its max size and its layout params, and
        // centered.
        progressBar.setAdjustViewBounds(true);
        progressBar.setMaxHeight(Tool.dpToPx(context, 100.0F));
        progressBar.setMaxWidth(Tool.dpToPx(context, 100.0F));
        progressBar.setScaleType(ImageView.ScaleType.CENTER);
        RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
                Tool.dpToPx(context, 100.0F), Tool.dpToPx(context, 100.0F));
        progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.addView(progressBar, progressBarParams);
        progressBar.setVisibility(View.INVISIBLE);

        // 各种按钮布局
        this.playButton = new PlayButton(context);
        RelativeLayout.LayoutParams playButtonParams = new RelativeLayout.LayoutParams(
                Tool.dpToPx(context, 50.0F), Tool.dpToPx(context, 50.0F));
        playButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        this.addView(playButton, playButtonParams);
        // The click is only forwarded; no visibility changes here.
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPlayClick();
                }
            }
        });
    }

    /**
     * In landscape the web view covers the whole screen, with width and height swapped if the
     * metrics still read portrait; for example 1080x1920 becomes 1920x1080. In portrait it is
     * screen-wide and 300 dp tall. It adds the view, so a caller must first remove it if it is
     * already a child.
     */
    private void layoutWebView() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        LayoutParams webViewParams;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {// 判断是否是横屏
            int widthPixels = dm.widthPixels;
            int heightPixels = dm.heightPixels;
            if (dm.widthPixels < dm.heightPixels) {
                widthPixels = dm.heightPixels;
                heightPixels = dm.widthPixels;
            }
            Tool.logInfo("initDetailView isLANDSCAPE true" + " dm.widthPixels = "
                    + widthPixels + " dm.heightPixels = " + heightPixels);
            webViewParams = new LayoutParams(widthPixels, heightPixels);
        } else {
            Tool.logInfo("initDetailView isLANDSCAPE false" + " dm.widthPixels = "
                    + dm.widthPixels + " heightPixels = "
                    + Tool.dpToPx(getContext(), 300.0F));
            webViewParams = new LayoutParams(dm.widthPixels,
                    Tool.dpToPx(getContext(), 300.0F));
        }
        webViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.addView(webView, webViewParams);
    }

    public void pauseVideo() { // 暂停
        playWindow.pause();
    }

    public void resumeVideo() { // 恢复
        playWindow.resume();
    }

    public void stopVideo() { // 停止
        playWindow.stop();
    }

    /**
     * Leaves the retry view, if created, at its current visibility.
     */
    public void showStartState() { // 显示初始状态
        this.playButton.setVisibility(View.VISIBLE); // 显示播放按钮
        this.videoShot.setVisibility(View.VISIBLE); // 显示底层图片
        this.progressBar.setVisibility(View.INVISIBLE); // 取消等待条显示
        this.webView.setVisibility(View.INVISIBLE); // 取消详情显示
        this.playWindow.setVisibility(View.INVISIBLE); // 隐藏真实的播放窗口
    }

    /**
     * Also leaves the retry view's visibility unchanged.
     */
    public void showLoadingState() { // 显示等待状态
        this.progressBar.setVisibility(View.VISIBLE); // 显示等待条
        this.progressBar.startLoading();
        this.webView.setVisibility(View.INVISIBLE); // 隐藏网页
        this.playWindow.setVisibility(View.INVISIBLE); // 隐藏播放窗口
        this.playButton.setVisibility(View.INVISIBLE);
        this.videoShot.setVisibility(View.VISIBLE);
    }

    /**
     * 重试加载视图
     */
    private RetryLoadView retryLoadView;

    /**
     * The retry view is created once and added last, so it lies above every other layer; later
     * calls only show it again.
     */
    public void showRetryState() {
        // 创建重试加载
        if (retryLoadView == null) {
            retryLoadView = new RetryLoadView(context);
            retryLoadView.setVisibility(VISIBLE);
            retryLoadView.setNoticeText("播放失败，请检查网络后重试");
            retryLoadView.setOnVideoViewListener(listener);
            ViewGroup.LayoutParams vp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
            this.addView(retryLoadView, vp);
        }

        retryLoadView.setVisibility(VISIBLE);
        this.progressBar.setVisibility(View.INVISIBLE); // 隐藏等待条
        this.playWindow.setVisibility(View.INVISIBLE); // 隐藏播放窗口
        this.playButton.setVisibility(View.INVISIBLE);
        this.videoShot.setVisibility(View.INVISIBLE);
        this.webView.setVisibility(View.INVISIBLE); // 隐藏网页
    }


    public void showPlayingState() { // 显示播放状态
        // 隐藏重试加载
        if (retryLoadView != null) {
            retryLoadView.setVisibility(INVISIBLE);
        }
        this.progressBar.setVisibility(View.INVISIBLE);
        this.webView.setVisibility(View.INVISIBLE);
        this.playWindow.setVisibility(View.VISIBLE);
        this.playButton.setVisibility(View.INVISIBLE);
        this.videoShot.setVisibility(View.INVISIBLE);
    }

    public void showProgress() { // 显示等待条
        this.progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() { // 隐藏等待条
        this.progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Unlike showPlayingState, this does not hide the retry view.
     */
    public void startPlayback(String url) { // 开始播放
        Tool.logInfo("开始播放视频" + url);
        this.progressBar.setVisibility(View.INVISIBLE); // 隐藏等待图
        this.webView.setVisibility(View.INVISIBLE); // 隐藏网页
        this.playWindow.setVisibility(View.VISIBLE); // 显示播放窗口
        this.playWindow.play(url); // 开始播放
        this.playButton.setVisibility(View.INVISIBLE);
        this.videoShot.setVisibility(View.INVISIBLE);

    }

    /**
     * The same controller object receives both error and completion callbacks.
     */
    public void setListeners(VideoController listener) {
        // 当视频播放出现错误的时候回调函数
        this.playWindow.setOnErrorListener(listener); // 播放错误时回调
        // 视频播放完成时回调
        this.playWindow.setOnCompleteListener(listener); // 回调
    }

    public void setVideoViewClickListener(VideoWindowListener listener) {
        // 视频点击回调
        this.playWindow.setVideoViewClickListener(listener);
    }

    /**
     * Only marks the state on the play window; it neither starts nor pauses playback here.
     */
    public void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            this.playWindow.markPlaying();
        } else {
            this.playWindow.markPaused();
        }
    }

    public void startPlayWindow() {
        this.playWindow.startWindow();
    }

    public void stopPlayWindow() {
        this.playWindow.stopWindow();
    }

    /**
     * Hides every layer first. A new URL loads while the web view stays invisible, and this method
     * does not show it; the same URL as last time skips the reload and shows the page at once.
     */
    public void loadDetailUrl(String url, String deeplink) {
        this.webView.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.INVISIBLE);
        this.playWindow.setVisibility(View.INVISIBLE);
        this.videoShot.setVisibility(View.INVISIBLE);
        this.playButton.setVisibility(View.INVISIBLE);
        this.webView.setDeepLink(deeplink);
        this.webView.setVideoDisplayMode();
        if (!currentUrl.equals(url)) {
            this.webView.loadUrl(url);
            currentUrl = url;
        } else {
            webView.setVisibility(View.VISIBLE);
        }

    }

    private AdDialog dialog;

    /**
     * Skipped when there is no activity or this view's own visibility is not VISIBLE. A dialog
     * still showing is cancelled first so only one is up, and the new one cannot be cancelled by
     * the user.
     */
    public void showDialog(Activity activity, String title,
                           AdDialog.AdDialogListener listener, OnClickListener listener2) {
        if (activity == null) {
            return;
        }
        if (this.getVisibility() != View.VISIBLE) {
            return;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.cancel();
        }
        dialog = new AdDialog(activity, listener, title, listener2);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns null unless the last dialog is still showing.
     */
    public AdDialog getVideoDialog() {
        AdDialog dialog = null;
        if (this.dialog != null && this.dialog.isShowing()) {
            dialog = this.dialog;
        }
        return dialog;
    }

    public void replayFromStart() {
        playWindow.replay();
    }

    public void closeVideo() {
        playWindow.close();
    }

    public void finishVideo() {
        playWindow.finish();
    }

    public Bitmap getVideoPicture() {
        return videoPicture;
    }

    /**
     * A null bitmap is ignored and the previous picture stays.
     */
    public void setVideoPicture(Bitmap bitmap) {
        if (bitmap != null) {
            this.videoPicture = bitmap;
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
                    bitmap);
            this.videoShot.setImageDrawable(drawable);
        }
    }

    public void showCloseButton() {
        playWindow.showCloseButton();
    }

    public void hideCloseButton() {
        playWindow.hideCloseButton();
    }

    public void showReplayButton() {
        playWindow.showReplayButton();
    }

    public void hidePlayWindowControls() {
        playWindow.hideControls();
    }

    public void showPlayWindowControls() {
        playWindow.showControls();
    }

    public void hidePlayWindowBar() {
        playWindow.hideBar();
    }

    public void resetPlayWindow() {
        playWindow.reset(0);
    }

    /**
     * Re-lays the web view for the current orientation: it is removed if still a child (found by
     * id) and added again at the new size. Re-adding places it above the other layers, unlike the
     * first build.
     */
    public void refreshWebView() {
        if (webView != null) {
            View view = this.findViewById(webViewId);
            if (view != null) {
                this.removeView(webView);
            }
            layoutWebView();
            webView.setVideoDisplayMode();
        }
    }

    /**
     * Shows the page regardless of the other layers' state.
     */
    public void showWebView() {
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }
}
