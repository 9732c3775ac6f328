package com.ads.sdk.video;

/**
 * What VideoWindow's play window and retry view report, besides the detail page's links.
 */
public interface VideoWindowListener extends VideoWebListener {
    void onVideoClick(); // 点击视频
    void onSkip(); // 跳过视频
    void onCloseClick(); // 关闭按钮
    void onScale(); // 全屏 / 退出全屏
    void onRetry(); // 重试播放
}
