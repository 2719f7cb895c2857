/*
 * Immutable pair handed to DownloadListener.onDownloadComplete; Downloader sets key to the item's
 * path.
 */
package com.draderen.monstaxalbumoffline;

/**
 * The end of a download: the track's address and the path of its file in the cache, which is
 * null when the track could not be had.
 */
public class DownloadResult {
	final String key;
	final String path;

	DownloadResult(String key, String path) {
		this.key = key;
		this.path = path;
	}
}
