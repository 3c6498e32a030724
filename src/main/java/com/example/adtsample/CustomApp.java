/*
 * Holds state shared by the app's activities: ad keys written by the splash activity and the
 * cross-promotion tiles read by the game activity. At startup it splits a bundled image into
 * sixteen tiles with eight local links, then asks a server for a promotion config. If the answer
 * holds an image URL plus at least eight links, that image is fetched, split the same way, and
 * replaces the tiles and links. It also checks connectivity, reports the version name and sends
 * analytics screen views.
 */
package com.example.adtsample;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.zzisok.menghuangongzhubianfa.R;

import java.util.LinkedList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomApp extends Application {
	/**
	 * Stay null until the splash activity stores a server ad config.
	 */
	public String baidu_APP_ID = null;
	public String bannerPercent = null;
	public String interstitialKey = null;
	public String interstitialPercent = null;
	public String sspOther = null;
	public String sspVidoKey = null;
	public String sspInterstitialKey = null;
	public String sspBannerKey = null;
	/**
	 * Set as soon as a long enough config is parsed, before its image has downloaded.
	 */
	public boolean promotionOpen = false;

	/**
	 * Tiles in row-major order and one link per tile index; both are replaced together.
	 */
	public List<Bitmap> xPromImages;
	public String[] xPromURLs;
	private String[] remoteXPromURLs; // take the place of xPromURLs once the remote image is in


	private void requestXPromotionConfig(){
		String queryURL = String.format("http://promo-server.example/ad/get-ad.php?i=%s&o=%s&l=%s&v=%s", getString(R.string.managed_id),"Android","zh-CN",getVersionName());
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		client.get(queryURL, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObj) {
				try {
					if (jsonObj.getInt("errorCode") == 0) {

						String[] promoteUrls = jsonObj.getString("result").split(",");

						// first entry is the image, followed by one link per promotion tile
						if (promoteUrls.length > 8) {
							// Above eight parts means the image plus at least eight links; the
							// rest are copied in order, e.g. eleven parts give ten links.
							getHttpBitmap(promoteUrls[0]);

							remoteXPromURLs = new String[promoteUrls.length - 1];
							for (int i = 1; i < promoteUrls.length; i++) {
								remoteXPromURLs[i - 1] = promoteUrls[i];
							}

							Log.i("CustomApp", "XProm loaded");
							promotionOpen = true;
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			}
		});
	}

    private void setupLocalPromotion() {
        xPromImages = splitImage(BitmapFactory.decodeResource(this.getResources(), android.support.v7.appcompat.R.drawable.abc_ab_bottom_transparent_dark_holo), 4, 4);
        xPromURLs = new String[8];
        xPromURLs[0] = getString(R.string.local_prom1);
        xPromURLs[1] = getString(R.string.local_prom2);
        xPromURLs[2] = getString(R.string.local_prom3);
        xPromURLs[3] = getString(R.string.local_prom4);
        xPromURLs[4] = getString(R.string.local_prom5);
        xPromURLs[5] = getString(R.string.local_prom6);
        xPromURLs[6] = getString(R.string.local_prom7);
        xPromURLs[7] = getString(R.string.local_prom8);

    }

	/**
	 * Cuts the bitmap row by row into rows*cols pieces of floored size, so leftover edge pixels
	 * are dropped; piece k starts at (k%cols*chunkWidth, k/cols*chunkHeight), e.g. piece 5 of 4
	 * columns at x=chunkWidth, y=chunkHeight.
	 */
	private List<Bitmap> splitImage(Bitmap myBitmap, int cols, int rows) {
		List<Bitmap> images = new LinkedList<>();
		int i = 0, x = 0, y = 0;
		int width = myBitmap.getWidth();
		int height = myBitmap.getHeight();

		int chunkWidth = width / cols;
		int chunkHeight = height / rows;

		while (i++ < rows * cols) {
            Bitmap b = Bitmap.createBitmap(myBitmap, x, y, chunkWidth, chunkHeight);
            images.add(b);
			x = i % cols * chunkWidth;
			y = i / cols * chunkHeight;
		}
		return images;
	}


	/**
	 * Only a decodable image of at least 4x4 pixels replaces the tiles and links; any other result
	 * leaves the current ones in place.
	 */
	public void getHttpBitmap(String fileURL) {
		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(10000);
		client.get(fileURL, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
				if (bytes == null) {
					return;
				}
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap == null || bitmap.getWidth() < 4 || bitmap.getHeight() < 4) {
					return;
				}
				xPromImages = splitImage(bitmap , 4, 4);
				// Links switch with the tiles so each index still matches its picture.
				xPromURLs = remoteXPromURLs;
				Log.i("CustomApp", "Bitmaps~");
			}
		});

	}



	/**
	 * Falls back to "1.0.0" if the package lookup fails.
	 */
	public String getVersionName(){
		String app_version = "1.0.0";      // versionName
		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
			app_version = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return app_version;
	}

	/**
	 * Returns false when there is no active network, since the null network info throws inside the
	 * try and is caught.
	 */
	public boolean hasNetWork() {
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		try {
			if (connectivity.getActiveNetworkInfo().isAvailable()
					&& connectivity.getActiveNetworkInfo()
							.isConnectedOrConnecting()) {
				return true; // has network
			}
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
        // Local tiles come first so the grid has content before, or without, the remote answer.
        setupLocalPromotion();
		requestXPromotionConfig();

        // track reads the static tracker, so it must be created before the first call.
        tracker = GoogleAnalytics.getInstance(getApplicationContext()).getTracker("UA-00000000-0");
        track("app_open");
	}


    private static Tracker tracker;
	public static void track(String event) {
		tracker.set("&cd", event);
		tracker.send(MapBuilder.createAppView().build());
	}
}
