/*
 * Runs on the UI thread when the long-pressed track has no cached file: it closes the reading
 * dialog, ends any pending lookup so its result is dropped, forgets the old dialog 2 and shows a
 * new one with only title and description.
 */
package com.draderen.monstaxalbumoffline;

// Shows the track info dialog without retrieved track info
final class Audio471013InfoFallback implements Runnable {
	
	final Audio471013 audio;
	final AudioItem item;

	
	Audio471013InfoFallback(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO); 
		Audio471013.endTrackInfoLookup(audio);
		Audio471013.removeTrackInfoDialog(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio471013.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
}
