/*
 * Launch screen that shows a static image, then fetches ad settings before moving on to AppEntry.
 * Offline, on any request failure, a non-zero error code, a malformed entry or no entry with
 * adtype BAIDU, it jumps straight on. Otherwise the entry's keys go into CustomApp, the SDK app id
 * is set and a splash ad is shown, leaving when it is dismissed or fails.
 */
package com.example.adtsample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zzisok.menghuangongzhubianfa.R;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RSplashActivity extends Activity {


	public boolean intentJump;
	/**
	 * Set when the ad is dismissed while the window lacks focus; onRestart then retries the jump.
	 */
	public boolean waitingOnRestart = false;

	private static ViewGroup getRootView(Activity context) {
		return context.findViewById(android.R.id.content);
	}


	// Without window focus the jump is deferred until onRestart
	private void jumpWhenCanClick() {

		// A second call while already waiting jumps even without focus, which is how onRestart
		// completes the deferred jump.
		if (!hasWindowFocus() && !waitingOnRestart) {
			waitingOnRestart = true;
		} else {
			jump();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (waitingOnRestart) {
			jumpWhenCanClick();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addSplash();

		// The return keeps requestADConfig from running once the game has been started.
		if (!((CustomApp) this.getApplication()).hasNetWork()) {
			jump();
			return;
		}
		requestADConfig();
	}

	private void requestADConfig() {

		String queryURL = String.format("http://promo-server.example/ad/get-app-sspad.php?i=%s&o=%s&l=%s&v=%s", getString(R.string.managed_id), "Android", "zh-CN", ((CustomApp) this.getApplication()).getVersionName());
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		client.get(queryURL, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
				try {
					// Only the first BAIDU entry is used; returning after setupAdSettings skips
					// the fallback jump and leaves the splash ad to decide when to leave.
					if (jsonObj.getInt("errorCode") == 0) {

						JSONArray jsonArray = jsonObj.getJSONArray("result");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject tempJsonObj = jsonArray.getJSONObject(i);
							if (tempJsonObj.getString("adtype").equals("BAIDU")) {
								setupAdSettings(tempJsonObj);
								return;
							}
						}
						jump();
					} else {
						jump();
					}
				} catch (JSONException e) {
					jump();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				jump();
			}

			// An array body or a plain-text failure is not a usable config, so these overloads
			// jump on too.
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
				jump();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
				jump();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				jump();
			}
		});
	}


	/**
	 * getString throws for any missing key; the catch then jumps on, and fields assigned before
	 * the missing key keep their new values.
	 */
	private void setupAdSettings(JSONObject jsonObj) {
		try {
			((CustomApp) this.getApplication()).baidu_APP_ID = jsonObj.getString("bannerKey");
			((CustomApp) this.getApplication()).bannerPercent = jsonObj.getString("bannerPercent");
			((CustomApp) this.getApplication()).interstitialKey = jsonObj.getString("interstitialKey");
			((CustomApp) this.getApplication()).interstitialPercent = jsonObj.getString("interstitialPercent");

			((CustomApp) this.getApplication()).sspOther = jsonObj.getString("sspOther");
			((CustomApp) this.getApplication()).sspVidoKey = jsonObj.getString("sspVidoKey");
			((CustomApp) this.getApplication()).sspInterstitialKey = jsonObj.getString("sspInterstitialKey");
			((CustomApp) this.getApplication()).sspBannerKey = jsonObj.getString("sspBannerKey");

			// The banner key serves as the SDK app id and must be set before the splash ad is
			// requested.
			AdView.setAppSid(this.getApplicationContext(), ((CustomApp) this.getApplication()).baidu_APP_ID);
            splashAd();
		} catch (JSONException e) {
			e.printStackTrace();
			jump();
		}
	}


	private void splashAd() {

		// Replacing the content view removes the earlier splash image, leaving the layout's
		// container for the ad.
		setContentView(android.support.v7.appcompat.R.layout.abc_action_bar_decor_overlay);
		RelativeLayout container = findViewById(android.support.v7.appcompat.R.id.left);

		// Dismissal goes through jumpWhenCanClick and failure straight to jump, so the game starts
		// after either.
		SplashAdListener listener = new SplashAdListener() {

			@Override
			public void onAdDismissed() {
				Log.i("RSplashActivity", "onAdDismissed");
				jumpWhenCanClick();
			}

			@Override
			public void onAdFailed(String arg0) {
				Log.i("RSplashActivity", "onAdFailed");
				jump();
			}

			@Override
			public void onAdPresent() {
				Log.i("RSplashActivity", "onAdPresent");
			}

			@Override
			public void onAdClick() {
				Log.i("RSplashActivity", "onAdClick");
			}
		};

		String sspOther = ((CustomApp) this.getApplication()).sspOther;

		new SplashAd(this, container, listener, sspOther, true);
		// 参数分别表示：上下文，装载开屏广告的容器，监听器，sspOther 配置，是否需要自己控制广告展示时间
	}



	public void removeSplash() {
		getRootView(this).removeView(splash);
	}

	/**
	 * finish takes this activity off the back stack, so pressing back in AppEntry does not return
	 * here.
	 */
	public void jump() {

		Intent intent = new Intent(RSplashActivity.this, AppEntry.class);
		RSplashActivity.this.startActivity(intent);

		finish();
	}

	private ImageView splash;

	public void addSplash() {
		splash = new ImageView(this);
		splash.setImageResource(android.support.v7.appcompat.R.drawable.abc_ab_share_pack_holo_dark);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		getRootView(this).addView(splash, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}
}
