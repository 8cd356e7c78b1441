package net.dortatra.sunniplayer;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceView;

/**
 * Facade over two backends, DefaultPlayer (type 0) and SoftPlayer (type 1). Every control call
 * goes only to the backend chosen by mPlayerType, and it does nothing if that backend has not been
 * created yet.
 */
public class Sunniplayer {
	private static final String TAG ="Sunniplayer";
	private Context mContext;
	private SurfaceView mSurface;
	private SunniplayerListener mPlayerListener;
	private DefaultPlayer mPlayer0;
	private SoftPlayer mPlayer1;
	
	private boolean mIsVideo;
	private String mUrl;
	private int mPlayerType;
	private boolean mHardCodec;
	private int mDisplayWidth, mDisplayHeight, mDisplayMode;
	
	public static final int defaultType = 0;
	public static final int softType = 1;
	
	public static final int VIDEO_BEST_FIT = 0;
	public static final int VIDEO_FILL = 1;
	public static final int VIDEO_FIT_HORIZONTAL = 2;
	public static final int VIDEO_FIT_VERTICAL = 3;
	public static final int VIDEO_16_9 = 4;
	public static final int VIDEO_4_3 = 5;
	public static final int VIDEO_ORIGINAL = 6;
	
	public Sunniplayer(Context context, SurfaceView surfaceView, SunniplayerListener playerListener, boolean hardCodec) {
		mContext = context;
		mSurface = surfaceView;
		mPlayerListener = playerListener;
		mHardCodec = hardCodec;
		// A new instance starts out on the soft player, so control calls before any startPlay go
		// to mPlayer1, which is still null, and do nothing.
		mPlayerType = softType; //使用软解码
	}
	
	/**
	 * choose the player whether use hard codec (if the player support)
	 * @param hardCodec true means use sunni hard codec, false means not use.
	 */
	public void setHardCodec(boolean hardCodec) {
		// This only reaches a backend that already exists. Before the first startPlay the value is
		// kept only in mHardCodec from the constructor, and it is not updated here.
		if (mPlayerType == defaultType && mPlayer0 != null) {
			mPlayer0.setHardCodec(hardCodec);
		} else if (mPlayerType == softType && mPlayer1 != null) {
			mPlayer1.setHardCodec(hardCodec);
		}
	}
	
	public int startPlay(String url, boolean isVideo) {
		Log.i(TAG, "startPlay " + url);
		mIsVideo = isVideo;
		mUrl = url;
		// The type is forced back to soft, so after a default-type session this overload switches
		// backends. mPlayer0 is kept and gets no more calls until release.
		mPlayerType = softType;
		if (mPlayer1 == null) { 
			mPlayer1 = new SoftPlayer(mContext, mSurface, mListener, mHardCodec);
		}
		
		// A size is applied only when both sides are positive. For example, 1280x720 is passed to
		// the player, while 0x720 falls back to the mode-only call.
		if (mDisplayWidth > 0 && mDisplayHeight > 0) {
			mPlayer1.setDisplayMode(mDisplayWidth, mDisplayHeight, mDisplayMode);
		} else {
			mPlayer1.setDisplayMode(mDisplayMode);
		}
		mPlayer1.startPlay(url, isVideo);
		Log.i(TAG, "startPlay end");
		return 0;
	}

	/**
	 * Any playerType other than defaultType, including out-of-range values, is stored as is and
	 * plays on the soft player. The control methods then match neither branch and do nothing.
	 */
	public int startPlay(String url, boolean isVideo, int playerType) {
		Log.i(TAG, "startPlay " + url);
		mIsVideo = isVideo;
		mUrl = url;
		mPlayerType = playerType;
		if (mPlayerType == defaultType) {
			if (mPlayer0 == null) {
				mPlayer0 = new DefaultPlayer(mContext, mSurface, mListener, mHardCodec);
			}
			// DefaultPlayer is only given the mode, never the stored width and height.
			mPlayer0.setDisplayMode(mDisplayMode);
			mPlayer0.startPlay(url, isVideo);
		} else {
			if (mPlayer1 == null) { 
				mPlayer1 = new SoftPlayer(mContext, mSurface, mListener, mHardCodec);
			}
			
			if (mDisplayWidth > 0 && mDisplayHeight > 0) {
				mPlayer1.setDisplayMode(mDisplayWidth, mDisplayHeight, mDisplayMode);
			} else {
				mPlayer1.setDisplayMode(mDisplayMode);
			}
			mPlayer1.startPlay(url, isVideo);
		}
		Log.i(TAG, "startPlay end");
		return 0;
	}
	
	public void play() {
		Log.i(TAG, "play start");
		if (mPlayerType == defaultType && mPlayer0 != null) {
			mPlayer0.play();
		} else if (mPlayerType == softType && mPlayer1 != null) {
			mPlayer1.play();
		}
		Log.i(TAG, "play end");
	}
	
	public void stop() {
		Log.i(TAG, "stop start");
		if (mPlayerType == defaultType && mPlayer0 != null) {
			mPlayer0.stop();
		} else if (mPlayerType == softType && mPlayer1 != null) {
			mPlayer1.stop();
		}
		Log.i(TAG, "stop end");
	}
	
	public void pause() {
		Log.i(TAG, "pause start");
		if (mPlayerType == defaultType && mPlayer0 != null) {
			mPlayer0.pause();
		} else if (mPlayerType == softType && mPlayer1 != null) {
			mPlayer1.pause();
		}
		Log.i(TAG, "pause end");
	}
	
