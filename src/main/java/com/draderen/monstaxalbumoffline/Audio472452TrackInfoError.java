/*
 * Runs on the UI thread when reading the tags threw a RuntimeException for the item still being
 * looked up.
 */
package com.draderen.monstaxalbumoffline;

import android.widget.Toast;

// Reports that the track info could not be retrieved
final class Audio472452TrackInfoError implements Runnable {
	
	final Audio472452 audio;

	
	Audio472452TrackInfoError(Audio472452 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed before the long toast, and no info fields change.
		audio.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
