/*
 * Adapts a full-screen video ad from the ads SDK to the adapter framework. load registers the
 * class only when the SDK is on the classpath. initAdapter must run first to set the key and
 * activity; handle then initializes the SDK and preloads the video. Readiness and a show request
 * can come in either order: onAdResourceReady shows at once if the inherited isShow flag is set,
 * and otherwise sets isReady so that showInstl shows later. Each path clears its flag, so one load
 * plays once, and SDK play events are relayed as failure or end-play reports.
 */
package com.zalmelix.vglvten.video.adapters;

import android.app.Activity;
import android.content.Context;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.zalmelix.adview.AdNetworkRegistry;
import com.zalmelix.vglvten.adapters.AdViewAdapter;
import com.zalmelix.adview.manager.AdViewManager;
import com.zalmelix.adview.util.AdViewUtil;
import com.zalmelix.adview.util.obj.AdRation;

/**
 * @Description:AdView适配阳光广告聚合平台
 */
public class SuntengVideoAdapter extends AdViewAdapter implements VideoAdListener {
    /**
     * Integer arithmetic: 8008 / 73 truncates to 109, the view id given to the SDK.
     */
    public static final int FULL_VIEWID = 1001 * 8 / 73;
    private FullModelVideoAd fullModelVideoAd;
    private String key;
    private boolean isReady = false;

    private Activity activity;

    public static void load(AdNetworkRegistry registry) {
        try {
            // Class.forName throws when the SDK is absent, so registration is skipped silently;
            // otherwise the key is "90_video".
            if (Class.forName("com.ads.sdk.api.MobileAdSDK") != null)
                registry.register(networkType() + "_video", SuntengVideoAdapter.class);
        } catch (final ClassNotFoundException e) {
        }
    }

    private static int networkType() {
        return 76 + 14;
    }

    public void clean() {}

    @Override
    public void handle() {
        MobileAdSDK.initSDKWithPublishedID(ration.key, ration.key2);
        MobileAdSDK.setDebug(true);
        MobileAdSDK.setLocationEnable(true);

        fullModelVideoAd = MobileAdSDK.createFullModelVideoAd(FULL_VIEWID);

        // Results arrive later through this listener, not on return from handle.
        fullModelVideoAd.preDownloadResource(activity, new VideoAdRequestListener() {
            /**
             * 广告资源准备完毕回调
             * */
            @Override
            public void onAdResourceReady(int viewId) {
                AdViewUtil.logInfo("viewId onAdResourceReady");
                // isShow is cleared before show() so a show asked for before the ad was ready
                // happens once, now.
                if (isShow) {
                    isShow = false;
                    show();
                } else {
                    // Remembered so a later showInstl can play the video.
                    isReady = true;
                }
            }

            /**
             * 预下载请求失败回调
             * "viewId" 是广告请求的位置
             * "code" 是广告响应错误码
             * */
            @Override
            public void onRequestFail(int viewId, int code) {
                AdViewUtil.logInfo("onRequestFail, viewId:" + viewId + "code" + code);
                // A failed preload goes to the framework as an ad failure for this key.
                onAdFailed(activity, key, ration);
            }

            /**
             * 预下载请求成功回调
             * */
            @Override
            public void onRequestSucceed(int viewId) {
                AdViewUtil.logInfo("viewId onRequestSucceed");
            }
        }, true);
    }

    @Override
    public void initAdapter(Context context, AdViewManager manager, AdRation ration) {
        super.initAdapter(context, manager, ration);
        key = ration.adKey;
        // The cast throws ClassCastException if the context stored for this key is not an
        // Activity.
        activity = (Activity) AdViewManager.getAdRationContext(key);
    }

    /**
     * @Description: 视频展示即将开始
     * @param: viewId 视频位置id
     */
    @Override
    public void onReadyPlay(int viewId) {
        AdViewUtil.logInfo("onReadyPlay, viewid=" + viewId);
    }

    @Override
    public void onVideoAdError(int viewId, int code) {
        AdViewUtil.logInfo("onVideoAdError, ErrorCode=" + code);
        onAdFailed(activity, key, ration);
    }

    /**
     * @Description: 广告展示完毕
     * @param: viewId 视频位置id
     */
    @Override
    public void onVideoAdFinished(int viewId, int extra) {
        AdViewUtil.logInfo("onVideoAdFinished");
        onAdEndPlay(activity, key, ration, true);
    }

    /**
     * @Description:  视频展示
     */
    public void show() {
        onAdRecieved(activity, key, ration);
        onAdStartPlay(activity, key, ration);
        // Passing this as the listener routes onVideoAdError and onVideoAdFinished back to this
        // adapter after the received and start-play reports.
        fullModelVideoAd.showVideo(activity, this);
    }

    @Override
    public void showInstl(Context context) {
        // Only a video whose resources are ready is shown, once, before the superclass handling
        // runs.
        if (isReady) {
            isReady = false;
            show();
        }
        // Runs whether or not a video was shown.
        super.showInstl(context);
    }
}
