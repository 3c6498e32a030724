package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for the Google Analytics SDK's hit builder. */
public class MapBuilder {
	private final Map<String, String> map = new HashMap<>();

	public static MapBuilder createAppView() {
		MapBuilder builder = new MapBuilder();
		builder.map.put("&t", "appview");
		return builder;
	}

	public Map<String, String> build() {
		return new HashMap<>(map);
	}
}
