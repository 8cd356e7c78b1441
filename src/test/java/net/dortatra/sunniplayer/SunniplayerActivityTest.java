/*
 * Drives SunniplayerActivity under Robolectric, launched with a VIEW intent whose data is URL. It
 * checks the launch layout, that Play hands the URI to the shared LibVLC and Seek moves its time
 * on, and that destroying the activity stops play and ends event delivery. Each press clicks a
 * view found by its text and drains the main looper, and log checks read ShadowLog entries under
 * the activity's TAG.
 */
package net.dortatra.sunniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
public class SunniplayerActivityTest {
	private static final String URL = "http://127.0.0.1/live.m3u8";
	private ActivityController<SunniplayerActivity> mController;
	private SunniplayerActivity mActivity;

	@Before
	public void setUp() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
		mController = Robolectric.buildActivity(SunniplayerActivity.class, intent).setup();
		mActivity = mController.get();
	}

	@After
	public void tearDown() {
		// The leaving test destroys the activity itself, so this keeps the controller from going
		// through pause, stop and destroy a second time.
		if (!mActivity.isDestroyed()) {
			mController.pause().stop().destroy();
		}
	}

	@Test
	public void launchShowsTheSurfaceAndBothButtons() {
		assertTrue(mActivity.findViewById(R.id.surfaceLay) instanceof SurfaceView);
		assertTrue(button("Play").isShown());
		assertTrue(button("Seek").isShown());
	}

	@Test
	public void playStreamsTheIntentUriAndSeekMovesOn() throws Exception {
		press("Play");
		assertEquals(URL, LibVLC.getInstance().getMediaList().get(0).getLocation());
		assertTrue(logged("onPlayerPlaying"));
		// Polls up to 30 times at 100 ms, about 3 s, for a background log line; both values are 0
		// because LibVLC's getLength always returns 0 and playIndex resets the time.
		for (int i = 0; i < 30 && !logged("media duration 0 time 0"); i++) {
			Thread.sleep(100);
		}
		assertTrue(logged("media duration 0 time 0"));

		press("Seek");
		// From time 0 the first Seek lands at 600000 ms and the second at 900000 ms.
		assertEquals(600000, LibVLC.getInstance().getTime());
		press("Seek");
		assertEquals(900000, LibVLC.getInstance().getTime());
	}

	@Test
	public void leavingStopsAndDetachesThePlayer() {
		press("Play");
		mController.pause().stop().destroy();
		assertFalse(LibVLC.getInstance().isPlaying());

		// Clearing the log leaves only entries made after destroy, so a handler still registered
		// with EventHandler would show up as a new onPlayerPlaying line.
		ShadowLog.clear();
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(logged("onPlayerPlaying"));
	}

	private View button(String word) {
		ArrayList<View> views = new ArrayList<View>();
		mActivity.getWindow().getDecorView().findViewsWithText(views, word, View.FIND_VIEWS_WITH_TEXT);
		// Takes the first view whose text contains the word; throws IndexOutOfBoundsException if
		// none does.
		return views.get(0);
	}

	private void press(String word) {
		button(word).performClick();
		// Drains the main looper so that messages posted by the click, EventHandler events among
		// them, are handled before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String message) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(SunniplayerActivity.TAG)) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}
}
