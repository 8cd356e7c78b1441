/*
 * Demo screen for the player wrapper. onCreate takes the stream URL from the launching intent,
 * builds a Sunniplayer over the layout's surface with this activity's listener, and starts a
 * thread that logs duration and position about once a second while playing. onStartPlay starts the
 * stream in best-fit mode and onClick seeks forward, while private helpers exercise pause,
 * snapshot, stream switching, codec and display mode. onDestroy stops, then releases the player.
 */
package net.dortatra.sunniplayer;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

public class SunniplayerActivity extends Activity {
	protected static final String TAG = "SunniplayerActivity";

	private SurfaceView mSurfaceView;
	private Sunniplayer mPlayer;
	
	/**
	 * Stream opened by onStartPlay when the launching intent has no data URI.
	 */
	private String mUrl = "http://203.0.113.10/movie/faf/faf-qcif.m3u8";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// A data URI on the launching intent replaces the built-in stream.
		if (getIntent().getData() != null) {
			mUrl = getIntent().getData().toString();
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		mSurfaceView = findViewById(R.id.surfaceLay);
		mPlayer = new Sunniplayer(this, mSurfaceView, mListener, false);
		// The flag must be true before the thread starts, since its loop exits as soon as it reads
		// false.
		this.runFlag = true;
		mThread.start();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Polling ends once the thread wakes from its current one-second sleep.
		this.runFlag = false;
	}

	/**
	 * volatile so the polling thread sees writes made on the main thread.
	 */
	public volatile boolean runFlag;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPlayer.stop();
		mPlayer.release();
	}
	
	private Thread mThread = new Thread(new Runnable() {
		
		@Override
		public void run() {
			while (SunniplayerActivity.this.runFlag) {
				try {
					if (mPlayer.isPlaying()) {
						Log.i(TAG, "media duration " + mPlayer.getDuration() + " time " + mPlayer.getCurrentPlayTime());
					}
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	});
	
	private void test_snapShot() {
		mPlayer.takeSnapShot("/sdcard/aaa.png", 200, 300);
	}
	
	private void test_pause() {
		if (!paused) {
			mPlayer.pause();
		} else {
			mPlayer.play();
		}
		paused = !paused;
	}
	
	private int seek_ms = 300000;
	boolean paused;
	private void test_seek() {
		// Each call moves five minutes further on, so the first seek goes to 600000 ms.
		seek_ms += 300000;
		mPlayer.seekTo(seek_ms);
	}
	public void onStartPlay(View view) {
		// The two-argument startPlay always uses the soft backend and sets isVideo true, so the
		// display mode set next is forwarded to it.
		mPlayer.startPlay(mUrl, true);
		mPlayer.setDisplayMode(Sunniplayer.VIDEO_BEST_FIT);
	}
	public void onClick(View view) {
		test_seek();
		paused = !paused;
	}
	
	private String url1 = "http://172.16.36.249:5000/C8140-01CC-00000041.ts?drm=true&ois=172.16.36.249&port=5000&stbid=mobile67667&user=10000000000&cid=C8140-01CC-00000041";
	private String url2 = "http://172.16.36.249:5000/C8140-01CC-00000041.m3u8?playseek=20140306000000-20140306010000&drm=true&ois=172.16.36.249&port=5000&stbid=mobile55655&user=10000000000&cid=C8140-01CC-00000041";
	
	private int mPlayIndex = 0;
	private void test_play_next() {
		mPlayer.stop();
		mPlayIndex ++;
		// The index is 1 on the first call, so url2 plays first and the streams then alternate.
		if (mPlayIndex % 2  == 0) {
			mPlayer.startPlay(url1, true);
		} else {
			mPlayer.startPlay(url2, true);
		}
	}
	
	private void testClearScreen() {
		if (mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		mPlayer.stop();
		mPlayer.release();
		mPlayer.clearScreen();
	}
	private boolean hardCodec = true;
	private void testHardCodec() {
		hardCodec = !hardCodec;
		
		mPlayer.stop();
		mPlayer.setHardCodec(hardCodec);
		mPlayer.startPlay("http://172.16.36.141:8080/video/VID_20130502_141541.3gp", true);
	}

	private int displayMode = 0;
	private void testSwitchDisplayMode() {
		// Toggles between VIDEO_BEST_FIT (0) and VIDEO_FILL (1).
		displayMode = (displayMode + 1) % 2;
		mPlayer.setDisplayMode(displayMode);
	}
	
	private SunniplayerListener mListener = new SunniplayerListener() {

		@Override
		public void onPlayerStoped() {
			
		}

		@Override
		public void onPlayerPositionChanged() {
			Log.i(TAG, "onPlayerPositionChanged");
		}

		@Override
		public void onPlayerPlaying() {
			Log.i(TAG, "onPlayerPlaying");
		}

		@Override
		public void onPlayerPaused() {
			Log.i(TAG, "onPlayerPaused");
		}

		@Override
		public void onPlayerEndReached() {
			Log.i(TAG, "onPlayerEndReached");
		}

		@Override
		public void onPlayerEncounteredError() {
			Log.i(TAG, "onPlayerEncounteredError");
		}
	};
}
