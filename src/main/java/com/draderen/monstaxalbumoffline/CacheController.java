/*
 * Lists the operations on the audio cache: choosing and merging cache files, queueing, starting
 * and cancelling downloads, and reading or changing a single item by key.
 */
package com.draderen.monstaxalbumoffline;

import android.app.PendingIntent;

/**
 * What clients of AudioCacheService call through its binder.
 */
public interface CacheController {
	void selectCache(String key);

	void mergeCache(String key);

	boolean enqueueDownload(String key);

	void cancelDownload(String key);

	boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent onComplete);

	void setItemStatus(String key, CacheItem.Status status);

	void setItemProgress(String key, int progress);

	void setItemFlag(String key, boolean flag);

	boolean deleteItem(String key);

	CacheItem getItem(String key);

	boolean isItemAvailable(String key);

	boolean isItemCached(String key);

	String getItemPath(String key);
}
