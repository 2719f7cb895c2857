/*
 * Runs playlist jobs for the app on a worker thread: loading a playlist from a file, expanding the
 * current playlist with string arrays from app resources, and saving it to a file. Each job sets a
 * status that is held in a field and also written to shared preferences, so other components can
 * read it through the static helpers without binding to the service. The loaded or expanded
 * playlist becomes the static current playlist and is handed to AudioService. Results go out as
 * local broadcasts. A CANCEL intent is caught in onStartCommand on the main thread, where it flags
 * and stops whatever job is running.
 */
package com.draderen.monstaxalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio472457_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance and can be read and set through the static
	 * getter and setter by code that never starts the service.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
	 * the main thread to cancel a running read or write.
	 */
	private volatile Playlist.PlaylistFile loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	// This is for sending local broadcasts
	private LocalBroadcastManager broadcastManager = null;

	/**
	 * Set on the main thread by a CANCEL intent and checked by the job running on the worker
	 * thread.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Mirrors the value last written to shared preferences by setStatus, and supplies the STATUS
	 * extra for broadcastError.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio472457_PlaylistManager() {
		super("Audio472457_PlaylistManager");
	}

	/**
	 * Creates an intent that starts this service to load the playlist from the
	 * given file, regardless of its age.
	 * 
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist. A LOAD intent without this
		// extra falls back to 24 hours instead.
		Intent intent = new Intent("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.action.LOAD", null,
		    context, com.draderen.monstaxalbumoffline.Audio472457_PlaylistManager.class);
		intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns the playlist only when it was read and counted as fresh. A stale, missing, cancelled
	 * or failed file yields null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if (loader != null) {
			try {
				// The age is measured from the time taken before the file is opened, not after it
				// is read.
				long checkTime = System.currentTimeMillis();

				loader.open(this, filename);

				// On a cancelled or failed read, the status becomes ERROR_LOADING and null is
				// returned; the caller then decides which broadcast to send.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long playlistAge = checkTime - loader.timestamp;

					// Example: with the default 86,400,000 ms, a file stamped 90,000,000 ms before
					// checkTime is stale. A timestamp later than checkTime gives a negative age
					// and is also treated as stale. A max age of 0 or less skips both tests.
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						// Playlist is stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// The status must be FRESH before AudioService is told, so that any status
						// it reads already shows the load as done.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the loaded playlist to AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		// Default status
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(
		    "com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager", Context.MODE_PRIVATE);

		// Without a stored STATUS entry the result stays UNKNOWN. A stored name that matches no
		// enum constant makes valueOf throw IllegalArgumentException.
		if (settings != null && settings.contains("STATUS")) {
			String statusString = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * Matches the front of the action and broadcast names built in this class.
	 */
	public static String getPrefix() {
		return "com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null or empty filename is rejected before any file is touched. On success the status goes
	 * from SAVING to SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// Not much we can do!
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistFile(playlist);

		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast message
				Intent intent = new Intent();
				intent.setAction("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first, so a broadcastError sent right after this call carries the new
		// status.
		status = newStatus;

		// Persist the new status so that it can be read with readStatus().
		SharedPreferences settings = getSharedPreferences(
		    "com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so a readStatus call that follows sees this value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		// Broadcast error
		Intent intent = new Intent();
		intent.setAction("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the status field as it is now, which is why callers set the status before
		// broadcasting.
		intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentManagerStatus = readStatus(context);

		return (currentManagerStatus == PlaylistStatus.LOADING || currentManagerStatus == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentManagerStatus = readStatus(context);

		return (currentManagerStatus == PlaylistStatus.SAVING || currentManagerStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left running while the status is SAVING, so the save is not cut off by
		// shutdown. Reads, and writes under any other status, are told to cancel.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.action.LOAD".equals(action)) {
				// Written before the filename is checked, so readers see LOADING even when the
				// request is rejected at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME");
				final long maxAgeMilliSecs = intent.getLongExtra(
				    "com.draderen.monstaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
				    (24 * 60 * 60 * 1000));
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

					// Cancellation wins over the result: a playlist that loaded is still reported
					// as CANCELLED_LOADING. By then loadPlaylist has already passed it to
					// AudioService.
					if (cancelled
					    || (loader != null && loader.isCancelled())
					    || (expander != null && expander.isCancelled())) {
						// Interrupted - assume error
						setStatus(PlaylistStatus.CANCELLED_LOADING);

						// Broadcast error
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Broadcast message
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Save new playlist as current playlist
								currentPlaylist = playlist;

								// Broadcast message
								broadcastIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

						} else {
							// Covers STALE, NOT_FOUND and ERROR_LOADING. The STATUS extra lets
							// receivers tell these apart.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Broadcast message
							broadcastIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);

					// Broadcast error
					broadcastError(filename, null);
				}
			} else if ("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.action.EXPAND".equals(action)) {
				// Cannot expand if not loaded first - this state
				// is just for expanding a playlist that's already
				// been loaded
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Expansion starts from the current playlist. Without one it ends as
				// ERROR_EXPANDING with no file or playlist id in the broadcast.
				Playlist oldPlaylist = currentPlaylist;

				if (oldPlaylist != null) {
					String oldPlaylistId = oldPlaylist.id;

					// Assign resource identifiers for arrays
					int filesResId = intent.getIntExtra(
							"com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);

					int titlesResId = intent.getIntExtra(
							"com.draderen.monstaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);

					int descriptionsResId = intent.getIntExtra(
							"com.draderen.monstaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					int trackTypesResId = intent.getIntExtra(
							"com.draderen.monstaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					boolean saveAfterExpanding = false;

					// Get name of file can save to, could be ""
					final String saveFilename = intent.getStringExtra(
							"com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME");

					// A null filename also passes this test, so the flag is read. savePlaylist
					// then rejects the null name with ERROR_SAVING.
					if (!"".equals(saveFilename)) {
						saveAfterExpanding = intent.getBooleanExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// This catches a CANCEL that arrived before the resource arrays are read. It
					// broadcasts the old playlist's id and returns without touching the current
					// playlist.
					if (cancelled) {
						// Interrupted - assume error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						// Expand playlist using parameters passed in to intent

						if (oldPlaylist != null) {
							Resources resources = getResources();

							if (resources != null) {
								expander = new Playlist.PlaylistExpander(
										oldPlaylist.id, oldPlaylist.name);

								if (expander != null) {
									// Load string arrays from resources
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The new playlist takes these fields from the old one, while
									// its tracks come only from the resource arrays.
									expander.description = oldPlaylist.description;
									expander.settings = oldPlaylist.settings;
									expander.category = oldPlaylist.category;
									expander.flags = oldPlaylist.flags;

									// Expand and build the new playlist
									playlist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards the
					// result and the current playlist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						// Interrupted - assume error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						// Broadcast error
						broadcastError(null, oldPlaylistId);
					} else {
						// Expansion successful!
						if (playlist != null) {
							// Order on success: status EXPANDED, AudioService is told, the current
							// playlist is replaced, PLAYLIST_EXPANDED goes out, then the save runs
							// if it was asked for. A save leaves the final status at SAVED or
							// ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);

							// Hand the playlist to AudioService
							AudioService.onPlaylistExpanded(playlist);

							// Broadcast message
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Switch to new playlist
								currentPlaylist = playlist;

								// Broadcast message
								broadcastIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}

							// Save new playlist
							if (saveAfterExpanding) {
								savePlaylist(playlist, saveFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);

							// Broadcast error
							broadcastError(null, oldPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					// Broadcast error
					broadcastError(null, null);
				}
			} else if ("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever the current playlist is. A null playlist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.action.CANCEL".equals(action)) {
				// Nothing to do here, cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker
		// thread. So cancellation is signalled here instead of waiting in the queue behind the
		// running job.
		if (intent != null && "com.draderen.monstaxalbumoffline.Audio472457.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Signal to onHandleIntent() that action was cancelled
			cancelled = true;

			// Stop any long-running tasks we know of and be ready to shut down
			if (loader != null) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
