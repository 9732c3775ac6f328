package com.zenvelio.sdk.core;

import com.zenvelio.sdk.Ad;
import com.zenvelio.sdk.listener.AdDisplayListener;
import com.zenvelio.sdk.listener.AdEventListener;

/**
 * class BannerAd
 * the model of a banner Ad , which you can place in your layout
 */
public class BannerAd implements Ad {
	
	private final BannerAdController controller;
	private String adUnitId = "2-38-50";
	private final int width;
	private final int height;
	
	/**
	 * Constructor
	 * @param adUnitID : the adunit ID
	 * @param width : the ad width (dp)
	 * @param height : the ad height (dp) , if the height < 0 , BannerAdView will give the default height for different mobiles beyond different resolutions.
	 */
	public BannerAd(String adUnitID, int width, int height) {
		
		this.adUnitId = adUnitID;
		this.width = width;
		this.height = height;
		// Built after the fields are assigned, so the controller is handed a fully set-up ad.
		controller = new BannerAdController(this);
	}
	
	@Override
	public AdType getAdType() {
		return AdType.BANNER;
	}
	
	/**
	 * load banner ad 
	 * @param listener : the AdEventListener to receive the event callback 
	 */
	@Override
	public void loadAd(AdEventListener listener) {
		// Loads only once. Once the controller reports loaded, later calls do nothing and their
		// listener is not registered.
		if(!controller.isLoaded()) {
			controller.load(listener);	
		}	
	}

	/**
	 * set the previous controller the AdDisplayListener and show the banner ad 
	 * @param listener
	 */
	public void showAd(AdDisplayListener listener) {
		controller.show(listener);
	}
	
	/**
	 * get the controller 
	 * @return
	 */
	public BannerAdController getController() {
		return controller;
	}
	
	@Override
	public boolean isLoaded() {
		return controller.isLoaded();
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
	
	@Override
	public int getAdWidth() {
		return width;
	}

	@Override
	public int getAdHeight() {
		// Raw constructor value and may be negative. BannerAdView applies its 50 dp default only
		// to its own layout, not here.
		return height;
	}
	
	/**
	 * get the adunit ID
	 * @return the adunit id
	 */
	@Override
	public String getAdUnitID() {
		return adUnitId;
	}

	/**
	 * set the adunit ID
	 * @param id : the adunit id
	 */
	@Override
	public void setAdUnitID(String id) {
		this.adUnitId = id;
	}
}
