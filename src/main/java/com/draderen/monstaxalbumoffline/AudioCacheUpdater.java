/*
 * IntentService that records a finished download in a cache file other than the current one and
 * saves that file. It prefers the map registered in AudioCacheService under that name; failing
 * that it reads the file, and failing that it starts an empty map. It then marks the key and
 * writes the whole map with AudioCacheSaver.save. The broadcast starts as ERROR and switches to
 * SAVED only after the save succeeds, so an IOException at any step reports ERROR with the key.
 */
package com.draderen.monstaxalbumoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a download into an audio cache file that is not the current one. SET_DOWNLOADED marks
 * KEY as cached and downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, saves that file and
 * broadcasts SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY. It is started
 * as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String EXTRA_PREFIX = "com.draderen.monstaxalbumoffline.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.draderen.monstaxalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		Intent broadcast = new Intent("com.draderen.monstaxalbumoffline.AudioCacheUpdater.broadcast.ERROR");
		try {
			// A map still registered under the name holds the newest state of that file
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				map = new AudioCacheMap(null);
				try (InputStream in = openFileInput(filename)) {
					map = AudioCacheMap.read(in);
				} catch (FileNotFoundException e) {
					// the download is the file's first item
				}
			}
			// Only the bare name is stored, because AudioCacheMap joins it with its own directory.
			// If the key already named another file that exists, setFileName deletes that file.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			// The status is set last, so a status listener on a registered map finds the name and
			// cached flag already in place.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			AudioCacheSaver.save(this, filename, map);
			broadcast.setAction("com.draderen.monstaxalbumoffline.AudioCacheUpdater.broadcast.SAVED");
			broadcast.putExtra(EXTRA_PREFIX + "PATH", path);
			broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
			broadcast.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
		} catch (IOException e) {
			e.printStackTrace();
		}
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "KEY", key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
