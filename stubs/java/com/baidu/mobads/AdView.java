package com.baidu.mobads;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Stand-in for the Baidu ad SDK's banner: no network and no real ads, a plain
 * labelled strip that shows where the banner stands.
 */
public class AdView extends TextView {
	private static String appSid;
	private AdViewListener listener;

	public AdView(Context context, String adPlaceId) {
		super(context);
		setText("Ad " + adPlaceId + " (app " + appSid + ")");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(0x2E, 0x7D, 0x32));
		setPadding(16, 8, 16, 8);
	}

	public static void setAppSid(Context context, String sid) {
		appSid = sid;
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (listener != null) {
			listener.onAdReady(this);
			listener.onAdShow(new JSONObject());
		}
	}

	public void destroy() {
		Log.i("AdView", "destroyed " + getText());
		listener = null;
	}
}
