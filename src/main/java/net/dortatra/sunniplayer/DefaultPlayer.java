/*
 * Plays a URL with the platform MediaPlayer onto a SurfaceView and resizes that view to suit the
 * chosen display mode. startPlay records the URL and media kind; the player is built only once the
 * surface exists, so surfaceCreated calls startPlay again and either order of the two works.
 * prepareAsync hands control to mPreparedListener, which starts playback and sets mPrepared.
 * Video-size callbacks and setDisplayMode both lead to changeSurfaceSize, which reads the display
 * size captured when the surface was created. Player errors are passed to the SunniplayerListener.
 */
package net.dortatra.sunniplayer;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

public class DefaultPlayer {
	protected static final String TAG = "DefaultPlayer";
	// display
	private SurfaceView mSurface;
	private SurfaceHolder mSurfaceHolder;
	private MediaPlayer mMediaPlayer = null;
	private Context mContext;
	private String mUrl;

	/**
	 * Gates player creation in startPlay; only surfaceCreated sets it.
	 */
	private boolean mSurfaceCreated = false;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	/**
	 * View size captured in surfaceCreated; it is the base for every fit computation and for the
	 * holder's fixed size.
	 */
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;
	/**
	 * Stays false until onPrepared runs; until then getDuration and getCurrentPlayTime report 0.
	 */
	private boolean mPrepared = false;
	/**
	 * Changed only through handler message 0, and only by a mode of zero or more.
	 */
	private int mDisplayMode = Sunniplayer.VIDEO_BEST_FIT;
	private boolean mIsVideo;

	protected SunniplayerListener mPlayerListener;

	public DefaultPlayer(Context context, SurfaceView surfaceView, SunniplayerListener listener, boolean hardCodec) {
		mContext = context;
		mSurface = surfaceView;
		mPlayerListener = listener;
		mSurface.setKeepScreenOn(true);
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceHolder.addCallback(mSurfaceCallback);
		// Push-buffer surfaces are what older Android versions need for MediaPlayer video output.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setHardCodec(boolean flag) {
	}

	/**
	 * Always returns 0; if the surface is not created yet, only the URL is stored and playback
	 * begins from surfaceCreated.
	 */
	public int startPlay(String url, boolean isVideo) {
		Log.i(TAG, "startPlay " + url);
		mIsVideo = isVideo;
		mUrl = url;
		startPlay();
		Log.i(TAG, "startPlay end");
		return 0;
	}

