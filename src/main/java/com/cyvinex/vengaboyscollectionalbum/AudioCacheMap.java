package com.cyvinex.vengaboyscollectionalbum;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache entries by key (the source URI). A cache file holds one line per entry:
 * key, status, flag and path, separated by tabs.
 */
public class AudioCacheMap {

    /**
     * Called by setPath after it tries to delete the file of a replaced path, with the result of
     * File.delete.
     */
    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Called from setStatus while this map's lock is held.
     */
    CacheCallbacks.StatusListener statusListener;
    DeleteListener deleteListener;

    /**
     * Downloads go to a folder of the device's temporary directory, which Android sets to the
     * app's cache dir (the map is made before the service has a Context).
     */
    private final String directory = new File(System.getProperty("java.io.tmpdir"), "audio").getPath();

    /**
     * Guarded by this map's lock; every access is inside a synchronized method or block.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Callers hold the lock. Unlike getItem, this stores a new entry for an untracked key.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    /**
     * For an untracked key this returns a new empty item that is not stored, so changes to it are
     * lost. For a tracked key it returns the stored item itself.
     */
    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * Checks only flag and a non-empty path, not whether the file still exists.
     */
    synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.flag && item.path.length() > 0;
    }

    synchronized String getFilePath(String key) {
        return getItem(key).path;
    }

    String getDirectory() {
        return directory;
    }

    /** A new file name in the download directory, keeping the extension of the key's file. */
    String createPath(String key) {
        // A key ending in "/song.mp3" gives "<random UUID>.mp3", and "/a.tar.gz" gives ".gz". A
        // key with no last segment, or no dot in it, gives no extension.
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        return new File(directory, UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    /** A new path is not downloaded yet; the file at the path it replaces is deleted. */
    synchronized void setPath(String key, String path) {
        CacheItem item = item(key);
        String oldPath = item.path;
        // Setting the same path again keeps flag and the file. An empty old path, or a missing
        // file, deletes nothing and does not call the listener.
        if (!oldPath.equals(path)) {
            item.path = path;
            item.flag = false;
            File oldFile = new File(oldPath);
            if (oldPath.length() > 0 && oldFile.exists()) {
                boolean deleted = oldFile.delete();
                if (deleteListener != null) {
                    deleteListener.onDeleted(key, oldPath, deleted);
                }
            }
        }
    }

    /** Takes over the entries of other, replacing entries under the same keys. */
    synchronized void copyFrom(AudioCacheMap other) {
        // Locks this map, then other. putAll copies references, so both maps then hold the same
        // CacheItem objects and a change through one shows in the other.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    /** Adds the entries of the cache file filename in the app's files dir. */
    synchronized void read(Context context, String filename) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so an empty path, the last field,
                // still gives four fields.
                String[] fields = line.split("\t", -1);
                CacheItem item = CacheItem.empty();
                try {
                    // A short line or an unknown status throws a RuntimeException, reported as
                    // IOException. Entries from earlier lines stay in the map. progress is not in
                    // the file and stays 0.
                    item.status = CacheItem.Status.valueOf(fields[1]);
                    item.flag = Boolean.parseBoolean(fields[2]);
                    item.path = fields[3];
                } catch (RuntimeException e) {
                    throw new IOException("Not an audio cache line: " + line);
                }
                // When a key appears twice, the later line wins.
                items.put(fields[0], item);
            }
        } finally {
            reader.close();
        }
    }

    /**
     * MODE_PRIVATE replaces the whole file. progress is not written.
     */
    synchronized void write(Context context, String filename) throws IOException {
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8");
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.flag + "\t" + item.path + "\n");
            }
        } finally {
            writer.close();
        }
    }
}
