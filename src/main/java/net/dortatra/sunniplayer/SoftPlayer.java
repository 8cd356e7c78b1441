/*
 * Plays a URL through a LibVLC instance that renders onto a SurfaceView, and implements
 * IVideoPlayer so LibVLC can report the decoded video geometry through setSurfaceSize. The
 * constructor fetches the instance, registers mEventHandler to turn LibVLC events into
 * SunniplayerListener calls, and picks the surface pixel format from a preference. Surface
 * callbacks attach the surface to LibVLC and detach it again. New video geometry from
 * setSurfaceSize and display-mode changes both post message 0 to mHandler, whose changeSurfaceSize
 * computes the view size for the mode, taking in the sample aspect ratio and any padding beyond
 * the visible area.
 */
package net.dortatra.sunniplayer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.videolan.libvlc.EventHandler;
import org.videolan.libvlc.IVideoPlayer;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;
import org.videolan.libvlc.Media;
import org.videolan.vlc.Util;

@SuppressLint("NewApi")
public class SoftPlayer implements IVideoPlayer {
	protected static final String TAG = "SoftPlayer";
	// display
	private SurfaceView mSurface;
	private SurfaceHolder mSurfaceHolder;
	private LibVLC mLibVLC = null;
	private Context mContext;
	/**
	 * Sample aspect ratio from setSurfaceSize; the visible width is multiplied by num/den before
	 * fitting.
	 */
	private int mSarNum;
	private int mSarDen;
    private int mDisplayMode = Sunniplayer.VIDEO_BEST_FIT;

	protected SunniplayerListener mPlayerListener;

	private boolean mHardCodec = false;

	/**
	 * init runs after the callback is registered; if LibVLC cannot be obtained, mLibVLC stays null
	 * and startPlay returns -1.
	 */
	public SoftPlayer(final Context context, final SurfaceView surfaceView, final SunniplayerListener listener, boolean hardCodec) {
		mContext = context;
		mSurface = surfaceView;
		mPlayerListener = listener;
		mHardCodec = hardCodec;
		mSurfaceHolder = mSurface.getHolder();
		mSurfaceHolder.addCallback(mSurfaceCallback);
		init();
	}

	/**
	 * Acts only when an instance exists and the setting really changes; LibVLC is restarted with
	 * the new iomx flag and the current surface is attached to this player again.
	 */
	public void setHardCodec(boolean hardCodec) {
		if (mLibVLC != null && mHardCodec != hardCodec) {
			mLibVLC.setIomx(hardCodec);
			LibVLC.restart(mContext);
			mLibVLC.attachSurface(mSurfaceHolder.getSurface(), this);
			mHardCodec = hardCodec;
		}
	}

	/**
	 * Returns -1 without an instance, else 0; a fresh media list is set, the URL is added, and the
	 * index of that last-added item is played.
	 */
	public int startPlay(String url, boolean isVideo) {
		Log.i(TAG, "startPlay " + url);
		if (mLibVLC == null) {
			Log.e(TAG, "play module null error");
			return -1;
		}
		mSurface.setKeepScreenOn(true);

		mLibVLC.setMediaList();
		mLibVLC.getMediaList().add(new Media(mLibVLC, url));
		int savedIndexPosition = mLibVLC.getMediaList().size() - 1;
		mLibVLC.playIndex(savedIndexPosition);
		Log.i(TAG, "startPlay end");
		return 0;
	}

	public void play() {
		Log.i(TAG, "play start");
		if (mLibVLC != null) {
			mLibVLC.play();
		}
		Log.i(TAG, "play end");
	}

	/**
	 * Also clears the keep-screen-on flag that startPlay set.
	 */
	public void stop() {
		Log.i(TAG, "stop start");
		if (mLibVLC != null) {
			mLibVLC.stop();
		}
		mSurface.setKeepScreenOn(false);
		Log.i(TAG, "stop end");
	}

	public void pause() {
		Log.i(TAG, "pause start");
		if (mLibVLC != null) {
			mLibVLC.pause();
		}
		Log.i(TAG, "pause end");
	}

	public void seekTo(long ms) {
		Log.i(TAG, "seekTo " + ms);
		if (mLibVLC != null) {
			mLibVLC.setTime(ms);
		}
		Log.i(TAG, "seekTo end");
	}

	public boolean isPlaying() {
		if (mLibVLC != null) {
			return mLibVLC.isPlaying();
		}
		return false;
	}

	public long getDuration() {
		long lval = 0;
		if (mLibVLC != null) {
			lval = mLibVLC.getLength();
		}
		return lval;
	}

	public long getCurrentPlayTime() {
		long lval = 0;
		if (mLibVLC != null) {
			lval = mLibVLC.getTime();
		}
		return lval;
	}

	/**
	 * A negative mode keeps the current one, but a refit is posted either way.
	 */
	public void setDisplayMode(int mode) {
		if (mode >= 0) {
			mDisplayMode = mode;
		}
		mHandler.sendEmptyMessage(0);
		Log.i(TAG, "setDisplayMode " + mode);
	}

