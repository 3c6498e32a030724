/*
 * Checks how the launcher splash, RSplashActivity, hands over to the game screen in several cases.
 * These are a splash ad dismissed without window focus, no network, a server that knows no app,
 * and answers without usable Baidu settings. Each case passes only if the next started activity is
 * AppEntry. Cases that replace the static, shared server restore the default one in finally.
 */
package com.example.adtsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;

import com.baidu.mobads.SplashAd;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashTest extends AppTest {

	private static void assertStarted(Activity from) {
		assertEquals(AppEntry.class.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void dismissedWithoutFocusWaitsForRestart() throws Exception {
		ActivityController<RSplashActivity> splash = Robolectric.buildActivity(RSplashActivity.class).setup();
		idleUntil(() -> {
			// The splash ad stub adds one placeholder to this container, so one child means the ad
			// is showing.
			ViewGroup container = splash.get().findViewById(android.support.v7.appcompat.R.id.left);
			return container != null && container.getChildCount() == 1;
		});
		// Running the looper past the stub's show time fires its dismissal. Without window focus
		// no activity should start yet; the game screen should start only when the splash
		// restarts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SplashAd.SHOW_MILLIS));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		splash.pause().stop().restart();
		assertStarted(splash.get());
	}

	@Test
	public void noNetworkGoesStraightOn() {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a null active network the splash is expected to start the game screen during create
		// alone.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertStarted(Robolectric.buildActivity(RSplashActivity.class).create().get());
	}

	@Test
	public void unknownAppGoesOnWithoutAds() throws Exception {
		// An empty data file makes every app unknown to the server. The splash should then finish
		// on its own and leave baidu_APP_ID unset.
		serve(Paths.get("/dev/null"));
		try {
			RSplashActivity splash = Robolectric.buildActivity(RSplashActivity.class).setup().get();
			idleUntil(splash::isFinishing);
			assertStarted(splash);
			assertNull(app().baidu_APP_ID);
		} finally {
			serve(DATA);
		}
	}

	@Test
	public void answerWithoutBaiduSettingsGoesOn() throws Exception {
		// A one-slot array lets the loop change what the handler answers, since a lambda can
		// capture only effectively final variables.
		String[] answer = new String[1];
		server.stop();
		// Binds the same address and port as the promotion server, which is why that server is
		// stopped first.
		HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		plain.createContext("/", exchange -> {
			byte[] body = answer[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		plain.start();
		try {
			// The three answers are a success whose only network has adtype OTHER, a bare JSON
			// array without errorCode, and text that is not JSON. Each should still lead on to the
			// game screen.
			for (String body : new String[] {"{\"errorCode\":0,\"result\":[{\"adtype\":\"OTHER\"}]}", "[]", "busy"}) {
				answer[0] = body;
				RSplashActivity splash = Robolectric.buildActivity(RSplashActivity.class).setup().get();
				idleUntil(splash::isFinishing);
				assertStarted(splash);
			}
		} finally {
			plain.stop(0);
			serve(DATA);
		}
	}
}
