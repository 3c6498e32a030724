package com.baidu.mobads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the Baidu ad SDK's splash ad: no network and no real ads. It shows a
 * plain placeholder in the container, reports it present, and dismisses it after
 * SHOW_MILLIS on the main looper. Without a container or an ad place id it fails.
 */
public class SplashAd {
	public static final long SHOW_MILLIS = 3000;

	public SplashAd(Activity activity, ViewGroup container, final SplashAdListener listener,
			String adPlaceId, boolean selfControlled) {
		if (container == null || adPlaceId == null || adPlaceId.isEmpty()) {
			listener.onAdFailed("no container or ad place id");
			return;
		}
		TextView placeholder = new TextView(activity);
		placeholder.setText("Splash ad " + adPlaceId);
		placeholder.setTextColor(Color.BLACK);
		placeholder.setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
		placeholder.setGravity(Gravity.CENTER);
		container.addView(placeholder, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		listener.onAdPresent();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				listener.onAdDismissed();
			}
		}, SHOW_MILLIS);
	}
}
