/*
 * Runs an Android service that keeps the current audio cache map, starts separate loader, saver,
 * downloader and updater services through intents, and turns their local broadcasts into status
 * changes on that map and into its own AudioCache broadcasts. Cache maps are kept by filename in a
 * static registry; startSaving registers a map there before starting AudioCacheSaver with only the
 * filename, and selectCache and switchCache change which map is current. A download marks the item
 * QUEUED, starts FileDownloader and adds the key to pendingDownloads, and the receivers then
 * update status and count activeDownloads back down, leaving the foreground and saving when it
 * reaches zero. Those automatic saves, and the one in onDestroy, run only when a status change is
 * newer than the last confirmed save. A save that finishes, fails or is cancelled then starts any
 * queued load.
 */
package com.cyvinex.vengaboyscollectionalbum;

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

/**
 * Implements CacheCallbacks; onBind hands clients a ServiceBinder built around this instance, so
 * bound clients call the public final methods directly, while other components drive it with
 * action intents through onStartCommand.
 */
public class AudioCacheService extends Service implements CacheCallbacks {

    /**
     * Each receiver is registered in onCreate only while its field is null, and unregistered and
     * nulled in onDestroy, so a non-null field means its receiver is registered.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * The current cache; replaced by switchCache and by merge loads and nulled in onDestroy. The
     * public accessors check it for null and fall back to defaults.
     */
    AudioCacheMap cacheMap;

    /**
     * Name of the save in flight, or empty; startSaving refuses a second save of this name until a
     * saver broadcast for it clears the field.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty; startLoading refuses to start this name again until a
     * loader broadcast clears it.
     */
    private String loadingFilename;
    /**
     * Name of the current cache, empty until switchCache sets it. It is sent with each download
     * and cancel request so FileDownloaderReceiver can tell whether a result still belongs to the
     * current cache.
     */
    private String currentFilename = "";
    /**
     * Wall-clock times compared by hasChangedSinceSave: lastChangeMillis moves on each status
     * change and on each applied load, lastSaveMillis on each SAVED reply. Both start at 0, and 0
     * > 0 is false, so nothing counts as changed before the first status change.
     */
    private long lastSaveMillis;
    private long lastChangeMillis;
    /**
     * A load that waits for the running save; the saver receiver starts it when the save ends, and
     * startLoading clears it when that name is loaded directly.
     */
    private String queuedFilename = "";

    /**
     * Keys with a download started by download or reported as DOWNLOADING. Created lazily and set
     * back to null when its last key is removed, so every reader must check for null, as isQueued
     * does.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads that hold the service in the foreground: download raises it for each request it
     * does not find pending, and each matching end broadcast lowers it, clamped at 0; reaching 0
     * saves if changed and leaves the foreground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so progress updates only change the text and bar of the same
     * notification and setOnlyAlertOnce keeps them silent.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so the registry is shared by every instance in the process and outlives a destroyed
     * service. Created on the first putCache.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Set in onCreate; every broadcast of this service goes through it, so no broadcast helper may
     * run before onCreate.
     */
    LocalBroadcastManager broadcastManager;


