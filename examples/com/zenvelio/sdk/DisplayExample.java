/*
 * Takes an app through four display formats in order: banner, interstitial, native, then splash.
 * First comes AdService.init, with debug and location off and the server address set to a local
 * AdServer. Each load is followed by run, so requests and main-looper callbacks finish before the
 * next step. The interstitial's dialog is made visible by reflection and then dismissed. The
 * native ad gets display and click calls on its view, and the splash view comes from the ad that
 * its listener handed over through received.
 */
package com.zenvelio.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zenvelio.sdk.core.BannerAdView;
import com.zenvelio.sdk.core.InterstitialAd;
import com.zenvelio.sdk.core.NativeAd;
import com.zenvelio.sdk.core.NativeAdView;
import com.zenvelio.sdk.core.SDKSettings;
import com.zenvelio.sdk.core.SplashAd;
import com.zenvelio.sdk.core.SplashManager;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.BannerAdListener;
import com.zenvelio.sdk.listener.InterstitialAdLoadedListener;
import com.zenvelio.sdk.listener.NativeAdLoadedListener;
import com.zenvelio.sdk.listener.SplashAdLoadedListener;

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
 * Example: what an app does with the display-ad SDK, against the ad-server stand-in,
 * printing each callback.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayExample {

	/**
	 * A one-slot holder, since anonymous listeners cannot assign a local variable. Both the
	 * interstitial and splash listeners write it, and only the splash step reads it back.
	 */
	private final Object[] received = new Object[1];

	/**
	 * Advances main-looper time in 50 ms idle steps, 20 per second, with a 10 ms real sleep after
	 * each.
	 */
	private static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	/**
	 * One listener shape for the interstitial and the splash; the label says which ad printed.
	 */
	private AdDisplayListener printer(final String what) {
		return new AdDisplayListener() {
			public void onAdDisplayed(Ad ad) { System.out.println(what + " displayed"); }
			public void onAdClicked(Ad ad) { System.out.println(what + " clicked"); }
			public void onAdClosed(Ad ad) { System.out.println(what + " closed"); }
		};
	}

	@Test
	public void app() throws Exception {
		AdServer server = AdServer.start();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Set before init and before any ad, so every request goes to the local server.
		SDKSettings.adServerUrl = server.base() + "/display";
		AdService.setDebug(false);
		AdService.setLocationEnable(false);
		AdService.init(activity, "app-code");

		// Placement id and a 320 by 50 size. The listener is attached before the view is added,
		// and run(2) gives the request and its callback time.
		BannerAdView banner = new BannerAdView(activity, "2-38-50", 320, 50);
		banner.setAdListener(new BannerAdListener() {
			public void onShowSuccess(BannerAdView view) { System.out.println("banner shown"); }
			public void onShowFailed(BannerAdView view, int code) { System.out.println("banner failed " + code); }
			public void onSwitched(BannerAdView view) { System.out.println("banner switched"); }
		});
		content.addView(banner);
		run(2);

		InterstitialAd interstitial = new InterstitialAd("2-38-53");
		interstitial.loadAd(new InterstitialAdLoadedListener() {
			public void onReceiveAd(InterstitialAd ad) { System.out.println("interstitial received"); received[0] = ad; }
			public void onFailedToReceiveAd(String msg, int code) { System.out.println("interstitial failed " + code); }
		});
		run(2);
		// Called after run(2), once the load callback has had time to arrive.
		interstitial.showAd(printer("interstitial"));
		run(1);
		// The window system's visibility call is package-level, hence the reflection on the
		// dialog's view root.
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The window system tells the shown window that it is visible, as a device does.
		ReflectionHelpers.callInstanceMethod(dialog.getWindow().getDecorView().getViewRootImpl(),
				"dispatchAppVisibility", ClassParameter.from(boolean.class, true));
		run(1);
		dialog.dismiss();
		run(1);

		final NativeAd nativeAd = new NativeAd("2-38-54");
		nativeAd.loadAd(new NativeAdLoadedListener() {
			public void onReceiveAd(NativeAd ad) {
				System.out.println("native received: " + ad.getTitle() + " / " + ad.getDescription() + " / "
						+ ad.getButtonContent() + " / icon " + ad.getIconImage().getUrl() + " / expired " + ad.checkAdIsExpire());
			}
			public void onFailedToReceiveAd(String msg, int code) { System.out.println("native failed " + code); }
		});
		run(2);
		NativeAdView nativeView = new NativeAdView(activity);
		nativeAd.registerAdView(nativeView);
		content.addView(nativeView);
		// Calls the display and click hooks directly, as showing and tapping would; the activity
		// the click started is read from the shadow application.
		nativeAd.onDisplay(nativeView);
		nativeAd.onClick(nativeView);
		System.out.println("native opened " + shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

		SplashManager.getIns().loadAd("2-38-56", new SplashAdLoadedListener() {
			public void onReceiveAd(SplashAd ad) { System.out.println("splash received"); received[0] = ad; }
			public void onFailedToReceiveAd(String msg, int code) { System.out.println("splash failed " + code); }
		});
		run(2);
		// The cast needs the splash load to have succeeded within run(2); otherwise received[0]
		// still holds the interstitial.
		View splash = ((SplashAd) received[0]).getSplashView(printer("splash"));
		content.addView(splash);
		run(4);

		// The banner is removed before the hits are read, so anything sent when it leaves the
		// window is counted.
		content.removeView(banner);
		run(1);
		System.out.println("reports the server took: " + server.hits());
		server.stop();
	}
}
