/*
 * IntentService that streams one HTTP download at a time to a file and reports each stage by local
 * broadcast. Cancelling works by time. onStartCommand runs on the main thread for every start, so
 * a CANCEL records its timestamp in cancelTimes even while onHandleIntent is busy on the worker
 * thread. The download loop checks isCancelled between reads. Every report carries the same
 * FROM_URI, cache file name and TO_PATH, and only DOWNLOADED adds the autoplay extras.
 */
package com.draderen.monstaxalbumoffline;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one download at a time, and broadcasts
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI and
 * AUDIO_CACHE_FILENAME. CANCEL is handled in onStartCommand, so it reaches a running download: it
 * stops every download of FROM_URI that started before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	private static final String ACTION_CANCEL = "com.draderen.monstaxalbumoffline.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.draderen.monstaxalbumoffline.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.draderen.monstaxalbumoffline.extra.";

	// The latest cancel time of each address
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
	private LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A CANCEL without TIMESTAMP uses the current time, which stops every download of that
			// address started up to that moment. A later cancel replaces the stored time.
			cancelTimes.put(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"), intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String from = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		String to = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		long started = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis());
		Intent report = new Intent();
		report.addCategory(Intent.CATEGORY_DEFAULT);
		report.putExtra(EXTRA_PREFIX + "FROM_URI", from);
		report.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
		report.putExtra(EXTRA_PREFIX + "TO_PATH", to);
		// A download queued before a cancel of its address is dropped here, before any connection
		// is made.
		if (isCancelled(from, started)) {
			send(report, "CANCELLED");
			return;
		}
		send(report, "DOWNLOADING");
		File file = new File(to);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
			// Any code but 200 becomes an IOException carrying the code and message; for example,
			// a 404 fails as "404 Not Found".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Parameters after ';' are dropped before the check, so "audio/mpeg; charset=x" is
			// tested as "audio/mpeg". The match is case-sensitive.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}
			long total = connection.getContentLengthLong();
			long progress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[65536];
				// The loop stops at end of stream, when read returns -1, or at a cancel. One
				// PROGRESS goes out per read, and PROGRESS_BYTES is the running total. TOTAL_BYTES
				// is -1 when the server sends no length.
				for (int count = in.read(buffer); count >= 0 && !isCancelled(from, started); count = in.read(buffer)) {
					out.write(buffer, 0, count);
					progress += count;
					send(new Intent(report).putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress).putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total), "PROGRESS");
				}
			}
			// Reached both after a full read and after a cancel mid-stream; in either case a
			// cancel deletes the file written so far.
			if (isCancelled(from, started)) {
				file.delete();
				send(report, "CANCELLED");
				return;
			}
			report.putExtra(EXTRA_PREFIX + "AUTOPLAY", intent.getBooleanExtra(EXTRA_PREFIX + "AUTOPLAY", false));
			report.putExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT", (PendingIntent) intent.getParcelableExtra(EXTRA_PREFIX + "AUTOPLAY_INTENT"));
			send(report, "DOWNLOADED");
		} catch (IOException e) {
			// Any failure, from connecting to writing, deletes the file and sends the exception's
			// message, which may be null.
			file.delete();
			send(new Intent(report).putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage()), "ERROR");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private boolean isCancelled(String from, long started) {
		Long cancelled = cancelTimes.get(from);
		// A cancel time equal to the start counts as cancelled, so with both at 1000 the result is
		// true. An address with no entry is never cancelled.
		return cancelled != null && cancelled >= started;
	}

	// Each broadcast gets its own intent, as LocalBroadcastManager delivers them later
	private void send(Intent report, String broadcast) {
		broadcastManager.sendBroadcast(new Intent(report).setAction(BROADCAST_PREFIX + broadcast));
	}
}
