/*
 * Runs playlist work on the IntentService worker thread: LOAD reads a playlist file, EXPAND builds
 * a full playlist from the current one plus four string-array resources named in the intent, and
 * SAVE writes the current playlist to a file. Results go back as local broadcasts that carry
 * filename, playlist id or status extras. The static currentPlaylist holds the playlist that LOAD
 * and EXPAND replace and that SAVE writes. Every status change goes through setStatus, which also
 * commits it to shared preferences so the static getStatus, isLoading, isExpanding and isSaving
 * can read it from any component. CANCEL is handled in onStartCommand on the main thread, without
 * waiting in the work queue.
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

public class Audio472452_PlaylistManager
  extends IntentService
{
  /**
   * Static, so every instance and caller shares it through getCurrentPlaylist. It is replaced only
   * by a successful LOAD or EXPAND, or by setCurrentPlaylist.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Set only in onStartCommand and never cleared, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
   * the main thread.
   */
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile Playlist.PlaylistFile playlistFile = null;
  /**
   * Volatile mirror of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
   * read it to fill their STATUS extra.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio472452_PlaylistManager()
  {
    super("Audio472452_PlaylistManager");
  }

  static Intent createLoadIntent(Context paramContext, String paramFileName)
  {
    // A max age of 0 fails the paramMaxAge > 0 test in loadPlaylist, so a file of any age is
    // accepted. The one-day default in onHandleIntent applies only to intents that lack this
    // extra.
    Intent localIntent = new Intent("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.action.LOAD", null, paramContext, Audio472452_PlaylistManager.class);
    localIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME", paramFileName);
    localIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }

  /**
   * Returns null when the header read is cancelled or fails, or when the file is stale, missing or
   * unreadable. A failed or cancelled header read sets ERROR_LOADING, which the caller replaces
   * with CANCELLED_LOADING on a cancel; every other null case sets its own status.
   */
  private Playlist loadPlaylist(String paramFileName, long paramMaxAge)
  {
    this.playlistFile = new Playlist.PlaylistFile();
    Playlist localPlaylist = null;
    if (this.playlistFile != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // The time is taken before open, so time spent opening the file does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        this.playlistFile.open(this, paramFileName);
        if ((!this.playlistFile.isCancelled()) && (!this.playlistFile.hasFailed()))
        {
          // Example: with now 100000000, timestamp 10000000 and max age 86400000, age is 90000000,
          // which exceeds the limit and yields STALE.
          long age = now - this.playlistFile.timestamp;
          // a positive max age rejects files that are too old or dated in the future
          if ((paramMaxAge > 0L) && ((age < 0L) || (age > paramMaxAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // AudioService is notified here, before onHandleIntent stores the playlist in
          // currentPlaylist and broadcasts PLAYLIST_LOADED.
          localPlaylist = this.playlistFile.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
          return localPlaylist;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }

  static PlaylistStatus getStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = PlaylistStatus.UNKNOWN;
    // valueOf throws if the stored text is not a constant name. Only setStatus writes this key,
    // and it always uses name(), so the value round-trips.
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.example.monstaxalbumoffline.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS")))
      localPlaylistStatus = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return localPlaylistStatus;
  }

  public static String getPrefix()
  {
    return "com.example.monstaxalbumoffline.Audio472452.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }

  private void savePlaylist(Playlist paramPlaylist, String paramFileName)
  {
    // A null playlist, a null filename or an empty filename skips the write and falls through to
    // ERROR_SAVING.
    if ((paramPlaylist != null) && (paramFileName != null) && (!"".equals(paramFileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(paramPlaylist);
      if (this.playlistFile == null)
        return;
      try
      {
        this.playlistFile.write(this, paramFileName);
        setStatus(PlaylistStatus.SAVED);
        Intent localIntent = new Intent();
        localIntent.setAction("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_SAVED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME", paramFileName);
        this.broadcastManager.sendBroadcast(localIntent);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    // Reached on rejected input and on a failed write. The error broadcast carries the filename,
    // but no playlist id.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramFileName, null);
  }

  /**
   * The field is set first, so a caller that broadcasts right after setStatus sends this status
   * even if the preferences write is skipped.
   */
  private void setStatus(PlaylistStatus paramStatus)
  {
    this.status = paramStatus;
    SharedPreferences localSharedPreferences = getSharedPreferences("com.example.monstaxalbumoffline.Audio472452.PlaylistManager", Context.MODE_PRIVATE);
    if (localSharedPreferences == null)
      return;
    SharedPreferences.Editor localEditor = localSharedPreferences.edit();
    if (localEditor == null)
      return;
    localEditor.putString("STATUS", paramStatus.name());
    // commit writes synchronously, so a getStatus call made right after this returns sees the new
    // value.
    localEditor.commit();
  }

  private void broadcastError(String paramFileName, String paramPlaylistId)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    // The status is read from the field, so callers call setStatus before broadcasting to report
    // the right reason.
    localIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
    if (paramFileName != null)
      localIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME", paramFileName);
    if (paramPlaylistId != null)
      localIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", paramPlaylistId);
    this.broadcastManager.sendBroadcast(localIntent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return getStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = getStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Created before any intent is handled; every broadcast path depends on it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // An unfinished save is left to finish. Only reads, and writes while status is not SAVING, are
    // cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.isReading()) || (this.playlistFile.isWriting())))
      this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent == null)
      return;
    String action = paramIntent.getAction();
    if ("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.action.LOAD".equals(action))
    {
      // LOADING is persisted first, so isLoading is true for the whole load, including the
      // empty-filename rejection below.
      setStatus(PlaylistStatus.LOADING);
      String filename = paramIntent.getStringExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME");
      // Example: an intent without this extra uses 86400000 ms, so a file older than a day loads
      // as STALE.
      long maxAge = paramIntent.getLongExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAge);
      // A cancel seen on the flag, the file or the expander overrides whatever loadPlaylist
      // returned or set, so a cancelled read reports CANCELLED_LOADING rather than ERROR_LOADING.
      if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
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
          loadedIntent.setAction("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          // currentPlaylist changes only on success; a stale, missing or failed load leaves the
          // previous playlist in place.
          currentPlaylist = playlist;
          loadedIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
          loadedIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          this.broadcastManager.sendBroadcast(loadedIntent);
        }
        return;
      }
      // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
      Intent notLoadedIntent = new Intent();
      notLoadedIntent.setAction("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      notLoadedIntent.addCategory("android.intent.category.DEFAULT");
      notLoadedIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.STATUS", this.status.name());
      notLoadedIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(notLoadedIntent);
      return;
    }
    if ("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // The static field is read once, so a concurrent setCurrentPlaylist does not change which
      // playlist this request expands.
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = playlist.id;
      boolean saveAfterExpanding = false;
      // The four resource ids default to 0 when absent and are all passed to getStringArray below.
      int filesResId = paramIntent.getIntExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = paramIntent.getIntExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = paramIntent.getIntExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int typesResId = paramIntent.getIntExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filename = paramIntent.getStringExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME");
      // A null filename passes the empty check. If saving is requested, savePlaylist then rejects
      // it and reports ERROR_SAVING after the expansion succeeds.
      if ((!"".equals(filename)) && (paramIntent.getBooleanExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
        saveAfterExpanding = true;
      Playlist expandedPlaylist;
      // Checked before any expansion work, so a cancel that arrived earlier stops the request at
      // once.
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
      else if (playlist != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(typesResId);
            // Metadata is copied from the source playlist so that the built playlist keeps its
            // description, cover art, author and options.
            this.expander.description = playlist.description;
            this.expander.coverArt = playlist.coverArt;
            this.expander.author = playlist.author;
            this.expander.options = playlist.options;
            expandedPlaylist = this.expander.expand(files, titles, descriptions, types).build();
          }
          else
          {
            expandedPlaylist = null;
          }
        }
        else
        {
          expandedPlaylist = null;
        }
      }
      else
      {
        expandedPlaylist = null;
      }
      // playlistId was captured before expansion, so the cancel broadcast names the source
      // playlist even though no expanded playlist exists.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expandedPlaylist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService gets the expanded playlist, which currentPlaylist is switched to just below.
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcastManager.sendBroadcast(expandedIntent);
        }
        // The save runs only after EXPANDED is broadcast and currentPlaylist is switched. A save
        // error then replaces EXPANDED with ERROR_SAVING.
        if (saveAfterExpanding)
        {
          savePlaylist(expandedPlaylist, filename);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again, or sets ERROR_SAVING when currentPlaylist is null or the
      // filename is null or empty.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.example.monstaxalbumoffline.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancellation is handled in onStartCommand
    "com.example.monstaxalbumoffline.Audio472452.PlaylistManager.action.CANCEL".equals(action);
  }

  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // onStartCommand runs on the main thread as soon as the intent arrives, so a cancel reaches
    // work that is already running instead of waiting behind it.
    if ((paramIntent != null) && ("com.example.monstaxalbumoffline.Audio472452.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.playlistFile != null)
        this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCEL;
      if (this.expander != null)
        this.expander.cancel();
      // stopSelf leads to onDestroy, which repeats the file and expander cancellation for work
      // still in progress.
      stopSelf();
    }
    // Every intent, including CANCEL, is still handed to the superclass, which queues it for
    // onHandleIntent.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
