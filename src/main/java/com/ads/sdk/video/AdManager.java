/*
 * Returns a full-screen video ad or a windowed video ad for the given placement id, chosen by the
 * boolean flag.
 */
package com.ads.sdk.video;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.VideoAd;
import com.ads.sdk.api.WindowModelVideoAd;

public class AdManager extends VideoAdFactoryBase {
    @Override
    public VideoAd createVideoAd(int placeId, boolean isFullModel) {
        return isFullModel ? new FullModelVideoAd(placeId) : new WindowModelVideoAd(placeId);
    }
}
