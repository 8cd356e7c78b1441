/*
 * Stand-in for the VLC app's Util (the native engine is not to be had here): hands out the one
 * LibVLC.
 */
package org.videolan.vlc;

import android.os.Build;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.LibVlcException;

public class Util {
	/**
	 * Never throws here, while the real one can when the engine fails to start.
	 */
	public static LibVLC getLibVlcInstance() throws LibVlcException {
		return LibVLC.getInstance();
	}

	public static boolean isGingerbreadOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}
}
