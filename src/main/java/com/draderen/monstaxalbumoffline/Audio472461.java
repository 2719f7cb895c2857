/*
 * Configures the album screen for album 472461 and connects AlbumActivity's hooks to helpers for
 * this album. Playlist calls go to the static current playlist of Audio472461_PlaylistManager, and
 * each factory returns a callback that holds this screen. Those callbacks write the info fields
 * and showTrackInfo, then call updateTrackInfoText, which passes all six fields to
 * setTrackInfoText. The download listener stores errorMessage, and onDownloadComplete passes it on
 * with the result.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472461, with its playlist manager Audio472461_PlaylistManager.
 */
public class Audio472461 extends AlbumActivity {
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoPath;
	boolean showTrackInfo;
	// The message of the last download that failed
	String errorMessage;

	public Audio472461() {
		// The resource array ids go in the order files, titles, descriptions, types.
		super("Audio472461", R.string.album_472461, R.drawable.cover_472461,
				new int[] {R.array.files_472461, R.array.titles_472461, R.array.descriptions_472461, R.array.types_472461},
				Audio472461_PlaylistManager.class, Audio472461_PlaylistManager.getActionPrefix(), "com.example.monstaxalbumoffline.PlaylistManager.extra.");
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472461_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472461_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(AudioItem item) {
		return new Audio472461DownloadListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472461TrackInfoCallback(this, item);
	}

	@Override
	Runnable createTrackInfoFallback(AudioItem item) {
		return new Audio472461InfoFallback(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472461TrackInfoError(this);
	}

	static void onDownloadComplete(Audio472461 audio, AudioItem item, DownloadResult result) {
		audio.showDownloadResult(result, audio.errorMessage);
	}

	static void updateTrackInfoText(Audio472461 audio) {
		audio.setTrackInfoText(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoPath);
	}
}
