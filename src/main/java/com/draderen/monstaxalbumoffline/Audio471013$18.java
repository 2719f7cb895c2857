package com.draderen.monstaxalbumoffline;

// Shows the track info dialog without retrieved track info
final class Audio471013$18 implements Runnable {
	
	final Audio471013 audio;
	final AudioItem item;

	
	Audio471013$18(Audio471013 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		audio.removeDialog(3); 
		Audio471013.access$5300(audio);
		Audio471013.access$5500(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoGenre = "";
		audio.infoComment = "";
		audio.infoDescription = item.description;
		Audio471013.access$5100(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
