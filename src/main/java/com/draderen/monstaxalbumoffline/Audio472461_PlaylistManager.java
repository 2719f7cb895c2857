/*
 * Runs playlist load, expand and save jobs one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action: it calls
 * loadPlaylist or savePlaylist, or builds an expanded playlist from four string-array resources.
 * Results go into the static currentPlaylist, which later EXPAND and SAVE requests read and the
 * static accessors expose. Every step records a PlaylistStatus through setStatus, which keeps it
 * both in a volatile field and in shared preferences, so getStatus and the is* helpers can read it
 * from any context. A cancel arrives on the main thread through onStartCommand, which sets a flag
 * and aborts the active file or expander; the worker then checks those for cancellation.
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
 * onHandleIntent runs on the single worker thread of IntentService, while onCreate, onStartCommand
 * and onDestroy run on the main thread; the volatile fields carry state between the two.
 */
public class Audio472461_PlaylistManager extends IntentService
{
    /**
     * These action strings tell the service to perform a certain function:
     *
     * LOAD
     *     Attempts to load a Playlist from a file previously created during a
     *     call to the SAVE action.
     *
     * EXPAND
     *     Expands the currently loaded Playlist with the tracks
     *     represented by the provided resource IDs.
     *
     * SAVE
     *     Saves the currently loaded Playlist.
     *     The currently loaded Playlist can be expanded via the EXPAND action.
     *
     * CANCEL
     *     Cancels any ongoing load, expand or save.
     *
     */

    /**
     * PlaylistManager will broadcast intents corresponding to these actions whenever
     * playlist LOAD, SAVE and EXPAND events occur.
     *
     * BROADCAST_PLAYLIST_SAVED
     *     Playlist successfully saved.
     *
     * BROADCAST_PLAYLIST_LOADED
     *     Saved Playlist was successfully loaded from file.
     *
     * BROADCAST_PLAYLIST_EXPANDED
     *     Playlist successfully updated with the files, titles, descriptions
     *     and track types from the given resources.
     *
     * BROADCAST_PLAYLIST_NOT_LOADED
     *     Playlist could not be loaded (not found, stale, error while
     *     loading, etc.); the status extra tells why.
     */

    private static final String PACKAGE_NAME =
            "com.example.monstaxalbumoffline.Audio472461.PlaylistManager";

    /**
     * Prefix of the intent extras.
     */
    private static final String EXTRA_PREFIX =
            "com.example.monstaxalbumoffline.PlaylistManager";

    /**
     * In the shown code, only createLoadIntent builds an intent from these action strings; all of
     * them start with the prefix that getActionPrefix returns.
     */
    private static final String ACTION_LOAD =
            PACKAGE_NAME + ".action.LOAD";
    private static final String ACTION_EXPAND =
            PACKAGE_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE =
            PACKAGE_NAME + ".action.SAVE";
    private static final String ACTION_CANCEL =
            PACKAGE_NAME + ".action.CANCEL";

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers in this process get
     * it, and each one carries Intent.CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    /**
     * Sent for failures and cancellations; its status extra holds the status name that was set
     * just before the broadcast.
     */
    public static final String BROADCAST_ERROR =
            PACKAGE_NAME + ".broadcast.ERROR";

    /**
     * File Name for LOAD and SAVE actions.
     */
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";

    /**
     * Max age for LOAD command, a long.
     * Age is calculated based on the time present in the playlist file when
     * it was saved.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";

    /**
     * Playlist status code. Sent to caller via BROADCAST_ERROR and
     * BROADCAST_PLAYLIST_NOT_LOADED intent extra.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Playlist identifier. Can be sent to caller via BROADCAST_ERROR intent extra.
     */
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. It is used only when a LOAD intent has no max-age
     * extra; createLoadIntent puts 0, which turns the age check off.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS =  24 * 60 * 60 * 1000L;  // 24 hrs
    /**
     * Resource ids and options for the EXPAND action.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    /**
     * In-memory copy of the last status. broadcastError and the NOT_LOADED reply read it, so
     * setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by onStartCommand on a CANCEL intent, and read by the worker after loading and
     * before expanding; nothing here sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives one service instance: a LOAD stores it, and a later EXPAND
     * or SAVE reads it even after the service was destroyed and created again.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by load and save, so onStartCommand and onDestroy abort whichever file operation
     * started last.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Expander of the last EXPAND; the LOAD branch also checks whether it was cancelled.
     */
    private volatile Playlist.PlaylistExpander builder;

