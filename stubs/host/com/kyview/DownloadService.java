package com.kyview;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the ad-aggregation host's download service (the host is not available here):
 * the service that a download starter starts or binds with the ad's download details. It does
 * no download itself.
 */
public class DownloadService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
