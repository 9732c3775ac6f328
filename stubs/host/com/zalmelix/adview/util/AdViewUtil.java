package com.zalmelix.adview.util;

/**
 * Stand-in for the ad-aggregation host's log helper: prints to standard output.
 */
public class AdViewUtil {
	public static void logInfo(String msg) {
		System.out.println("AdView: " + msg);
	}
}
