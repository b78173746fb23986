package com.cyvinex.vengaboyscollectionalbum;

/**
 * Told by the playlist managers of each loaded and each expanded playlist; keeps the last one it
 * was handed. It plays nothing.
 */
public class AudioService
{
   /**
    * Volatile, so a playlist set on one thread is seen on the others; the last call wins.
    */
   static volatile Playlist playlist;

   static void onPlaylistLoaded(Playlist loaded)
   {
      playlist = loaded;
   }

   static void onPlaylistExpanded(Playlist expanded)
   {
      playlist = expanded;
   }
}
