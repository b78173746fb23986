package com.cyvinex.vengaboyscollectionalbum;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCache) to that file in the app's
 * files dir and broadcasts SAVED or ERROR with FILENAME. It is started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses the same id, so both services share one notification.
     */
    static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the cache file services, on the channel AudioCacheService creates. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(context.getString(R.string.app_name))
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, because a service started in the
        // foreground has to call startForeground soon after it starts.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // With no map registered under filename, the result is ERROR and the file is not touched.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // reported as ERROR
        }
        Intent intent = new Intent("com.cyvinex.vengaboyscollectionalbum.AudioCacheSaver.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is passed back, unlike the loader and the updater, which copy all of the
        // request's extras.
        intent.putExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
