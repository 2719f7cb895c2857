/*
 * Both handlers just replace the static playlist, which is volatile, so a reader on another thread
 * sees the latest one.
 */
package com.draderen.monstaxalbumoffline;

/**
 * Keeps the playlist that a playlist manager last handed over, for playback.
 */
public class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