	public void seekTo(long ms) {
		Log.i(TAG, "seekTo " + ms);
		if (mPlayerType == defaultType && mPlayer0 != null) {
			mPlayer0.seekTo(ms);
		} else if (mPlayerType == softType && mPlayer1 != null) {
			mPlayer1.seekTo(ms);
		}
		Log.i(TAG, "seekTo end");
	}
	
	public boolean isPlaying() {
		if (mPlayerType == defaultType && mPlayer0 != null) {
			return mPlayer0.isPlaying();
		} else if (mPlayerType == softType && mPlayer1 != null) {
			return mPlayer1.isPlaying();
		}
		// This fallback is also used when no backend is active or the type is unknown.
		return false;
	}
	
	public long getDuration() {
		if (mPlayerType == defaultType && mPlayer0 != null) {
			return mPlayer0.getDuration();
		} else if (mPlayerType == softType && mPlayer1 != null) {
			return mPlayer1.getDuration();
		}
		return 0;
	}
	
	public long getCurrentPlayTime() {
		if (mPlayerType == defaultType && mPlayer0 != null) {
			return mPlayer0.getCurrentPlayTime();
		} else if (mPlayerType == softType && mPlayer1 != null) {
			return mPlayer1.getCurrentPlayTime();
		}
		return 0;
	}

	/**
	 * set the display mode
	 * @param mode this param display as description below:
	 * 0: full view without deform,  
	 * 1: full view and deform, text will deformed.
	 * 2: full width without deform,
	 * 3: full height without deform,
	 * 4: 16 to 9 display without deform,
	 * 5: 4 to 3 display without deform,
	 * 6: origin display without deform,
	 */
	public void setDisplayMode(int mode) {  //按屏幕尺寸展示
		// The mode is stored even for audio, so the next startPlay applies it. It is only
		// forwarded live when the current stream is video.
		mDisplayMode = mode;
		if (!mIsVideo) {
			return;
		}
		if (mPlayerType == defaultType && mPlayer0 != null) {
			mPlayer0.setDisplayMode(mode);
		} else if (mPlayerType == softType && mPlayer1 != null) {
			mPlayer1.setDisplayMode(mode);
		}
	}
	
	/**
	 * set the display mode
	 * @param mode this param display as description below:
	 * 0: full view without deform,  
	 * 1: full view and deform, text will deformed.
	 * 2: full width without deform,
	 * 3: full height without deform,
	 * 4: 16 to 9 display without deform,
	 * 5: 4 to 3 display without deform,
	 * 6: origin display without deform,
	 */
	public void setDisplayMode(int width, int height, int mode) {  //按一定尺寸大小展示
		// The size is stored before the audio check, so it still takes effect on the next
		// soft-player start.
		mDisplayWidth = width;
		mDisplayHeight = height;
		mDisplayMode = mode;
		if (!mIsVideo) {
			return;
		}
		
		if (mPlayerType == defaultType && mPlayer0 != null) {
			// The default backend takes only the mode, so width and height are dropped here.
			mPlayer0.setDisplayMode(mode);
		} else if (mPlayerType == softType && mPlayer1 != null) {
			mPlayer1.setDisplayMode(width, height, mode);
		}
	}
	
	public void clearScreen() {
		if (mPlayerType == defaultType && mPlayer0 != null) {
			mPlayer0.clearScreen();
		} else if (mPlayerType == softType && mPlayer1 != null) {
			mPlayer1.clearScreen();
		}
	}
	
	public boolean takeSnapShot(String path, int width, int height) {
		// The default backend has no snapshot support and always returns false.
		if (mPlayerType == defaultType && mPlayer0 != null) {
			return false;
		} else if (mPlayerType == softType && mPlayer1 != null) {
			return mPlayer1.takeSnapShot(path, width, height);
		}
		
		return false;
	}

	/**
	 * Both backends are released, so one left behind by a switch of player type is not kept
	 * playing.
	 */
	public void release() {
		if (mPlayer0 != null) {
			mPlayer0.release();
		}
		if (mPlayer1 != null) {
			mPlayer1.release();
		}
	}
	
	/**
	 * Inner listener given to the backends, so the outer listener may be null. Each event is
	 * forwarded only when one was supplied.
	 */
	private SunniplayerListener mListener = new SunniplayerListener() {

		@Override
		public void onPlayerStoped() {
			if (mPlayerListener != null) {
				mPlayerListener.onPlayerStoped();
			}
		}

		@Override
		public void onPlayerPositionChanged() {
			if (mPlayerListener != null) {
				mPlayerListener.onPlayerPositionChanged();
			}
		}

		@Override
		public void onPlayerPlaying() {
			if (mPlayerListener != null) {
				mPlayerListener.onPlayerPlaying();
			}
		}

		@Override
		public void onPlayerPaused() {
			if (mPlayerListener != null) {
				mPlayerListener.onPlayerPaused();
			}
		}

		@Override
		public void onPlayerEndReached() {
			if (mPlayerListener != null) {
				mPlayerListener.onPlayerEndReached();
			}
		}

		@Override
		public void onPlayerEncounteredError() {
			if (mPlayerListener != null) {
				mPlayerListener.onPlayerEncounteredError();
			}
		}
	};
}
