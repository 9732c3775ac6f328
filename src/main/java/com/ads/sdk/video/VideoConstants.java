package com.ads.sdk.video;

public class VideoConstants {
    /** The ad type an AdConfig starts with. */
    public static final int BASE = 0;
}
