package com.ads.sdk.video;

import com.ads.sdk.api.VideoAd;

public abstract class VideoAdFactoryBase {
    /** isWindow true gives a full model ad, false a window model ad. */
    public abstract VideoAd createVideoAd(int placeid, boolean isWindow);
}
