/*
 * Stand-in for the VLC engine's IVideoPlayer (the native engine is not to be had here): the
 * callback through which LibVLC reports the decoded video size.
 */
package org.videolan.libvlc;

public interface IVideoPlayer {
	void setSurfaceSize(int width, int height, int visible_width, int visible_height, int sar_num, int sar_den);
}
