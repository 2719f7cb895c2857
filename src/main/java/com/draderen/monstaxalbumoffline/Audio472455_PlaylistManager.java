/*
 * Runs playlist load, expand and save requests in turn on the IntentService worker thread,
 * persisting each step's PlaylistStatus in shared preferences so other components can poll it
 * through readStatus and the is* helpers, and reporting results as local broadcasts. LOAD reads a
 * file through Playlist.PlaylistFile, may reject it by age, and keeps the result in the static
 * loadedPlaylist. EXPAND builds a new playlist from four string-array resources on top of that
 * playlist and can save it, while SAVE writes loadedPlaylist to a file. A CANCEL intent is caught
 * in onStartCommand, which sets a flag and cancels the running task so the worker reports a
 * cancelled status.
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

public class Audio472455_PlaylistManager extends IntentService
{
    /**
     * Obtained in onCreate and used for every result broadcast, so receivers must register with
     * LocalBroadcastManager in this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
     * nothing in this class clears it, so it holds for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Held in a field so the main thread can cancel an expansion in progress from onStartCommand
     * or onDestroy.
     */
    private volatile com.draderen.monstaxalbumoffline.Playlist.PlaylistExpander expandTask;
    private volatile com.draderen.monstaxalbumoffline.Playlist.PlaylistFile loadTask;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; a later EXPAND or SAVE works on whatever it holds.
     */
    private static Playlist loadedPlaylist;
    private volatile PlaylistStatus status;

    public Audio472455_PlaylistManager()
    {
        super("Audio472455_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit LOAD intent; the 0 maximum age fails the positive-age test in
     * loadPlaylist, so a file loaded this way is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.action.LOAD", null, context, com.draderen.monstaxalbumoffline.Audio472455_PlaylistManager.class);
        intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null on a cancelled or failed open, a stale file, or a read error. A cancelled or
     * failed open sets ERROR_LOADING, which onHandleIntent replaces with CANCELLED_LOADING on a
     * cancel; the other outcomes each set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
		// A new PlaylistFile per load, stored in the field before opening so a cancel arriving
		// during open or read can reach it.
		loadTask = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (loadTask != null)
		{
			try
			{
				long currentTimeMillis = System.currentTimeMillis();
	            loadTask.open(this, filename);
	            if (loadTask.isCancelled() || loadTask.hasFailed())
	            {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            	return playlist;
	            }
	            // Example: a file stamped 2 hours ago with the 24-hour default gives 7,200,000,
	            // below 86,400,000, and loads; one stamped 25 hours ago gives 90,000,000 and is
	            // STALE.
	            long ageMillis = currentTimeMillis - loadTask.timestamp;
	            // A positive maximum age rejects files that are too old or dated in the future
	            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis))
	            {
		        	setStatus(PlaylistStatus.STALE);
		        	return null;
		        }
				// Parsing comes only after the age check, so readPlaylist is never called for a
				// stale file.
				playlist = loadTask.readPlaylist(this);
	            setStatus(PlaylistStatus.FRESH);
	            // AudioService hears of the playlist here, before onHandleIntent stores it in
	            // loadedPlaylist and broadcasts it.
	            AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e1)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
	        }
			catch (IOException e1)
			{
				e1.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so code without a reference to the running service
     * can check progress; a missing key gives UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedpreferences = contextwrapper.getSharedPreferences("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null && sharedpreferences.contains("STATUS"))
            playliststatus = PlaylistStatus.valueOf(sharedpreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return playliststatus;
    }

    /**
     * Actions and broadcasts share this prefix: appending action.LOAD gives the LOAD action
     * string, and broadcast.ERROR gives the error broadcast.
     */
    public static String getActionPrefix()
    {
        return "com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE operate on without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING; on success the
     * status is SAVED and PLAYLIST_SAVED carries the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
        	setStatus(PlaylistStatus.SAVING);
			// Reuses the loadTask field so the cancel paths can see the writer; onDestroy leaves
			// it alone while the status is SAVING.
			loadTask = new Playlist.PlaylistFile(playlist);
			if (loadTask == null)
				return;
			try
			{
					loadTask.write(this, filename);
	            	setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
	                intent.setAction("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
	                intent.addCategory("android.intent.category.DEFAULT");
	                intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
	                broadcastManager.sendBroadcast(intent);
	                return;
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
	    	}
        }
    	setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit blocks until the preferences are written, so the stored value matches the field
     * before the next step runs.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedpreferences = getSharedPreferences("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedpreferences != null)
        {
            android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn the failed stage from the STATUS extra, so callers set the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextwrapper)
    {
        return readStatus(contextwrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.LOADING || playliststatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextwrapper)
    {
        PlaylistStatus playliststatus = readStatus(contextwrapper);
        return playliststatus == PlaylistStatus.SAVING || playliststatus == PlaylistStatus.EXPANDING;
    }

    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled; the service lifecycle calls onCreate before
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy()
    {
        // A running read or write is flagged to cancel unless the status is SAVING, in which case
        // the save is left running.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isReading() || loadTask.isWriting()))
            loadTask.cancelMode = com.draderen.monstaxalbumoffline.Playlist.PlaylistFile.CancelMode.CANCEL;
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning()))
            expandTask.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time; each LOAD, EXPAND and SAVE path ends with a
     * status and a broadcast, while a null intent or any other action, CANCEL included, does
     * nothing here.
     */
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.action.LOAD".equals(action))
            {
                // Set first, so isLoading reports true while the file is being opened and read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 24 hours, 86,400,000 ms; createLoadIntent passes
                // 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename))
                {
                    com.draderen.monstaxalbumoffline.Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check runs before the result is examined, so a cancel replaces
                    // even FRESH with CANCELLED_LOADING and no PLAYLIST_LOADED is sent.
                    if (cancelled || loadTask != null && loadTask.isCancelled() || expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory("android.intent.category.DEFAULT");
                            // loadedPlaylist changes only on success, so a failed or stale load
                            // keeps the previous playlist.
                            loadedPlaylist = playlist;
                            loadedIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
                            loadedIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                        // Status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                        return;
                    }
                } else
                {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
                    return;
                }
            } else
            if ("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local once, so this run uses one playlist even if loadedPlaylist
                // is replaced meanwhile.
                Playlist current = loadedPlaylist;
                if (current != null)
                {
                    String playlistId = current.id;
                    int filesResId = intent.getIntExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String saveFilename = intent.getStringExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME");
                    boolean saveAfterExpanding;
                    Playlist expanded;
                    // Saving needs the flag and a filename that is not empty; a missing filename
                    // is null, passes this test, and savePlaylist then ends with ERROR_SAVING.
                    if (!"".equals(saveFilename) && intent.getBooleanExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                        saveAfterExpanding = true;
                    else
                        saveAfterExpanding = false;
                    if (cancelled)
                    {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    } else
                    if (current != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            expandTask = new com.draderen.monstaxalbumoffline.Playlist.PlaylistExpander(current.id, current.name);
                            if (expandTask != null)
                            {
                                String files[] = resources.getStringArray(filesResId);
                                String titles[] = resources.getStringArray(titlesResId);
                                String descriptions[] = resources.getStringArray(descriptionsResId);
                                String trackTypes[] = resources.getStringArray(trackTypesResId);
                                // The expander takes id and name from its constructor and the
                                // remaining metadata here, all from the loaded playlist.
                                expandTask.author = current.author;
                                expandTask.artwork = current.artwork;
                                expandTask.description = current.description;
                                expandTask.genre = current.genre;
                                expanded = expandTask.expand(files, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expanded = null;
                            }
                        } else
                        {
                            expanded = null;
                        }
                    } else
                    {
                        expanded = null;
                    }
                    // Checked after building, so a cancel during expansion wins over a finished
                    // result and loadedPlaylist stays unchanged.
                    if (expandTask != null && expandTask.isCancelled())
                    {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded != null)
                    {
                    	// AudioService is told first, then loadedPlaylist is replaced and
                    	// PLAYLIST_EXPANDED sent; an optional save follows, and its SAVING then
                    	// SAVED or ERROR_SAVING status replaces EXPANDED.
                    	setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            loadedPlaylist = expanded;
                            expandedIntent.putExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expanded, saveFilename);
                    }
                    else 
	                {
                	    setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    return;
                }
                // Reached only when no playlist is loaded; the error broadcast then carries just
                // the STATUS extra.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            if ("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.action.SAVE".equals(action))
            {
                // savePlaylist sets SAVING again itself, and a null loadedPlaylist or filename
                // ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.draderen.monstaxalbumoffline.PlaylistManager.extra.FILENAME"));
                return;
            }
            if ("com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.action.CANCEL".equals(action))
                ;
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancellation is handled here because onHandleIntent runs queued, after the current work
        if (intent != null && "com.draderen.monstaxalbumoffline.Audio472455.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            // The flag covers work not yet started; the two task calls below ask the load, save or
            // expansion already running to stop.
            cancelled = true;
            if (loadTask != null)
                loadTask.cancelMode = com.draderen.monstaxalbumoffline.Playlist.PlaylistFile.CancelMode.CANCEL;
            if (expandTask != null)
                expandTask.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
}
