/*
 * Calls DownloadServiceStarter twice with one AdInfo and prints what the shadow application
 * recorded. The first call passes an empty URL and a null connection, and its started-service
 * intent is printed with its extras. The second passes a URL and a connection, and the count of
 * bound connections is printed after the main looper idles.
 */
package com.jalnotra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.jalnotra.obj.AdInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: the caller's part of a download start. An ad's download details go to the host's
 * DownloadService, started without a connection and bound with one.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadStarterExample {

   @Test
   public void startDownload() {
      Application app = RuntimeEnvironment.getApplication();
      AdInfo info = new AdInfo("http://ads.example/app.apk", "http://ads.example/icon.png", "Demo App",
            "http://ads.example/page", "demo://open", "http://ads.example/r/start", "http://ads.example/r/done",
            "http://ads.example/r/install");

      // Empty URL and null connection, so only a started-service intent is expected.
      new DownloadServiceStarter("", info, app, null).startDownload();
      Intent started = shadowOf(app).getNextStartedService();
      System.out.println("started " + started.getComponent().getClassName() + " with " + started.getExtras());

      new DownloadServiceStarter("http://ads.example/other.apk", info, app, new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName name, IBinder service) {
            System.out.println("bound " + name);
         }

         @Override
         public void onServiceDisconnected(ComponentName name) {
         }
      }).startDownload();
      // Robolectric delivers onServiceConnected through the main looper, so idling runs it before
      // the count is read.
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("bound connections: " + shadowOf(app).getBoundServiceConnections().size());
   }
}
