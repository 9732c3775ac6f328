package com.zenvelio.sdk.core;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.zenvelio.sdk.Ad;
import com.zenvelio.sdk.listener.AdEventListener;
import com.zenvelio.sdk.util.AdException;
import com.zenvelio.sdk.util.AppConfig;
import com.zenvelio.sdk.util.Util;

import java.util.List;

/**
 * Class NativeAd
 * Native Ad ,you can make your own View for the native ad content (you need to register the view)
 */
public class NativeAd implements Ad{
	
	private String adUnitId ;
	private NativeAdView adView ; 
	private NativeController controller ;
	private boolean preloadImages = true;
											
	
	/**
	 * Constructor
	 * @param adUnitID : the ad unit ID
	 */
	public NativeAd(String adUnitID) {
		String[] unitIDArray = adUnitID.split("-");
		// If the ID is not three dash-separated parts, controller and adUnitId stay null, and
		// methods using controller throw NullPointerException.
		if (unitIDArray.length != 3) {
			Util.logWarn("InterstitialAd init adUnitID maybe not right.");
		} else {
			String searchID = unitIDArray[0];
			String flowID = unitIDArray[1];
			AppConfig.getInstance().setIds(searchID, flowID);
			String bid = unitIDArray[2];
			try {
				// Validation only. A non-numeric bid is logged and construction continues.
				Integer.parseInt(bid);	
			} catch(NumberFormatException e) {
				Util.logWarn("InterstitialAd init adUnitID maybe not right. NumberFormatException");
			}
			
			this.setAdUnitID(adUnitID);
			controller = new NativeController(this);
		}
	}

	/**
	 * call it before ad loadAd call
	 * set this ad that not need load image
	 */
	public void disableImageResourcePreload() {
		this.preloadImages = false;
	}
	
	@Override
	public AdType getAdType() {
		return AdType.NATIVEAD;
	}

	@Override
	public void loadAd(AdEventListener listener) {
		// Loads only once. A repeat call just logs.
		if(!controller.isLoaded()) {
			controller.load(listener);
		}else {
			Util.log("NativeAd have been completely loaded.");
		}
	}

	@Override
	public boolean isLoaded() {
		return controller.isLoaded();
	}
	
	@Override
	public int getAdWidth() {
		// -1 until a view is registered. After that it is the view's current pixel size, which is
		// 0 before layout.
		return (adView != null) ? adView.getWidth() : -1;
	}

	@Override
	public int getAdHeight() {
		return (adView != null) ? adView.getHeight() : -1;
	}

	@Override
	public String getAdUnitID() {
		return adUnitId;
	}
	
	@Override
	public void setAdUnitID(String adUnitID) {
		this.adUnitId = adUnitID;
	}
	
	/**
	 * The return inside finally gives null on AdException and also discards any other exception
	 * the controller throws. The getters below follow the same rule.
	 */
	public String getTitle() {
		String title = null;
		try {
			title = controller.getTitle();
		} catch(AdException e) {
			Util.log(e.getMessage());
		}finally {	
			return title;
		}	
	}

	public List<Image> getImages() {
		List<Image> images = null;
		try {
			images = controller.getImages();
		} catch(AdException e) {
			Util.logWarn(e.getMessage());
		}finally {	
			return images;
		}	
	}

	public Image getLogoImage() {
		Image logoImage = null;
		try {
			logoImage = controller.getLogoImage();
		} catch(AdException e) {
			Util.log(e.getMessage());
		}finally {	
			return logoImage;
		}	
	}

	public String getDescription() {
		String content = null;
		try {
			content = controller.getDescription();
		} catch(AdException e) {
			Util.log(e.getMessage());
		}finally {	
			return content;
		}	
	}

	public Image getIconImage() {
		Image iconImage = null;
		try {
			iconImage = controller.getIconImage();
		} catch(AdException e) {
			Util.log(e.getMessage());
		}finally {	
			return iconImage;
		}	
	}

	public String getButtonContent() {
		String buttonContent = null;
		try {
			buttonContent = controller.getButtonContent();
		} catch(AdException e) {
			Util.log(e.getMessage());
		}finally {	
			return buttonContent;
		}	
	}
	
	/**
	 * This method is to hang the NativeAd's subviews to nativeAdView 
	 * @param adView in the layout
	 */
	public void registerAdView(NativeAdView adView) {
		// A null view is logged and ignored, and any view registered earlier stays in place.
		if(adView == null) {
			Util.logWarn("register nativeAdView maybe is null ");
		}else {	
			this.adView = adView;
			controller.setAdView(this.adView);
		}
	}

	private int getAdState() {
		// Falls back to 1 when the controller throws.
		int state = 1;
		try {
			state = controller.getAdState();
		} catch(AdException e) {
			Util.log(e.getMessage());
		}finally {	
			return state;
		}	
	}
	
	/**
	 * check whether to preload its image resource
	 */	
	public boolean isPreloadImageResource() {
		return preloadImages;
	}
	
	/**
	 * Ad (Clicked)
	 * the function is called by user , when they click the ad in Android view
	 * @param view : the view of the ad that the user clicked
	 */
	public void onClick(View view) {

		// Counts the click only for a loaded ad whose view is itself VISIBLE. Parent visibility is
		// not checked.
		if (!isLoaded() || view == null || view.getVisibility() != View.VISIBLE) {
			Util.logWarn("onClick NativeAd error : NativeAd not Loaded or view can't see");
			return;
		}

		controller.onClickAd();
	}
	
	/**
	 * ad (Displayed)
	 * the function is called by user , when they display the ad in Android view(e.g. onDraw , requestLayout)
	 */
	public void onDisplay(View view) {
		if (view == null) {
			Util.logWarn("onDisplay NativeAd error : view is null");
			return ;
		}
		
		// Any non-null view triggers the controller. Which view is passed is not used further.
		controller.onAttachedToWindow();
	}
	
	/**
	 * Class Image 
	 * the image abstract class define the basic function for use
	 */
	public abstract static class Image {
		public abstract String getUrl();
		
		public abstract Drawable getDrawable();
		
		public abstract int getWidth();
		
		public abstract int getHeight();
	}
	
	/**
	 * check the ad is expired or not
	 * @return [boolean] : if the ad is expired , return true , else return false;
	 */
	public boolean checkAdIsExpire() {
		return controller.isExpired();
	}
}
