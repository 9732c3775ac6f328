package com.zalmelix.adview;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the ad-aggregation host's registry (the host is not available here): adapters
 * register their class under a network key, and the host makes the class it finds there.
 */
public class AdNetworkRegistry {

	private final Map<String, Class<?>> adapters = new HashMap<String, Class<?>>();

	public void register(String key, Class<?> adapterClass) {
		adapters.put(key, adapterClass);
	}

	public Class<?> get(String key) {
		return adapters.get(key);
	}
}
