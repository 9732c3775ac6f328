package com.ads.sdk.video;

/**
 * The publisher's settings, filled by MobileAdSDK.initSDKWithPublishedID and read by each ad
 * request.
 */
public class SdkConfig {
    public static String publisherId = "";
    public static String appId = "";
    public static int unitNumber = 0;
    public static String appSecret = "";
}
