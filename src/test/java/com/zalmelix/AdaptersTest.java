/*
 * Runs each ad adapter the way the aggregation host does, against a shared AdServer started once
 * for the class. run loads every adapter class into a new AdNetworkRegistry, instantiates the one
 * registered for a type key, builds its AdRation and AdViewManager, then calls initAdapter and
 * handle. Outcomes are read from the static AdViewAdapter.reports list, which setUp clears, and
 * await idles the main looper while real threads work. Video tests also point ActivityTracker at
 * the server and build the VideoActivity the adapter starts.
 */
package com.zalmelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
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
import com.ads.sdk.video.BaseVideoAd;
import com.ads.sdk.video.VideoActivity;

import com.zalmelix.adview.AdNetworkRegistry;
import com.zalmelix.adview.manager.AdViewManager;
import com.zalmelix.adview.util.obj.AdRation;
import com.zalmelix.vglvten.adapters.AdViewAdapter;
import com.zenvelio.sdk.core.BannerAdView;
import com.zenvelio.sdk.core.SDKSettings;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.adserver.AdServer;

/**
 * Each adapter driven as the aggregation host drives it, against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {

	/**
	 * Static because one server serves the whole class; its hits are not cleared between tests
	 * here.
	 */
	private static AdServer server;
	private Activity activity;
	private FrameLayout place;

	@BeforeClass
	public static void startServer() {
		server = AdServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		place = new FrameLayout(activity);
		activity.setContentView(place);
		SDKSettings.adServerUrl = server.base() + "/display";
		// reports is static and would otherwise keep entries from an earlier test.
		AdViewAdapter.reports.clear();
	}

	/**
	 * Each round moves the looper clock 10 ms and sleeps 10 ms of real time; after 500 rounds the
	 * final assertTrue fails the test.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	static void awaitReport(String report) throws InterruptedException {
		await(() -> AdViewAdapter.reports.contains(report));
	}

	/** The host's part: load the adapter classes, make the one registered for the type, init and handle it. */
	private AdViewAdapter run(String type, String unit, boolean withActivity) throws Exception {
		return run(type, unit, "app-code", withActivity);
	}

	private AdViewAdapter run(String type, String unit, String appKey, boolean withActivity) throws Exception {
		// A new registry per call, so only the five loads below register classes in it.
		AdNetworkRegistry registry = new AdNetworkRegistry();
		com.zalmelix.adview.adapters.SuntengAdapter.load(registry);
		com.zalmelix.adview.screen.interstitial.adapters.SuntengAdapter.load(registry);
		com.zalmelix.adview.natives.adapters.SuntengAdapter.load(registry);
		com.zalmelix.vglvten.screen.spreadscreen.adapters.SuntengSpreadAdapter.load(registry);
		com.zalmelix.vglvten.video.adapters.SuntengVideoAdapter.load(registry);
		// The registry maps the type key to a class, which is made here with its no-argument
		// constructor, as the host does.
		AdViewAdapter adapter = (AdViewAdapter) registry.get(type).getDeclaredConstructor().newInstance();
		AdRation ration = new AdRation();
		// key holds the unit id and key2 the app key; the reports in these tests end with "place",
		// the name given to adKey and to the manager.
		ration.key = unit;
		ration.key2 = appKey;
		ration.adKey = "place";
		AdViewManager manager = new AdViewManager("place", activity, place);
		// With withActivity false the adapter gets a null activity, which the splash test expects
		// to fail.
		adapter.initAdapter(withActivity ? activity : null, manager, ration);
		adapter.handle();
		return adapter;
	}

	@Test
	public void bannerIsPushedIntoTheHostViewAndReported() throws Exception {
		run("81_banner", "2-38-50", true);
		awaitReport("onAdDisplyed place");
		// The full list shows the order: ready, rotated, then displayed.
		assertEquals("[onAdReady place, onAdRotated place, onAdDisplyed place]", AdViewAdapter.reports.toString());
		assertTrue(place.getChildAt(0) instanceof BannerAdView);
	}

	@Test
	public void bannerFailureIsReportedWithItsToast() throws Exception {
		run("81_banner", "2-38-51", true);
		awaitReport("onAdFailed place");
		// A failed banner also shows a toast with this text.
		assertEquals("banner留白", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void interstitialReceivedShownClickedAndClosed() throws Exception {
		AdViewAdapter adapter = run("85_instl", "2-38-53", true);
		awaitReport("onAdRecieved place");
		adapter.showInstl(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		await(() -> dialog.getWindow().getDecorView().isAttachedToWindow());
		// ViewRootImpl.dispatchAppVisibility is called by reflection to mark the dialog window
		// visible, which is what leads to the displayed report.
		ReflectionHelpers.callInstanceMethod(dialog.getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ClassParameter.from(boolean.class, true));
		awaitReport("onAdDisplyed place");
		ViewGroup adView = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		WebView web = (WebView) adView.getChildAt(0);
		// A link followed inside the interstitial's page counts as a click.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "/report/landing?ad=5301");
		awaitReport("onAdClick place");
		dialog.dismiss();
		awaitReport("onAdClosed place");
	}

	@Test
	public void nativeReturnsOneInfo() throws Exception {
		run("66_native", "2-38-54", true);
		await(() -> !AdViewAdapter.reports.isEmpty());
		String report = AdViewAdapter.reports.get(0);
		// The native report holds one NativeAdInfo with the title, description and image URLs
		// served by the server.
		assertEquals("onAdReturned [NativeAdInfo[place, NativeAd] title=Native title icon=" + server.base()
				+ "/files/preview.png description=Native description image=" + server.base()
				+ "/files/preview.png logo=" + server.base() + "/files/logo.png] place", report);
	}

	@Test
	public void splashShownInAPopupThenClosed() throws Exception {
		run("82_spread", "2-38-56", true);
		awaitReport("onAdDisplyed place");
		assertEquals("[onAdRecieved place, onAdDisplyed place]", AdViewAdapter.reports.toString());
		// After four seconds of looper time the splash closes by itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		awaitReport("onAdClosed place");
	}

	@Test
	public void splashWithoutActivityFails() throws Exception {
		run("82_spread", "2-38-56", false);
		// Compared at once without waiting, so the failure is reported inside handle.
		assertEquals("[onAdFailed place]", AdViewAdapter.reports.toString());
	}

	/**
	 * Depth-first and pre-order: the root itself is checked first, then each child's subtree in
	 * turn; null when nothing matches.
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

	/** The video adapter against the stand-in's video slot, with the given app secret. */
	private AdViewAdapter runVideo(String appKey) throws Exception {
		// The video SDK needs this permission and these URLs set before the adapter runs; the same
		// app key decides whether the request is accepted.
		shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
		ActivityTracker.adRequestUrl = server.base() + "/video";
		ActivityTracker.trackingUrl = server.base() + "/report/track";
		return run("90_video", "1001-12-109", appKey, true);
	}

	@Test
	public void videoPreDownloadsThenPlaysToTheEnd() throws Exception {
		AdViewAdapter adapter = runVideo("s3cret");
		// Reads the adapter's private fullModelVideoAd by reflection and waits until its
		// controller reports the video ready.
		await(() -> ReflectionHelpers.<BaseVideoAd>getField(adapter, "fullModelVideoAd").getController().isVideoReady());

		adapter.showInstl(activity);
		// Both reports are present straight after showInstl, so they are added without waiting.
		assertEquals("[onAdRecieved place, onAdStartPlay place]", AdViewAdapter.reports.toString());
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		// The first VideoView and WebView under the player's decor view are found by find;
		// completing the video shows the page, and its close link ends the play.
		shadowOf(find(player.getWindow().getDecorView(), VideoView.class)).getOnCompletionListener().onCompletion(null);
		WebView page = find(player.getWindow().getDecorView(), WebView.class);
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
		awaitReport("onAdEndPlay true place");
	}

	@Test
	public void videoFailureIsReportedAndAShowAskedBeforeReadyComesOnce() throws Exception {
		// The wrong app key makes the request fail; showing afterwards adds no report.
		AdViewAdapter refused = runVideo("wrong");
		awaitReport("onAdFailed place");
		refused.showInstl(activity);
		assertEquals("[onAdFailed place]", AdViewAdapter.reports.toString());

		AdViewAdapter.reports.clear();
		AdViewAdapter adapter = runVideo("s3cret");
		// With isShow set before the ad is ready, showInstl reports nothing at once and the play
		// starts when the ad becomes ready.
		adapter.isShow = true; // the host asks to show before the ad is ready
		adapter.showInstl(activity);
		assertEquals("[]", AdViewAdapter.reports.toString());
		awaitReport("onAdStartPlay place");
		Robolectric.buildActivity(VideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[onAdRecieved place, onAdStartPlay place]", AdViewAdapter.reports.toString());
		// The one started activity was taken above, so null here means the early show started the
		// player only once.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
