/*
 * Hands each completed download, with its bound item, to Audio472452.onDownloadComplete, and keeps
 * the path argument of a failing status in the screen's downloadPath, which the failed result's
 * toast shows; a later failure overwrites it.
 */
package com.draderen.monstaxalbumoffline;

// Receives download results and status updates for a track
final class Audio472452DownloadListener implements Downloader.DownloadListener {
	
	final Audio472452 audio;
	final AudioItem item;

	
	Audio472452DownloadListener(Audio472452 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(DownloadResult result) {
		Audio472452.onDownloadComplete(audio, item, result);
	}

	@Override
	public final void onStatusChanged(String path, int status) {
		// Only statuses -3 and -1 record the path, and every other status is ignored.
		if(status != Downloader.STATUS_NO_NETWORK && status != Downloader.STATUS_FAILED) {
			return;
		}
		audio.downloadPath = path;
	}
}
