/*
 * Decodes ad images from app storage into Bitmaps and caches each one by its full path in a static
 * map. Both public loaders build an absolute path and pass it to decodeCached, which returns null
 * if the file can't be opened or decoded.
 */
package com.ads.sdk.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import com.ads.sdk.videocache.AdResourceNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class BitmapLoader {

	/**
	 * Entries are only ever added, so a cached bitmap stays referenced for the life of the
	 * process.
	 */
	private static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

	private static Bitmap decodeCached(Context context, String path) {
		Bitmap bitmap = bitmapCache.get(path);
		if (bitmap != null) {
			return bitmap;
		}
		ContextUtil.getContext(context);
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(path);
			bitmap = BitmapFactory.decodeStream(stream);
			// If decodeStream returned null, this line throws and the catch returns null, so a bad
			// file is tried again on the next call.
			bitmap.setDensity(context.getResources() == null ? DisplayMetrics.DENSITY_DEFAULT : context.getResources().getDisplayMetrics().densityDpi);
			bitmapCache.put(path, bitmap);
			return bitmap;
		} catch (Exception ex) {
			ex.printStackTrace();
			Tool.logInfo(ex.toString());
			return null;
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static Bitmap loadVideoAdBitmap(Context context, String fileName) {
		String localPath = context.getFilesDir().getPath() + File.separator + AdResourceNames.videoAdResDir + File.separator + fileName;
		return decodeCached(context, localPath);
	}

	public static Bitmap loadFromVideoRoot(Context context, String fileName) {
		String localPath = Tool.getVideoRootPath() + File.separator + fileName;
		return decodeCached(context, localPath);
	}
}
