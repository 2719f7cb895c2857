/*
 * Keeps the map of cached audio items for the current cache file, starts downloads into it, and
 * relays what its helper services report as local broadcasts. Requests arrive as start-command
 * actions or as direct calls through the binder. Downloads go to FileDownloader, saves to
 * AudioCacheSaver, loads and merges to AudioCacheLoader, and finished downloads that belong to a
 * cache file that is not current go to AudioCacheUpdater. Each helper replies through local
 * broadcasts that one of the four inner receivers handles. The fields currentFile, savingFile,
 * loadingFile and queuedFile name the files involved, a static registry passes maps by file name,
 * and a save is due whenever lastChangeTime passes lastSaveTime.
 */
package com.draderen.monstaxalbumoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheController {
    /**
     * Static registry of maps keyed by cache file name, shared by every instance and receiver and
     * created lazily by putCacheMap. It outlives the service, so a map registered here stays
     * reachable after onDestroy clears the instance field.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    // Remembers that a cache file could not be found, so it is not merged again.
    private static void markNotFound(Context ctx, String key) {
        // A null or empty key is ignored. The flag is stored under "notfound_" plus the key, which
        // is the same preference key that mergeCache reads before it starts a merge load. apply
        // writes the change asynchronously.
        if (key != null && key.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putBoolean("notfound_" + key, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
     * values; a null or empty key changes nothing. Storing under an existing name replaces the
     * previous map.
     */
    public static void putCacheMap(String key, AudioCacheMap cm) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cm != null) {
                    cacheMaps.put(key, cm);
                } else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null when the key is null or empty, when nothing has been registered yet, or when
     * the name has no entry; switchCache treats null as a request to load the file.
     */
    public static AudioCacheMap getCacheMap(String key) {
        AudioCacheMap cm = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            cm = cacheMaps.get(key);
        }
        return cm;
    }
    /**
     * Name of the cache file whose map is in cacheMap; an empty string means no file has been
     * selected, and startSaver refuses to save under that name.
     */
    private String currentFile = "";
    /**
     * A file whose load waits for the running save; each saver reply starts its loader and empties
     * it, and startLoader empties it when that file is loaded directly.
     */
    private String queuedFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name passed to the saver that has not replied yet; while set, startSaver ignores a second
     * save of the same name. It is cleared on SAVED, CANCELLED or ERROR for that name, and
     * onCreate sets it to an empty string.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file whose plain load is outstanding, used to ignore a repeated startLoader call
     * and to match loader replies; merge loads never set it.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Time of the last change to the current map, set by statusCallback and after loads and
     * merges, compared with lastSaveTime by isDirty.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that reported SAVED for the file it was started with, copied
     * from savingTime.
     */
    private long lastSaveTime;
    /**
     * When the running save was started; on SAVED it becomes lastSaveTime, so any change stamped
     * after that moment still counts as unsaved.
     */
    private long savingTime;
    /**
     * Count of downloads keeping the service in the foreground: incremented when download starts
     * one, decremented when a counted download ends, and clamped at zero, where the map is saved
     * and the notification removed.
     */
    private int activeDownloads;
    /**
     * Keys of downloads started here or reported as DOWNLOADING. The set is null whenever it would
     * be empty, which is why each removal is followed by a check for empty.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional outside listener that statusCallback calls after it has sent its broadcast, only
     * when it is non-null.
     */
    private StatusListener statusListener;
    /**
     * Attached to every map made current; it turns the result of a delete done by the map into a
     * DELETED broadcast, or into an ERROR broadcast with a message naming the file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDelete(String key, String filePath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, filePath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
            }

        }
    };
    /**
     * The current map. switchCache and mergeLoadedCache replace it, and onDestroy sets it to null,
     * which is why most methods check for null before using it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Attached to the current map as its status listener. Each status change stamps
     * lastChangeTime, which makes isDirty true, broadcasts STATUS_CHANGE with the status name and
     * the key, and then calls the outside listener.
     */
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.draderen.monstaxalbumoffline.extra.STATUS", status.name());
            intent.putExtra("com.draderen.monstaxalbumoffline.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this service, so clients call the public
        // methods directly instead of sending intents.
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        // The broadcast manager must be obtained before any receiver is registered and before
        // statusCallback can fire, because both use it. On Android O and later, the low-importance
        // "audio_cache" channel, which is silent and hidden on the lock screen, has to exist
        // before getNotificationBuilder posts to it.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY placeholder is replaced by a fresh map, so the listeners
        // attached next never land on the shared placeholder.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusCallback;
        // Each receiver is created and registered only while its field is null, and it listens
        // only for its helper's actions in the DEFAULT category.
        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.draderen.monstaxalbumoffline.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.draderen.monstaxalbumoffline.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.draderen.monstaxalbumoffline.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // savingFile starts as an empty string, so the first save of any name is not
                // refused.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.draderen.monstaxalbumoffline.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.draderen.monstaxalbumoffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.draderen.monstaxalbumoffline.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so replies for this instance are no longer handled.
        // savingFile is emptied before saveIfChanged, so the final save is not refused because an
        // earlier save of the same name is still running. That save needs cacheMap, so the map is
        // cleared only afterwards.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();
        if (this.cacheMap != null) {
            // The map stays reachable through the static registry, so its listeners are detached
            // to stop it from calling into the destroyed service.
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is read without a null check. START only brings the service up, SET_ITEM is
        // accepted but does nothing here, and unknown actions are ignored.
        String action = intent.getAction();
        if (!action.equals("com.draderen.monstaxalbumoffline.AudioCache.action.START")) {
            String fileName;
            if (action.equals("com.draderen.monstaxalbumoffline.AudioCache.action.SAVE_CACHE")) {
                // A missing or empty FILENAME falls back to currentFile. When both are empty,
                // startSaver receives an empty name and does nothing.
                fileName = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0)
                        && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }

                // When ONLY_IF_CHANGED is true the save happens only if the map is dirty; when it
                // is absent or false, a save is always attempted.
                if (!intent.getBooleanExtra("com.draderen.monstaxalbumoffline.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                    saveCache(fileName);
                }
            } else if (action.equals("com.draderen.monstaxalbumoffline.AudioCache.action.LOAD_CACHE")) {
                // Uses the same fallback to currentFile as a save, and startLoader ignores the
                // request if that file is already loading.
                fileName = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                if ((fileName == null || fileName.length() == 0)
                        && currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
                startLoader(fileName);
            } else if (!action.equals("com.draderen.monstaxalbumoffline.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.draderen.monstaxalbumoffline.AudioCache.action.DOWNLOAD")) {
                    // The key is the source URI; whether download returns true or false is not
                    // reported back to the sender of the intent.
                    String key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.draderen.monstaxalbumoffline.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.draderen.monstaxalbumoffline.extra.AUTOPLAY", false);
                    PendingIntent play = intent.getParcelableExtra("com.draderen.monstaxalbumoffline.extra.AUTOPLAY_INTENT");
                    download(key, overwrite, autoplay, play);
                } else if (action.equals("com.draderen.monstaxalbumoffline.AudioCache.action.DELETE")) {
                    String key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI");
                    deleteItem(key);
                }
            }
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it, so
        // onStartCommand is never called with a null intent for a restart.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // later.
        return true;
    }

    /**
     * Saves the current map under currentFile only while unsaved changes exist; with no file
     * selected, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, this.cacheMap);
        }
    }

    private void startSaver(String filename, AudioCacheMap cm) {
        // Refused for an empty name, a null map, or a name already being saved. The map is
        // registered under the file name before the saver starts, so it can be found by that name.
        // savingTime is stamped at the start, so a change made during the save stays newer than
        // the eventual lastSaveTime.
        if (filename != null && filename.length() > 0 && cm != null && !filename.equals(savingFile)) {
            Intent saver = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cm);
            saver.putExtra("com.draderen.monstaxalbumoffline.extra.FILENAME", filename);
            savingFile = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saver);
        }
    }

    /**
     * The key must not be null. Re-selecting the current file does nothing. With a file already
     * selected, its map is registered and saved before switching, without merging. With no file
     * selected, the unnamed map is merged into the chosen map if that map is registered. With no
     * map at all, the call simply switches.
     */
    public final void selectCache(String key) {
        if (key.length() > 0) {
            if (this.cacheMap != null) {
                if (key.equals(currentFile)) {
                    return;
                }

                if (currentFile != null && currentFile.length() > 0) {
                    putCacheMap(currentFile, this.cacheMap);
                    saveCache(currentFile);
                    this.switchCache(key, false);
                    return;
                }

                this.switchCache(key, true);
                return;
            }

            this.switchCache(key, false);
        }
    }

    /**
     * Skips a file flagged not found or the current file. Otherwise it starts a loader with
     * MERGE_AND_DELETE, whose LOADED reply goes to mergeLoadedCache. loadingFile is not set, so a
     * plain load can still run at the same time.
     */
    public final void mergeCache(String key) {
        if (key.length() > 0) {
            boolean notfound = false;
            if (key.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + key, false);
                }
            }

            if (!notfound && !key.equals(currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.draderen.monstaxalbumoffline.extra.FILENAME", key);
                intent.putExtra("com.draderen.monstaxalbumoffline.extra.MERGE_AND_DELETE", true);
                startService(intent);
                return;
            }
        }
    }

    /**
     * An unregistered name gets a fresh, registered map and a loader, and loadcache has no effect.
     * A registered map gets the service's listeners again, because onDestroy may have removed
     * them, is merged with the old current map if asked, and becomes current. currentFile changes
     * in both cases.
     */
    private void switchCache(String key, boolean loadcache) {
        AudioCacheMap cm = getCacheMap(key);
        if (cm == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusCallback;
            putCacheMap(key, cacheMap);
            startLoader(key);
        } else {
            cm.deleteListener = mapListener;
            cm.statusListener = statusCallback;
            if (loadcache && cacheMap != null && cm != cacheMap) {
                cm.merge(cacheMap);
            }

            cacheMap = cm;
        }

        currentFile = key;
    }

    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    final boolean isPendingDownload(String key) {
        // False for a null key or while no download is pending, because the set is null then.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    private void addPendingDownload(String key) {
        // The set is created on first use. ArraySet ignores duplicates, so a key added both when
        // the download is started and again on DOWNLOADING appears once.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * For example, a change at 1000 followed by a save started at 900 that reports SAVED leaves
     * lastSaveTime at 900, which is less than 1000, so the map is still dirty.
     */
    private boolean isDirty() {
        // A change is any status change stamped by statusCallback. A save is stamped with the time
        // it started, only when the saver reports SAVED for the file it was started with, so a
        // change made during the save stays dirty. After a cancelled or failed save the map stays
        // dirty, so the next check saves it again.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so progress updates only change its text and progress bar. It is
        // ongoing, alerts only once and shows no time. Its channel id matches the one created in
        // onCreate.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    final void startLoader(String filename) {
        // A second request for the file already in loadingFile is ignored until the loader
        // replies. If the file was queued behind a save, the queue is emptied so the file is not
        // loaded a second time when the saver replies.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent loader = new Intent(this, AudioCacheLoader.class);
            loader.putExtra("com.draderen.monstaxalbumoffline.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loader);
            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    public final boolean enqueueDownload(String key) {
        // Same as download without overwrite, autoplay or completion intent; returns whether the
        // download was pending, already cached or started.
        return download(key, false, false, null);
    }

    public final void cancelDownload(String key) {
        // Only a QUEUED or DOWNLOADING item gets a cancel request. Counters and status change
        // later, when FileDownloader broadcasts CANCELLED, which is matched back through the cache
        // file name sent here.
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancel = new Intent("com.draderen.monstaxalbumoffline.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI", key);
                cancel.putExtra("com.draderen.monstaxalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.draderen.monstaxalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(cancel);
            }
        }
    }

    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent onComplete) {
        // Returns true when the key is already pending, when it is cached and its file exists
        // (marked READY and broadcast as ALREADY_IN_CACHE), or when a download was started.
        // Returns false with no map, an empty key, or no network. A cached flag whose file is
        // missing falls through to a new download.
        if (isPendingDownload(key)) {
            return true;
        } else {
            if (cacheMap != null && key != null && key.length() > 0) {
                if (!overwrite && cacheMap.isCached(key)) {
                    String filepath = cacheMap.getFilePath(key);
                    File f = new File(filepath);
                    if (f.exists()) {
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI", key);
                        intent.putExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH", filepath);
                        localBroadcastManager.sendBroadcast(intent);
                        return true;
                    }
                }

                if (NetworkUtils.isAvailable()) {
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    // Counted before startForeground so that the matching decrement, on
                    // DOWNLOADED, CANCELLED or ERROR, can take the service out of the foreground
                    // when it reaches zero.
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    File cacheFile = new File(cacheMap.getDirectory());
                    cacheFile.mkdirs();
                    // A new file name is stored for the key before TO_PATH is read, so getFilePath
                    // returns the path built from that new name.
                    String newCacheFile = cacheMap.createFileName(key);
                    cacheMap.setFileName(key, newCacheFile);
                    Intent downloader = new Intent(this, FileDownloader.class);
                    downloader.putExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI", key);
                    downloader.putExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH", cacheMap.getFilePath(key));
                    downloader.putExtra("com.draderen.monstaxalbumoffline.extra.ACCEPT_HEADER", "audio/*");
                    downloader.putExtra("com.draderen.monstaxalbumoffline.extra.AUTOPLAY", autoplay);
                    // The current file name travels with the download and comes back in every
                    // FileDownloader broadcast, where the receiver compares it with currentFile to
                    // decide which map the result belongs to.
                    downloader.putExtra("com.draderen.monstaxalbumoffline.extra.AUDIO_CACHE_FILENAME", currentFile);
                    downloader.putExtra("com.draderen.monstaxalbumoffline.extra.TIMESTAMP", System.currentTimeMillis());
                    if (onComplete != null) {
                        downloader.putExtra("com.draderen.monstaxalbumoffline.extra.AUTOPLAY_INTENT", onComplete);
                    }
                    downloader.putExtra("com.draderen.monstaxalbumoffline.extra.OVERWRITE", false);
                    ArrayList<String> badMimeTypes = new ArrayList<>();
                    badMimeTypes.add("text/html");
                    downloader.putStringArrayListExtra("com.draderen.monstaxalbumoffline.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                    startService(downloader);
                    // Marked pending after the downloader has been started, so a repeated call for
                    // the same key returns true at once without starting a second download.
                    addPendingDownload(key);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Each of these setters does nothing when no map is current, for example after onDestroy.
     */
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setCached(key, flag);
        }
    }

    /**
     * Returns true for a cached item, even if its path is empty and nothing is deleted. Returns
     * false with no map, an empty key, no network, or an item that is not flagged cached.
     */
    public final boolean deleteItem(String key) {
        if (this.cacheMap != null && key != null && key.length() > 0) {
            if (NetworkUtils.isAvailable()) {
                if (cacheMap.isCached(key)) {
                    final String filepath = cacheMap.getFilePath(key);
                    if (filepath != null && filepath.length() > 0) {
                        File f = new File(filepath);
                        // The file is deleted asynchronously. The cached flag and READY status
                        // change only after a successful delete, on the map that held the item,
                        // and a failure is broadcast as an error.
                        if (f.exists()) {
                            // The map is captured, so if the service switches maps before the
                            // delete finishes, the callback still updates the map that held the
                            // item.
                            final AudioCacheMap itemMap = cacheMap;
                            (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onComplete(boolean success) {
                                    if (success) {
                                        itemMap.setCached(key, false);
                                        itemMap.setStatus(key, CacheItem.Status.READY);
                                        broadcastDeleted(key, filepath);
                                    } else {
                                        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
                                    }
                                }
                            })).execute(filepath);
                        } else {
                            // When the file is already gone, the flags are cleared at once and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(key, false);
                            cacheMap.setStatus(key, CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public final CacheItem getItem(String key) {
        // With no current map, CacheItem.empty() is returned instead of null, so callers need no
        // null check.
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isItemAvailable(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public final boolean isItemCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final String getItemPath(String key) {
        // An empty string, not null, stands for no path when no map is current.
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /**
     * The key goes in FROM_URI and the file path in TO_PATH, the same extras used by the
     * ALREADY_IN_CACHE and DOWNLOADING broadcasts.
     */
    final void broadcastDownloaded(String key, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI", key);
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH", filePath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String filepath) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI", key);
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH", filepath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no message is available; FILE is sent as an empty string and ERROR_MESSAGE is
     * absent, unlike broadcastErrorMessage, which fills both.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.draderen.monstaxalbumoffline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles replies from AudioCacheUpdater, keyed by KEY and PATH. SAVED fires the autoplay
     * intent and always broadcasts DOWNLOADED. Each outcome lowers the active count only for a key
     * still pending, so a download that FileDownloaderReceiver already counted down is not counted
     * twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String key;
            String filePath;
            PendingIntent pendingIntent;
            if ("com.draderen.monstaxalbumoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    filePath = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.draderen.monstaxalbumoffline.extra.AUTOPLAY", false);
                    if (autoplay) {
                        pendingIntent = intent.getParcelableExtra("com.draderen.monstaxalbumoffline.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored, so autoplay is skipped
                                // without failing the rest of the handling.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filePath);
                        --activeDownloads;
                        // When the last counted download ends, unsaved changes are saved and the
                        // foreground notification is removed. Clamping at zero keeps an extra
                        // decrement from making the count negative.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filePath);
                    }
                }
            } else if ("com.draderen.monstaxalbumoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.draderen.monstaxalbumoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. An event is applied to the current map only when its
     * AUDIO_CACHE_FILENAME equals currentFile or the current map already has the key. Otherwise it
     * is ignored, except that a finished download is still handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String key;
            boolean isCurrentCacheFile = false;
            String cacheFile = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.AUDIO_CACHE_FILENAME");
            if (cacheFile != null && cacheFile.equals(currentFile)) {
                isCurrentCacheFile = true;
            }
            String filename;
            if ("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A DOWNLOADING report marks the key pending even if this instance did not
                    // start the download, so its end is later matched against the pending set.
                    if (isCurrentCacheFile || cacheMap.contains(key)) {
                        filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                        addPendingDownload(key);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI", key);
                        downloadingIntent.putExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH", filename);
                        localBroadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }

            // A separate if rather than else-if; since each broadcast has one action, at most one
            // of these branches runs.
            if ("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean tracked = (isCurrentCacheFile || cacheMap.contains(key));
                    if (tracked) {
                        filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH");
                        // The cached flag and DOWNLOADED status are set before the broadcast, so a
                        // listener that reacts to DOWNLOADED sees the item as cached.
                        cacheMap.setCached(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.draderen.monstaxalbumoffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.draderen.monstaxalbumoffline.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Computed before the key is removed from the pending set, because after
                        // removal isPendingDownload would return false and the count would never
                        // drop.
                        boolean countedAsActive = isCurrentCacheFile || isPendingDownload(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filename);
                        if (countedAsActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, so let the updater record it there
                    if (!isCurrentCacheFile) {
                        filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH");
                        // The updater is started only when the cache file name, the key and the
                        // saved path are all non-null and non-empty; an empty value ends handling.
                        if (cacheFile != null) {
                            if (cacheFile.isEmpty()) {
                                return;
                            }

                            if (key != null) {
                                if (key.isEmpty()) {
                                    return;
                                }

                                if (filename != null) {
                                    if (filename.isEmpty()) {
                                        return;
                                    }

                                    Intent updater = new Intent("com.draderen.monstaxalbumoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Every extra from the downloader, including the autoplay
                                        // flag and intent, is copied, and the explicit extras are
                                        // set afterwards, so they win if the names clash.
                                        updater.putExtras(intent.getExtras());
                                    }

                                    updater.putExtra("com.draderen.monstaxalbumoffline.extra.AUDIO_CACHE_FILENAME", cacheFile);
                                    updater.putExtra("com.draderen.monstaxalbumoffline.extra.KEY", key);
                                    updater.putExtra("com.draderen.monstaxalbumoffline.extra.PATH", filename);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
            } else if ("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCacheFile ||
                            cacheMap.contains(key)) {
                        // The byte counts become the bar's maximum and position. For example,
                        // 1,000,000 of 4,000,000 bytes shows a bar one quarter full, and with no
                        // TO_PATH the text is empty.
                        long progressBytes = intent.getLongExtra("com.draderen.monstaxalbumoffline.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.draderen.monstaxalbumoffline.extra.TOTAL_BYTES", 0L);
                        String savePath = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.TO_PATH");
                        String displayName = "";
                        if (savePath != null) {
                            // The name is the text after the last '/', or after the last
                            // '\' if there is no '/'. For example, "/data/cache/a.mp3"
                            // shows as "a.mp3", and a path with neither separator shows unchanged.
                            int seppos = savePath.lastIndexOf('/');
                            if (seppos < 0) {
                                seppos = savePath.lastIndexOf('\\');
                            }

                            if (seppos >= 0) {
                                displayName = savePath.substring(seppos + 1);
                            } else {
                                displayName = savePath;
                            }
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posting with the id passed to startForeground replaces the foreground
                        // notification rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.contains(key)) {
                        // The status is set for every tracked key, but the pending set and the
                        // count change only for a download this service counted.
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);
                        boolean countedAsActive = isCurrentCacheFile || isPendingDownload(key);
                        if (countedAsActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.draderen.monstaxalbumoffline.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCacheFile || cacheMap.contains(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);
                        // The downloader's message, when present, is sent in the ERROR_MESSAGE
                        // extra with the key in FILE. Otherwise broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent error = new Intent();
                            error.setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.ERROR");
                            error.addCategory("android.intent.category.DEFAULT");
                            error.putExtra("com.draderen.monstaxalbumoffline.extra.ERROR_MESSAGE", errorMessage);
                            error.putExtra("com.draderen.monstaxalbumoffline.extra.FILE", key);
                            localBroadcastManager.sendBroadcast(error);
                        } else {
                            broadcastError();
                        }

                        // Same countdown as for a cancelled download: the pending entry is dropped
                        // and the count lowered only when the download was counted.
                        boolean countedAsActive = isCurrentCacheFile || isPendingDownload(key);
                        if (countedAsActive) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. Plain loads are matched to currentFile or loadingFile, and
     * merge loads are recognised by MERGE_AND_DELETE. A merge that succeeds stamps lastChangeTime
     * so that the merged map is saved later.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String filename;
            boolean isDelete;
            if ("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    isDelete = intent.getBooleanExtra("com.draderen.monstaxalbumoffline.extra.MERGE_AND_DELETE", false);
                    if (isDelete) {
                        // Returns false when the loaded map is not in the registry or the file is
                        // now current; in that case nothing is broadcast.
                        boolean merged = mergeLoadedCache(filename);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFile)) {
                        // Applied only if the loaded file is still current. A load for a file that
                        // was switched away from is dropped, and loadingFile is cleared below.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Emptied so that the same file can be loaded again later.
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        // A stale load for a file no longer current only releases loadingFile; its
                        // map is not applied.
                        loadingFile = "";
                    }
                }
            } else if ("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                // Only the outstanding plain load is reported; cancellations of merge loads or of
                // stale loads are ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                isDelete = intent.getBooleanExtra("com.draderen.monstaxalbumoffline.extra.MERGE_AND_DELETE", false);
                if (isDelete) {
                    // A missing merge source is flagged so that mergeCache will not try it again;
                    // no broadcast is sent. A missing plain load reports an error instead.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.draderen.monstaxalbumoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                isDelete = intent.getBooleanExtra("com.draderen.monstaxalbumoffline.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored, and the file is not flagged, so a later
                // mergeCache call can try it again.
                if (!isDelete && filename != null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }

        // Merges the current cache into the loaded one, makes it current and deletes its file.
        private boolean mergeLoadedCache(String key) {
            // Requires the loader to have registered the loaded map under the key. The merged map
            // is registered under currentFile, which putCacheMap ignores when that name is empty.
            // currentFile itself stays unchanged, so later saves still go to that name.
            if (key != null && key.length() > 0 && !key.equals(currentFile)) {
                AudioCacheMap cm = AudioCacheService.getCacheMap(key);
                if (cm != null) {
                    if (cm != null) {
                        cm.deleteListener = mapListener;
                        cm.statusListener = statusCallback;
                        if (cm != cacheMap && cacheMap != null) {
                            cm.merge(cacheMap);
                        }

                        cacheMap = cm;
                        putCacheMap(currentFile, cacheMap);
                    }
                    deleteCacheFile(key);
                    return true;
                }
            }
            return false;
        }

        private void deleteCacheFile(String key) {
            // The path is resolved with getFileStreamPath in the app's private files directory.
            // Deletion runs asynchronously and its result is not awaited.
            File file = getFileStreamPath(key);
            String fileName = file.getAbsolutePath();
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onComplete(boolean success) {
                        // the result of the deletion is not used
                    }
                }).execute(new String[]{fileName});
            }

            // The file is flagged not found and its registry entry dropped even if the file was
            // already missing, so mergeCache will not merge it a second time.
            markNotFound(AudioCacheService.this, key);
            if (key != null && key.length() > 0 && cacheMaps != null) {
                cacheMaps.remove(key);
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. Only a reply whose FILENAME equals savingFile counts. Each
     * of SAVED, CANCELLED and ERROR empties savingFile and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.draderen.monstaxalbumoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The save's start time, not the time the reply arrives, becomes lastSaveTime.
                    // A cancelled or failed save leaves lastSaveTime unchanged, so the map stays
                    // dirty and is saved at the next check.
                    lastSaveTime = savingTime;
                    localBroadcastManager.sendBroadcast(new Intent().setAction("com.draderen.monstaxalbumoffline.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.draderen.monstaxalbumoffline.extra.FILENAME", filename));
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // A load that was waiting for the save starts only after savingFile is
                        // emptied. queuedFile is then emptied even if startLoader refused because
                        // that file was already loading.
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.draderen.monstaxalbumoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.draderen.monstaxalbumoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.draderen.monstaxalbumoffline.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
}
