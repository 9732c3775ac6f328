/*
 * An ImageView whose bitmap, the play icon named by AdResourceNames, is loaded through
 * BitmapLoader once, at construction.
 */
package com.ads.sdk.video;

import android.content.Context;
import android.widget.ImageView;

import com.ads.sdk.tool.BitmapLoader;
import com.ads.sdk.videocache.AdResourceNames;

public class PlayButton extends ImageView {

    public PlayButton(Context context) {
        super(context);
        setImageBitmap(BitmapLoader.loadVideoAdBitmap(context, AdResourceNames.playIcon));
    }
}
