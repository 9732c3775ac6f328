/*
 * An ImageView whose image is a LoadingAnimationDrawable made at construction.
 */
package com.ads.sdk.video;

import android.content.Context;
import android.widget.ImageView;

import com.ads.sdk.animation.LoadingAnimationDrawable;

/**
 * The loading spinner shown while the ad's video is fetched.
 */
public class ProgressBarView extends ImageView {
    private LoadingAnimationDrawable animation;

    public ProgressBarView(Context context) {
        super(context);
        animation = new LoadingAnimationDrawable(context);
        setImageDrawable(animation);
    }

    /**
     * Stops before starting, so each call begins from a stopped animation.
     */
    public void startLoading() {
        animation.stop();
        animation.start();
    }
}
