/*
 * Records a finished download in a cache and saves it, one request at a time on IntentService's
 * single worker. It edits the map AudioCacheService has registered under the filename, so anyone
 * holding that map sees the change at once. With no registered map it works on a copy read from
 * the file, or on an empty map when the file is absent, so the file then holds only what was read
 * plus this entry.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY's file PATH as downloaded in the cache AUDIO_CACHE_FILENAME (its
 * registered map, else its file) and writes that file; it broadcasts SAVED or ERROR with the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Any other action is dropped without a broadcast.
        if (!"com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String filename = request.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                if (getFileStreamPath(filename).exists()) {
                    map.read(this, filename);
                }
            }
            // setPath clears the flag when the path changes and deletes the file at the old path,
            // so the flag has to be set after it.
            map.setPath(key, request.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.cyvinex.vengaboyscollectionalbum.AudioCacheUpdater.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
