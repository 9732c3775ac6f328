/*
 * Runs the video ad SDK under Robolectric against a local AdServer and checks what the listeners
 * hear and what the player views do. Each test starts from setUp, which resets cached file paths,
 * points ActivityTracker at the server, initialises the SDK and builds a host Activity. Listener
 * callbacks are appended as short strings to events, and await polls them while letting real
 * threads run and idling the main looper. Full-screen tests go through showFull, which
 * pre-downloads slot 109 and builds VideoActivity from the intent the host started. tearDown keeps
 * idling until the server stops receiving hits, then stops it.
 */
package com.ads.sdk.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.ads.sdk.api.WindowModelVideoAd;
import com.ads.sdk.tool.ActivityTracker;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.widget.RetryLoadView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.adserver.AdServer;

/** The video ads against the stand-in server: pre-download, full screen, window play, page links. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {
    /**
     * A new server is started for every test in setUp and stopped in tearDown, so hits never carry
     * over between tests.
     */
    private AdServer server;
    private Activity host;
    private FullModelVideoAd ad;
    /**
     * Each callback below adds one string of the form "kind id" or "kind id code", for example
     * "fail 120 202"; the tests match against these exact strings.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * Request-side callbacks: a pre-download or query ends in succeed, fail with a code, or ready
     * once the resources are on disk.
     */
    private final VideoAdRequestListener requests = new VideoAdRequestListener() {
        public void onRequestSucceed(int id) { events.add("succeed " + id); }
        public void onRequestFail(int id, int code) { events.add("fail " + id + " " + code); }
        public void onAdResourceReady(int id) { events.add("ready " + id); }
    };
    /**
     * Play-side callbacks for the ad being shown; finished and error carry the SDK's result code.
     */
    private final VideoAdListener plays = new VideoAdListener() {
        public void onVideoAdFinished(int id, int code) { events.add("finished " + id + " " + code); }
        public void onVideoAdError(int id, int code) { events.add("error " + id + " " + code); }
        public void onReadyPlay(int id) { events.add("play " + id); }
    };

    // each test has its own files dir: drop the paths that Tool and FileProvider keep from another
    private static void forgetCachedPaths() throws Exception {
        Field root = Tool.class.getDeclaredField("videoRootDir");
        root.setAccessible(true);
        // videoRootDir is static, so it is read and set with a null instance; nulling it makes
        // Tool work out the directory again for the new files dir.
        root.set(null, null);
        // The support FileProvider keeps a static cache of path strategies; clearing it makes the
        // next lookup build one for the current test's files dir instead of reusing an earlier
        // one.
        Field cache = Class.forName("android.support.v4.content.FileProvider").getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        // Runs before the SDK is touched, so every path it builds in this test comes from this
        // test's files dir.
        forgetCachedPaths();
        server = AdServer.start();
        // Both URLs must point at this test's server before any ad call, because the server and
        // its port are new for every test.
        ActivityTracker.adRequestUrl = server.base() + "/video";
        ActivityTracker.trackingUrl = server.base() + "/report/track";
        // Re-run in every setUp, so a test that re-initialises with another secret does not affect
        // the tests after it.
        MobileAdSDK.initSDKWithPublishedID("1001-12-1", "s3cret");
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Granted on the application before any ad call is made in the test.
        shadowOf(host.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
    }

    /** Lets the last reports arrive, so that none is kept as failed for a later test. */
    @After
    public void tearDown() throws Exception {
        // Loop ends only when one pass of 200 ms sleep plus a looper idle adds no hit: counts 3
        // then 4 loop again, 4 then 4 stop.
        int seen;
        do {
            seen = server.hits().size();
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
        } while (server.hits().size() != seen);
        // The server is stopped only after the loop, so the last reports have already reached it.
        server.stop();
        forgetCachedPaths();
    }

    /**
     * Up to 500 rounds of 20 ms, about ten seconds: the sleep lets network threads progress and
     * the idle runs what they posted to the main looper.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a condition that never held fails the test here
        // instead of letting it go on.
        assertTrue(done.getAsBoolean());
    }

    private void awaitEvent(String event) throws InterruptedException {
        await(() -> events.contains(event));
    }

    private void awaitHit(String prefix) throws InterruptedException {
        await(() -> server.hits().stream().anyMatch(hit -> hit.startsWith(prefix)));
    }

    /**
     * Looks only at direct children and returns the first of the given type, or null when there is
     * none.
     */
    private static <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                return type.cast(group.getChildAt(i));
            }
        }
        return null;
    }

    /** Pre-downloads slot 109 and shows it; returns VideoActivity, started as the app would. */
    private ActivityController<VideoActivity> showFull() throws InterruptedException {
        // Stored in the field so the test can read ad.videoWindow after the activity is built.
        ad = MobileAdSDK.createFullModelVideoAd(109);
        ad.preDownloadResource(host, requests, true);
        awaitEvent("ready 109");
        ad.showVideo(host, plays);
        // Robolectric records the started activity instead of launching it, so the intent is taken
        // here and VideoActivity is built from it; setup() runs it through create, start and
        // resume.
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    private static ShadowVideoView video(VideoWindow window) {
        // The shadow gives the VideoView's current state, path and the listeners the player
        // registered, which the tests call directly.
        return shadowOf(window.getPlayWindow().videoView);
    }

    @Test
    public void preDownloadFetchesTheAdAndItsResources() throws Exception {
        ad = MobileAdSDK.createFullModelVideoAd(109);
        ad.preDownloadResource(host, requests, true);
        awaitEvent("ready 109");
        // succeed is the first event and ready comes after it, so the request answer precedes the
        // resource download.
        assertEquals("succeed 109", events.get(0));
        events.clear();
        // Once resources are fetched, the query answers with ready at once: the list is compared
        // straight after the call, with no await.
        ad.isHaveVideo(host, requests);
        assertEquals(Arrays.asList("ready 109"), events);
    }

    @Test
    public void failedRequestsReachTheListener() throws Exception {
        FullModelVideoAd notFetched = MobileAdSDK.createFullModelVideoAd(109);
        // Nothing has been fetched for this ad, so this query fails with 204 at once, before
        // either network answer, which is why it is expected at index 0.
        notFetched.isHaveVideo(host, requests); // nothing fetched yet
        notFetched.playAlreadyPreparedVideo(); // no ad listener: only logged
        MobileAdSDK.createFullModelVideoAd(120).preDownloadResource(host, requests, true); // answer 202
        MobileAdSDK.createFullModelVideoAd(130).preDownloadResource(host, requests, true); // unknown slot: 201
        // The 204 plus the two network failures make three; slots 120 and 130 may answer in either
        // order.
        await(() -> events.size() == 3);
        // Re-initialising with another secret makes the next request refused; setUp restores the
        // right one for later tests.
        MobileAdSDK.initSDKWithPublishedID("1001-12-1", "wrong");
        MobileAdSDK.createFullModelVideoAd(109).preDownloadResource(host, requests, true); // refused
        await(() -> events.size() == 4);
        assertEquals("fail 109 204", events.get(0));
        // containsAll is used because only the first event's place is fixed.
        assertTrue(events.containsAll(Arrays.asList("fail 120 202", "fail 130 201", "fail 109 204")));
    }

    @Test
    public void fullModelPlaysThenShowsTheDetailPageAndCloses() throws Exception {
        VideoActivity activity = showFull().get();
        VideoWindow window = ad.videoWindow;
        VideoPlayWindow play = window.getPlayWindow();
        // The window's parent was created by VideoActivity, so the shown ad lives in that
        // activity, not in the host.
        assertSame(activity, ((View) window.getParent()).getContext());
        assertTrue(events.contains("play 109"));
        assertTrue(video(window).getVideoPath().endsWith("video.mp4"));
        assertEquals(ShadowVideoView.START, video(window).getCurrentVideoState());
        // The skip button's drawable has a bitmap, so its image file was unpacked during
        // pre-download.
        assertNotNull(((BitmapDrawable) play.skipButton.getDrawable()).getBitmap()); // the art is unpacked

        // Calling the completion listener directly ends playback, after which the window adds a
        // VideoWebView with the detail page.
        video(window).getOnCompletionListener().onCompletion(null);
        VideoWebView web = child(window, VideoWebView.class);
        assertTrue(shadowOf(web).getLastLoadedUrl().matches("file://.*/FULL/.*/android.html"));
        // upright screen: the page is as wide as the screen, not sized for landscape
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, web.getLayoutParams().width);

        // a listener may leave the list while it is told of the close
        EventCenter.EventListener once = new EventCenter.EventListener() {
            // Records the event once and removes itself during the dispatch, so EventCenter must
            // cope with its list changing while it is iterated.
            public void onEvent(int event, Object data) {
                EventCenter.getInstance().removeListener(this, event);
                events.add("event " + event);
            }
        };
        EventCenter.getInstance().addListener(once, EventCenter.EVENT_CLOSE);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "video://close");
        // The close handling is posted, so the looper is idled before the results are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("event " + EventCenter.EVENT_CLOSE));
        assertTrue(activity.isFinishing());
        assertTrue(events.contains("finished 109 " + MobileAdSDK.PLAYDONE_CLOSEDETAIL));
    }

    @Test
    public void skipShowsAfterVSkipSecondsAndPauseResumeFollowTheActivity() throws Exception {
        ActivityController<VideoActivity> controller = showFull();
        VideoWindow window = ad.videoWindow;
        VideoPlayWindow play = window.getPlayWindow();
        // 2.9 s of looper time is not enough for the skip button; 0.2 s more (3.1 s in all) shows
        // it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertEquals(View.GONE, play.skipButton.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, play.skipButton.getVisibility());

        // Pausing the activity pauses the video and resuming it starts it again, so the player
        // follows the activity lifecycle.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video(window).getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.START, video(window).getCurrentVideoState());

        // A click on skip stops the video and shows the detail page, which is then closed through
        // its link.
        play.skipButton.performClick();
        assertEquals(ShadowVideoView.STOP, video(window).getCurrentVideoState());
        VideoWebView web = child(window, VideoWebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "video://close");
        // Closing after a skip reports PLAYDONE_SKIPVIDEO, where the closing after a full play in
        // the earlier test reports PLAYDONE_CLOSEDETAIL.
        assertTrue(events.contains("finished 109 " + MobileAdSDK.PLAYDONE_SKIPVIDEO));
        // Reports go out on their own threads, so the test waits for the hit instead of checking
        // at once.
        awaitHit("/report/action?slot=109&act=7,5&");
    }

    @Test
    public void playbackErrorShowsRetryWhichPlaysAgain() throws Exception {
        showFull();
        VideoWindow window = ad.videoWindow;
        // The shadow's error listener is called with what 1 and extra 0, as if the player had
        // failed.
        video(window).getOnErrorListener().onError(null, 1, 0);
        assertTrue(events.contains("error 109 " + MobileAdSDK.ERROR_PLAYING_VIDEO));
        RetryLoadView retry = child(window, RetryLoadView.class);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The second child of the retry view is clicked; this hides the retry view and starts the
        // video again.
        retry.getChildAt(1).performClick();
        assertEquals(View.INVISIBLE, retry.getVisibility());
        assertEquals(ShadowVideoView.START, video(window).getCurrentVideoState());
    }

    @Test
    public void windowModelPlaysInTheContainerGoesFullScreenAndBack() throws Exception {
        WindowModelVideoAd windowAd = MobileAdSDK.createWindowModelVideoAd(110);
        RelativeLayout container = new RelativeLayout(host);
        host.setContentView(container);
        // The window is added to the container at once, before the ad has even loaded, which is
        // why the parent check needs no await.
        windowAd.playInContainer(host, container, plays);
        VideoWindow window = windowAd.videoWindow;
        VideoPlayWindow play = window.getPlayWindow();
        assertSame(window, container.getChildAt(0));
        awaitEvent("play 110");
        // The window ad does not start by itself after play 110; this call starts the prepared
        // video.
        windowAd.playAlreadyPreparedVideo();
        assertEquals(ShadowVideoView.START, video(window).getCurrentVideoState());

        // The scale button starts VideoActivity and moves the same window into it, keeping the
        // video playing.
        play.scaleButton.performClick();
        VideoActivity full = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        assertSame(full, ((View) window.getParent()).getContext());
        assertEquals(ShadowVideoView.START, video(window).getCurrentVideoState());
        awaitHit("/report/action?slot=110&act=102&");

        // A second click finishes the full-screen activity; the move back into the container
        // happens only after the looper is idled.
        play.scaleButton.performClick();
        assertTrue(full.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(container, window.getParent());
        assertEquals(ShadowVideoView.START, video(window).getCurrentVideoState());

        // Closing reports ERROR_CLOSEVIDEO and leaves a new VideoWindow in the container in place
        // of the old one.
        play.closeButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.contains("error 110 " + MobileAdSDK.ERROR_CLOSEVIDEO));
        assertTrue(container.getChildAt(0) instanceof VideoWindow);
        assertNotSame(window, container.getChildAt(0));
    }

    @Test
    public void detailPageLinksAreRouted() throws Exception {
        VideoActivity activity = showFull().get();
        VideoWindow window = ad.videoWindow;
        video(window).getOnCompletionListener().onCompletion(null);
        VideoWebView web = child(window, VideoWebView.class);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A plain http link from the detail page opens a view intent for it and sends a click
        // report.
        String site = server.base() + "/report/landing?from=detail";
        client.shouldOverrideUrlLoading(web, site);
        assertEquals(site, shadowOf(activity).getNextStartedActivity().getDataString());
        awaitHit("/report/image_click?slot=109&act=6&");

        // The senddata scheme carries an encoded URL; the SDK decodes it and requests it, which
        // shows up as a hit on that path.
        client.shouldOverrideUrlLoading(web, "senddata://" + Uri.encode(server.base() + "/report/page?d=1"));
        awaitHit("/report/page?d=1");

        client.shouldOverrideUrlLoading(web, "market://details?id=com.example");
        assertEquals("market://details?id=com.example", shadowOf(activity).getNextStartedActivity().getDataString());

        // download links fetch the file first and then start an activity for the package archive
        // type, so the test waits for it.
        client.shouldOverrideUrlLoading(web, "download://" + server.base() + "/files/app.apk");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());

        // The replay link shows the play window again and restarts the video.
        client.shouldOverrideUrlLoading(web, "video://replay");
        assertEquals(View.VISIBLE, window.getPlayWindow().getVisibility());
        assertEquals(ShadowVideoView.START, video(window).getCurrentVideoState());
    }
}
