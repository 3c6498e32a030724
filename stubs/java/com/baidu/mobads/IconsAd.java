package com.baidu.mobads;

import android.app.Activity;
import android.util.Log;

/** Stand-in for the Baidu ad SDK's icons ad: no network and no real ads, it logs the request. */
public class IconsAd {
	private final String adPlaceId;

	public IconsAd(Activity activity, String adPlaceId) {
		this.adPlaceId = adPlaceId;
	}

	public void loadAd(Activity activity) {
		Log.i("IconsAd", "icons ad " + adPlaceId + " for " + activity.getClass().getName());
	}
}
