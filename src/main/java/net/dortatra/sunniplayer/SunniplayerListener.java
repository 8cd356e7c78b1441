/*
 * Callbacks reporting playback stop, position change, playing, pause, end and error.
 */
package net.dortatra.sunniplayer;

public interface SunniplayerListener {
	void onPlayerStoped();
	void onPlayerPositionChanged();
	void onPlayerPlaying();
	void onPlayerPaused();
	void onPlayerEndReached();
	void onPlayerEncounteredError();
}
