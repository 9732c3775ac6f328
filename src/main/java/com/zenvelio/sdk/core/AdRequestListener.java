package com.zenvelio.sdk.core;

import com.zenvelio.sdk.model.AdRequestParams;
import com.zenvelio.sdk.model.AdResponse;
import com.zenvelio.sdk.model.BannerRefreshTask;

/**
 * Gives a BannerRefreshTask its request and hears the answer on the main thread.
 */
public interface AdRequestListener {

	public void onRequestFailed(BannerRefreshTask task, int resultCode);

	public void onReceiveResponse(AdResponse adResponse);

	public AdRequestParams getRequestParams();
}
