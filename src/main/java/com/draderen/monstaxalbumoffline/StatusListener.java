/*
 * Callback receiving an item key and its new cache status on each change.
 */
package com.draderen.monstaxalbumoffline;

/**
 * Told of each status an audio cache item is given.
 */
public interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
