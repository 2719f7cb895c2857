/*
 * Ties the album screen to Audio471013_PlaylistManager's static current playlist and to this
 * package's listener, fallback, callback and error classes, which write the fields below.
 * updateTrackInfoText turns the six info fields into dialog 2's title and lines.
 * onDownloadComplete passes downloadPath, stored by the listener on a failing status, to
 * showDownloadResult.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Intent;

/**
 * The screen of album 471013, with its playlist manager Audio471013_PlaylistManager.
 */
public class Audio471013 extends AlbumActivity {
	String infoTitle;
	String infoArtist;
	String infoAlbum;
	String infoGenre;
	String infoComment;
	String infoDescription;
	boolean showingTrackInfo;
	// The message of the last download that failed
	String downloadPath;

	public Audio471013() {
		// The album key Audio471013 names the files Audio471013.playlist and Audio471013.cache.
		super("Audio471013", R.string.album_471013, R.drawable.cover_471013,
				new int[] {R.array.files_471013, R.array.titles_471013, R.array.descriptions_471013, R.array.types_471013},
				Audio471013_PlaylistManager.class, Audio471013_PlaylistManager.getActionPrefix(), Audio471013_PlaylistManager.EXTRA_PREFIX);
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio471013_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio471013_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(AudioItem item) {
		return new Audio471013DownloadListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio471013TrackInfoCallback(this, item);
	}

	@Override
	Runnable createTrackInfoFallback(AudioItem item) {
		return new Audio471013InfoFallback(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio471013TrackInfoError(this);
	}

	static void onDownloadComplete(Audio471013 audio, AudioItem item, DownloadResult result) {
		audio.showDownloadResult(result, audio.downloadPath);
	}

	static void updateTrackInfoText(Audio471013 audio) {
		// The argument order fixes the order of the lines: artist, album, genre, comment,
		// description, each dropped when empty.
		audio.setTrackInfoText(audio.infoTitle, audio.infoArtist, audio.infoAlbum, audio.infoGenre, audio.infoComment, audio.infoDescription);
	}
}
