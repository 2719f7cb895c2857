package com.draderen.monstaxalbumoffline;

// Shows the track info dialog once the track info has been retrieved
final class Audio472452$17 implements TrackInfoCallback {
	
	final Audio472452 audio;
	final AudioItem item;

	
	Audio472452$17(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3); 
		Audio472452.access$5300(audio);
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
		Audio472452.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio472452.access$5500(audio);
		audio.showDialog(2);
	}
}
