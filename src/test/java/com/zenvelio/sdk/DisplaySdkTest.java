/*
 * Tests the display SDK against a shared AdServer whose answers are given by the data file named
 * below. setUp builds an Activity, turns debug on and location off, calls AdService.init with an
 * app code, points SDKSettings at the server and clears its hits. Listener callbacks are added to
 * events as short strings, await idles the looper while real threads work, and hits counts server
 * requests by path prefix. The tests cover init and system broadcasts, banners, interstitials,
 * native ads, splash ads and AdWebView's script handling.
 */
package com.zenvelio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.zenvelio.sdk.core.AdLogoView;
import com.zenvelio.sdk.core.AdType;
import com.zenvelio.sdk.core.AdWebView;
import com.zenvelio.sdk.core.BannerAdView;
import com.zenvelio.sdk.core.InterstitialAd;
import com.zenvelio.sdk.core.NativeAd;
import com.zenvelio.sdk.core.NativeAdView;
import com.zenvelio.sdk.core.SDKSettings;
import com.zenvelio.sdk.core.ScreenState;
import com.zenvelio.sdk.core.SplashAd;
import com.zenvelio.sdk.core.SplashManager;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.BannerAdListener;
import com.zenvelio.sdk.listener.InterstitialAdLoadedListener;
import com.zenvelio.sdk.listener.NativeAdLoadedListener;
import com.zenvelio.sdk.listener.SplashAdLoadedListener;
import com.zenvelio.sdk.model.AdRequestParams;
import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.adserver.AdServer;

/**
 * The display SDK against the ad-server stand-in (data: stubs/server/data/display.json).
 */
@RunWith(RobolectricTestRunner.class)
public class DisplaySdkTest {

