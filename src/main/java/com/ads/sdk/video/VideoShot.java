package com.ads.sdk.video;

import android.content.Context;
import android.widget.ImageView;

/**
 * The ad's preview image, shown until the video plays.
 */
public class VideoShot extends ImageView {

    public VideoShot(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