    /**
     * Sets the display size used for fitting; values of zero or less fall back to the view's own
     * size in changeSurfaceSize.
     */
    public void setDisplayMode(int width, int height, int mode) {
		mDisplayWidth = width;
		mDisplayHeight = height;
		if (mode >= 0) {
			mDisplayMode = mode;
		}
		mHandler.sendEmptyMessage(0);
		Log.i(TAG, "setDisplayMode " + mode);
    }

	/**
	 * Only unregisters mEventHandler, so listener callbacks stop; the LibVLC instance is left as
	 * is.
	 */
	public void release() {
		EventHandler.getInstance().removeHandler(mEventHandler);
	}

	public void clearScreen() {
		Canvas canvas = mSurfaceHolder.lockCanvas();
		canvas.drawColor(Color.BLACK);
		mSurfaceHolder.unlockCanvasAndPost(canvas);
		mSurface.invalidate();
	}

	/**
	 * false when there is no instance; the snapshot uses the full decoded size last given to
	 * setSurfaceSize.
	 */
	public boolean takeSnapShot(String path, int width, int height) {
		return mLibVLC != null && mLibVLC.takeSnapShot(0, path, mVideoWidth, mVideoHeight);
	}

	/**
	 * Full decoded size versus the visible part of it, both from setSurfaceSize; the full size can
	 * include padding beyond the visible area.
	 */
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private int mVideoVisibleWidth = 0;
	private int mVideoVisibleHeight = 0;
	/**
	 * Zero means the view's size is used.
	 */
	private int mDisplayWidth = 0;
	private int mDisplayHeight = 0;