	private static AdServer server;
	/**
	 * Strings such as "success", "failed 201" or "displayed" from the listeners, compared in order
	 * by several tests.
	 */
	private final List<String> events = new ArrayList<String>();
	private Application app;
	private Activity activity;
	private ViewGroup content;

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
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		content = activity.findViewById(android.R.id.content);
		// Debug is on before init so bad arguments are logged; location is off so requests carry
		// no coordinates until a test enables it.
		AdService.setDebug(true);
		AdService.setLocationEnable(false);
		AdService.init(activity, "app-code");
		SDKSettings.adServerUrl = server.base() + "/display";
		// The server is shared by the class, so hits are cleared to count only this test's
		// requests.
		server.clearHits();
	}

	/** Runs the main looper, its clock going with real time, until the condition holds. */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private void awaitEvent(String event) throws InterruptedException {
		await(() -> events.contains(event));
	}

	/**
	 * Counts by prefix, so "/report/impression?ad=5401" counts every impression request for that
	 * ad whatever follows.
	 */
	private int hits(String path) {
		int n = 0;
		for (String hit : server.hits()) {
			n += hit.startsWith(path) ? 1 : 0;
		}
		return n;
	}

	private void awaitHit(String path) throws InterruptedException {
		await(() -> hits(path) > 0);
	}

	private void assertLandingOpened(String url) {
		// Landing pages are started from the application, so the intent is taken from its shadow;
		// taking it also removes it, which later null checks rely on.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(url, intent.getDataString());
	}

	private final BannerAdListener bannerListener = new BannerAdListener() {
		public void onShowSuccess(BannerAdView view) { events.add("success"); }
		public void onShowFailed(BannerAdView view, int code) { events.add("failed " + code); }
		public void onSwitched(BannerAdView view) { events.add("switched"); }
	};

	private final AdDisplayListener displayListener = new AdDisplayListener() {
		public void onAdDisplayed(Ad ad) { events.add("displayed"); }
		public void onAdClicked(Ad ad) { events.add("clicked"); }
		public void onAdClosed(Ad ad) { events.add("closed"); }
	};

	/**
	 * Adding the view to the content starts the load; the wait ends at the first new event,
	 * whether success or failure, so callers check which it was.
	 */
	private BannerAdView showBanner(String unit) throws InterruptedException {
		BannerAdView view = new BannerAdView(activity, unit, 320, 50);
		view.setAdListener(bannerListener);
		content.addView(view);
		int before = events.size();
		await(() -> events.size() > before);
		return view;
	}

	@Test
	public void initKeepsTheAppAndFollowsTheSystem() throws Exception {
		assertEquals("app-code", AppConfig.getInstance().code);
		// init keeps the application context and the screen width, and registers a receiver for
		// package-added broadcasts.
		assertEquals(app, Util.appContext);
		assertEquals(activity.getResources().getDisplayMetrics().widthPixels, Util.screenWidth);
		assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:a.b"))));
		// A screen-off broadcast sets ScreenState locked, and user-present clears it; each is
		// delivered through the main looper.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ScreenState.getInstance().locked);
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ScreenState.getInstance().locked);

		// Bad arguments only log, and only in debug mode.
		AdService.init(null, "other");
		AdService.setDebug(false);
		AdService.init(activity, "");
		assertEquals("app-code", AppConfig.getInstance().code);
		int errors = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ZenvelioSDK")) {
			errors += item.type == Log.ERROR ? 1 : 0;
		}
		assertEquals(1, errors);

		// Requests carry the location only while it is enabled.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(1.5);
		location.setLongitude(2.5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// The params object is built while location is off; the same object gives lat and lon
		// after enabling, so toUrl checks the flag at each call.
		AdRequestParams params = new AdRequestParams(app);
		params.setAdType(AdType.BANNER);
		assertFalse(params.toUrl("u").contains("lat="));
		AdService.setLocationEnable(true);
		assertTrue(params.toUrl("u").endsWith("&lat=1.5&lon=2.5"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void bannerRendersReportsAndCloses() throws Exception {
		// The xhdpi qualifier gives density 2, so the web view's layout size comes out as 640 by
		// 100 pixels.
		BannerAdView view = showBanner("2-38-50");
		assertEquals("success", events.get(0));
		AdWebView web = (AdWebView) view.getChildAt(0);
		// 320 x 50 dp at density 2
		assertEquals(640, web.getLayoutParams().width);
		assertEquals(100, web.getLayoutParams().height);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Ad App"));
		awaitHit("/report/impression?ad=5001");
		// Removing the banner from the window sends its tracking report.
		content.removeView(view);
		awaitHit("/report/tracking?ad=5001");
	}

	@Test
	public void bannerRefreshIsSkippedWhileLocked() throws Exception {
		showBanner("2-38-50");
		// With the screen locked, more than 30 s of looper time passes, and the real sleeps below
		// let any request run, yet no switch happens.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		for (int i = 0; i < 30; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(events.contains("switched"));
		// Once unlocked, the same 31 s brings a switch to a new ad.
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		awaitEvent("switched");
	}

	@Test
	public void blankAndBackAmountAnswersGive201And202() throws Exception {
		showBanner("2-38-51");
		showBanner("2-38-52");
		// The two units answer with codes 201 and 202; the order is fixed because each showBanner
		// waits for its event.
		assertEquals("[failed 201, failed 202]", events.toString());
	}

	@Test
	public void badUnitIdsAndAnUnsetServerFail() throws Exception {
		// A unit id with only two parts gives a view with no children; a third part that is not a
		// number fails with CODE_UNKNOWN_ERROR.
		assertEquals(0, new BannerAdView(activity, "2-38").getChildCount());
		showBanner("2-38-x");
		assertEquals("failed " + AdService.CODE_UNKNOWN_ERROR, events.get(0));
		events.clear();
		// With an empty server URL the request fails with CODE_BAD_NETWORK.
		SDKSettings.adServerUrl = "";
		showBanner("2-38-50");
		assertEquals("failed " + AdService.CODE_BAD_NETWORK, events.get(0));
	}

	@Test
	public void interstitialShownFullScreenClickedAndClosed() throws Exception {
		InterstitialAd ad = new InterstitialAd("2-38-53");
		ad.loadAd(new InterstitialAdLoadedListener() {
			public void onReceiveAd(InterstitialAd ad) { events.add("received"); }
			public void onFailedToReceiveAd(String msg, int code) { events.add("failed " + code); }
		});
		awaitEvent("received");
		ad.showAd(displayListener);
		Dialog dialog = ShadowDialog.getLatestDialog();
		setWindowVisible(dialog, true);
		awaitEvent("displayed");
		awaitHit("/report/impression?ad=5301");
		ViewGroup adView = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		AdWebView web = (AdWebView) adView.getChildAt(0);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Interstitial"));

		String landing = server.base() + "/report/landing?ad=5301";
		// The landing link is taken over by the client, which opens it and sends a click report.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, landing));
		assertLandingOpened(landing);
		awaitHit("/report/click?ad=5301");
		assertTrue(events.contains("clicked"));
		// Back from the landing page: the same show, not a new display.
		setWindowVisible(dialog, false);
		setWindowVisible(dialog, true);
		assertEquals("[received, displayed, clicked]", events.toString());
		dialog.dismiss();
		awaitEvent("closed");
		awaitHit("/report/tracking?ad=5301");

		// Shown again after the close: a new display.
		ad.showAd(displayListener);
		assertTrue(dialog.isShowing());
		setWindowVisible(dialog, true);
		assertEquals("[received, displayed, clicked, closed, displayed]", events.toString());
		await(() -> hits("/report/impression?ad=5301") == 2);
	}

	/** The window system marks the window visible or not, as a device does. */
	private static void setWindowVisible(Dialog dialog, boolean visible) throws InterruptedException {
		// Waits until the decor view is attached, since ViewRootImpl exists only then, and idles
		// afterwards so posted callbacks run.
		await(() -> dialog.getWindow().getDecorView().isAttachedToWindow());
		ReflectionHelpers.callInstanceMethod(dialog.getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ClassParameter.from(boolean.class, visible));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private NativeAd loadNative(String unit, boolean preload) throws InterruptedException {
		NativeAd ad = new NativeAd(unit);
		if (!preload) {
			// With preload off the images are not downloaded, so their drawables stay null, as the
			// expiry test shows.
			ad.disableImageResourcePreload();
		}
		ad.loadAd(new NativeAdLoadedListener() {
			public void onReceiveAd(NativeAd ad) { events.add("received"); }
			public void onFailedToReceiveAd(String msg, int code) { events.add("failed " + code); }
		});
		awaitEvent("received");
		return ad;
	}

	@Test
	public void nativeGivesContentReportsDisplayOnceAndClick() throws Exception {
		NativeAd ad = loadNative("2-38-54", true);
		assertEquals("Native title", ad.getTitle());
		assertEquals("Native description", ad.getDescription());
		assertEquals("Install", ad.getButtonContent());
		assertEquals(server.base() + "/files/preview.png", ad.getIconImage().getUrl());
		assertNotNull(ad.getIconImage().getDrawable());
		assertTrue(ad.getIconImage().getWidth() > 0);
		assertEquals(1, ad.getImages().size());
		assertNotNull(ad.getImages().get(0).getDrawable());
		assertNotNull(ad.getLogoImage().getDrawable());
		assertFalse(ad.checkAdIsExpire());

		NativeAdView view = new NativeAdView(activity);
		ad.registerAdView(view);
		content.addView(view);
		// Two onDisplay calls send one impression, checked at the end of the test.
		ad.onDisplay(view);
		ad.onDisplay(view);
		awaitHit("/report/impression?ad=5401");
		// A click while the view is invisible is ignored; only the visible click opens the landing
		// page, so no second intent is found.
		view.setVisibility(View.INVISIBLE);
		ad.onClick(view);
		view.setVisibility(View.VISIBLE);
		ad.onClick(view);
		assertLandingOpened(server.base() + "/report/landing?ad=5401");
		assertNull(shadowOf(app).getNextStartedActivity());
		awaitHit("/report/click?ad=5401");
		assertEquals(1, hits("/report/impression?ad=5401"));
	}

	@Test
	public void nativeGettersBeforeLoadAndExpiry() throws Exception {
		// Before loading, the getters return null and the ad counts as expired.
		NativeAd ad = new NativeAd("2-38-55");
		assertNull(ad.getTitle());
		assertNull(ad.getImages());
		assertNull(ad.getIconImage());
		assertTrue(ad.checkAdIsExpire());
		// This unit loads, but the ad is already expired.
		ad = loadNative("2-38-55", false);
		assertEquals("Old title", ad.getTitle());
		assertNull(ad.getIconImage().getDrawable());
		assertTrue(ad.checkAdIsExpire());
	}

	@Test
	public void splashDisplayedClosedInTimeAndClicked() throws Exception {
		// A one-element array holds the result, since the anonymous listener can only set a final
		// variable's contents.
		final SplashAd[] splash = new SplashAd[1];
		SplashManager.getIns().loadAd("2-38-56", new SplashAdLoadedListener() {
			public void onReceiveAd(SplashAd ad) { splash[0] = ad; }
			public void onFailedToReceiveAd(String msg, int code) { events.add("failed " + code); }
		});
		await(() -> splash[0] != null);
		ViewGroup view = (ViewGroup) splash[0].getSplashView(displayListener);
		// The splash view's second child is its logo, which already has a drawable.
		assertNotNull(((AdLogoView) view.getChildAt(1)).getDrawable());
		content.addView(view);
		// Adding the splash view reports displayed after one looper pass; three seconds of looper
		// time later it reports closed.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[displayed]", events.toString());
		awaitHit("/report/impression?ad=5601");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("[displayed, closed]", events.toString());
		awaitHit("/report/tracking?ad=5601");
		// A click on the view opens the landing page even after the timed close.
		view.performClick();
		assertLandingOpened(server.base() + "/report/landing?ad=5601");
		awaitHit("/report/click?ad=5601");
	}

	@Test
	public void adWebViewRunsScriptsInPlacePushesDataAndSwitchesScenes() throws Exception {
		AdWebView web = (AdWebView) showBanner("2-38-50").getChildAt(0);
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A javascript URL is not taken over and starts no activity.
		assertFalse(client.shouldOverrideUrlLoading(web, "javascript:void(0)"));
		assertNull(shadowOf(app).getNextStartedActivity());
		// Before the page has finished loading, switchScenes loads nothing.
		web.switchScenes();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(web).getLastLoadedUrl());
		// Finishing the page pushes the ad data to the page's script, including the adId; after
		// that switchScenes calls the page's switchScenes with 1.
		client.onPageFinished(web, "about:blank");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:Bid_M.setData({"));
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"adId\":5001"));
		web.switchScenes();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:Bid_M.switchScenes(1);", shadowOf(web).getLastLoadedUrl());
	}
}
