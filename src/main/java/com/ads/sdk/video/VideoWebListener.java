package com.ads.sdk.video;

import org.json.JSONObject;

/**
 * js代理接口监听
 */
public interface VideoWebListener {
    void onDownload(Object param); // 获得下载链接
    void onOpenUrl(Object param); // 打开http链接
    void onLinkClick(Object param); // 链接被点击
    void onDeepLinkOpen(Object param); // 打开deeplink
    void onPageLoaded(Object param); // 页面加载完成
    void onClose(); // 关闭
    void onReplay(); // 重放
    void onSendData(String data); // 网页发送的数据
    void onPlayClick(); // 点击播放按钮
    boolean isLoaded(); // 是否加载完成
    boolean isReady(); // 可以播放
    JSONObject getPageData(); // 请求page_data
}
