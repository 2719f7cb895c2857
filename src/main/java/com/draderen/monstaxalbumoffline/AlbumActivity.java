/*
 * Runs an album screen. onCreate registers a local receiver for the playlist manager's broadcasts,
 * binds AudioCacheService and asks the manager to load "<album>.playlist". A not-loaded broadcast
 * makes the screen send an empty playlist to be expanded from the album's arrays and saved. A
 * loaded or expanded broadcast, and the service connection, redraw the list from the subclass's
 * current playlist and mark the cached tracks. A tap starts a Downloader, while a long press reads
 * the cached file's tags on a pool thread and hands them to the subclass's callback on the UI
 * thread, guarded by lookupItem.
 */
package com.draderen.monstaxalbumoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the six album screens share: the album's cover above its track list, the playlist that the
 * screen's own playlist manager loads, or builds from the album's arrays and saves; a tap
 * downloads a track into the audio cache and a long press shows its tags. Each screen names its
 * manager, its resources and the helpers that take the results.
 */
public abstract class AlbumActivity extends Activity implements ServiceConnection, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
	/**
	 * Ids of the managed dialogs: 3 is the message shown while tags are read and 2 shows the
	 * result; onCreateDialog builds each one, and removeDialog forgets a built one.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_READING_TRACK_INFO = 3;

	/**
	 * Names both per-album stores, the playlist file "<album>.playlist" and the cache
	 * "<album>.cache", for example Audio471013.playlist.
	 */
	private final String album;
	private final int nameId;
	private final int coverId;
	/**
	 * Read by index in expandPlaylist, so it needs at least four entries in the order the
	 * constructor's javadoc gives.
	 */
	private final int[] arrayIds;
	private final Class<?> manager;
	/**
	 * Starts every broadcast action this screen listens for and the expand action, so it must
	 * match what the manager sends.
	 */
	private final String actionPrefix;
	private final String extraPrefix;
	/**
	 * Null until the service connects and again after it disconnects; every read checks for null
	 * first.
	 */
	CacheController cache;
	/**
	 * Holds the rows in adapter order, so a list position indexes straight into it.
	 */
	private final List<AudioItem> tracks = new ArrayList<>();
	private ArrayAdapter<String> adapter;
	// The track whose tags are being read; a result for any other track is dropped
	private AudioItem lookupItem;
	private String dialogTitle;
	private String dialogText;

	/**
	 * Any action other than not-loaded, which the filter limits to loaded or expanded, means the
	 * current playlist is ready to show.
	 */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ((actionPrefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				showTracks();
			}
		}
	};

	/**
	 * arrayIds holds the album's files, titles, descriptions and track types.
	 */
	AlbumActivity(String album, int nameId, int coverId, int[] arrayIds, Class<?> manager, String actionPrefix, String extraPrefix) {
		this.album = album;
		this.nameId = nameId;
		this.coverId = coverId;
		this.arrayIds = arrayIds;
		this.manager = manager;
		this.actionPrefix = actionPrefix;
		this.extraPrefix = extraPrefix;
	}

	abstract Intent createLoadIntent(String filename);

	abstract Playlist getPlaylist();

	abstract void setPlaylist(Playlist playlist);

	abstract Downloader.DownloadListener createDownloadListener(AudioItem item);

	abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

	abstract Runnable createTrackInfoFallback(AudioItem item);

	abstract Runnable createTrackInfoError();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);
		((ImageView) findViewById(R.id.cover)).setImageResource(coverId);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.tracks);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		list.setOnItemLongClickListener(this);
		IntentFilter filter = new IntentFilter(actionPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is started, so the manager's answer is not
		// missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		bindService(new Intent(this, AudioCacheService.class), this, BIND_AUTO_CREATE);
		startService(createLoadIntent(album + ".playlist"));
	}

	@Override
	protected void onDestroy() {
		// Cleared first, so a tag result posted after this point fails its lookupItem check and is
		// dropped.
		lookupItem = null;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(this);
		super.onDestroy();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		cache = (CacheController) ((LocalBinder<?>) service).getService();
		// The album's cache is selected before the redraw; rows built before the connection had no
		// cache to check and so show no offline marks.
		cache.selectCache(album + ".cache");
		showTracks();
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		cache = null;
	}

	// With no saved playlist, a new one is built from the album's arrays and saved for the next start
	private void expandPlaylist() {
		Playlist playlist = new Playlist(album, getString(nameId));
		playlist.title = playlist.name;
		// The empty playlist becomes current before the expand request, and the expanded broadcast
		// later redraws from it through getPlaylist.
		setPlaylist(playlist);
		Intent intent = new Intent(actionPrefix + "action.EXPAND", null, this, manager);
		intent.putExtra(extraPrefix + "FILES_RES_ID", arrayIds[0]);
		intent.putExtra(extraPrefix + "TITLES_RES_ID", arrayIds[1]);
		intent.putExtra(extraPrefix + "DESCRIPTIONS_RES_ID", arrayIds[2]);
		intent.putExtra(extraPrefix + "TRACK_TYPES_RES_ID", arrayIds[3]);
		// This is the same filename onCreate loads, so once it is saved the next start gets a
		// loaded broadcast instead of expanding again.
		intent.putExtra(extraPrefix + "FILENAME", album + ".playlist");
		intent.putExtra(extraPrefix + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks() {
		// Rebuilt from scratch each time, and a null playlist leaves the list empty. Without a
		// connected cache every row is the bare title; otherwise cached tracks use the
		// available_offline format.
		tracks.clear();
		Playlist playlist = getPlaylist();
		if (playlist != null) {
			tracks.addAll(playlist.tracks);
		}
		adapter.clear();
		for (AudioItem track : tracks) {
			adapter.add(cache != null && cache.isItemCached(track.path) ? getString(R.string.available_offline, track.title) : track.title);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem item = tracks.get(position);
		// Each tap gets a new Downloader and a new listener bound to the tapped item.
		new Downloader(this, createDownloadListener(item)).download(item);
	}

	/**
	 * Shows where a download ended: the track marked as available offline, or the message that
	 * the screen kept.
	 */
	void showDownloadResult(DownloadResult result, String message) {
		if (result.path != null) {
			showTracks();
		} else {
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		AudioItem item = tracks.get(position);
		// An empty path stands for no cache or no cached copy, and the fallback then shows the
		// title and text without reading any file.
		String path = cache != null && cache.isItemCached(item.path) ? cache.getItemPath(item.path) : "";
		if (path.isEmpty()) {
			createTrackInfoFallback(item).run();
			return true;
		}
		// Recorded before the read starts, so the checks below can tell whether this lookup is
		// still current.
		lookupItem = item;
		showDialog(DIALOG_READING_TRACK_INFO);
		TrackInfoCallback callback = createTrackInfoCallback(item);
		Runnable error = createTrackInfoError();
		AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(path);
				String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				// This local album is the tag value and hides the field of the same name inside
				// the lambda.
				String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
				String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				TrackInfo info = artist == null && album == null && year == null && genre == null ? null : new TrackInfo(artist, album, year, genre);
				runOnUiThread(() -> {
					// A later long press, the fallback, endTrackInfoLookup or onDestroy replaces
					// or clears lookupItem, so a stale result is dropped here.
					if (lookupItem == item) {
						callback.onTrackInfo(info);
					}
				});
			} catch (RuntimeException e) {
				runOnUiThread(() -> {
					if (lookupItem == item) {
						error.run();
					}
				});
			} finally {
				try {
					// release is declared to throw IOException, which is only printed.
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
		// Returning true consumes the long press, so no tap and download follow it.
		return true;
	}

	/**
	 * Fills dialog 2 from the track info fields just set: the title, then each field that is not
	 * empty on a line of its own.
	 */
	void setTrackInfoText(String title, String... fields) {
		// For example, fields ("A", "", null, "D") give the text "A\nD"; the stored title and text
		// are read only when onCreateDialog builds dialog 2.
		List<String> lines = new ArrayList<>();
		for (String field : fields) {
			if (!TextUtils.isEmpty(field)) {
				lines.add(field);
			}
		}
		dialogTitle = title;
		dialogText = TextUtils.join("\n", lines);
	}

	// Ends the lookup that dialog 3 stood for
	static void endTrackInfoLookup(AlbumActivity activity) {
		activity.lookupItem = null;
	}

	// Forgets dialog 2, so that showDialog(2) builds it afresh from the fields
	static void removeTrackInfoDialog(AlbumActivity activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_READING_TRACK_INFO) {
			return new AlertDialog.Builder(this).setMessage(R.string.reading_track_info).create();
		}
		// Title and text are read only when the dialog is built, and showDialog reuses a built
		// dialog, which is why removeTrackInfoDialog comes before each new showing.
		if (id == DIALOG_TRACK_INFO) {
			return new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(dialogText).setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}
}
