/*
 * Exercises Sunniplayer's two backends under Robolectric in landscape: the default type, backed by
 * Android's MediaPlayer through ShadowMediaPlayer, and the one that startPlay picks without a
 * type, which drives the shared LibVLC. setUp builds a new SurfaceView, registers 5000 ms of media
 * for URL, captures each MediaPlayer as it is created and turns LibVLC's hardware decoder flag
 * off. The helpers stand in for the window: createSurface lays the view out and fires the holder's
 * created and changed callbacks, and idle drains the main looper so posted messages run before
 * assertions.
 */
package net.dortatra.sunniplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.LibVLC;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class SunniplayerTest {
	private static final String URL = "http://127.0.0.1/movie.mp4";
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();
	private Context mContext = RuntimeEnvironment.getApplication();
	/**
	 * getInstance returns one shared object, so the player under test and these assertions see the
	 * same media list, time, decoder flag and attached video player.
	 */
	private LibVLC mLibVLC = LibVLC.getInstance();
	private SurfaceView mSurface;
	private MediaPlayer mMediaPlayer;
	private ArrayList<String> mEvents = new ArrayList<String>();

	@Before
	public void setUp() {
		mSurface = new SurfaceView(mContext);
		// assertSurface casts these params to FrameLayout.LayoutParams, so they must be of that
		// type from the start.
		mSurface.setLayoutParams(new FrameLayout.LayoutParams(0, 0));
		// MediaInfo takes the duration first, then a preparation delay of 0, which is why
		// getDuration reports 5000.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(5000, 0));
		// mMediaPlayer stays null until a MediaPlayer is constructed, which lets the first test
		// check that none is made before the surface exists.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mMediaPlayer = player);
		mLibVLC.setIomx(false);
	}

	@Test
	public void defaultBackendStartsOnceTheSurfaceExists() {
		Sunniplayer player = new Sunniplayer(mContext, mSurface, null, false);
		player.startPlay(URL, true, Sunniplayer.defaultType);
		idle();
		assertNull(mMediaPlayer);
		assertFalse(player.isPlaying());

		createSurface(1280, 720);
		assertTrue(player.isPlaying());
		assertEquals(5000, player.getDuration());
	}

	@Test
	public void controlsReachOnlyTheActiveBackend() {
		Sunniplayer player = new Sunniplayer(mContext, mSurface, null, false);
		// Nothing has been started yet, so each of these controls must leave the player stopped at
		// time 0.
		player.play();
		player.seekTo(1000);
		player.pause();
		player.stop();
		assertFalse(player.isPlaying());
		assertEquals(0, player.getCurrentPlayTime());

		// Starts the LibVLC backend and seeks it to 7000 ms, then switches to the default backend;
		// the last two assertions show that none of the later calls reached LibVLC.
		player.startPlay(URL, true);
		player.seekTo(7000);
		player.startPlay(URL, true, Sunniplayer.defaultType);
		createSurface(1280, 720);
		player.seekTo(1000);
		player.pause();
		idle();
		assertFalse(player.isPlaying());
		assertEquals(1000, player.getCurrentPlayTime());
		player.play();
		assertTrue(player.isPlaying());
		player.stop();
		assertFalse(player.isPlaying());
		assertEquals(0, player.getCurrentPlayTime());
		assertTrue(mLibVLC.isPlaying());
		assertEquals(7000, mLibVLC.getTime());
	}

	@Test
	public void defaultBackendFitsTheSurfaceInTheChosenMode() {
		Sunniplayer player = new Sunniplayer(mContext, mSurface, null, false);
		player.startPlay(URL, true, Sunniplayer.defaultType);
		createSurface(1280, 720);
		player.setDisplayMode(Sunniplayer.VIDEO_FIT_HORIZONTAL);
		idle();
		// Reads MediaPlayer's private listener field by reflection and calls it as the framework
		// would on a size change.
		MediaPlayer.OnVideoSizeChangedListener listener = ReflectionHelpers.getField(mMediaPlayer,
				"mOnVideoSizeChangedListener");
		listener.onVideoSizeChanged(mMediaPlayer, 640, 480);
		// full width: 480 / (640 / 1280) = 960 high, taller than the display, so no margin
		assertSurface(1280, 960, 0, 0);

		player.setDisplayMode(Sunniplayer.VIDEO_BEST_FIT);
		idle();
		// 640x480 scaled to the 720 height gives 960x720, and (1280 - 960) / 2 = 160 centres it
		// horizontally.
		assertSurface(960, 720, 160, 0);
	}

	@Test
	public void softBackendSizesTheSurfaceToTheReportedVideo() {
		Sunniplayer player = startSoft();
		// best fit of the 2:1 visible part in the given 1280x720 is 1280x640; the buffer's 16 extra
		// lines lie beyond it: 640 * 336 / 320 = 672
		assertEquals(1280, mSurface.getLayoutParams().width);
		assertEquals(672, mSurface.getLayoutParams().height);

		// without a given size the surface's own 400x300 is filled: 300 * 336 / 320 = 315
		player.setDisplayMode(0, 0, Sunniplayer.VIDEO_FILL);
		idle();
		assertEquals(400, mSurface.getLayoutParams().width);
		assertEquals(315, mSurface.getLayoutParams().height);
	}

	@Test
	public void snapshotIsOfTheDecodedVideoSize() throws Exception {
		Sunniplayer player = startSoft();
		File file = mFolder.newFile("shot.png");
		// The requested 200x300 is not what gets written: the PNG has the 640x336 buffer size
		// reported through setSurfaceSize.
		assertTrue(player.takeSnapShot(file.getPath(), 200, 300));
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		assertEquals(640, bitmap.getWidth());
		assertEquals(336, bitmap.getHeight());

		player.startPlay(URL, true, Sunniplayer.defaultType);
		// Once the default backend is active, a snapshot returns false.
		assertFalse(player.takeSnapShot(file.getPath(), 200, 300));
	}

	@Test
	public void hardCodecReattachesTheSurfaceAndItsLossDetachesIt() {
		Sunniplayer player = new Sunniplayer(mContext, mSurface, null, false);
		player.startPlay(URL, true);
		player.setHardCodec(true);
		assertTrue(mLibVLC.useIomx());
		assertFalse(player.isPlaying());
		// Turning the hardware codec on must reattach the player's mPlayer1 as LibVLC's video
		// player and leave play stopped.
		assertSame(ReflectionHelpers.getField(player, "mPlayer1"), mLibVLC.getVideoPlayer());

		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mSurface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceDestroyed(holder);
		}
		// Losing the surface detaches the video player from LibVLC.
		assertNull(mLibVLC.getVideoPlayer());
	}

	@Test
	public void eventsReachTheListenerUntilReleaseOfBothBackends() {
		// A second Sunniplayer without a listener runs on the same LibVLC, so each event below
		// must still appear in mEvents only once.
		new Sunniplayer(mContext, mSurface, null, false).startPlay(URL, true);
		Sunniplayer player = new Sunniplayer(mContext, mSurface, mListener, false);
		player.startPlay(URL, true, Sunniplayer.defaultType);
		createSurface(1280, 720);
		shadowOf(mMediaPlayer).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
		assertEquals(Arrays.asList("error"), mEvents);
		player.startPlay(URL, true);
		idle();
		mEvents.clear();
		for (int event : new int[] { EventHandler.MediaPlayerPlaying, EventHandler.MediaPlayerPaused,
				EventHandler.MediaPlayerStopped, EventHandler.MediaPlayerEndReached,
				EventHandler.MediaPlayerPositionChanged, EventHandler.MediaPlayerEncounteredError,
				EventHandler.MediaPlayerVout }) {
			// Seven events go out, but MediaPlayerVout has no listener callback, so six words are
			// expected.
			EventHandler.getInstance().callback(event);
		}
		idle();
		assertEquals(Arrays.asList("playing", "paused", "stopped", "end", "position", "error"), mEvents);

		player.release();
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
		idle();
		// After release a Playing event adds nothing, and the MediaPlayer shadow reaching END
		// shows it was released too.
		assertEquals(6, mEvents.size());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(mMediaPlayer).getState());
	}

	/** Starts the soft backend at 1280x720 on a 400x300 surface and reports a 640x336 video. */
	private Sunniplayer startSoft() {
		Sunniplayer player = new Sunniplayer(mContext, mSurface, null, false);
		player.setDisplayMode(1280, 720, Sunniplayer.VIDEO_BEST_FIT);
		player.startPlay(URL, true);
		createSurface(400, 300);
		// Reports a 640x336 buffer whose visible part is 640x320, with square pixels (aspect 1/1).
		mLibVLC.getVideoPlayer().setSurfaceSize(640, 336, 640, 320, 1, 1);
		idle();
		return player;
	}

	private void createSurface(int width, int height) {
		// layout gives the view the width and height that createSurface passes and that VIDEO_FILL
		// uses without a given size.
		mSurface.layout(0, 0, width, height);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(mSurface).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, width, height);
		idle();
	}

	private void assertSurface(int width, int height, int leftMargin, int topMargin) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mSurface.getLayoutParams();
		assertEquals(Arrays.asList(width, height, leftMargin, topMargin),
				Arrays.asList(lp.width, lp.height, lp.leftMargin, lp.topMargin));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Records each callback as one word in mEvents, in arrival order, so the tests can compare
	 * whole sequences.
	 */
	private SunniplayerListener mListener = new SunniplayerListener() {
		public void onPlayerStoped() {
			mEvents.add("stopped");
		}

		public void onPlayerPositionChanged() {
			mEvents.add("position");
		}

		public void onPlayerPlaying() {
			mEvents.add("playing");
		}

		public void onPlayerPaused() {
			mEvents.add("paused");
		}

		public void onPlayerEndReached() {
			mEvents.add("end");
		}

		public void onPlayerEncounteredError() {
			mEvents.add("error");
		}
	};
}
