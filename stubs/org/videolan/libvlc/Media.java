/*
 * Stand-in for the VLC engine's Media (the native engine is not to be had here): one item of the
 * media list, which only keeps its location.
 */
package org.videolan.libvlc;

public class Media {
	private String mLocation;

	public Media(LibVLC libVLC, String location) {
		mLocation = location;
	}

	public String getLocation() {
		return mLocation;
	}
}
