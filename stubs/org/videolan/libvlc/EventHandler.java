/*
 * Stand-in for the VLC engine's EventHandler (the native engine is not to be had here): hands each
 * player event to every registered Handler as a Message whose data holds the int under "event".
 */
package org.videolan.libvlc;

import java.util.ArrayList;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class EventHandler {
	public static final int MediaPlayerPlaying = 1;
	public static final int MediaPlayerPaused = 2;
	public static final int MediaPlayerStopped = 3;
	public static final int MediaPlayerEndReached = 4;
	public static final int MediaPlayerPositionChanged = 5;
	public static final int MediaPlayerEncounteredError = 6;
	public static final int MediaPlayerVout = 7;

	private static EventHandler sInstance;
	private ArrayList<Handler> mHandlers = new ArrayList<Handler>();

	public static synchronized EventHandler getInstance() {
		if (sInstance == null) {
			sInstance = new EventHandler();
		}
		return sInstance;
	}

	public synchronized void addHandler(Handler handler) {
		if (!mHandlers.contains(handler)) {
			mHandlers.add(handler);
		}
	}

	public synchronized void removeHandler(Handler handler) {
		mHandlers.remove(handler);
	}

	/** Posts an event to every handler, as the native player does. */
	public synchronized void callback(int event) {
		for (Handler handler : mHandlers) {
			Bundle b = new Bundle();
			b.putInt("event", event);
			Message msg = Message.obtain(handler);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	}
}
