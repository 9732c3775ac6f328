/*
 * Checks that DownloadServiceStarter.startDownload reaches DownloadService and passes the AdInfo
 * details as string extras. It binds when given a ServiceConnection and starts the service when
 * the connection is null. The Context is a ContextWrapper whose bindService and startService only
 * record the intent, flags and whether a start happened, so no service runs.
 */
package com.jalnotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.jalnotra.obj.AdInfo;
import com.kyview.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceStarterTest {
   private Intent sent;
   /**
    * Stays -1 unless bindService is called, so a value of -1 means no bind happened.
    */
   private int bindFlags = -1;
   private boolean started;

   /**
    * Both overrides record the intent without calling super, so the service is never bound or
    * started for real.
    */
   private final Context context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
         sent = intent;
         bindFlags = flags;
         return true;
      }

      @Override
      public ComponentName startService(Intent intent) {
         sent = intent;
         started = true;
         return intent.getComponent();
      }
   };

   /**
    * The first of the eight strings is the download URL used when the starter gets an empty one;
    * the rest map to the extras checked below.
    */
   private final AdInfo info = new AdInfo("http://ads.example/app.apk", "http://ads.example/icon.png", "Demo App",
         "http://ads.example/page", "demo://open", "http://ads.example/r/start", "http://ads.example/r/done",
         "http://ads.example/r/install");

   private final ServiceConnection connection = new ServiceConnection() {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service) {
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
      }
   };

   @Test
   public void withConnectionBindsDownloadServiceWithEveryDetail() {
      // The URL passed to the starter differs from the one in AdInfo and wins, as adview_url
      // shows.
      new DownloadServiceStarter("http://ads.example/other.apk", info, context, connection).startDownload();

      assertFalse(started);
      assertEquals(Context.BIND_AUTO_CREATE, bindFlags);
      assertEquals(DownloadService.class.getName(), sent.getComponent().getClassName());
      assertEquals("http://ads.example/other.apk", sent.getStringExtra("adview_url"));
      assertEquals("http://ads.example/icon.png", sent.getStringExtra("appicon"));
      assertEquals("Demo App", sent.getStringExtra("appname"));
      assertEquals("http://ads.example/page", sent.getStringExtra("browser_fallback_url"));
      assertEquals("demo://open", sent.getStringExtra("deep_link"));
      assertEquals("http://ads.example/r/start", sent.getStringExtra("downloadstart_report"));
      assertEquals("http://ads.example/r/done", sent.getStringExtra("downloaded_report"));
      assertEquals("http://ads.example/r/install", sent.getStringExtra("install_report"));
   }

   @Test
   public void withoutConnectionStartsServiceAndEmptyUrlFallsBackToAdInfo() {
      // An empty URL falls back to AdInfo's download URL, and a null connection makes it start the
      // service instead of binding.
      new DownloadServiceStarter("", info, context, null).startDownload();

      assertTrue(started);
      assertEquals(DownloadService.class.getName(), sent.getComponent().getClassName());
      assertEquals("http://ads.example/app.apk", sent.getStringExtra("adview_url"));
   }
}
