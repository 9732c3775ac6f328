package com.zenvelio.sdk.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvelio.sdk.listener.BannerAdListener;
import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

/**
 * class BannerAdView
 * the default view for a banner add
 *
 */
public class BannerAdView extends RelativeLayout {

	private AdWebView webView = null;
	BannerAd bannerAd;
	private BannerAdController controller = null;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	public boolean visible = true;
	
	private int width = LayoutParams.MATCH_PARENT;
	private int height = LayoutParams.WRAP_CONTENT;

	/**
	 * Constructor
	 * @param context
	 * @param adUnitID : the adunit ID
	 */
	public BannerAdView(Context context, String adUnitID) {
		super(context);
		// Negative sizes mean defaults: height becomes 50 dp, and width stays match parent for
		// the web view.
		initAdView(context, adUnitID, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Constructor
	 * @param context
	 * @param adUnitID : the adunit ID
	 * @param width : the ad width (dp)
	 * @param height : the ad height (dp)
	 */
	public BannerAdView(Context context, String adUnitID, int width, int height) {
		super(context);
		initAdView(context, adUnitID, width, height);
	}
	
	/**
	 * set the BannerAdListener
	 * @param listener : you can use this listener to receive the 
	 * 		 update reload ad request events. 
	 */
	public void setAdListener(BannerAdListener listener) {
		if (controller != null) {
			controller.setAdListener(listener);
		}
	}
	
	/**
	 * the constructor function
	 */
	private void initAdView(Context context, String adUnitID, int width, int height) {
		// Unless the ID splits into exactly three parts, no ad, controller or web view is created,
		// and setAdListener then does nothing.
		String[] unitIDArray = adUnitID.split("-");
		if (unitIDArray.length != 3) {
			Util.logWarn("Banner init adUnitID maybe not right.");
		} else {
			String searchID = unitIDArray[0];
			String flowID = unitIDArray[1];
			AppConfig.getInstance().setIds(searchID, flowID);
			String bid = unitIDArray[2];
			// Validation only. A non-numeric bid is logged and setup continues.
			try {
				Integer.parseInt(bid);	
			} catch(NumberFormatException e) {
				Util.logWarn("Banner init adUnitID maybe not right. NumberFormatException");
			}
			// BannerAd gets the original width and height, before the defaults below are applied.
			bannerAd = new BannerAd(adUnitID, width, height);
			controller = bannerAd.getController();
			
			// The web view gets the application context. The passed context goes only to the
			// controller.
			webView = new AdWebView(context.getApplicationContext(), controller);
						
			controller.setAdView(this);
			
			controller.setContext(context);

			//height if negative use default
			if (height < 0) {
				height = Util.dpToPx(Util.appContext, 50.0F);
			} else {
				height = Util.dpToPx(Util.appContext, height);
			}
			this.height = height;
			
			// A positive width is converted from dp too; -1 or -2 acts as match parent or wrap
			// content. Both are then pixels, for example 50 dp, which is 100 px at density 2.
			if (width > 0) {
				width = Util.dpToPx(Util.appContext, width);
			}
			addView(webView, width, height);
					
			//width if negative use the screen width
			this.width = (width < 0) ? Util.screenWidth : width;	
			
			// Posted so it runs on the main thread after construction. showAd must come first
			// because onReceiveAd shows with that display listener.
			mainHandler.post(new Runnable() {
				
				@Override
				public void run() {
					bannerAd.showAd(controller);
					bannerAd.loadAd(controller);
				}
			});
		}
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// GONE leaves the flag as it was. Only VISIBLE and INVISIBLE change it.
		if (visibility == View.VISIBLE) {
			visible = true;
		} else if (visibility == View.INVISIBLE) {
			visible = false;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Util.log("onDetachedFromWindow ");
		// Detaching also cancels the refresh timer through hideAdView.
		visible = false;
		if (controller != null) {
			controller.hideAdView();
			controller.onAdClosed(bannerAd);
		}
	}
	
	public void loadHtml(String html) {
		if(webView != null) {
			webView.loadDataWithBaseURL(null, html,"text/html", "UTF-8", null);
		}
	}
}
