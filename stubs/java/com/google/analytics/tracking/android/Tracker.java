package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

/** Stand-in for the Google Analytics SDK's tracker: send() logs the hit with the fields set on the tracker. */
public class Tracker {
	private final Map<String, String> fields = new TreeMap<>();

	Tracker(String trackingId) {
		fields.put("&tid", trackingId);
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new TreeMap<>(fields);
		hit.putAll(params);
		// Only logs, unlike the real tracker, which queues the hit for dispatch.
		Log.i("GAV3", "hit " + hit);
	}
}
