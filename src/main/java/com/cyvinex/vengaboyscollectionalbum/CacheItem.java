package com.cyvinex.vengaboyscollectionalbum;

/**
 * One entry of an AudioCacheMap: where the file of a source URI is kept, and how its download
 * stands. flag is true once the file has been downloaded.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public Status status = Status.READY;
    /**
     * Empty rather than null, so hasFile and setPath can call length and equals on it.
     */
    public String path = "";
    public boolean flag;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
