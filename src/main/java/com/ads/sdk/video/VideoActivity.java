/*
 * Reads the static currentAd once in onCreate and puts that ad's full view into a new
 * RelativeLayout. Pause, resume and destroy are forwarded to the same ad.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Shows currentAd's VideoWindow full screen. With the place id extra the window comes from the
 * app's container (BaseVideoAd.openFullScreenVideo) and plays on here.
 */
public class VideoActivity extends Activity {
    /**
     * Must be set before this activity is created; when it is null, onCreate finishes at once.
     */
    public static BaseVideoAd currentAd = null;
    private BaseVideoAd ad = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad is kept in an instance field, so lifecycle calls reach this ad even if currentAd
        // changes later.
        ad = currentAd;
        if (ad == null) {
            finish();
            return;
        }
        RelativeLayout layout = new RelativeLayout(this);
        setContentView(layout);
        layout.addView(ad.obtainFullView(this, layout));
        if (getIntent().hasExtra(BaseVideoAd.PLACE_ID_KEY)) {
            ad.playAlreadyPreparedVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (ad != null) {
            ad.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ad != null) {
            ad.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // The ad is told of the destroy before super.onDestroy runs.
        if (ad != null) {
            ad.onContextDestroy(this);
        }
        super.onDestroy();
    }
}
