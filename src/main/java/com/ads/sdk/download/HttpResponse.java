package com.ads.sdk.download;

/**
 * A server answer: the id of the request and the body.
 */
public interface HttpResponse {
	String getRequestId();

	String getContent();
}
