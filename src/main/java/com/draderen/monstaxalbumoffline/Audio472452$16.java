package com.draderen.monstaxalbumoffline;

// Receives download results and status updates for a track
final class Audio472452$16 implements Downloader.DownloadListener {
	
	final Audio472452 audio;
	final AudioItem item;

	
	Audio472452$16(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio472452.access$3300(audio, item, result);
	}

	@Override
	public final void onStatusChanged(String path, int status) {
		// Only statuses -3 and -1 record the path, and every other status is ignored.
		if(status != -3 && status != -1) {
			return;
		}
		audio.downloadPath = path;
	}
}
