/*
 * One-shot receiver. download stores the item, registers itself for AudioCacheService's local
 * broadcasts and starts the service with the track's address. onReceive matches broadcasts to that
 * address and ends in complete, which unregisters before it tells the listener. With no network it
 * reports STATUS_NO_NETWORK and a null path at once, without registering.
 */
package com.draderen.monstaxalbumoffline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Asks AudioCacheService for a track and tells the listener how it goes: onStatusChanged on the
 * way, with a negative code when the track cannot be had, then onDownloadComplete.
 */
public class Downloader extends BroadcastReceiver {
	interface DownloadListener {
		void onDownloadComplete(DownloadResult result);

		void onStatusChanged(String message, int code);
	}

	static final int STATUS_DOWNLOADING = 1;
	static final int STATUS_FAILED = -1;
	static final int STATUS_NO_NETWORK = -3;

	private static final String BROADCAST_PREFIX = "com.draderen.monstaxalbumoffline.AudioCache.broadcast.";
	private static final String EXTRA_PREFIX = "com.draderen.monstaxalbumoffline.extra.";

	private final Context context;
	private final DownloadListener listener;
	private AudioItem item;

	Downloader(Context context, DownloadListener listener) {
		this.context = context;
		this.listener = listener;
	}

	void download(AudioItem item) {
		// The item is stored before registration, so onReceive always has it.
		this.item = item;
		if (!NetworkUtils.isAvailable()) {
			listener.onStatusChanged(context.getString(R.string.no_network), STATUS_NO_NETWORK);
			// Status comes before completion on both failure paths, so a listener can record the
			// message before it handles the result.
			listener.onDownloadComplete(new DownloadResult(item.path, null));
			return;
		}
		IntentFilter filter = new IntentFilter(BROADCAST_PREFIX + "DOWNLOADED");
		filter.addAction(BROADCAST_PREFIX + "ALREADY_IN_CACHE");
		filter.addAction(BROADCAST_PREFIX + "STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
		// DOWNLOADED and ALREADY_IN_CACHE answer with the same FROM_URI and the file's TO_PATH,
		// while STATUS_CHANGE names the item in FILE.
		Intent intent = new Intent("com.draderen.monstaxalbumoffline.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
		intent.putExtra(EXTRA_PREFIX + "FROM_URI", item.path);
		context.startService(intent);
	}

	@Override
	public void onReceive(Context c, Intent intent) {
		if (!(BROADCAST_PREFIX + "STATUS_CHANGE").equals(intent.getAction())) {
			// A broadcast for another address is ignored, and the receiver stays registered.
			if (item.path.equals(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"))) {
				complete(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
			}
			return;
		}
		if (!item.path.equals(intent.getStringExtra(EXTRA_PREFIX + "FILE"))) {
			return;
		}
		String status = intent.getStringExtra(EXTRA_PREFIX + "STATUS");
		// Every status other than DOWNLOADING, ERROR and CANCELLED is ignored here, as is a
		// missing one.
		if (CacheItem.Status.DOWNLOADING.name().equals(status)) {
			listener.onStatusChanged(item.title, STATUS_DOWNLOADING);
		} else if (CacheItem.Status.ERROR.name().equals(status) || CacheItem.Status.CANCELLED.name().equals(status)) {
			// The string resource takes the item's title as its format argument.
			listener.onStatusChanged(context.getString(R.string.unable_to_download, item.title), STATUS_FAILED);
			complete(null);
		}
	}

	private void complete(String path) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		listener.onDownloadComplete(new DownloadResult(item.path, path));
	}
}
