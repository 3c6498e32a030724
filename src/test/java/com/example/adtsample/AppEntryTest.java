/*
 * Drives the game screen, AppEntry, through Robolectric and checks what it adds to the activity's
 * content view. That covers the splash overlay, the ad banner, the promotion panel and the exit
 * dialog that the back key brings up, and also the muting of music while paused. Most cases count
 * or index the content view's children, so they depend on the order in which the screen adds its
 * overlays: the splash image first, then the banner layout or the panel.
 */
package com.example.adtsample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class AppEntryTest extends AppTest {
	/**
	 * One back-key press shared by all cases, passed straight to onKeyDown rather than dispatched
	 * through the window.
	 */
	private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

	private static ViewGroup content(AppEntry game) {
		return game.findViewById(android.R.id.content);
	}

	/** A tap: down, move and up. */
	private static void touch(View view, float x, float y) {
		// Sends all three events at the same point with zero down and event times, so a listener
		// that acts on ACTION_UP sees a whole gesture.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		}
	}

	@Test
	public void splashOverlayWithoutBannerUntilRemoved() {
		AppEntry game = Robolectric.buildActivity(AppEntry.class).setup().get();
		// No banner ids are set, so the splash image is expected to be the only child.
		assertEquals(1, content(game).getChildCount());
		assertTrue(content(game).getChildAt(0) instanceof ImageView);
		game.removeSplash();
		assertEquals(0, content(game).getChildCount());
	}

	@Test
	public void bannerPlacedByBannerPosAndDestroyedWithScreen() {
		// Both ids must be set before the screen is built for it to add a banner. The banner
		// layout is then the second child, after the splash image.
		app().baidu_APP_ID = "app";
		app().sspBannerKey = "banner";
		ActivityController<AppEntry> game = Robolectric.buildActivity(AppEntry.class).setup();
		View banner = ((ViewGroup) content(game.get()).getChildAt(1)).getChildAt(0);
		assertTrue(banner instanceof AdView);
		int[] rules = ((RelativeLayout.LayoutParams) banner.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
		game.destroy();
		// The AdView stub logs its own text on destroy, and that text starts with "Ad banner" for
		// the place id set above. So this checks that the screen destroyed the banner it created.
		assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.startsWith("destroyed Ad banner"));
	}

	@Test
	public void backShowsPromotionFirstThenExitDialog() {
		AppEntry game = Robolectric.buildActivity(AppEntry.class).setup().get();
		// Set after setup, so the flag is read when back is pressed rather than when the screen is
		// built.
		app().promotionOpen = true;
		assertTrue(game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK));
		// The first press should only add the promotion panel as a second child, with no dialog
		// shown yet.
		assertEquals(2, content(game).getChildCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(exit.isShowing());
		// The negative button should close the dialog and keep the game running. Idling the main
		// looper lets the dismissal take effect before the check.
		exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(exit.isShowing());
		assertFalse(game.isFinishing());
	}

	@Test
	public void backOnBaiduWithoutRemotePromotionShowsExitDialog() {
		AppEntry game = Robolectric.buildActivity(AppEntry.class).setup().get();
		app().promotionOpen = false;
		game.onKeyDown(KeyEvent.KEYCODE_BACK, BACK);
		// The content still holds only its splash child, so no panel came before the dialog.
		assertEquals(1, content(game).getChildCount());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void promotionTileOpensItsLinkAndCloseRemovesPanel() {
		AppEntry game = Robolectric.buildActivity(AppEntry.class).setup().get();
		AppEntry.showPromotion();
		ViewGroup panel = (ViewGroup) content(game).getChildAt(1);
		// The panel's third child holds the tile rows. Touching the second tile of the second row
		// should open xPromURLs[5] and start exactly one activity.
		ViewGroup rows = (ViewGroup) panel.getChildAt(2);
		touch(((ViewGroup) rows.getChildAt(1)).getChildAt(1), 1, 1);
		Intent browse = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(app().xPromURLs[5], browse.getDataString());
		assertNull(shadowOf(game).getNextStartedActivity());

		// The close control is the panel's second child, and only a tap near its right edge closes
		// it: a quarter of the way across leaves the panel, while 10 pixels from the right removes
		// it.
		View close = panel.getChildAt(1);
		int width = game.getResources().getDisplayMetrics().widthPixels;
		touch(close, width / 4, 10);
		assertEquals(panel, content(game).getChildAt(1));
		touch(close, width - 10, 10);
		assertEquals(1, content(game).getChildCount());
	}

	@Test
	public void musicMutedWhilePaused() {
		ActivityController<AppEntry> game = Robolectric.buildActivity(AppEntry.class).setup();
		// Pausing should mute the music stream, and resuming should unmute it.
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		game.pause();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		game.resume();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
