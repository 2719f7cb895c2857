/*
 * Ties the album screen to Audio472459_PlaylistManager's static current playlist, with the action
 * prefix from getPackagePrefix() and the extras prefix as literal text. The track fields feed
 * updateTrackInfoText, which turns them into dialog 2's title and lines. downloadPath is the
 * message onDownloadComplete passes to showDownloadResult when a download ends without a path.
 */
package com.draderen.monstaxalbumoffline;

import android.content.Intent;

/**
 * The screen of album 472459, with its playlist manager Audio472459_PlaylistManager.
 */
public class Audio472459 extends AlbumActivity {
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackGenre;
	String trackComment;
	String trackFilename;
	boolean trackInfoReady;
	// The message of the last download that failed
	String downloadPath;

	public Audio472459() {
		// The album key Audio472459 names the files Audio472459.playlist and Audio472459.cache.
		super("Audio472459", R.string.album_472459, R.drawable.cover_472459,
				new int[] {R.array.files_472459, R.array.titles_472459, R.array.descriptions_472459, R.array.types_472459},
				Audio472459_PlaylistManager.class, Audio472459_PlaylistManager.getPackagePrefix(), "com.example.monstaxalbumoffline.PlaylistManager.extra.");
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audio472459_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Playlist getPlaylist() {
		return Audio472459_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setPlaylist(Playlist playlist) {
		Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	Downloader.DownloadListener createDownloadListener(AudioItem item) {
		return new Audio472459DownloadListener(this, item);
	}

	@Override
	TrackInfoCallback createTrackInfoCallback(AudioItem item) {
		return new Audio472459TrackInfoCallback(this, item);
	}

	@Override
	Runnable createTrackInfoFallback(AudioItem item) {
		return new Audio472459InfoFallback(this, item);
	}

	@Override
	Runnable createTrackInfoError() {
		return new Audio472459TrackInfoError(this);
	}

	static void onDownloadComplete(Audio472459 audio, AudioItem item, DownloadResult result) {
		audio.showDownloadResult(result, audio.downloadPath);
	}

	static void updateTrackInfoText(Audio472459 audio) {
		// The argument order fixes the order of the lines: artist, album, genre, comment, file
		// name, each dropped when empty.
		audio.setTrackInfoText(audio.trackTitle, audio.trackArtist, audio.trackAlbum, audio.trackGenre, audio.trackComment, audio.trackFilename);
	}
}
