package com.cyvinex.vengaboyscollectionalbum;

/**
 * Told on the main thread of the track info read off a cached file (null when it has none).
 */
public interface TrackInfoCallback
{
   /**
    * Runs on the main thread, so it may update views directly.
    */
   void onTrackInfo(TrackInfo trackInfo);
}
