/*
 * Runs on the UI thread when the tag read finishes for the item still being looked up. It closes
 * the reading dialog, ends the lookup, fills artist, album and genre from the tags and takes the
 * description from the item.
 */
package com.draderen.monstaxalbumoffline;

// Shows the track info dialog once the track info has been retrieved
final class Audio472452TrackInfoCallback implements TrackInfoCallback {
	
	final Audio472452 audio;
	final AudioItem item;

	
	Audio472452TrackInfoCallback(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(AlbumActivity.DIALOG_READING_TRACK_INFO); 
		Audio472452.endTrackInfoLookup(audio);
		audio.infoTitle = item.title;
		// With no track info, artist, album and genre become empty strings rather than null.
		if(trackInfo != null) {
			audio.infoArtist = trackInfo.artist;
			audio.infoAlbum = trackInfo.album;
			audio.infoGenre = trackInfo.genre;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoGenre = "";
		}
		// The comment is always cleared, and every info field is set before showDialog(2).
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio472452.updateTrackInfoText(audio);
		audio.showingTrackInfo = true;
		// Forgets the built dialog, so showDialog calls onCreateDialog with the new text instead
		// of showing the previous track's.
		Audio472452.removeTrackInfoDialog(audio);
		audio.showDialog(AlbumActivity.DIALOG_TRACK_INFO);
	}
}