    /**
     * Given to every map this service creates or adopts; a finished delete becomes a DELETED
     * broadcast, a failed one an ERROR broadcast carrying the formatted unable_to_delete_file
     * message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        public final void onDeleted(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Attached to the current map. Each status change stamps lastChangeMillis, which makes the
     * next saveIfChanged start a save, then broadcasts STATUS_CHANGE with the status name and key,
     * then forwards to statusCallback.
     */
    private CacheCallbacks.StatusListener statusListener = new CacheCallbacks.StatusListener() {
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeMillis = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory("android.intent.category.DEFAULT");
            localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.STATUS", status.name());
            localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILE", key);
            broadcastManager.sendBroadcast(localIntent);

            // The callback is optional; without one only the broadcast goes out.
            if (statusCallback != null)
                statusCallback.onStatusChanged(key, status);
        }
    };

    /**
     * A single slot for a bound client: setting another listener replaces the old one, and null
     * removes it.
     */
    private StatusListener statusCallback;

    public final void setStatusCallback(StatusListener listener) {
        statusCallback = listener;
    }

    /**
     * Creates a map before onCreate runs, so cacheMap starts non-null; onCreate replaces it only
     * when it is AudioCacheMap.EMPTY and then attaches the status listener.
     */
    public AudioCacheService() {

        cacheMap = new AudioCacheMap(deleteListener);
    }

    /**
     * Registers the map under filename, or with a null map removes that name. Null or empty names
     * are ignored, so an unnamed cache is never stored.
     */
    public static void putCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (map != null) {
                caches.put(filename, map);
            } else {
                caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache, or when nothing is registered;
     * callers take null to mean no map exists for that name yet.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && caches != null) {
            return caches.get(filename);
        }
        return null;
    }

    /**
     * Example: last change at 1000 and last save at 900 gives 1000 > 900, so a save starts; a
     * SAVED reply stamped at 1200 makes the check false until a later change.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            // lastSaveMillis is set only when the saver reports SAVED.
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Stores notfound_<filename> as true in the AudioCacheService preferences; loadIfNotMissing
     * reads the same key and skips that file from then on. apply writes the value without waiting
     * for the disk.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map before starting AudioCacheSaver, because the intent carries only the
     * filename. A request for the name already being saved is dropped; a different name replaces
     * savingFilename, so only replies for the newest save are handled.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, map);
            intent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME", filename);
            savingFilename = filename;
            // ContextCompat uses startForegroundService from API 26 on and startService below it.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes filename the current cache. When no map is registered for it, a new map becomes
     * current right away and a load is started, and the loaded data arrives later through
     * AudioCacheLoaderReceiver. When a map is already registered, it is reused. With
     * convertCache set the new or reused map first takes over the current entries.
     */
    private void switchCache(String filename, boolean convertCache) {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if (map == null) {
            map = new AudioCacheMap(deleteListener);
            // copyFrom brings the old current entries into the new map before it becomes current.
            if (convertCache && cacheMap != null)
                map.copyFrom(cacheMap);
            cacheMap = map;
            // The status listener is attached before the map is registered and the load starts, so
            // changes made during the load still reach broadcasts and lastChangeMillis.
            cacheMap.statusListener = statusListener;
            AudioCacheService.putCache(filename, cacheMap);
            // The loaded data is applied later by AudioCacheLoaderReceiver, and only if this name
            // is still current then.
            startLoading(filename);
        } else {
            // onDestroy clears the listeners of the map it held, and a registered map may be such
            // a map, so both listeners are set again here.
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;
            // The identity check keeps the current map from copying into itself, as when a
            // finished load finds the map it registered itself.
            if (convertCache && cacheMap != null && map != cacheMap) {
                map.copyFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set after cacheMap, so currentFilename names the map just chosen.
        currentFilename = filename;
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the last save counts as saved.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeMillis > lastSaveMillis);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // Uses channel audio_cache, which onCreate creates on API 26 and later.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under filename, which may differ from currentFilename; a null or empty
     * name saves nothing.
     */
    private void saveCache(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * The ArraySet holds each key once, so a DOWNLOADING broadcast for a key that download already
     * added adds no second entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(key);
    }

    /**
     * An ERROR broadcast with an empty FILE and no ERROR_MESSAGE, used when a load fails or a
     * downloader error has no message.
     */
    final void broadcastError() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Starts AudioCacheLoader unless filename is null, empty or already loading; the result
     * arrives through AudioCacheLoaderReceiver.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A direct load of the queued name fulfils the queue, so the saver receiver will not
            // load it a second time.
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * These setters do nothing when cacheMap is null, as after onDestroy.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    /**
     * DOWNLOADED carries the source key in FROM_URI and the local file in TO_PATH.
     */
    final void broadcastDownloaded(String key, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI", key);
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    /**
     * Returns true when the file is already cached, a download starts, or the key is already
     * pending; false for a null map, a null or empty URI, or when offline. The do-while(false)
     * lets each outcome break out to the shared counter release at the end.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = true;

        // A pending key returns before the counter moves, so repeating a request does not count it
        // twice.
        if (isQueued(fromUri))
            return true;

        // The counter is raised and the foreground entered before any check, and every path below
        // reaches the release at the end.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        do {
            if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
                result = false;
                break;
            }

            // Without overwrite, a tracked entry whose file still exists is set READY and reported
            // as ALREADY_IN_CACHE; one whose file is gone falls through to a fresh download.
            if (!overwrite && cacheMap.hasFile(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);

                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI", fromUri);
                    localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(localIntent);
                    break;
                }
            }

            // Offline requests reach result = false without starting anything.
            if (NetworkState.isOnline()) {
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File dir = new File(cacheMap.getDirectory());
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // A fresh path is created and stored in the map before the downloader starts, and
                // TO_PATH reads it back from there.
                String filePath = cacheMap.createPath(fromUri);
                cacheMap.setPath(fromUri, filePath);

                Intent downloader = new Intent(this, FileDownloader.class);

                downloader.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI", fromUri);
                downloader.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloader.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.ACCEPT_HEADER", "audio/*");

                downloader.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUTOPLAY", autoplay);
                // The cache name travels with the download so FileDownloaderReceiver can apply the
                // result here or hand it to AudioCacheUpdater when another cache has become
                // current.
                downloader.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloader.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloader.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // OVERWRITE goes out as false whatever the caller passed; the overwrite argument
                // only decides the ALREADY_IN_CACHE check above.
                downloader.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloader.putStringArrayListExtra("com.cyvinex.vengaboyscollectionalbum.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloader);
                // The key is marked pending after the downloader starts, so the release check
                // below finds it pending and keeps the count.
                addPendingDownload(fromUri);
                break;
            }
            result = false;
        } while (false);

        // No receiver balances a request that started no download: its count is released here.
        if (!isQueued(fromUri) && --activeDownloads <= 0) {
            // Example: with nothing running, an offline request raises the count to 1 and drops it
            // to 0, leaving the foreground at once; with one download running it goes from 1 to 2
            // and back to 1, and the foreground stays.
            activeDownloads = 0;
            stopForeground(true);
        }

        return result;
    }

    /**
     * DELETED carries the key and the path of the removed file.
     */
    final void broadcastDeleted(String key, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.DELETED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI", key);
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Starts a merge load of filename unless it was marked not found or is the current cache.
     * markedNotFound holds the stored notfound_ flag, so a true value skips the load. A null filename
     * throws.
     */
    public final void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean markedNotFound = false;

            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                markedNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
            if (!markedNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME", filename);
                // MERGE_AND_DELETE makes the loader receiver fold this file into the current cache
                // and delete it, instead of switching to it.
                intent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * ERROR carrying a message text and the key it concerns.
     */
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.ERROR");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.ERROR_MESSAGE", errorMessage);
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILE", key);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Switches the current cache to filename, which must not be null. With no current name the
     * current entries are carried into the new cache; otherwise the old map is registered and
     * saved under its name and the new one starts without them. Example: current a, select b: a is
     * registered and its save started, then switchCache(b, false).
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // Selecting the current name does nothing, not even a save.
                if (filename.equals(currentFilename)) {
                    return;
                }

                // An unnamed cache cannot be saved, so its entries are copied into the selected
                // cache instead.
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // The old map stays in the registry under its name, so selecting it again reuses
                // it rather than loading it.
                AudioCacheService.putCache(currentFilename, cacheMap);
                saveCache(currentFilename);
            }
            // Also reached when cacheMap is null, which installs the selected cache without
            // copying.
            switchCache(filename, false);
        }
    }

    /**
     * False for a null key and whenever no download is pending.
     */
    final boolean isQueued(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain download: no overwrite, no autoplay.
     */
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends CANCEL to FileDownloader only for items QUEUED or DOWNLOADING; the outcome comes back
     * as a CANCELLED broadcast, which lowers activeDownloads. Items in other states are left
     * alone.
     */
    public final void cancelDownload(final String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent cancel = new Intent("com.cyvinex.vengaboyscollectionalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI", key);
                cancel.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    /**
     * Returns true once the online and hasFile checks pass, whether the file is deleted, already
     * missing, or its recorded path is empty; false when offline, untracked or with no map. A
     * missing file only resets the item to unflagged READY, with no DELETED broadcast.
     */
    public final boolean deleteItem(final String key) {
        boolean inProgress = false;

        if (cacheMap != null && key != null && key.length() > 0) {
            if (NetworkState.isOnline() && cacheMap.hasFile(key)) {
                final String path = cacheMap.getFilePath(key);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        // On success the listener clears the flag and sets READY before
                        // broadcasting DELETED, so receivers see the item already reset.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                            public final void onDeleteResult(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setFlag(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }


                        });
                        task.execute(path);
                    } else {
                        cacheMap.setFlag(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                inProgress = true;
            }
        }
        return inProgress;
    }

    /**
     * With no map these accessors give neutral values: CacheItem.empty(), false, or an empty path.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean isTracked(String key) {
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    public final boolean hasFile(String key) {
        return cacheMap != null ? cacheMap.hasFile(key) : false;
    }

    public final String getFilePath(String key) {
        return cacheMap != null ? cacheMap.getFilePath(key) : "";
    }

    /**
     * LOADED carries the name of the cache file that was loaded or merged.
     */
    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.LOADED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Sent for cancelled loads and cancelled saves alike, carrying the filename.
     */
    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service.
        return new ServiceBinder<CacheCallbacks>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the status listener of the current
     * map and the four receivers. Registering the saver and loader receivers also resets
     * savingFilename and loadingFilename.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // NetworkState is set up here, before download and deleteItem can call isOnline.
        NetworkState.init(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; the low-importance channel without lights,
        // vibration or badge must exist before the first download notification uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map equal to the shared AudioCacheMap.EMPTY is replaced, so the listener below is
        // never attached to that shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }

        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // Downloader events for every cache arrive here; FileDownloaderReceiver sorts them by
            // their AUDIO_CACHE_FILENAME extra.
            IntentFilter statusIntentFilter = new IntentFilter("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.DOWNLOADED");
            statusIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.DOWNLOADING");
            statusIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.PROGRESS");
            statusIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.CANCELLED");
            statusIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.ERROR");
            statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, statusIntentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter saveIntentFilter = new IntentFilter("com.cyvinex.vengaboyscollectionalbum.AudioCacheSaver.broadcast.SAVED");
            saveIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.AudioCacheSaver.broadcast.CANCELLED");
            saveIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.AudioCacheSaver.broadcast.ERROR");
            saveIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saveIntentFilter);
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter loadIntentFilter = new IntentFilter("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast.LOADED");
            loadIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast.CANCELLED");
            loadIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast.ERROR");
            loadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loadIntentFilter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.broadcast.SAVED");
            updateIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.broadcast.CANCELLED");
            updateIntentFilter.addAction("com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updateIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is nulled because it saves that map; startSaving also registers it
        // in the static registry.
        saveIfChanged();
        if (cacheMap != null) {
            // The map can stay reachable through the static registry after the service is gone, so
            // its listeners are cleared here.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!action.equals("com.cyvinex.vengaboyscollectionalbum.AudioCache.action.START")) {
            if (action.equals("com.cyvinex.vengaboyscollectionalbum.AudioCache.action.SAVE_CACHE")) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0)
                        filename = currentFilename;
                }

                // With ONLY_IF_CHANGED true the save runs only when hasChangedSinceSave; without
                // it the save always goes to startSaving, which still applies its name checks.
                if (!intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                    saveCache(filename);
                }
            } else if (action.equals("com.cyvinex.vengaboyscollectionalbum.AudioCache.action.LOAD_CACHE")) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                if (filename == null || filename.length() == 0) {
                    if (currentFilename != null && currentFilename.length() > 0)
                        filename = currentFilename;
                }

                startLoading(filename);
            } else if (!action.equals("com.cyvinex.vengaboyscollectionalbum.AudioCache.action.SET_ITEM")) {
                if (action.equals("com.cyvinex.vengaboyscollectionalbum.AudioCache.action.DOWNLOAD")) {
                    String fromUri = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI");
                    boolean overwrite = intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.extra.OVERWRITE", false);
                    boolean autoplay = intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUTOPLAY", false);
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUTOPLAY_INTENT");

                    download(fromUri, overwrite, autoplay, autoplayIntent);
                } else if (action.equals("com.cyvinex.vengaboyscollectionalbum.AudioCache.action.DELETE")) {
                    String fromUri = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI");
                    deleteItem(fromUri);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    /**
     * Handles loader results. Ordinary loads are applied only for the current name and reported
     * only for the name being loaded. Merge loads are folded into the current cache, after which
     * the source file is deleted, marked not found and dropped from the registry.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // A merge makes the loaded map current, copies the old current entries into it
                    // and registers it under currentFilename, so the current name keeps pointing
                    // at the combined data.
                    if (intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.extra.MERGE_AND_DELETE", false)) {
                        // A merge of the current file itself is skipped, and a merge whose map is
                        // not registered ends without any broadcast.
                        if (!filename.equals(currentFilename)) {

                            AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    loadedCache.copyFrom(cacheMap);
                                }
                                cacheMap = loadedCache;
                                AudioCacheService.putCache(currentFilename, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the merged file is deleted.
                                File file = getFileStreamPath(filename);
                                String absolutePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                        public final void onDeleteResult(boolean deleted) {
                                            // the merged file is removed silently
                                        }


                                    });
                                    task.execute(absolutePath);
                                }

                                // Marking the file not found stops loadIfNotMissing from merging
                                // it again.
                                markNotFound(AudioCacheService.this, filename);

                                if (caches != null) {
                                    caches.remove(filename);
                                }

                                // Stamping a change makes the next saveIfChanged write the merged
                                // cache.
                                lastChangeMillis = System.currentTimeMillis();
                                broadcastLoaded(filename);
                                return;
                            }
                        }
                    } else if (filename.equals(currentFilename)) {
                        // switchCache with convertCache reuses the map registered for this name
                        // and copies the current entries into it when it is a different object.
                        switchCache(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Clearing loadingFilename lets startLoading accept this name again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                // Only a cancel for the load in flight is reported.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                // A missing merge file is marked not found so it is not tried again; a missing
                // ordinary load is reported as a generic error.
                if (intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.extra.MERGE_AND_DELETE", false)) {

                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                // Errors on merge loads are dropped without any broadcast.
                if (!intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.extra.MERGE_AND_DELETE", false)) {

                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each reply is matched against savingFilename, so replies for an older save are ignored.
     * SAVED stamps lastSaveMillis and is resent as AudioCache SAVED, CANCELLED becomes CANCELLED,
     * ERROR a generic ERROR; all three clear savingFilename and then start the queued load, if
     * any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // hasChangedSinceSave compares against this stamp.
                    lastSaveMillis = System.currentTimeMillis();

                    Intent localIntent = new Intent();
                    localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.SAVED");
                    localIntent.addCategory("android.intent.category.DEFAULT");
                    localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(localIntent);

                    savingFilename = "";

                    // A queued load waits for the save to end and starts here.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoading(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * that finished for a cache other than the current one. Each reply releases the key and the
     * counter if the key is pending; SAVED also fires autoplay and broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.PATH");

                    // The autoplay PendingIntent is read from this broadcast; a cancelled one is
                    // ignored.
                    if (intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // DOWNLOADED is broadcast either way; only a pending key lowers
                    // activeDownloads, and reaching zero saves if changed and leaves the
                    // foreground.
                    if (isQueued(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED and ERROR only release the pending key and the counter; no broadcast
                // is sent.
                String key = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isQueued(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                        activeDownloads--;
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
     * Applies FileDownloader events to the current map. isCurrent is true when the download was
     * started for the cache that is still current; otherwise an event is applied only when the
     * current map tracks the key. Finished downloads for another cache go on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUDIO_CACHE_FILENAME");
            // Example: a download starts under cache a and cache b is selected before it ends, so
            // isCurrent is false and the result is applied here only if b tracks the same key.
            boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFilename));

            if ("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // A DOWNLOADING event adds the key to pendingDownloads, so later end events
                    // for it pass isQueued.
                    if (isCurrent || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH");
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADING);

                        addPendingDownload(key);

                        {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.DOWNLOADING");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI", key);
                            localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH", path);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }
            }

            if ("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(key)) {
                        String path = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH");
                        cacheMap.setFlag(key, true);
                        cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the key is removed, because removing it would make isQueued
                        // false.
                        boolean doRemoveQueued = isCurrent || isQueued(key);
                        // The key is removed even when not counted, so no pending entry is left
                        // behind.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        if (doRemoveQueued) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A finished download for another cache is forwarded to AudioCacheUpdater with
                    // action SET_DOWNLOADED, the original extras, the cache name, KEY and PATH;
                    // its reply comes back through AudioCacheUpdaterReceiver. This also runs when
                    // the current map tracked the key.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0) {
                            Intent updater = new Intent("com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updater.putExtras(intent.getExtras());
                            updater.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updater.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.KEY", key);
                            updater.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(key)) {

                        // Missing sizes default to 0.
                        long progressBytes = intent.getLongExtra("com.cyvinex.vengaboyscollectionalbum.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.cyvinex.vengaboyscollectionalbum.extra.TOTAL_BYTES", 0);

                        String path = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.TO_PATH");

                        String filename = "";

                        // Only the last path segment is shown, split at the last '/' or, when
                        // there is none, the last '\\'. Example: /data/cache/song.mp3 shows
                        // song.mp3.
                        if (path != null) {
                            filename = path;
                            int slashIndex = filename.lastIndexOf('/');
                            if (slashIndex < 0)
                                slashIndex = filename.lastIndexOf('\\');
                            if (slashIndex >= 0)
                                filename = filename.substring(slashIndex + 1);
                        }

                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();

                        // Uses the same id as startForeground, so the progress appears on the
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Sets CANCELLED; the counter drops for downloads of the current cache or
                    // pending keys, and at zero the service saves if changed and leaves the
                    // foreground.
                    if (isCurrent || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.CANCELLED);

                        if (isCurrent || isQueued(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cyvinex.vengaboyscollectionalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrent || cacheMap.isTracked(key)) {
                        cacheMap.setStatus(key, CacheItem.Status.ERROR);

                        // When the downloader supplies a message, that message is sent in the
                        // ERROR_MESSAGE extra of the ERROR broadcast. Without a message,
                        // broadcastError sends an empty FILE.
                        String errorMessage = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.cyvinex.vengaboyscollectionalbum.AudioCache.broadcast.ERROR");
                            localIntent.addCategory("android.intent.category.DEFAULT");
                            localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.ERROR_MESSAGE", errorMessage);
                            localIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILE", key);
                            broadcastManager.sendBroadcast(localIntent);
                        } else {
                            broadcastError();
                        }

                        // Released just as for CANCELLED, after the error has been broadcast.
                        if (isCurrent || isQueued(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            activeDownloads--;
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
}
