/*
 * Ties the album screen to Audio472452_PlaylistManager's static current playlist and to this
 * package's listener, fallback, callback and error classes, which write the fields below.
 * updateTrackInfoText turns the six info fields into dialog 2's title and lines.
 * onDownloadComplete passes downloadPath, stored by the listener on a failing status, to
 * showDownloadResult.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472452, with its playlist manager Audio472452_PlaylistManager.
 */
public class Audio472452 extends AlbumActivity {
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean showingTrackInfo;
	// The message of the last download that failed
	String downloadPath;

	public Audio472452() {
		// The extras prefix is given here as literal text, so it must match what
		// Audio472452_PlaylistManager reads.
		super("Audio472452", R.string.album_472452, R.drawable.cover_472452,
				new int[] {R.array.files_472452, R.array.titles_472452, R.array.descriptions_472452, R.array.types_472452},
				Audio472452_PlaylistManager.class, Audio472452_PlaylistManager.getPrefix(), "com.example.monstaxalbumoffline.PlaylistManager.extra.");
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472452_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472452_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(AudioItem item) {
		return new Audio472452DownloadListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472452TrackInfoCallback(this, item);
	}

	@Override
	Runnable createTrackInfoFallback(AudioItem item) {
		return new Audio472452InfoFallback(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472452TrackInfoError(this);
	}

	static void onDownloadComplete(Audio472452 audio, AudioItem item, DownloadResult result) {
		audio.showDownloadResult(result, audio.downloadPath);
	}

	static void updateTrackInfoText(Audio472452 audio) {
		// The argument order fixes the order of the lines: artist, album, genre, comment,
		// description, each dropped when empty.
		audio.setTrackInfoText(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoDescription);
	}
}
