/*
 * Declares the calls a bound client can make on the cache: starting and cancelling downloads,
 * deleting entries, choosing and loading cache files, and reading or setting one entry's fields by
 * key.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.app.PendingIntent;

/**
 * The operations AudioCacheService offers to bound clients, which reach it through
 * ServiceBinder<CacheCallbacks>.
 */
public interface CacheCallbacks {

    /**
     * AudioCacheMap.setStatus calls its listener on every status change while holding that map's
     * lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String fromUri);

    void cancelDownload(String key);

    boolean deleteItem(String key);

    void selectCache(String filename);

    void loadIfNotMissing(String filename);

    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean hasFile(String key);

    String getFilePath(String key);

    void setProgress(String key, int progress);

    void setStatus(String key, CacheItem.Status status);

    void setItemFlag(String key, boolean flag);

    void setStatusCallback(StatusListener listener);
}
