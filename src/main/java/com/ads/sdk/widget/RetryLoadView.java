/*
 * Stacks a white notice above a retry button, centered on a black background. Each retry tap is
 * forwarded to the VideoWindowListener's onRetry.
 */
package com.ads.sdk.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ads.sdk.video.VideoWindowListener;

/**
 * Shown when the video cannot play: a notice and a button that tries again.
 */
public class RetryLoadView extends LinearLayout {
    private TextView notice;
    /**
     * Null until setOnVideoViewListener is called; retry taps before then do nothing.
     */
    private VideoWindowListener listener = null;

    public RetryLoadView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xff000000);
        notice = new TextView(context);
        notice.setTextColor(0xffffffff);
        addView(notice);
        Button retry = new Button(context);
        retry.setText("重试");
        addView(retry);
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onRetry();
                }
            }
        });
    }

    /**
     * The notice starts empty, so callers must set the text shown above the button.
     */
    public void setNoticeText(String text) {
        notice.setText(text);
    }

    public void setOnVideoViewListener(VideoWindowListener listener) {
        this.listener = listener;
    }
}
