/*
 * Hears a shown ad's display, click and close, each given the ad.
 */
package com.zenvelio.sdk.listener;

import com.zenvelio.sdk.Ad;

public interface AdDisplayListener {

	public void onAdDisplayed(Ad ad);

	public void onAdClicked(Ad ad);

	public void onAdClosed(Ad ad);
}
