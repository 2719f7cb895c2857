/*
 * Ties the album screen to Audio472457_PlaylistManager's static current playlist, with the action
 * prefix from getPrefix() and the extras prefix as literal text. The track fields feed
 * updateTrackInfoText, which turns them into dialog 2's title and lines. downloadError is the
 * message onDownloadComplete passes to showDownloadResult when a download ends without a path.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472457, with its playlist manager Audio472457_PlaylistManager.
 */
public class Audio472457 extends AlbumActivity {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackComment;
	String trackPath;
	boolean trackInfoShown;
	// The message of the last download that failed
	String downloadError;

	public Audio472457() {
		// The album key Audio472457 names the files Audio472457.playlist and Audio472457.cache.
		super("Audio472457", R.string.album_472457, R.drawable.cover_472457,
				new int[] {R.array.files_472457, R.array.titles_472457, R.array.descriptions_472457, R.array.types_472457},
				Audio472457_PlaylistManager.class, Audio472457_PlaylistManager.getPrefix(), "com.draderen.monstaxalbumoffline.PlaylistManager.extra.");
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472457_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472457_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(AudioItem item) {
		return new AudioDownloadListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new AudioTrackInfoCallback(this, item);
	}

	@Override
	Runnable createTrackInfoFallback(AudioItem item) {
		return new AudioInfoFallback(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new AudioTrackInfoError(this);
	}

	static void onDownloadComplete(Audio472457 audio, AudioItem item, DownloadResult result) {
		audio.showDownloadResult(result, audio.downloadError);
	}

	static void updateTrackInfoText(Audio472457 audio) {
		// The argument order fixes the order of the lines: artist, album, year, comment, path,
		// each dropped when empty.
		audio.setTrackInfoText(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackYear, audio.trackComment, audio.trackPath);
	}
}
