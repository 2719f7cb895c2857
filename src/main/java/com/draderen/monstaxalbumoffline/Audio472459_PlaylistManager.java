/*
 * Runs playlist work on a background queue: load intents read a saved playlist file and check its
 * age, expand intents build a fuller playlist from string-array resources, and save intents write
 * the current playlist to a file. Progress is recorded as a PlaylistStatus both in the instance
 * and in private SharedPreferences, which the static query methods read so other components can
 * learn the state without binding. Results go out as local broadcasts and as calls to
 * AudioService. The static currentPlaylist carries a playlist from a load or expansion into later
 * expand and save requests. A cancel intent is caught in onStartCommand, before queuing, and flags
 * the running PlaylistFile or PlaylistExpander.
 */
package com.draderen.monstaxalbumoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.draderen.monstaxalbumoffline.Playlist.PlaylistExpander;
import com.draderen.monstaxalbumoffline.Playlist.PlaylistFile;
import com.draderen.monstaxalbumoffline.Playlist.PlaylistFile.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles one intent at a time on a single worker thread, so load, expand
 * and save never overlap within one instance, while onStartCommand and onDestroy run on the main
 * thread.
 */
public class Audio472459_PlaylistManager extends IntentService {
    /**
     * Action names share the prefix from getPackagePrefix, while the extras below use their own
     * literal prefix, so intents must be built with these same constants to match.
     */
    private static final String ACTION_CANCEL = Audio472459_PlaylistManager.getPackagePrefix() + "action.CANCEL";
    private static final String ACTION_LOAD = Audio472459_PlaylistManager.getPackagePrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = Audio472459_PlaylistManager.getPackagePrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = Audio472459_PlaylistManager.getPackagePrefix() + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = Audio472459_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = Audio472459_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = Audio472459_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = Audio472459_PlaylistManager.getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = Audio472459_PlaylistManager.getPackagePrefix() + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.example.monstaxalbumoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.monstaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.monstaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.monstaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.monstaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.monstaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.example.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.example.monstaxalbumoffline.PlaylistManager.extra.STATUS";
    /**
     * The status is stored under this key, as the enum constant's name, in the private preferences
     * file named below.
     */
    private static final String SHARED_PREF_STATUS = "STATUS";
    private static final String SHARED_PREF_NAME = "com.example.monstaxalbumoffline.Audio472459.PlaylistManager";
    /**
     * Static, so it outlives one service instance; loads, expansions and setCurrentPlaylist set
     * it, and it is the input to expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy on the main thread read these fields and set
     * cancel flags, while onHandleIntent on the worker thread replaces them.
     */
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true only by a cancel intent and never cleared in this class, so after a cancel every
     * later load or expand handled by the same instance reports as cancelled.
     */
    private volatile boolean cancelled;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name must match a
     * PlaylistStatus constant, since valueOf throws IllegalArgumentException on any other string.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(Audio472459_PlaylistManager.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(Audio472459_PlaylistManager.SHARED_PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(
                        Audio472459_PlaylistManager.SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPackagePrefix() {
        return "com.example.monstaxalbumoffline.Audio472459.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
     * report true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio472459_PlaylistManager.ACTION_LOAD,
                null, context,
                Audio472459_PlaylistManager.class);
        intent.putExtra(Audio472459_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 switches the age check off in loadPlaylist, so a file of any age is read;
        // the one-day default in onHandleIntent applies only when this extra is absent.
        intent.putExtra(Audio472459_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
        Playlist playlist = null;
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before open, so the age is measured up to the start of the
                // open, not its end.
                long currentMilliSec = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // If open was cancelled or failed, ERROR_LOADING is set and null is returned. The
                // caller reports a cancel as CANCELLED_LOADING instead.
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = currentMilliSec - playlistFile.timestamp;
                    // Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000 ms
                    // before now, the age exceeds the limit and the status becomes STALE with no
                    // playlist; a timestamp after now gives a negative age and is also STALE.
                    if (maxAgeMilliSec <= 0
                            || (age >= 0 && age <= maxAgeMilliSec)) {
                        playlist = playlistFile.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Only a fresh read reaches AudioService; the playlist is also returned so
                        // onHandleIntent can store it and broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // error stays true unless write returns without throwing, so a null playlist, a null or
        // empty filename, or a failed write all end in ERROR_SAVING and an error broadcast.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.write(this, filename);
                    error = false;
                    // SAVED is stored before the broadcast, so a receiver calling getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Set status, and store it in SharedPreferences so it can be read from
     * other components
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(SHARED_PREF_STATUS, status.name());
                // commit returns only after the write, so a getStatus call made right after this
                // method sees the new status.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field at send time, so each caller sets the error status
        // before calling.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast manager is ready for
        // every send.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        /*
         * Cancel a load or an expansion that is still running; a running save
         * is left alone.
         */
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.cancelMode = CancelMode.CANCEL;
        }
        // The expander is cancelled whatever the status, unlike the file above.
        if (expander != null
                && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check so isLoading is true for the whole request;
                // loadPlaylist then replaces it with the outcome.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1 * 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, used only when
                // the extra is absent.
                long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
                    // Cancel is checked first, from the service flag or either worker object, so
                    // it overrides whatever status loadPlaylist stored; the expander checked here
                    // is one left from an earlier expand request.
                    if (Audio472459_PlaylistManager.this.cancelled
                            || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent catchupIntent = new Intent();
                        catchupIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        catchupIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                        catchupIntent.putExtra(EXTRA_STATUS, status.name());
                        catchupIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(catchupIntent);
                    } else {
                        Intent catchupIntent = new Intent();
                        catchupIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        catchupIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared current playlist, which later
                        // expand and save requests use.
                        currentPlaylist = playlist;
                        catchupIntent.putExtra(EXTRA_FILENAME, filename);
                        catchupIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(catchupIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist the last load, expansion or
                // setCurrentPlaylist left; with none, the request ends in ERROR_EXPANDING with no
                // playlist id.
                Playlist expandPlaylist = Audio472459_PlaylistManager.currentPlaylist;
                String expandPlaylistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                if (expandPlaylist != null) {
                    expandPlaylistId = expandPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, since "".equals(null) is false, and
                    // savePlaylist then rejects it with ERROR_SAVING; an empty filename turns
                    // saving off.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A cancel received before this point ends the request without creating an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylist.id);
                        return;
                    } else if (expandPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new PlaylistExpander(expandPlaylist.id, expandPlaylist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.creator = expandPlaylist.creator;
                                expander.description = expandPlaylist.description;
                                expander.title = expandPlaylist.title;
                                expander.info = expandPlaylist.info;
                                // The expander takes the current playlist's id and name plus its
                                // creator, description, title and info, and builds a new playlist
                                // from the four resource arrays.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancel wins even if a
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, whose id the broadcast
                        // carries.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent catchupIntent = new Intent();
                            catchupIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            catchupIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later save
                            // request writes the expanded version.
                            currentPlaylist = playlist;
                            catchupIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(catchupIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving moves the status on from EXPANDED to SAVING and then to SAVED
                            // or ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Audio472459_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread before queuing, because onHandleIntent
            // would only see it after the running request finished.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf ends the service, and onDestroy then repeats the cancel checks on the
                // file and expander.
                stopSelf();
            }
        }
        // The cancel intent still goes to super and is queued; its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
