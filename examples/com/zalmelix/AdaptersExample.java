/*
 * Loads adapters into an AdNetworkRegistry and drives each placement against a local AdServer.
 * Every adapter is created by reflection from the class registered under its adKey, then given an
 * AdViewManager over one shared FrameLayout and an AdRation, and handle is called. The four
 * display placements share one loop. The video placement then gets its own addresses and
 * permission, and its showInstl starts VideoActivity, which is built here and played through to
 * close.
 */
package com.zalmelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.ads.sdk.tool.ActivityTracker;
import com.ads.sdk.video.VideoActivity;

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
 * Example: the aggregation host's part. It loads each adapter into its registry, makes the
 * registered class, calls initAdapter and handle (and showInstl), and prints what the adapter reports.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersExample {

	/**
	 * Advances main-looper time by the given seconds in 50 ms idle steps, with a 10 ms real sleep
	 * after each.
	 */
	private static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/**
	 * Returns the first view of the type in a depth-first walk from view, or null.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void host() throws Exception {
		AdServer server = AdServer.start();
		// The display SDK reads this static address, so it is set before any adapter handles a
		// request.
		SDKSettings.adServerUrl = server.base() + "/display";
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout place = new FrameLayout(activity);
		activity.setContentView(place);

		AdNetworkRegistry registry = new AdNetworkRegistry();
		// The keys looked up below must be among those these five load calls register; a missing
		// key makes registry.get return nothing to construct.
		com.zalmelix.adview.adapters.SuntengAdapter.load(registry);
		com.zalmelix.adview.screen.interstitial.adapters.SuntengAdapter.load(registry);
		com.zalmelix.adview.natives.adapters.SuntengAdapter.load(registry);
		com.zalmelix.vglvten.screen.spreadscreen.adapters.SuntengSpreadAdapter.load(registry);
		com.zalmelix.vglvten.video.adapters.SuntengVideoAdapter.load(registry);

		// Each row holds the registry key (also used as adKey), the value for key, and the value
		// for key2.
		String[][] places = { { "81_banner", "2-38-50", "app-code" }, { "85_instl", "2-38-53", "app-code" },
				{ "66_native", "2-38-54", "app-code" }, { "82_spread", "2-38-56", "app-code" } };
		for (String[] p : places) {
			System.out.println("== " + p[0]);
			AdRation ration = new AdRation();
			ration.key = p[1];
			ration.key2 = p[2];
			ration.adKey = p[0];
			AdViewManager manager = new AdViewManager(p[0], activity, place);
			// newInstance needs a no-argument constructor on the registered class, and the cast
			// needs that class to be an AdViewAdapter.
			AdViewAdapter adapter = (AdViewAdapter) registry.get(p[0]).getDeclaredConstructor().newInstance();
			adapter.initAdapter(activity, manager, ration);
			adapter.handle();
			run(2);
			// Only the interstitial is shown explicitly; the other placements only get handle.
			if (p[0].equals("85_instl")) {
				adapter.showInstl(activity);
				run(1);
				// The dialog opened by showInstl; dispatchAppVisibility is not public, so it is
				// reached by reflection.
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The window system tells the shown window that it is visible, as a device does.
				ReflectionHelpers.callInstanceMethod(dialog.getWindow().getDecorView().getViewRootImpl(),
						"dispatchAppVisibility", ClassParameter.from(boolean.class, true));
				run(1);
				// Dismissed before the remaining run(3), so the next placement starts without the
				// dialog.
				dialog.dismiss();
			}
			run(3);
		}

		System.out.println("== 90_video");
		// The video adapter uses the video SDK's static addresses, which are set only now.
		ActivityTracker.adRequestUrl = server.base() + "/video";
		ActivityTracker.trackingUrl = server.base() + "/report/track";
		shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
		AdRation ration = new AdRation();
		ration.key = "1001-12-109";
		ration.key2 = "s3cret";
		ration.adKey = "90_video";
		AdViewManager manager = new AdViewManager("90_video", activity, place);
		AdViewAdapter adapter = (AdViewAdapter) registry.get("90_video").getDeclaredConstructor().newInstance();
		adapter.initAdapter(activity, manager, ration);
		adapter.handle();
		run(3);
		// As with direct use, showInstl only records the start intent, and VideoActivity is built
		// from it.
		adapter.showInstl(activity);
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		run(1);
		System.out.println("(the video ends, then video://close is tapped on the detail page)");
		// Ends the video through its completion listener, then sends the close link to the detail
		// page's WebViewClient.
		shadowOf(find(player.getWindow().getDecorView(), VideoView.class)).getOnCompletionListener().onCompletion(null);
		WebView page = find(player.getWindow().getDecorView(), WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
		run(1);
		server.stop();
	}
}
