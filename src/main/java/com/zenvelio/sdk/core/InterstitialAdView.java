/*
 * A container whose single AdWebView fills it. It loads interstitial ad HTML and reports window
 * visibility changes to the AdWebListener.
 */
package com.zenvelio.sdk.core;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.zenvelio.sdk.util.Util;

/**
 * class InterstitialAdView
 */
public class InterstitialAdView extends RelativeLayout {

	private AdWebView webView = null;
	private AdWebListener listener = null;
	
	/**
	 * Constructor
	 * @param context
	 * @param listener : AdWebListener
	 */
	public InterstitialAdView(Context context, AdWebListener listener) {
		super(context);
		
		// The web view gets the application context, and it shares the same listener with this
		// view.
		webView = new AdWebView(context.getApplicationContext(), listener);	
		this.listener = listener;
		addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}
	
	public void loadHtml(String html) {
		Util.log("load  " + html);
		webView.loadDataWithBaseURL(null, html,"text/html", "UTF-8", null);
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		if(listener != null) {
			// GONE notifies neither, and the listener hears before the superclass handles the
			// change.
			if(visibility == View.VISIBLE) {
				listener.onVisible();
			}else if(visibility == View.INVISIBLE) {
				listener.onInvisible();
			}
		}
		super.onWindowVisibilityChanged(visibility);
	}
}
