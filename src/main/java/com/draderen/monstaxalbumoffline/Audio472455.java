/*
 * Ties the album screen to Audio472455_PlaylistManager's static loaded playlist and to this
 * package's listener, fallback, callback and error classes, which write the track fields below.
 * updateTrackInfoText turns the six track fields into dialog 2's title and lines.
 * onDownloadComplete passes lastErrorMessage, stored by the listener on a failing status, to
 * showDownloadResult.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472455, with its playlist manager Audio472455_PlaylistManager.
 */
public class Audio472455 extends AlbumActivity {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackFileName;
	boolean trackInfoDialogOpen;
	// The message of the last download that failed
	String lastErrorMessage;

	public Audio472455() {
		// The extras prefix is given here as literal text, while the action prefix comes from the
		// manager.
		super("Audio472455", R.string.album_472455, R.drawable.cover_472455,
				new int[] {R.array.files_472455, R.array.titles_472455, R.array.descriptions_472455, R.array.types_472455},
				Audio472455_PlaylistManager.class, Audio472455_PlaylistManager.getActionPrefix(), "com.draderen.monstaxalbumoffline.PlaylistManager.extra.");
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472455_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472455_PlaylistManager.getLoadedPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(AudioItem item) {
		return new Audio472455DownloadListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472455TrackInfoCallback(this, item);
	}

	@Override
	Runnable createTrackInfoFallback(AudioItem item) {
		return new Audio472455InfoFallback(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472455TrackInfoError(this);
	}

	static void onDownloadComplete(Audio472455 audio, AudioItem item, DownloadResult result) {
		audio.showDownloadResult(result, audio.lastErrorMessage);
	}

	static void updateTrackInfoText(Audio472455 audio) {
		// The argument order fixes the order of the lines: artist, album, year, comment, file
		// name, each dropped when empty.
		audio.setTrackInfoText(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackFileName);
	}
}
