/*
 * Runs on the UI thread when the long-pressed track has no cached file: it closes the reading
 * dialog, ends any pending lookup so its result is dropped, forgets the old dialog 2 and shows a
 * new one with only title and description.
 */
package com.draderen.monstaxalbumoffline;

// Shows the track info dialog without retrieved track info
final class Audio472452InfoFallback implements Runnable {
	
	final Audio472452 audio;
	final AudioItem item;

	
	Audio472452InfoFallback(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO); 
		Audio472452.endTrackInfoLookup(audio);
		Audio472452.removeTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio472452.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
}
