package com.cyvinex.vengaboyscollectionalbum;

/**
 * Callbacks of the screens' lookups.
 */
public interface ResultCallbacks
{
   /** Told on the main thread of a playlist lookup's entries, or of its URL with an error code (-1 not fetched, -3 no entries). */
   interface PlaylistCallback
   {
      void onResult(PlaylistResult result);

      /**
       * From PlaylistLookup, message is the playlist URL, not readable text. code is -1 or -3.
       */
      void onError(String message, int code);
   }
}
