/*
 * An image view that scales its picture down to fit inside its bounds, keeping proportions and
 * never enlarging it.
 */
package com.zenvelio.sdk.core;

import android.content.Context;
import android.widget.ImageView;

public class AdLogoView extends ImageView {
	
	public AdLogoView(Context context) {
		super(context);
		this.setScaleType(ScaleType.CENTER_INSIDE);
	}
	
	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}
}
