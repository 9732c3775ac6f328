/*
 * Builds a repeating frame animation from the bitmaps named in AdResourceNames.frameNames, loading
 * each through BitmapLoader when constructed and showing each frame for 50 ms.
 */
package com.ads.sdk.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ads.sdk.tool.BitmapLoader;
import com.ads.sdk.videocache.AdResourceNames;

public class LoadingAnimationDrawable extends AnimationDrawable {
	private Context mContext = null;

	@Override
	public void addFrame(Drawable frame, int duration) {
		super.addFrame(frame, duration);
	}

	public LoadingAnimationDrawable(Context context) {
		// The context must be stored before loadFrames runs, because every bitmap load reads
		// mContext.
		mContext = context;
		loadFrames();
	}

	private void loadFrames() {
		for (String frameName : AdResourceNames.frameNames) {
			Bitmap bitmap = BitmapLoader.loadVideoAdBitmap(mContext, frameName);
			this.addFrame(new BitmapDrawable(bitmap), 50);
		}
		// Not one-shot, so playback wraps from the last frame back to the first until it is
		// stopped.
		this.setOneShot(false);
	}

}
