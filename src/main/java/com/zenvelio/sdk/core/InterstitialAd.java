package com.zenvelio.sdk.core;

import com.zenvelio.sdk.Ad;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.AdEventListener;
import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

/**
 * class InterstitialAd
 * implement sdk's Ad interface
 */
public class InterstitialAd implements Ad{

	private InterstitialController controller = null;
	private InterstitialAdView adView = null;
	private String adUnitId = "2-38-50";


	/**
	 * Constructor
	 * @param adUnitID : the adunit ID
	 */
	public InterstitialAd(String adUnitID) {
		String[] unitIDArray = adUnitID.split("-");
		// If the ID is not three dash-separated parts, controller and adView stay null, and every
		// method using controller throws NullPointerException.
		if (unitIDArray.length != 3) {
			Util.logWarn("InterstitialAd init adUnitID maybe not right.");
		} else {
			String searchID = unitIDArray[0];
			String flowID = unitIDArray[1];
			// The IDs go to the shared AppConfig instance, not to this ad.
			AppConfig.getInstance().setIds(searchID, flowID);
			String bid = unitIDArray[2];
			try {
				// Validation only. A non-numeric bid is logged and construction continues.
				Integer.parseInt(bid);	
			} catch(NumberFormatException e) {
				Util.logWarn("InterstitialAd init adUnitID maybe not right. NumberFormatException");
			}
			
			this.setAdUnitID(adUnitID);
			
			controller = new InterstitialController(this);		
			// Util.appContext must be set first: the view calls getApplicationContext() on it.
			adView = new InterstitialAdView(Util.appContext, controller);
			controller.setAdView(adView);
		}
	}
	
	
	/**
	 * get the ad type
	 * @return AdType 
	 */
	@Override
	public AdType getAdType() {
		return AdType.INTERSTITIAL;
	}

	/**
	 * load Interstitial ad
	 * @param listener : the AdEventListener to receive the event callback 
	 */
	@Override
	public void loadAd(AdEventListener listener) {
		// Loads only once. Later calls after a successful load are ignored.
		if(!controller.isLoaded()) {
			controller.load(listener);	
		}
	}

	/**
	 * check whether the interstitial ad is loaded
	 * @return true for loaded and false for not loaded
	 */
	@Override
	public boolean isLoaded() {
		return controller.isLoaded();
	}

	/**
	 * if loaded the interstitial ad, you can show it
	 * @param listener : the AdDisplayListener to receive the event callback 
	 */
	public void showAd(AdDisplayListener listener) {
		controller.show(listener);
	}
	
	/**
	 * runtime
	 */

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
	
	/**
	 * for a interstitial ad , return Util.screenWidth
	 * @return Util.screenWidth
	 */
	@Override
	public int getAdWidth() {
		// Always the screen size from Util, not the size of any view.
		return Util.screenWidth;
	}

	/**
	 * for a interstitial ad , return Util.screenHeight
	 * @return Util.screenHeight
	 */
	@Override
	public int getAdHeight() {
		return Util.screenHeight;
	}

	/**
	 * return the adunit ID
	 * @return the adunit ID
	 */
	@Override
	public String getAdUnitID() {
		return adUnitId;
	}

	/**
	 * set the adunit ID
	 * @param adUnitID
	 */
	@Override
	public void setAdUnitID(String adUnitID) {
		this.adUnitId = adUnitID;
	}	
}
