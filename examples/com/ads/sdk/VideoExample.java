/*
 * Drives both video-ad modes under Robolectric against a local AdServer, printing every listener
 * callback. The request and report addresses on ActivityTracker are pointed at the server and
 * MobileAdSDK is initialized; then a full-screen ad and a container ad are run, in that order.
 * Time moves only through run, which advances the main looper so posted and delayed work fires.
 * Where a viewer would act, the code calls the framework hooks itself: the VideoView's completion
 * listener and the WebView client's URL override.
 */
package com.ads.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.ads.sdk.api.WindowModelVideoAd;
import com.ads.sdk.tool.ActivityTracker;
import com.ads.sdk.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.adserver.AdServer;

/**
 * Example: what an app does with the video-ad SDK, against the ad-server stand-in,
 * printing each callback. Where a person would watch or tap, the example says so and acts.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoExample {

    /**
     * Each second is 20 steps of 50 ms looper time, each followed by a 10 ms real sleep that
     * leaves room for work on other threads; run(3) is 60 steps, 3 s of looper time and about 0.6
     * s of wall time.
     */
    private static void run(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first search that returns the first view of the type, the given view included, or null
     * when there is none. For a view that is not a ViewGroup the loop condition fails at once, so
     * only the view itself is checked.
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

    /**
     * Request-phase callbacks, handed only to the full-screen ad's pre-download.
     */
    private final VideoAdRequestListener requests = new VideoAdRequestListener() {
        public void onRequestSucceed(int id) { System.out.println("video " + id + " request succeeded"); }
        public void onRequestFail(int id, int code) { System.out.println("video " + id + " request failed " + code); }
        public void onAdResourceReady(int id) { System.out.println("video " + id + " resources ready"); }
    };

    /**
     * Play-phase callbacks, shared by both ads; the printed id tells the two apart.
     */
    private final VideoAdListener plays = new VideoAdListener() {
        public void onReadyPlay(int id) { System.out.println("video " + id + " ready to play"); }
        public void onVideoAdFinished(int id, int code) { System.out.println("video " + id + " finished " + code); }
        public void onVideoAdError(int id, int code) { System.out.println("video " + id + " error " + code); }
    };

    @Test
    public void app() throws Exception {
        AdServer server = AdServer.start();
        // These are static fields that later requests read, so they are set before any ad is
        // created.
        ActivityTracker.adRequestUrl = server.base() + "/video";
        ActivityTracker.trackingUrl = server.base() + "/report/track";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(host.getApplication()).grantPermissions("android.permission.ACCESS_NETWORK_STATE");
        MobileAdSDK.initSDKWithPublishedID("1001-12-1", "s3cret");

        FullModelVideoAd full = MobileAdSDK.createFullModelVideoAd(109);
        // The request and downloads start here, and run(3) gives them time to finish before
        // showVideo asks to play.
        full.preDownloadResource(host, requests, true);
        run(3);
        full.showVideo(host, plays);
        // showVideo only records an intent to start VideoActivity, so the activity is built from
        // that recorded intent.
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        run(1);
        System.out.println("playing " + shadowOf(find(player.getWindow().getDecorView(), VideoView.class)).getVideoPath());
        System.out.println("(the video ends)");
        // Calls the completion listener the way the player does when the video reaches its end;
        // the detail page's WebView is looked up after this call.
        shadowOf(find(player.getWindow().getDecorView(), VideoView.class)).getOnCompletionListener().onCompletion(null);
        WebView page = find(player.getWindow().getDecorView(), WebView.class);
        System.out.println("detail page " + shadowOf(page).getLastLoadedUrl());
        System.out.println("(video://close tapped on the detail page)");
        // Gives the page's WebViewClient the close link, as a tap would, before checking that the
        // player activity is finishing.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
        System.out.println("player closed: " + player.isFinishing());

        // The second ad plays in a RelativeLayout set as the activity's content; run(3) lets its
        // request and download finish before playAlreadyPreparedVideo starts playback.
        WindowModelVideoAd window = MobileAdSDK.createWindowModelVideoAd(110);
        RelativeLayout container = new RelativeLayout(host);
        host.setContentView(container);
        window.playInContainer(host, container, plays);
        run(3);
        window.playAlreadyPreparedVideo();
        System.out.println("in the container: " + container.getChildAt(0).getClass().getSimpleName() + ", playing "
                + shadowOf(find(container, VideoView.class)).getVideoPath());
        run(1);
        // hits lists the requests the server received, printed before the server is stopped.
        System.out.println("reports the server took: " + server.hits());
        server.stop();
    }
}
