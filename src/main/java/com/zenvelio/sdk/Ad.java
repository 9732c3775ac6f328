/*
 * Contract for an ad: set its unit ID, load it with a listener, then read its type, size and
 * loaded state.
 */
package com.zenvelio.sdk;

import com.zenvelio.sdk.core.AdType;
import com.zenvelio.sdk.listener.AdEventListener;

public interface Ad {

	public String getAdUnitID();

	public void setAdUnitID(String adUnitID);

	public void loadAd(AdEventListener listener);

	public AdType getAdType();

	public int getAdWidth();

	public int getAdHeight();

	public boolean isLoaded();

}
