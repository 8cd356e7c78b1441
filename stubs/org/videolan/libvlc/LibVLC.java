/*
 * Stand-in for the VLC engine's LibVLC (the native engine is not to be had here): keeps the media
 * list, position, decoder flag and attached surface, and posts the events the engine would. It
 * opens no URL and decodes nothing, so the length is never known.
 */
package org.videolan.libvlc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Surface;

public class LibVLC {
	private static LibVLC sInstance;

	private ArrayList<Media> mMediaList;
	private boolean mPlaying;
	private long mTime;
	private boolean mIomx;
	private Surface mSurface;
	private IVideoPlayer mVideoPlayer;

	public static synchronized LibVLC getInstance() {
		if (sInstance == null) {
			sInstance = new LibVLC();
		}
		return sInstance;
	}

	/** Stops what plays and drops the attached surface, as a new native instance would have none. */
	public static void restart(Context context) {
		LibVLC libVLC = getInstance();
		libVLC.stop();
		libVLC.detachSurface();
	}

	public void setMediaList() {
		mMediaList = new ArrayList<Media>();
	}

	public ArrayList<Media> getMediaList() {
		return mMediaList;
	}

	/**
	 * Ignores position, unlike the real LibVLC, which plays that list item; here only the time is
	 * reset and play is called.
	 */
	public void playIndex(int position) {
		mTime = 0;
		play();
	}

	public void play() {
		mPlaying = true;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPlaying);
	}

	public void pause() {
		mPlaying = false;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerPaused);
	}

	public void stop() {
		mPlaying = false;
		EventHandler.getInstance().callback(EventHandler.MediaPlayerStopped);
	}

	public boolean isPlaying() {
		return mPlaying;
	}

	public void setTime(long time) {
		mTime = time;
	}

	public long getTime() {
		return mTime;
	}

	public long getLength() {
		return 0;
	}

	public void setIomx(boolean iomx) {
		mIomx = iomx;
	}

	public boolean useIomx() {
		return mIomx;
	}

	public void attachSurface(Surface surface, IVideoPlayer player) {
		mSurface = surface;
		mVideoPlayer = player;
	}

	public void detachSurface() {
		mSurface = null;
		mVideoPlayer = null;
	}

	public IVideoPlayer getVideoPlayer() {
		return mVideoPlayer;
	}

	/** Writes a plain black PNG of the given size to path. */
	public boolean takeSnapShot(int num, String path, int width, int height) {
		if (width <= 0 || height <= 0) {
			return false;
		}
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			return false;
		}
	}
}
