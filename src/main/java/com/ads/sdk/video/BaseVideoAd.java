/*
 * Implements VideoAd around one VideoController per instance. The controller is created lazily by
 * whichever of isHaveVideo, preDownloadResource or view creation runs first; that step also clears
 * all EventCenter listeners and tracks the activity. Later calls reuse the controller and only
 * rebind its activity and listeners. Full-model ads are played by handing this instance to
 * VideoActivity through a static field and starting that activity. Window-model ads build a
 * VideoWindow, add it to a caller's RelativeLayout, and track the parent layouts so the window can
 * move to and from full screen, be removed on release and be re-attached; releaseVideo nulls
 * controller and window, so the next request rebuilds both.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAd;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.ads.sdk.tool.ActivityTracker;
import com.ads.sdk.tool.Tool;

public class BaseVideoAd implements VideoAd {

    /**
     * Intent extra key; openFullScreenVideo stores the value 1 under it when starting
     * VideoActivity.
     */
    public static final String PLACE_ID_KEY = "placeid";
    protected int placeId = -1;

    private int videoType = 1;

    private int state = 0;

    protected VideoWindow videoWindow = null;
    protected VideoController controller;

    /**
     * Builds neither controller nor window here, so no Activity is needed until a call that must
     * show or check a video.
     */
    public BaseVideoAd(int placeId, boolean isFullModel) {
        controller = null;
        this.placeId = placeId;
        this.videoWindow = null;
        this.fullModel = isFullModel;
    }

    public void setPlaceId(int placeId) {
        this.placeId = placeId;
    }

    public int getPlaceId() {
        return placeId;
    }

    /**
     * Plays only when the controller reports the video ready; otherwise the controller's listener,
     * if any, gets ERROR_AUTO_PLAY. Before any controller exists it only logs.
     */
    @Override
    public void playAlreadyPreparedVideo() {
        if (controller != null) {
            if (controller.isVideoReady()) {
                controller.playVideo();
            } else {
                Tool.logError("Ad video not ready to play");
                if (controller.getAdListener() != null) {
                    controller.getAdListener().onVideoAdError(getPlaceId(), MobileAdSDK.ERROR_AUTO_PLAY);
                }
            }
        } else {
            Tool.logInfo("mVideoController is null 请在播放窗口准备完成后调用");
        }
    }

    /**
     * Every call rebinds the activity and request listener before running the check action, so a
     * later call with another activity replaces the earlier binding.
     */
    @Override
    public void isHaveVideo(Activity context, VideoAdRequestListener listener) {
        if (controller == null) {
            EventCenter.getInstance().clear();
            ActivityTracker.getInstance().track(context);
            controller = new VideoController(context, this);
            controller.setFullModel(isFullModel());
        }
        controller.setActivity(context);
        controller.setRequestListener(listener);
        controller.handleAction(VideoController.ACTION_CHECK);
    }

    @Override
    public void preDownloadResource(Activity activity, VideoAdRequestListener listener, boolean isMobileNetEnabled) {
        if (controller == null) {
            EventCenter.getInstance().clear();
            ActivityTracker.getInstance().track(activity);
            controller = new VideoController(activity, this);
            controller.setFullModel(isFullModel());
        }
        controller.setActivity(activity);
        controller.setRequestListener(listener);
        // 未连接WI-FI且未允许在非WI-FI情况下预加载
        if (isMobileNetEnabled || Tool.isWifiConnected(Tool.appContext)) {
            controller.handleAction(VideoController.ACTION_PRE_DOWNLOAD);
        } else {
            Tool.logInfo("未连接Wi-Fi, 不进行预加载");
        }
    }


    /**
     * Forwards a lifecycle code to the controller; a no-op before any controller exists.
     */
    @Override
    public void onPause() {
        if (controller != null) {
            controller.onLifecycle(114);
        }
    }

    @Override
    public void onResume() {
        if (controller != null) {
            controller.onLifecycle(115);
        }
    }


    /**
     * 启动全屏视频页面
     */
    @Override
    public void load(Context context, VideoAdListener videoAdListener) {
        // Each rejected case (null context, API level below 4.0, window-model ad) only logs and
        // starts nothing.
        if (context == null) {
            Tool.logError("context is null");
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Tool.logError("暂时不支持android4.0以下机型");
        } else if (!isFullModel()) {
            Tool.logError("当前videoAd属于WindowModel, 只能播放Window模式视频");
        } else {
            setAdListener(videoAdListener);
            setFullModel(true);
            // VideoActivity receives this ad through the static field, so it must be set before
            // startActivity.
            VideoActivity.currentAd = this;
            context.startActivity(new Intent(context, com.ads.sdk.video.VideoActivity.class));
        }
    }

    /**
     * Window-model counterpart of load: same guards, but it rejects full-model ads and attaches
     * the window into the container.
     */
    @Override
    public void playInContainer(Activity activity, RelativeLayout container, VideoAdListener videoAdListener) {
        if(activity == null) {
            Tool.logError("context is null");
        } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Tool.logError("暂时不支持android4.0以下机型");
        }
        else if(isFullModel()){
            Tool.logError("当前videoAd属于FullModel, 只能播放全屏模式视频");
        }
        else
        {
            setAdListener(videoAdListener);
            attachToContainer(activity, container, videoAdListener);
        }

    }

    /**
     * activity and parentLayout keep the last attachToContainer arguments so recreateVideoWindow
     * can attach again to the same container.
     */
    private Activity activity = null;
    private RelativeLayout parentLayout = null; // 外层广告视图
    /**
     * Set by obtainFullView; restore, release and detach remove the window from it.
     */
    private RelativeLayout containerLayout = null;
    /**
     * True after removeFromParent has pulled the window out; openFullScreenVideo uses it to decide
     * between entering and leaving full screen.
     */
    private boolean detached = false;
    private ViewGroup parentView = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept apart from the controller so it survives releaseVideo and can be handed to a rebuilt
     * window.
     */
    private VideoAdListener adListener = null;
    /**
     * Builds a new VideoWindow on each call and links it to the controller and activity; callers
     * pick the play mode and start preparation afterwards.
     */
    private RelativeLayout createVideoView(Activity activity, ViewGroup parentView) {
        Tool.logInfo("VideoFactory.createVideoView");
        this.parentView = parentView; // 记住广告插入的layout
        detached = false;

        if (controller == null) {
            EventCenter.getInstance().clear();
            ActivityTracker.getInstance().track(activity);
            controller = new VideoController(activity, this);
            controller.setFullModel(isFullModel());
        }
        videoWindow = new VideoWindow(activity, controller);

        controller.setVideoWindow(videoWindow);

        controller.setActivity(activity);
        return videoWindow;
    }

    /**
     * Unlike prepareFullView, it copies the stored listener into the controller when the
     * controller has none yet.
     */
    private RelativeLayout prepareWindowView(Activity activity, ViewGroup parentView) {
        createVideoView(activity, parentView);
        controller.setPlayMode(1);
        if (controller.getAdListener() == null) {
            controller.setAdListener(adListener);
        }
        controller.handleAction(VideoController.ACTION_PREPARE);
        return videoWindow;
    }

    private RelativeLayout prepareFullView(Activity activity, ViewGroup parentView) {
        createVideoView(activity, parentView);
        controller.setPlayMode(2);
        controller.handleAction(VideoController.ACTION_PREPARE);
        return videoWindow;
    }

    /**
     * The window is obtained first, then removed from any earlier parent, because addView throws
     * if the view still has a parent.
     */
    public void attachToContainer(Activity activity, RelativeLayout parentView, VideoAdListener listener) {
        this.activity = activity;
        this.parentLayout = parentView;
        RelativeLayout view = obtainWindowView(activity, parentView);
        detachVideoView();
        setAdListener(listener);
        parentView.addView(view);
    }

    public VideoController getController() {
        return controller;
    }

    /**
     * Builds and prepares a window only when none exists (first use or after releaseVideo);
     * otherwise it returns the current one with the activity refreshed.
     */
    public RelativeLayout obtainWindowView(Activity activity, RelativeLayout parentView) {
        if (videoWindow == null) {
            prepareFullView(activity, parentView);
        }
        if (controller != null) {
            controller.setActivity(activity);
        }
        return videoWindow;
    }

    /**
     * Besides the lazy build, it records parentView as containerLayout so later detach, restore
     * and release calls remove the window from it.
     */
    public RelativeLayout obtainFullView(Activity activity,
                                         RelativeLayout parentView) {
        if (videoWindow == null) {
            prepareWindowView(activity, parentView);
        }
        if (controller != null) {
            controller.setActivity(activity);
        }
        this.containerLayout = parentView;
        return videoWindow;
    }

    /**
     * detached changes only when a parent is given, so a null parent leaves the full-screen toggle
     * unchanged.
     */
    private void removeFromParent(ViewGroup parentView) {
        if (parentView != null) {
            videoWindow.getPlayWindow().finish();
            parentView.removeView(videoWindow);
            detached = true;
        }
    }

    /**
     * Needs parentView and videoWindow set, that is, createVideoView has run and releaseVideo has
     * not since.
     */
    private void restoreVideoView() {
        videoWindow.getPlayWindow().finish();
        if(containerLayout != null) {
            containerLayout.removeView(videoWindow);
        }
        this.parentView.addView(videoWindow);
        detached = false;
        Tool.logInfo("recoverVideoView");
    }

    /*
     * 关闭全屏幕广告
     */
    public void closeActivityAndRecover(Activity activity) {
        // Finishes the activity, then on the next main-loop pass puts the window back in its
        // parent. One pass later it replays from the start and rebinds the controller to the
        // window's own Activity, so these steps run in order after the finish.
        if (activity != null) {
            activity.finish();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    restoreVideoView();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            videoWindow.replayFromStart();
                            Context context = videoWindow.getContext();
                            if (context instanceof Activity) {
                                controller.setActivity((Activity)context);
                            }
                        }
                    });

                }
            });
        }
    }

    /*
     * 全屏播放广告
     */
    public void openFullScreenVideo(Activity activity) {

        // When the window was already pulled out, this call leaves full screen; otherwise it
        // removes the window from its parent and starts VideoActivity with this ad.
        if (detached) {
            closeActivityAndRecover(activity);
        } else {
            Tool.logInfo("ScaleActivity pauseVideo ()");
            removeFromParent(parentView);
            VideoActivity.currentAd = this;
            Intent intent = new Intent(activity, VideoActivity.class);
            intent.putExtra(PLACE_ID_KEY, 1);
            activity.startActivity(intent);
        }
    }

    /**
     * Releases without rebuilding, unlike closeFullActivityAndRecreate.
     */
    public void closeFullActivity(Activity activity) {
        if(activity != null) {
            activity.finish();
            releaseVideo();
            Tool.logInfo("clickCloseVideoInFullActivity");

        }
    }

    public void closeVideo() {
        releaseVideo();
        Tool.logInfo("clickCloseVideo");
    }

    /**
     * After the release, a re-attach to the stored container is posted; this builds a new window
     * and controller, since releaseVideo cleared both.
     */
    public void closeFullActivityAndRecreate(Activity activity) {
        if(activity != null) {
            activity.finish();
            releaseVideo();
            Tool.logInfo("clickCloseVideoInFullActivity");
            recreateVideoWindow();
        }

    }

    public void closeVideoAndRecreate() {
        releaseVideo();
        Tool.logInfo("clickCloseVideo");
        recreateVideoWindow();
    }

    /**
     * Runs on a later main-loop pass with the activity, layout and listener saved by the last
     * attachToContainer.
     */
    private void recreateVideoWindow() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                attachToContainer(activity, parentLayout, adListener);
                Tool.logInfo("createNewVideoAdWindows");
            }
        });
    }

    public void onContextDestroy(Context context) {
        if (controller != null) {
        }
        if (containerLayout != null)
            containerLayout.removeView(videoWindow);
    }

    /**
     * Removes the window from every layout that may hold it, then drops controller and window;
     * adListener is kept.
     */
    public void releaseVideo() {
        if(containerLayout != null) {
            containerLayout.removeView(videoWindow);
        }
        if(parentLayout != null) {
            parentLayout.removeView(videoWindow);
        }
        if(parentView != null) {
            parentView.removeView(videoWindow);
        }
        Tool.resetState();
        controller = null;
        videoWindow = null;
    }

    /**
     * The listener is stored even without a controller, so prepareWindowView can copy it in later.
     */
    public void setAdListener(VideoAdListener videoAdListener) {
        this.adListener = videoAdListener;
        if (controller != null)
            controller.setAdListener(videoAdListener);
    }

    /**
     * removeView with a view that is not a child has no effect, so both removals are harmless when
     * the window sits elsewhere.
     */
    public void detachVideoView() {
        if (containerLayout != null)
            containerLayout.removeView(videoWindow);
        if (parentView != null)
            parentView.removeView(videoWindow);
    }

    public void setFullModel(boolean fullModel) {
        this.fullModel = fullModel;
    }

    public boolean isFullModel() {
        return fullModel;
    }

    /**
     * The constructor always overwrites this default; load and playInContainer check it to allow
     * only their own mode.
     */
    private boolean fullModel = true;
}
