package com.ads.sdk.video;

import com.ads.sdk.api.VideoAd;

public abstract class VideoAdFactoryBase {
    /** isFullModel true gives a full model ad, false a window model ad. */
    public abstract VideoAd createVideoAd(int placeId, boolean isFullModel);
}
