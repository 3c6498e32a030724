package com.example.adtsample;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import promoserver.PromoServer;

/** Runs the app, as its manifest joins it, against the promotion server's replacement. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final Path DATA = PromoServer.DIR.resolve("apps.properties");
	static PromoServer server;

	/** Listening before the application is created: CustomApp.onCreate asks it at once. */
	@BeforeClass
	public static void startServer() throws IOException {
		ShadowLog.stream = System.out;
		// The server is static, so it outlives each test class and is started only once.
		if (server == null) {
			serve(DATA);
		}
	}

	static void serve(Path data) throws IOException {
		if (server != null) {
			server.stop();
		}
		// Port 80, because the app's promotion URLs give no port.
		server = new PromoServer(data, 80);
	}

	/**
	 * The cast holds because the manifest names CustomApp as the application.
	 */
	static CustomApp app() {
		return (CustomApp) RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds: the app's requests answer on other threads. */
	static void idleUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 20 s. Each pass runs the main looper so callbacks posted
		// from request threads take effect.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
