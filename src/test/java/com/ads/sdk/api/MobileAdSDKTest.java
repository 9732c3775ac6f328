package com.ads.sdk.api;

import static org.junit.Assert.assertEquals;

import com.ads.sdk.video.SdkConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The published id fills SdkConfig; an empty or malformed one changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class MobileAdSDKTest {

	@Test
	public void initSplitsThePublishedIdIntoSdkConfig() {
		MobileAdSDK.initSDKWithPublishedID("1001-12-7", "s3cret");
		assertEquals("1001 12 7 s3cret", SdkConfig.publisherId + " " + SdkConfig.appId + " "
				+ SdkConfig.unitNumber + " " + SdkConfig.appSecret);

		MobileAdSDK.initSDKWithPublishedID("", "other");
		MobileAdSDK.initSDKWithPublishedID("1001-12", "other");
		MobileAdSDK.initSDKWithPublishedID("9-9-9", null);
		assertEquals("1001 12 7 s3cret", SdkConfig.publisherId + " " + SdkConfig.appId + " "
				+ SdkConfig.unitNumber + " " + SdkConfig.appSecret);

		// a non-numeric unit keeps the last unit number, the rest is taken
		MobileAdSDK.initSDKWithPublishedID("p-13-x", "k");
		assertEquals("p 13 7 k", SdkConfig.publisherId + " " + SdkConfig.appId + " "
				+ SdkConfig.unitNumber + " " + SdkConfig.appSecret);
	}
}
