package com.zenvelio.sdk.core;

/**
 * The kinds of ad; the value is the request's type parameter.
 */
public enum AdType {
	BANNER(1), INTERSTITIAL(2), NATIVEAD(3), SPLASH(4);

	private final int value;

	private AdType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