	/**
	 * Any previous player is stopped and released first, so at most one MediaPlayer is held at a
	 * time.
	 */
	private void startPlay() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mSurfaceCreated == true && mUrl != null) {
			try {
				mMediaPlayer = new MediaPlayer();
				mMediaPlayer.setOnPreparedListener(mPreparedListener);
				mMediaPlayer.setOnCompletionListener(mCompletionListener);
				mMediaPlayer.setOnErrorListener(mErrorListener);
				mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// Sizes the surface buffer to the view size captured in surfaceCreated.
				mSurfaceHolder.setFixedSize(mDisplayWidth, mDisplayHeight);
				mMediaPlayer.setDisplay(mSurfaceHolder);
				mMediaPlayer.setDataSource(mUrl);
				// prepareAsync returns at once; start happens later in mPreparedListener.
				mMediaPlayer.prepareAsync();
			} catch (IllegalArgumentException ex) {
				ex.printStackTrace();
			} catch (IllegalStateException ex) {
				ex.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void play() {
		Log.i(TAG, "play start");
		// Does nothing while already playing or when no player exists.
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
		}
		Log.i(TAG, "play end");
	}

	/**
	 * The player is released, not just stopped, so play() does nothing until startPlay builds a
	 * new one.
	 */
	public void stop() {
		Log.i(TAG, "stop start");
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		Log.i(TAG, "stop end");
	}

	public void release() {
		stop();
	}

	public void clearScreen() {
	}

	public void pause() {
		Log.i(TAG, "pause start");
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
		Log.i(TAG, "pause end");
	}

	public void seekTo(long ms) {
		Log.i(TAG, "seekTo " + ms);
		if (mMediaPlayer != null) {
			// ms is narrowed to int, so a value of 2^31 ms or more wraps to a negative position.
			mMediaPlayer.seekTo((int) ms);
		}
		Log.i(TAG, "seekTo end");
	}

	public boolean isPlaying() {
		if (mMediaPlayer != null) {
			return mMediaPlayer.isPlaying();
		}
		return false;
	}

	public long getDuration() {
		long lval = 0;
		if (mMediaPlayer != null && mPrepared == true) {
			lval = mMediaPlayer.getDuration();
		}
		return lval;
	}

	public long getCurrentPlayTime() {
		long lval = 0;
		if (mMediaPlayer != null && mPrepared == true) {
			lval = mMediaPlayer.getCurrentPosition();
		}
		return lval;
	}

	/**
	 * Ignored for audio-only playback; the request goes through mHandler so the resize runs on the
	 * handler's thread, and a negative mode keeps the current mode but still refits.
	 */
	public void setDisplayMode(int mode) {
		if (mIsVideo == true) {
			Message msg = new Message();
			msg.what = 0;
			msg.getData().putInt("mode", mode);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Message 0 refits the view; message 1 reposts itself every 1000 ms while the player is
	 * playing and stops once it is not.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				int mode = msg.getData().getInt("mode");
				if (mode >= 0) {
					mDisplayMode = mode;
				}
				changeSurfaceSize(mDisplayMode);
				break;
			case 1:
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					mHandler.sendEmptyMessageDelayed(1, 1000);
				}
				break;
			default:
				break;
			}
		}
	};

	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
			if (format == PixelFormat.RGBX_8888) {
				Log.i(TAG, "Pixel format is RGBX_8888");
			} else if (format == PixelFormat.RGB_565) {
				Log.i(TAG, "Pixel format is RGB_565");
			} else if (format == ImageFormat.YV12) {
				Log.i(TAG, "Pixel format is YV12");
			} else {
				Log.i(TAG, "Pixel format is other/unknown");
			}
			Log.i(TAG, "surfaceChanged" + width + " " + height);
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceholder) {
			Log.i(TAG, "surfaceCreated");
			mSurfaceCreated = true;
			mDisplayWidth = mSurface.getWidth();
			mDisplayHeight = mSurface.getHeight();
			startPlay();
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceholder) {
			Log.i(TAG, "surfaceDestroyed");
		}
	};

	/**
	 * Example: display 1920x1080 (ratio 1.778), video 640x480 (ratio 1.333); fitWidth is false, so
	 * best fit gives scale 480/1080 = 0.444, sw = 1440, sh = 1080, and left margin (1920-1440)/2 =
	 * 240.
	 */
	private void changeSurfaceSize(int mode) {
		int sw = mDisplayWidth;
		int sh = mDisplayHeight;
		int vw = mVideoWidth;
		int vh = mVideoHeight;
		// Skips the resize until the video size is known.
		if (vw <= 0 && vh <= 0) {
			Log.i(TAG, "changeSurfaceSize " + mode + " " + mDisplayWidth + " " + mDisplayHeight + " " + mVideoWidth
					+ " " + mVideoHeight);
			return;
		}

		double displayRatio = (double) mDisplayWidth / (double) mDisplayHeight;
		double videoRatio = (double) vw / (double) vh;
		// true when the video is at least as wide as the display, so it is fitted by width
		boolean fitWidth = true;
		if (videoRatio < displayRatio) {
			fitWidth = false;
		}
		switch (mode) {
		case Sunniplayer.VIDEO_FILL:
			break;
		// Width matches the display and height follows the video ratio; 640x480 on a 1920-wide
		// display gives sh = 1440, which can exceed the display height.
		case Sunniplayer.VIDEO_FIT_HORIZONTAL:
			double scale = (double) vw / (double) mDisplayWidth;
			sh = (int) (vh / scale);
			break;
		case Sunniplayer.VIDEO_FIT_VERTICAL:
		// ORIGINAL is handled like a vertical fit, scaled to the display height rather than shown
		// at pixel size.
		case Sunniplayer.VIDEO_ORIGINAL:
			scale = (double) vh / (double) mDisplayHeight;
			sw = (int) (vw / scale);
			break;
		case Sunniplayer.VIDEO_16_9:
			// Orientation comes from the display, not the video: 1920x1080 gives sw = 1080*16/9 =
			// 1920, while 1080x1920 gives sh = 1080*9/16 = 607.
			if (1.0f < displayRatio) {
				sw = (int) (mDisplayHeight * 16.0 / 9.0);
			} else {
				sh = (int) (mDisplayWidth * 9.0 / 16.0);
			}
			break;
		case Sunniplayer.VIDEO_4_3:
			if (1.0f < displayRatio) {
				sw = (int) (mDisplayHeight * 4.0 / 3.0);
			} else {
				sh = (int) (mDisplayWidth * 3.0 / 4.0);
			}
			break;
		case Sunniplayer.VIDEO_BEST_FIT:
		default:
			if (fitWidth == true) {
				scale = (double) vw / (double) mDisplayWidth;
				sh = (int) (vh / scale);
			} else {
				scale = (double) vh / (double) mDisplayHeight;
				sw = (int) (vw / scale);
			}
			break;
		}
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		lp.width = sw;
		lp.height = sh;
		// Centres the view; negative margins, from a view larger than the display, are clamped to
		// 0.
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
			int lm = (mDisplayWidth - lp.width) / 2;
			lm = lm > 0 ? lm : 0;
			int tm = (mDisplayHeight - lp.height) / 2;
			tm = tm > 0 ? tm : 0;
			mlp.leftMargin = lm;
			mlp.topMargin = tm;
		}
		mSurface.setLayoutParams(lp);
	}

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mplayer) {
			// Starts playback as soon as preparation ends, with no separate play() call needed.
			mMediaPlayer.start();
			mPrepared = true;
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer player) {
		}
	};

	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer player, int framework_err, int impl_err) {
			// The listener is told of the error; returning true marks it as handled, so MediaPlayer
			// does not also call the completion listener.
			if (mPlayerListener != null) {
				mPlayerListener.onPlayerEncounteredError();
			}
			return true;
		}
	};

	private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			// Each new video size refits the surface in the mode set earlier.
			mVideoWidth = width;
			mVideoHeight = height;
			changeSurfaceSize(mDisplayMode);
		}
	};
}
