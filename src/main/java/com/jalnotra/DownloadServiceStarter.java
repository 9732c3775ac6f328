/*
 * Turns an ad's download details into an Intent for DownloadService and launches that service when
 * the download callback fires. The constructor only stores the URL, ad data, context and optional
 * connection. startDownload reads them at call time and either binds or starts the service,
 * depending on whether a connection was given.
 */
package com.jalnotra;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.text.TextUtils;

import com.jalnotra.callback.DownloadCallback;
import com.jalnotra.obj.AdInfo;
import com.kyview.DownloadService;

final class DownloadServiceStarter implements DownloadCallback {
   private String url;
   private AdInfo appInfo;
   private Context context;
   private ServiceConnection connection;

   DownloadServiceStarter(String url, AdInfo appInfo, Context context, ServiceConnection connection) {
      this.url = url;
      this.appInfo = appInfo;
      this.context = context;
      this.connection = connection;
   }

   @Override
   public final void startDownload() {
      Intent intent = new Intent();
      // An explicit URL wins; a null or empty one falls back to the ad's own download URL.
      intent.putExtra("adview_url", TextUtils.isEmpty(url)?appInfo.getDownloadUrl():url);
      intent.putExtra("appicon", appInfo.getAppIcon());
      intent.putExtra("appname", appInfo.getAppName());
      intent.putExtra("browser_fallback_url", appInfo.getBrowserFallbackUrl());
      intent.putExtra("deep_link", appInfo.getDeepLink());
      intent.putExtra("downloadstart_report", appInfo.getDownloadStartReport());
      intent.putExtra("downloaded_report", appInfo.getDownloadedReport());
      intent.putExtra("install_report", appInfo.getInstallReport());
      intent.setClass(context, DownloadService.class);
      // Bind when a connection is supplied, otherwise just start the service
      if (connection != null) {
         // BIND_AUTO_CREATE creates the service if it is not already running.
         context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
      } else {
         context.startService(intent);
      }

   }
}
