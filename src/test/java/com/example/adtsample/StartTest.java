/*
 * Runs the full start path against the default server data. The splash fetches the app's ad
 * settings and shows the splash ad, then starts the game screen, which shows the banner and sends
 * one usage report. A second case checks the remote promotion that the application loads on start
 * with no activity launched.
 */
package com.example.adtsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTest {

	@Test
	public void launcherShowsSplashAdThenGameScreen() throws Exception {
		ActivityController<RSplashActivity> splash = Robolectric.buildActivity(RSplashActivity.class).setup();
		// With window focus, the ad's dismissal should start the game screen at once rather than
		// waiting for a restart.
		splash.windowFocusChanged(true);
		idleUntil(() -> splash.get().findViewById(android.support.v7.appcompat.R.id.left) != null);
		ViewGroup container = splash.get().findViewById(android.support.v7.appcompat.R.id.left);
		assertEquals(1, container.getChildCount());
		// Both ids come from the default apps.properties through the server's answer.
		assertEquals("b1a2c3d4", app().baidu_APP_ID);
		assertEquals("2403636", app().sspBannerKey);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashAd.SHOW_MILLIS));
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(AppEntry.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.get().isFinishing());

		// Cleared before the game screen is built, so the count covers only the report from this
		// launch.
		server.reports.clear();
		AppEntry game = Robolectric.buildActivity(AppEntry.class, next).setup().get();
		ViewGroup bannerLayout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(1);
		assertTrue(bannerLayout.getChildAt(0) instanceof AdView);
		idleUntil(() -> server.reports.size() == 1);
	}

	@Test
	public void startFetchesRemotePromotion() throws Exception {
		// Waits until the first promotion image is 32 pixels wide, which the test takes as the
		// remote sheet having loaded.
		idleUntil(() -> app().xPromImages.get(0).getWidth() == 32);
		assertTrue(app().promotionOpen);
		assertEquals("https://games.example/a", app().xPromURLs[0]);
		assertEquals(16, app().xPromImages.size());
		// The Google Analytics stub logs every hit with all its fields, so the app_open hit can be
		// found in the log.
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("&cd=app_open")));
	}
}
