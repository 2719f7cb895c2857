/*
 * Mutable record read and written across threads. Each field is volatile, so a write on one thread
 * is seen on others, though the fields change one at a time.
 */
package com.draderen.monstaxalbumoffline;

/**
 * What the audio cache knows of one track: its download status and progress, whether its file is
 * cached and the file's name in the cache directory.
 */
public class CacheItem {
	public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

	volatile Status status = Status.READY;
	volatile boolean cached;
	volatile int progress;
	volatile String fileName = "";

	static CacheItem empty() {
		return new CacheItem();
	}
}
