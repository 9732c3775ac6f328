/*
 * Checked exception with a message; native ad getters throw it before the ad is loaded.
 */
package com.zenvelio.sdk.util;

public class AdException extends Exception {

	public AdException(String msg) {
		super(msg);
	}
}