	/**
	 * The chroma preference maps YV12 to YV12 only on Gingerbread or later, RV16 to RGB_565, and
	 * any other value, including the "" default, to RGBX_8888.
	 */
	private void init() {
		try {
			mLibVLC = Util.getLibVlcInstance();

			EventHandler.getInstance().addHandler(mEventHandler);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String chroma = pref.getString("chroma_format", "");
			if (Util.isGingerbreadOrLater() && chroma.equals("YV12")) {
				mSurfaceHolder.setFormat(ImageFormat.YV12);
			} else if (chroma.equals("RV16")) {
				mSurfaceHolder.setFormat(PixelFormat.RGB_565);
			} else {
				mSurfaceHolder.setFormat(PixelFormat.RGBX_8888);
			}
		} catch (LibVlcException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Message 0 refits the view; message 10 applies the buffer size that changeSurfaceSize
	 * deferred.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				changeSurfaceSize();
				break;
			case 10:
				mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
				break;
			default:
				break;
			}
		}
	};
	private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
		@Override
		public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
			Log.i(TAG, "surfaceChanged start");
			if (format == PixelFormat.RGBX_8888) {
				Log.i(TAG, "Pixel format is RGBX_8888 " + width + " " + height);
			} else if (format == PixelFormat.RGB_565) {
				Log.i(TAG, "Pixel format is RGB_565");
			} else if (format == ImageFormat.YV12) {
				Log.i(TAG, "Pixel format is YV12");
			} else {
				Log.i(TAG, "Pixel format is other/unknown");
			}
			// LibVLC is attached again on every surface change so it draws into the current
			// surface.
			if (mLibVLC != null) {
				mLibVLC.attachSurface(mSurfaceHolder.getSurface(), SoftPlayer.this);
			}
			Log.i(TAG, "surfaceChanged end " + width + " " + height + " " + mDisplayWidth + " " + mDisplayHeight);
		}

		@Override
		public void surfaceCreated(SurfaceHolder surfaceholder) {
			Log.i(TAG, "surfaceCreated start");
			Log.i(TAG, "surfaceCreated end");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder surfaceholder) {
			Log.i(TAG, "surfaceDestroyed start");
			// Detaching stops LibVLC from drawing into a surface that is being destroyed.
			if (mLibVLC != null) {
				mLibVLC.detachSurface();
			}
			Log.i(TAG, "surfaceDestroyed end");
		}
	};

	/**
	 * Maps each LibVLC event to the matching listener call; Vout events are only logged, and
	 * unknown events are logged in hex.
	 */
	private Handler mEventHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (b.getInt("event")) {
			case EventHandler.MediaPlayerPlaying:
				Log.i(TAG, "MediaPlayerPlaying");
				if (mPlayerListener != null) {
					mPlayerListener.onPlayerPlaying();
				}
				break;
			case EventHandler.MediaPlayerPaused:
				Log.i(TAG, "MediaPlayerPaused");
				if (mPlayerListener != null) {
					mPlayerListener.onPlayerPaused();
				}
				break;
			case EventHandler.MediaPlayerStopped:
				Log.i(TAG, "MediaPlayerStopped");
				if (mPlayerListener != null) {
					mPlayerListener.onPlayerStoped();
				}
				break;
			case EventHandler.MediaPlayerEndReached:
				Log.i(TAG, "MediaPlayerEndReached");
				if (mPlayerListener != null) {
					mPlayerListener.onPlayerEndReached();
				}
				break;
			case EventHandler.MediaPlayerPositionChanged: {
				if (mPlayerListener != null) {
					mPlayerListener.onPlayerPositionChanged();
				}
				break;
			}
			case EventHandler.MediaPlayerEncounteredError:
				if (mPlayerListener != null) {
					mPlayerListener.onPlayerEncounteredError();
				}
				Log.i(TAG, "MediaPlayerEncounteredError");
				break;
			case EventHandler.MediaPlayerVout:
				Log.i(TAG, "MediaPlayerVout");
				break;
			default:
				Log.w(TAG, String.format("Event not handled (0x%x)", b.getInt("event")));
				break;
			}
		}
	};

	/**
	 * When true, changeSurfaceSize defers the buffer size by 1000 ms through message 10.
	 */
	private boolean mDelayFlag = false;

	@SuppressLint("NewApi")
	private void changeSurfaceSize() {
		// fall back to the surface size when no display size was set
		mDisplayWidth = (mDisplayWidth > 0)? mDisplayWidth : mSurface.getWidth();
		mDisplayHeight = (mDisplayHeight > 0)? mDisplayHeight : mSurface.getHeight();

		Log.i(TAG, "changeSurfaceSize start " + mDisplayWidth + " " + mDisplayHeight + " " + mVideoWidth + " "
				+ mVideoHeight + " " + mDisplayMode);

		int dw = mDisplayWidth;
		int dh = mDisplayHeight;
		// sanity check
		boolean isPortrait = mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		// Swaps the sides when they disagree with the screen orientation, for example 1920x1080
		// measured while in portrait becomes 1080x1920.
		if (dw > dh && isPortrait || dw < dh && !isPortrait) {
			int d = dw;
			dw = dh;
			dh = d;
		}

		// compute the aspect ratio
		double ar, vw;
		// With a SAR of 4/3, a visible width of 720 becomes vw = 960 before the ratio is taken.
		double sar = (double) mSarNum / (double) mSarDen;
		if (sar == 1.0) {
			vw = mVideoVisibleWidth;
			ar = (double) mVideoVisibleWidth / (double) mVideoVisibleHeight;
		} else {
			vw = mVideoVisibleWidth * sar;
			ar = vw / mVideoVisibleHeight;
		}

		// No resize happens while either the display or the video size is zero.
		if (dw * dh == 0 || mVideoWidth * mVideoHeight == 0) {
			Log.e(TAG, "Invalid surface size");
			return;
		}

		// compute the display aspect ratio
		double dar = (double) dw / (double) dh;

		switch (mDisplayMode) {
		case Sunniplayer.VIDEO_BEST_FIT:
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case Sunniplayer.VIDEO_FILL:
			break;
		case Sunniplayer.VIDEO_FIT_HORIZONTAL:
			dh = (int) (dw / ar);
			break;
		case Sunniplayer.VIDEO_FIT_VERTICAL:
			dw = (int) (dh * ar);
			break;
		case Sunniplayer.VIDEO_16_9:
			ar = 16.0 / 9.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case Sunniplayer.VIDEO_4_3:
			ar = 4.0 / 3.0;
			if (dar < ar)
				dh = (int) (dw / ar);
			else
				dw = (int) (dh * ar);
			break;
		case Sunniplayer.VIDEO_ORIGINAL:
			// Shows the visible size with the SAR-corrected width, not fitted to the display.
			dh = mVideoVisibleHeight;
			dw = (int) vw;
			break;
		}

		if (mDelayFlag) {
			mHandler.sendEmptyMessageDelayed(10, 1000);
		} else {
			mSurfaceHolder.setFixedSize(mVideoWidth, mVideoHeight);
			mDelayFlag = false;
		}
		ViewGroup.LayoutParams lp = mSurface.getLayoutParams();
		// Scales from the visible area to the full buffer, so the padding lies outside the fitted
		// rectangle.
		lp.width = dw * mVideoWidth / mVideoVisibleWidth;
		lp.height = dh * mVideoHeight / mVideoVisibleHeight;
	    mSurface.setLayoutParams(lp);
		mSurface.invalidate();
		
		Log.i(TAG, "changeSurfaceSize end " + dw + " " + lp.width + " " + dh + " " + lp.height);
	}

	@Override
	public void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den) {
		Log.i(TAG, "setSurfaceSize start " + mVideoWidth + " " + mVideoHeight + " " + mVideoVisibleWidth + " " + mVideoVisibleHeight);
		mVideoWidth = width;
		mVideoHeight = height;
		mVideoVisibleWidth = visible_width;
		mVideoVisibleHeight = visible_height;
		mSarNum = sar_num;
		mSarDen = sar_den;
		mHandler.sendEmptyMessage(0);
		Log.i(TAG, "setSurfaceSize end " + mVideoWidth + " " + mVideoHeight + " " + mVideoVisibleWidth + " " + mVideoVisibleHeight);
	}

}
