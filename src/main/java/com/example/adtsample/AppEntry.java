/*
 * Hosts the game activity and layers overlays on its content view: a full-screen splash image, an
 * optional ad banner placed by a position resource, and a cross-promotion grid of tiles that open
 * links. Ad keys and promotion tiles come from the CustomApp instance, which the splash activity
 * and app startup fill before these overlays are built. The back key shows the grid at most once
 * and otherwise asks to confirm exit. When online, onCreate also counts the launch and posts the
 * count; music is muted while paused.
 */
package com.example.adtsample;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.baidu.mobads.IconsAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zzisok.menghuangongzhubianfa.R;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class AppEntry extends air.com.adobe.appentry.AppEntry {

	/**
	 * Ratio of the longer screen side to 2048 pixels, used to scale fixed margins; e.g. a
	 * 1920-pixel long side gives 0.9375, so a 240 margin becomes 225 px.
	 */
	private float scaleFactor = 1.0f;

	/**
	 * Kept as fields so the asynchronous upload callback can still reset the counters after
	 * sendAnalysis has returned.
	 */
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;

	private ImageView splash;
	/**
	 * Once set by the back key, every later back press goes straight to the exit dialog.
	 */
	private boolean promotionShown = false;

	/**
	 * Set in onCreate and cleared in onDestroy so the static showPromotion can reach the live
	 * activity.
	 */
	private static AppEntry instance;

	AudioManager mAudioManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this;

		DisplayMetrics dMetrics = new DisplayMetrics(); // 创建DisplayMetrics对象保存屏幕大小数据
		getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
		// The larger dimension is taken, so the factor does not change with orientation.
		scaleFactor = Math.max(dMetrics.heightPixels, dMetrics.widthPixels)
				/ 2048.0f;

		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// The banner layer is added after the splash, so it is drawn above it.
		addSplash();
		addAd();

		// Offline, sendAnalysis is skipped entirely, so the launch is not counted either.
		if (((CustomApp) this.getApplication()).hasNetWork())
			sendAnalysis();
	}

	private void addAd(){
        CustomApp customApp = (CustomApp) getApplication();

        // The ad settings are written by RSplashActivity; without them neither the icon ad nor the
        // banner is created and adView stays null.
        if(customApp.baidu_APP_ID == null){
            return;
        }
		// ICONS
		new IconsAd(this, customApp.sspBannerKey).loadAd(this);

		// banner
		String[] pos = getString(R.string.banner_pos).split("-");
		// banner_pos is read as VERTICAL-HORIZONTAL, e.g. "BOTTOM-CENTER" aligns to the bottom
		// edge and centres horizontally; "NONE" as the first part skips the banner, otherwise a
		// second part after the dash is required.
		if (!pos[0].equals("NONE")) {
			adView = new AdView(this, customApp.sspBannerKey);
			adView.setListener(new AdViewListener() {
				public void onAdReady(AdView adView) {
					Log.w("", "onAdReady " + adView);
				}

				public void onAdShow(JSONObject info) {
					Log.w("", "onAdShow " + info.toString());
				}

				public void onAdClick(JSONObject info) {
					Log.w("", "onAdClick " + info.toString());
				}

				public void onAdFailed(String reason) {
					Log.w("", "onAdFailed " + reason);
				}

				public void onAdSwitch() {
					Log.w("", "onAdSwitch");
				}
			});

			// A transparent full-screen layer lets the banner be aligned to the screen edges with
			// RelativeLayout rules.
			RelativeLayout adLayout = new RelativeLayout(this);
			getRootView(this).addView(adLayout, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// An unmatched part adds no rule for that axis, so the banner falls back to
			// RelativeLayout's top-left placement.
			if (pos[0].equals("TOP"))
				adParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			else if (pos[0].equals("BOTTOM"))
				adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			if (pos[1].equals("LEFT"))
				adParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			else if (pos[1].equals("RIGHT"))
				adParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			else if (pos[1].equals("CENTER"))
				adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

			adLayout.addView(adView, adParams);
		}
	}

	AdView adView;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the down event of the back key is handled, and it is always consumed here.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			if(promotionShown || ((CustomApp) this.getApplication()).xPromImages == null){//第二次按返回 或者 未load 到广告  退出
				showAlert();
				return true;
			}

			// The grid is shown when the remote promotion loaded or the platform resource is
			// anything but "baidu"; otherwise the dialog appears and promotionShown stays false.
			if(((CustomApp) this.getApplication()).promotionOpen || !(getString(R.string.platform).equals("baidu")) ){//优先显示推广
				promotionShown = true;
				showXPromotion();
			}else{//显示退出确认对话框
				showAlert();
			}

			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * The positive button finishes the activity and then ends the whole process; the negative one
	 * only dismisses the dialog.
	 */
	private void showAlert() {
		new AlertDialog.Builder(this)
				.setTitle("您按下了返回键，再次按返回退出")
				.setMessage("确认要退出么？")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
                                                int which) {
								// 點擊 “確認” 後的操作
								AppEntry.this.finish();
								System.exit(0);
							}
						})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 點擊“取消”後的操作,這裡不設置沒有任何操作

					}
				}).show();
	}

	public void addSplash() {
		splash = new ImageView(this);
		splash.setImageResource(android.support.v7.appcompat.R.drawable.abc_ab_share_pack_holo_dark);
		splash.setScaleType(ImageView.ScaleType.CENTER_CROP);
		getRootView(this).addView(splash, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	public void removeSplash() {
		getRootView(this).removeView(splash);
	}

	@Override
	public void onDestroy() {
		// After this, showPromotion must not be called, since instance is null.
		instance = null;
		// no banner is created when ads are not configured
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}

    /**
     * Does not set promotionShown, so a later back press can show the grid again.
     */
    public static void showPromotion(){
        instance.showXPromotion();
    }

    /**
     * Builds the overlay: a full-screen layer with background and close image, then two centred
     * rows of four tiles. It reads indices 0 to 7 of CustomApp's bitmaps and URLs, so both need at
     * least eight entries.
     */
    private void showXPromotion() {
        RelativeLayout adLayout = new RelativeLayout(this);
        getRootView(this).addView(adLayout, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        adLayout = addXPromotionBg(adLayout);

        int imageSize = RelativeLayout.LayoutParams.WRAP_CONTENT;

        DisplayMetrics dMetrics = new DisplayMetrics(); // 创建DisplayMetrics对象保存屏幕大小数据
        getWindowManager().getDefaultDisplay().getMetrics(dMetrics);
        // Landscape uses the long side minus a scaled 240 margin; for a positive remainder min
        // always picks the /4 value. E.g. 1920x1080 with factor 0.9375: (1920-225)/4 = 423 px.
        // Other orientations keep WRAP_CONTENT.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            imageSize = Math
                    .min((Math.max(dMetrics.widthPixels, dMetrics.heightPixels) - (int) (240 * scaleFactor)) / 4,
                            (Math.max(dMetrics.widthPixels, dMetrics.heightPixels) - (int) (240 * scaleFactor)) / 2);
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // E.g. 1080x1920 portrait: (1080-225)/4 = 213 px.
            imageSize = (Math.min(dMetrics.widthPixels, dMetrics.heightPixels) - (int) (240 * scaleFactor)) / 4;
        }


        // Read at display time, so these are the remote tiles and links if that image has arrived,
        // otherwise the local ones.
        List<Bitmap> xPromImages = ((CustomApp) this.getApplication()).xPromImages;
        String[] xPromURLs = ((CustomApp) this.getApplication()).xPromURLs;

        LinearLayout row1 = new LinearLayout(this);
        LinearLayout row2 = new LinearLayout(this);
        for (int i = 0; i < 4; i++) { // Assume Bitmaps have 4 rows 4 columns
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(xPromImages.get(i));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize,
                    imageSize));
            addTouchEvent(imageView, xPromURLs[i]);
            row1.addView(imageView);
        }

        // With the 4x4 split in row-major order, the eight tiles are the top two rows of the
        // image.
        for (int i = 4; i < 8; i++) { // 2nd row
            ImageView imageView = new ImageView(this);
            imageView.setImageBitmap(xPromImages.get(i));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            imageView.setLayoutParams(new ViewGroup.LayoutParams(imageSize,
                    imageSize));
            addTouchEvent(imageView, xPromURLs[i]);
            row2.addView(imageView);
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);

        final LinearLayout linearLayout = new LinearLayout(this);
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // The same params serve both rows, giving each a scaled 15-pixel top margin.
        rowParams.topMargin = (int) (15 * scaleFactor);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(row1, rowParams);
        linearLayout.addView(row2, rowParams);

        adLayout.addView(linearLayout, layoutParams);
    }

    /**
     * Adds a stretched background and a close image to the given layer and returns that same
     * layer. The background consumes every touch so nothing underneath reacts while the overlay is
     * open.
     */
    private RelativeLayout addXPromotionBg(final RelativeLayout layout) {
        RelativeLayout.LayoutParams bgParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        final ImageView backgroundView = new ImageView(this);
        backgroundView.setImageResource(android.support.v7.appcompat.R.drawable.abc_ab_bottom_transparent_light_holo);
        backgroundView.setScaleType(ImageView.ScaleType.FIT_XY);
        backgroundView.setLayoutParams(bgParams);

        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );

        // The close image fills the layer except a scaled 40-pixel margin on the left and right;
        // FIT_CENTER keeps its aspect ratio inside that area.
        buttonParams.leftMargin = (int) (40 * scaleFactor);
        buttonParams.rightMargin = (int) (40 * scaleFactor);

        buttonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        buttonParams.addRule(RelativeLayout.CENTER_VERTICAL);

        final ImageView closeButton = new ImageView(this);
        closeButton.setImageResource(android.support.v7.appcompat.R.drawable.abc_ab_share_pack_holo_light);
        closeButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        closeButton.setLayoutParams(buttonParams);


        layout.addView(backgroundView);
        layout.addView(closeButton);

        closeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {


                float x = motionEvent.getX();
                float y = motionEvent.getY();

                DisplayMetrics dMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dMetrics); // 创建DisplayMetrics对象保存屏幕大小数据
                // Any touch action at a point right of half the screen width and above half its
                // height removes the whole overlay; other touches are consumed without effect.
                if (x > dMetrics.widthPixels/2 && y < dMetrics.heightPixels /2) { // close, which is on right top
                    getRootView(AppEntry.this).removeView(layout);
                }
                return true;
            }
        });

        backgroundView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true; // Consume the touch so it does not pass
                // to the lower views
            }
        });
        return layout;
    }


    /**
     * Earlier actions are consumed so the UP event still arrives, and only UP fires the VIEW
     * intent, giving one launch per tap; if no app handles the URL the failure is only logged.
     */
    private void addTouchEvent(ImageView imageView, final String url) {
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() != MotionEvent.ACTION_UP) {
					return true;
				}
				Uri uri = Uri.parse(url); // url为你要链接的地址
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w("AppEntry", "no activity for " + url);
				}
				return true;
			}
		});
	}


    /**
     * A new user always sends a count of 1. After the first successful post, newUser is "false"
     * and the count restarts at 0, then grows by one per online launch until a post succeeds; e.g.
     * two failed posts and then a success send 1, 2, 3.
     */
    private void sendAnalysis() {
        sp = this.getSharedPreferences("analysis", MODE_PRIVATE);
        editor = sp.edit();
        if (sp.getString("newUser", "true").equals("true")) {
            editor.putLong("cachePlayTimes", 1);
            editor.commit();
        } else {
            long cachePlayTimes = sp.getLong("cachePlayTimes", 1);
            editor.putLong("cachePlayTimes", cachePlayTimes + 1);
            editor.commit();
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("appID", getString(R.string.managed_id));
        params.put("newUser", sp.getString("newUser", "true"));
        params.put("cachePlayTimes", sp.getLong("cachePlayTimes", 1) + "");

        client.post("http://promo-server.example/ad/analysis.php", params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] responseBody) {
                        Log.i("CustomApp", "sendAnalysis sent succesfully");
                        // Success marks the counted launches as delivered.
                        editor.putString("newUser", "false");
                        editor.putLong("cachePlayTimes", 0);
                        editor.commit();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        Log.i("CustomApp", "sendAnalysis sent failed");
                    }
                });
    }

	/**
	 * Every overlay in this class is added to and removed from this content view.
	 */
	private static ViewGroup getRootView(Activity context) {
		return context.findViewById(android.R.id.content);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with onResume, which unmutes the same stream.
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		mAudioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
}
