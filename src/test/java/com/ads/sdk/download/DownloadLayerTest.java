/*
 * Runs the SDK's download layers against a local AdServer that is started before each test and
 * stopped after it. The tests cover the ad request, resource download and unpacking, the resumable
 * APK download with its install intent, report sending with its persisted cache, and the request's
 * device fields. Results arrive asynchronously, so the helpers poll a condition while draining the
 * main looper. Shared fields hold the last callback's values, and each helper resets them before
 * it starts.
 */
package com.ads.sdk.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.download.AdResponse.AdItem;
import com.ads.sdk.tool.ActivityTracker;
import com.ads.sdk.tool.SimpleAsyncTask;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.videocache.ReportCache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.adserver.AdServer;

/**
 * The layers under the video ad, against the stand-in server: the request and resource download,
 * the reports and their cache, the resumable APK download and install intent.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadLayerTest {
	private AdServer server;
	private Activity activity;
	private AdResponse response;
	private boolean requestFailed;
	private DownloadStatus status;
	/**
	 * Boolean, so that null means no result yet; resultCount catches a second callback for one
	 * load.
	 */
	private Boolean downloaded;
	private int resultCount;
	/**
	 * Kept from the last request so a test can read the JSON it sent.
	 */
	private AdRequestTask task;

	@Before
	public void setUp() {
		server = AdServer.start();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityTracker.getInstance().track(activity);
		// Ad requests are pointed at the local server's /video path.
		ActivityTracker.adRequestUrl = server.base() + "/video";
		shadowOf(activity.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 20 ms, about 10 seconds. Idling the main looper each round runs
		// posted callbacks, which set the fields polled here, and the test fails if the condition
		// never holds.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void request(final int slot) throws InterruptedException {
		response = null;
		requestFailed = false;
		AdRequestCallback callback = new AdRequestCallback() {
			// Times pass through unchanged, and the config asks for the given slot as its type.
			public long toLocalTime(long time) { return time; }
			public void onRequestBegin() { }
			public void onResponseReceived(AdResponse r) { response = r; }
			public void onRequestFailed(AdRequestTask task) { requestFailed = true; }
			public AdConfig getRequestConfig() {
				AdConfig config = new AdConfig(activity);
				config.setType(slot);
				return config;
			}
		};
		task = new AdRequestTask(callback);
		task.execute();
		// Waits for either callback, so a failed request also ends the wait.
		await(() -> response != null || requestFailed);
	}

	private void loadResources(AdItem item) throws InterruptedException {
		status = null;
		downloaded = null;
		resultCount = 0;
		ResourceDownloadTask task = new ResourceDownloadTask(true, new DownloadResultListener() {
			public void onDownloadSuccess(DownloadStatus result) { status = result; downloaded = true; resultCount++; }
			public void onDownloadFailed(DownloadStatus result) { status = result; downloaded = false; resultCount++; }
		});
		task.setAdItem(item);
		// Every result is counted, so a second callback for one load shows up as a resultCount of
		// 2.
		task.startLoad();
		await(() -> downloaded != null);
	}

	/** Lets late downloads and unzips finish, so that a second result would have come. */
	private static void settle() throws InterruptedException {
		// About half a second with no condition, long enough for a late second result to arrive.
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void resourcesAreFetchedUnpackedAndReadyAgainForANewVideo() throws Exception {
		AdItem item = new AdItem();
		item.videoFile = server.base() + "/files/video.zip";
		item.webTemplateUrl = server.base() + "/files/web_temp.zip";
		item.webResourceUrl = server.base() + "/files/web_res.zip";
		item.logoUrl = server.base() + "/files/logo.png";
		loadResources(item);
		assertTrue(downloaded);
		// fileName is the unpacked video.mp4; filePath is a web file whose folder also holds
		// style.css.
		assertTrue(status.getFileName().endsWith("video.mp4") && new File(status.getFileName()).isFile());
		assertTrue(new File(status.getFilePath()).isFile());
		assertTrue(new File(new File(status.getFilePath()).getParent(), "style.css").isFile());

		// The web folder stays unpacked while the video must be fetched again.
		Tool.deletePath(new File(status.getFileName()).getParent());
		// Cached zips are named by the hash of the url's path plus the zip's name, so removing
		// this zip and the video folder forces a new download.
		Tool.deletePath(Tool.getVideoRootPath() + "/" + Uri.parse(item.videoFile).getPath().hashCode() + "_video.zip");
		loadResources(item);
		assertTrue(downloaded);
		assertTrue(new File(status.getFileName()).isFile());

		// The video and res zips kept, the template zip to fetch: one unzip, once it is in.
		Tool.deletePath(new File(status.getFilePath()).getParent());
		Tool.deletePath(Tool.getVideoRootPath() + "/" + Uri.parse(item.webTemplateUrl).getPath().hashCode() + "_web_temp.zip");
		loadResources(item);
		settle();
		// Exactly one result even after settling, so the later unzip does not report a second
		// time.
		assertEquals(1, resultCount);
		assertTrue(downloaded);

		// All unpacked, only the logo missing: ready at once, and not again when the logo comes in.
		File logo = new File(Tool.getVideoRootPath(), item.logoUrl.hashCode() + ".png");
		// The logo file is named by the hash of the whole url, unlike the zips, and this waits
		// until the earlier loads have written it.
		await(() -> logo.isFile());
		logo.delete();
		loadResources(item);
		await(() -> logo.isFile());
		settle();
		assertEquals(1, resultCount);

		item.videoFile = server.base() + "/files/missing.zip";
		loadResources(item);
		// A missing.zip url ends in onDownloadFailed.
		assertEquals(false, downloaded);
	}

	@Test
	public void apkDownloadResumesThePartWithARangeAndInstalls() throws Exception {
		String url = server.base() + "/files/app.apk";
		byte[] served = Files.readAllBytes(new File("stubs/server/data/files/app.apk").toPath());
		byte[] part = new byte[100];
		Arrays.fill(part, (byte) 'x');
		// The apk path is the video root, then the product name, the url path's hash and .apk; the
		// part sits next to it with .temp added.
		String apk = Tool.getVideoRootPath() + "/Demo" + Uri.parse(url).getPath().hashCode() + ".apk";
		// Plants 100 bytes of x as the part already on disk.
		Files.write(new File(apk + ".temp").toPath(), part);

		AdItem item = new AdItem();
		item.productName = "Demo";
		ApkDownloadTask task = new ApkDownloadTask(activity, new DownloadResultListener() {
			public void onDownloadSuccess(DownloadStatus result) { status = result; downloaded = true; }
			public void onDownloadFailed(DownloadStatus result) { status = result; downloaded = false; }
		});
		task.setAdItem(item);
		task.setDownloadUrl("download://" + url);
		task.start();
		// Asked again while it runs: the second joins the download and keeps its part.
		ApkDownloadTask again = new ApkDownloadTask(activity, null);
		// It has no listener, so status and downloaded come from the first task alone.
		again.setAdItem(item);
		again.setDownloadUrl("download://" + url);
		again.start();
		await(() -> downloaded != null);
		assertTrue(downloaded);
		assertEquals(apk, status.getFileName());
		// Only the bytes after the part were asked for, so the part's own bytes stay.
		byte[] expected = served.clone();
		System.arraycopy(part, 0, expected, 0, part.length);
		// The file equals the served apk with its first 100 bytes still x, which holds only if the
		// download resumed at offset 100.
		assertArrayEquals(expected, Files.readAllBytes(new File(apk).toPath()));

		Tool.installApk(activity, apk);
		// installApk starts an ACTION_VIEW intent for the apk MIME type on a content uri from the
		// fileProvider authority, with read permission granted.
		Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content", install.getData().getScheme());
		assertEquals("com.ads.sdk.download.fileProvider", install.getData().getAuthority());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void reportsFillPlaceholdersAndAFailedOneIsSentAtTheNextStart() throws Exception {
		// Starts from an empty report cache, so later size checks count only this test's reports.
		ReportCache.getInstance().getReports().clear();
		MobileAdSDK.initSDKWithPublishedID("1001-12-1", "s3cret");
		request(109);
		AdResponse ad = response;

		new ReportTask(ad).reportStart();
		await(() -> server.hits().size() == 1);
		// reportStart sends act=3 to slot 109, with the numeric fields present and t as a 10-digit
		// value.
		assertTrue(server.hits().get(0), server.hits().get(0).matches("/report/action\\?slot=109&act=3&pt=\\d+&t=\\d{10}&p=\\d+&rt=\\d+&ppt=\\d+"));

		// Offline: every connection goes through a proxy that refuses it.
		ServerSocket socket = new ServerSocket(0);
		// The port is bound and then freed, so nothing listens there and every proxied connection
		// is refused.
		final InetSocketAddress dead = new InetSocketAddress("127.0.0.1", socket.getLocalPort());
		socket.close();
		ProxySelector direct = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) { return Collections.singletonList(new Proxy(Proxy.Type.HTTP, dead)); }
			public void connectFailed(URI uri, SocketAddress address, IOException e) { }
		});
		try {
			ReportTask click = new ReportTask(ad);
			click.reportClick();
			await(() -> click.getStatus() == SimpleAsyncTask.Status.FINISHED);
		} finally {
			// Restored in finally, so later requests connect directly even if the await fails.
			ProxySelector.setDefault(direct);
		}
		// The refused click stays in the cache.
		assertEquals(1, ReportCache.getInstance().getReports().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// No resend within three seconds of looper time, so there is still only one hit.
		assertEquals(1, server.hits().size());

		// The next run of the app: memory is gone, the kept report comes from the preferences.
		ReportCache.getInstance().getReports().clear();
		// Clearing appContext and tracking the activity again starts the SDK anew, which sends the
		// kept act=6 click and empties the cache.
		Tool.appContext = null;
		ActivityTracker.getInstance().track(activity);
		await(() -> server.hits().size() == 2 && ReportCache.getInstance().getReports().isEmpty());
		assertTrue(server.hits().get(1).startsWith("/report/action?slot=109&act=6&"));

		// A report saved again before its resend succeeded is not loaded at the next start.
		String sent = server.base() + server.hits().get(1);
		ReportCache.getInstance().addReport(sent);
		// Each change gets three seconds of looper time, so any main-thread work it posts runs
		// before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ReportCache.getInstance().removeReport(sent);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ReportCache.getInstance().restoreFromPrefs();
		// The removal reached the preferences as well, so restoring loads nothing.
		assertTrue(ReportCache.getInstance().getReports().isEmpty());
	}

	@Test
	public void requestCarriesTheSystemVersionAndCarrierAndAnAdMayLackTrackingLists() throws Exception {
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The network operator string is expected back as the integer carrier_id.
		shadowOf(phone).setNetworkOperator("46001");
		MobileAdSDK.initSDKWithPublishedID("1001-12-1", "s3cret");
		request(109);
		// The request JSON nests the device fields under mobile.
		JSONObject mobile = task.getLastRequestJson().getJSONObject("mobile");
		assertEquals(15, mobile.getJSONObject("os_version").getInt("os_version_major"));
		assertEquals(46001, mobile.getInt("carrier_id"));

		// An ad with only v_file and click_url still parses into one item whose clickUrls holds
		// the single entry; the second argument is null.
		AdResponse answer = new AdResponse("{\"ads\":[{\"v_file\":\"v.zip\",\"click_url\":[\"c\"]}]}", null);
		assertEquals(1, answer.getAds().size());
		assertEquals(Collections.singletonList("c"), answer.getAds().get(0).clickUrls);
	}
}
