/*
 * Checks the usage report that the game screen sends on launch to the replacement promotion
 * server. A first launch should report a new user with one play. Launches whose report fails
 * should keep counting, so the next report that arrives carries the total. Each case reads the
 * app's "analysis" shared preferences to tell when a report has gone through.
 */
package com.example.adtsample;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class AnalysisTest extends AppTest {

	private static SharedPreferences analysis() {
		return app().getSharedPreferences("analysis", Context.MODE_PRIVATE);
	}

	/** Launches the game screen and returns the report that reached the server. */
	private static Map<String, String> launchAndReport() throws Exception {
		server.reports.clear();
		Robolectric.buildActivity(AppEntry.class).setup();
		// The wait ends when cachePlayTimes is back at 0, which the test takes as the report
		// having been sent. The default of -1 keeps a missing key from ending the wait.
		idleUntil(() -> analysis().getLong("cachePlayTimes", -1) == 0);
		assertEquals(1, server.reports.size());
		assertEquals("false", analysis().getString("newUser", null));
		return server.reports.get(0);
	}

	@Test
	public void firstLaunchReportsNewUser() throws Exception {
		Map<String, String> report = launchAndReport();
		assertEquals("adtsample", report.get("appID"));
		assertEquals("true", report.get("newUser"));
		assertEquals("1", report.get("cachePlayTimes"));
	}

	@Test
	public void launchesKeepCountingWhileReportsFail() throws Exception {
		// Seeds a returning user with no unsent plays, so the failed launch should raise the count
		// from 0 to 1 and the next launch from 1 to 2.
		analysis().edit().putString("newUser", "false").putLong("cachePlayTimes", 0).commit();
		server.stop();
		try {
			Robolectric.buildActivity(AppEntry.class).setup();
			idleUntil(() -> ShadowLog.getLogsForTag("CustomApp").stream().anyMatch(l -> l.msg.equals("sendAnalysis sent failed")));
			assertEquals(1, analysis().getLong("cachePlayTimes", -1));
		} finally {
			// Restores the shared server with the default data even when an assertion above fails,
			// because the other tests rely on it.
			serve(DATA);
		}
		Map<String, String> report = launchAndReport();
		assertEquals("false", report.get("newUser"));
		assertEquals("2", report.get("cachePlayTimes"));
	}
}
