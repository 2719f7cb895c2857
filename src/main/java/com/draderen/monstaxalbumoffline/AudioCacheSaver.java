/*
 * IntentService that writes a map registered in AudioCacheService back to its file and reports
 * SAVED or ERROR by local broadcast. It enters the foreground in onCreate, before any intent is
 * handled. save and createNotification are static, so AudioCacheUpdater reuses them for its own
 * write and notification.
 */
package com.draderen.monstaxalbumoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's
 * files, and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {
	private static final String EXTRA_FILENAME = "com.draderen.monstaxalbumoffline.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// AudioCacheUpdater shows the same notification under a different id.
		startForeground(R.id.audio_cache_saver_notification, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		// A file name with no registered map is reported as ERROR, and the file is left untouched.
		if (map != null) {
			try {
				save(this, filename, map);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.draderen.monstaxalbumoffline.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	static void save(Context context, String filename, AudioCacheMap map) throws IOException {
		// MODE_PRIVATE truncates and replaces the file, and the stream is closed even when write
		// throws.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
			map.write(out);
		}
	}

	// The notification that a service started with startForegroundService shows while it works
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.build();
	}
}