    /**
     * Returns the playlist, or null with the reason left in status: ERROR_LOADING, STALE or
     * NOT_FOUND.
     */
    private Playlist loadPlaylist(String fileName, long maxAge)
    {
        Playlist playlist = null;
        PlaylistStatus finalStatus;

        loader = new Playlist.PlaylistFile();
        if (loader == null) {
            return playlist;
        }

        try {
            long now = System.currentTimeMillis();
            loader.open(this, fileName);
            // Returns null with ERROR_LOADING, which the caller replaces with CANCELLED_LOADING on
            // a cancel.
            if (loader.isCancelled() || loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist;
            }
            // Example: with maxAge 86,400,000 and a file stamped 90,000,000 ms ago, the result is
            // STALE. A timestamp in the future gives a negative age, which is also STALE. A maxAge
            // of 0 or less skips the check.
            long age = now - loader.timestamp;
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            playlist = loader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the new playlist before the caller stores it and broadcasts
            // it.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        }
        catch (FileNotFoundException nfex) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first to
            // report NOT_FOUND; Java rejects the reverse order.
            finalStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioex) {
            ioex.printStackTrace();
            finalStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(finalStatus);
        return playlist;
    }

    /**
     * Writes plist under name and broadcasts PLAYLIST_SAVED with the name. A null playlist, a null
     * or empty name, or an IOException gives ERROR_SAVING and BROADCAST_ERROR instead.
     */
    private void savePlaylist(Playlist plist, String name)
    {
        if (plist == null || name == null || "".equals(name)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Once loader is replaced, a CANCEL targets this write; onDestroy leaves it alone while
        // status is SAVING.
        loader = new Playlist.PlaylistFile(plist);
        if (loader == null) {
            return;
        }
        try {
            loader.write(this, name);

            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, name);
            broadcastManager.sendBroadcast(intent);
        }
        catch (IOException iox) {
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(name, null);
        }
    }

    private void setStatus(PlaylistStatus stat)
    {
        status = stat;
        // commit() writes synchronously, so getStatus called from another component right
        // afterwards sees this value, not an older one.
        SharedPreferences stats = getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (stats != null) {
            SharedPreferences.Editor editor = stats.edit();
            if (editor != null) {
                editor.putString("STATUS", stat.name());
                editor.commit();   // commit synchronously
            }
        }
    }

    /**
     * Takes the status from the field rather than from a parameter, so each caller sets the status
     * first; a null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    public Audio472461_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super(Audio472461_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();  // always call the superclass
        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While status is SAVING, the active write is left to finish; in any other status, a
        // reading or writing loader is switched to ABORT.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // maxAge falls back to DEFAULT_MAX_AGE_MILLISECS only when the extra is absent.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist plist = loadPlaylist(filename, maxAge);
            // Cancellation wins over the load result: even if a playlist came back, a set flag or
            // a cancelled loader or builder gives CANCELLED_LOADING, and the playlist is not
            // stored.
            if (cancelled
                    || ((loader != null && loader.isCancelled()))
                    || ((builder != null && builder.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            } else if (plist == null) {
                Intent reply = new Intent();
                reply.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                // status still holds the reason set in loadPlaylist, so receivers can tell STALE
                // from NOT_FOUND or ERROR_LOADING.
                reply.putExtra(EXTRA_STATUS, status.name());
                reply.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(reply);
                return;
            }
            if (plist != null) {
                // Successfully loaded playlist from file, now broadcast it
                Intent reply = new Intent();
                reply.setAction(BROADCAST_PLAYLIST_LOADED);
                reply.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is replaced only on success, so a failed load keeps the previous
                // playlist.
                currentPlaylist = plist;
                reply.putExtra(EXTRA_FILENAME, filename);
                reply.putExtra(EXTRA_PLAYLIST_ID, plist.id);
                broadcastManager.sendBroadcast(reply);
            }
        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);

            // Get the current playlist
            Playlist plist = currentPlaylist;
            // EXPAND works only on a playlist already in currentPlaylist, put there by a LOAD, an
            // earlier EXPAND or setCurrentPlaylist.
            if (plist == null) {
                // No playlist to expand!
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return; // nothing to do
            }
            String playlistId = plist.id;

            // A missing resource extra reads as 0 and is passed to getStringArray as it is.
            int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int typeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Example: a null filename with the flag true gives true, because "".equals(null) is
            // false; savePlaylist then reports ERROR_SAVING. An empty filename always gives false.
            boolean saveAfterExp =
                    ! "".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist
            Playlist expanded;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plist.id);
                return;
            } else if (plist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Start building a new PlaylistExpander
                    builder = new Playlist.PlaylistExpander(plist.id, plist.name);
                    if (builder != null) {
                        String[] files = res.getStringArray(fileResId);
                        String[] titles = res.getStringArray(titleResId);
                        String[] descrs = res.getStringArray(descrResId);
                        String[] types = res.getStringArray(typeResId);
                        builder.title = plist.title;
                        builder.artwork = plist.artwork;
                        builder.description = plist.description;
                        builder.category = plist.category;
                        expanded = (builder.expand(files, titles, descrs, types)).build();
                    } else {
                        expanded = null;
                    }
                } else {
                    expanded = null;
                }
            } else {
                expanded = null;
            }
            // A cancelled expander wins over any result, and the playlist is not stored.
            if (builder != null && builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expanded != null) {
                // The playlist was expanded successfully
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist before it replaces currentPlaylist
                // and is broadcast.
                AudioService.onPlaylistExpanded(expanded);
                if (expanded != null) {
                    Intent reply = new Intent();
                    reply.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expanded;
                    reply.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                    broadcastManager.sendBroadcast(reply);
                }

                // The save runs after the EXPANDED broadcast. It moves status on to SAVING and
                // then to SAVED or ERROR_SAVING, each with its own broadcast.
                if (saveAfterExp) {
                    // Save any expansion that we attained
                    savePlaylist(expanded, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    static public String getActionPrefix()
    {
        // The prefix shared by every action and broadcast string, for example to match the names
        // of received actions.
        return PACKAGE_NAME + ".";
    }

    /**
     * Builds an explicit LOAD intent for this service with a max age of 0, so the stored playlist
     * loads whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio472461_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the status persisted by setStatus, so it works without a running service; it returns
     * UNKNOWN when nothing was stored. A stored name that is not a PlaylistStatus constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus stat = PlaylistStatus.UNKNOWN;
        // Last status stored by setStatus()
        SharedPreferences stats =
                context.getSharedPreferences(PACKAGE_NAME, MODE_PRIVATE);
        if (stats != null && stats.contains("STATUS")) {
            String statusName = stats.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            stat = PlaylistStatus.valueOf(statusName);
        }
        return stat;
    }

    /**
     * EXPANDING counts as loading too.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.LOADING
                || stat == PlaylistStatus.EXPANDING)  ?
                true : false;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.EXPANDING) ?
                true : false;
    }

    /**
     * EXPANDING counts as saving too; a save that follows an expansion shows SAVING on its own.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus stat = getStatus(context);
        return (stat == PlaylistStatus.SAVING
                || stat == PlaylistStatus.EXPANDING)  ?
                true : false;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Lets other code set the playlist that EXPAND and SAVE work on, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist plist)
    {
        currentPlaylist = plist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // ABORT on the loader and cancel() on the expander stop the running job; the
                    // worker then sees the cancel through the checks it makes after loading or
                    // expanding.
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.ABORT;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // Stop this service as soon as the current job is over
                stopSelf();
            }
        }

        // The CANCEL intent is still queued here, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

}
