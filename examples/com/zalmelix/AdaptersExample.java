package com.zalmelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.FrameLayout;

import com.zalmelix.adview.AdNetworkRegistry;
import com.zalmelix.adview.manager.AdViewManager;
import com.zalmelix.adview.util.obj.AdRation;
import com.zalmelix.vglvten.adapters.AdViewAdapter;
import com.zenvelio.sdk.core.SDKSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import stub.adserver.AdServer;

/**
 * Example (A1-A5): the aggregation host's part. It loads each adapter into its registry, makes the
 * registered class, calls initAdapter and handle (and showInstl), and prints what the adapter reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersExample {

	private static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	@Test
	public void host() throws Exception {
		AdServer server = AdServer.start();
		SDKSettings.adServerUrl = server.base() + "/display";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout place = new FrameLayout(activity);
		activity.setContentView(place);

		AdNetworkRegistry registry = new AdNetworkRegistry();
		com.zalmelix.adview.adapters.SuntengAdapter.load(registry);
		com.zalmelix.adview.screen.interstitial.adapters.SuntengAdapter.load(registry);
		com.zalmelix.adview.natives.adapters.SuntengAdapter.load(registry);
		com.zalmelix.vglvten.screen.spreadscreen.adapters.SuntengSpreadAdapter.load(registry);
		com.zalmelix.vglvten.video.adapters.SuntengVideoAdapter.load(registry);

		String[][] places = { { "81_banner", "2-38-50", "app-code" }, { "85_instl", "2-38-53", "app-code" },
				{ "66_native", "2-38-54", "app-code" }, { "82_spread", "2-38-56", "app-code" } };
		for (String[] p : places) {
			System.out.println("== " + p[0]);
			AdRation ration = new AdRation();
			ration.key = p[1];
			ration.key2 = p[2];
			ration.adKey = p[0];
			AdViewManager manager = new AdViewManager(p[0], activity, place);
			AdViewAdapter adapter = (AdViewAdapter) registry.get(p[0]).getDeclaredConstructor().newInstance();
			adapter.initAdapter(activity, manager, ration);
			adapter.handle();
			run(2);
			if (p[0].equals("85_instl")) {
				adapter.showInstl(activity);
				run(1);
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The window system tells the shown window that it is visible, as a device does.
				ReflectionHelpers.callInstanceMethod(dialog.getWindow().getDecorView().getViewRootImpl(),
						"dispatchAppVisibility", ClassParameter.from(boolean.class, true));
				run(1);
				dialog.dismiss();
			}
			run(3);
		}
		server.stop();
	}
}
