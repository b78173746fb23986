package com.cyvinex.vengaboyscollectionalbum;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files dir into a new map, registers it with
 * AudioCacheService.putCache and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // Each request carries FILENAME, the name of a file in the app's files dir.
        String filename = request.getStringExtra("com.cyvinex.vengaboyscollectionalbum.extra.FILENAME");
        String result = "LOADED";
        try {
            // A fresh map per load, so a failed read registers nothing and leaves any map already
            // registered under filename as it was.
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(this, filename);
            AudioCacheService.putCache(filename, map);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent intent = new Intent("com.cyvinex.vengaboyscollectionalbum.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras are copied, so receivers get back FILENAME and
        // MERGE_AND_DELETE.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
