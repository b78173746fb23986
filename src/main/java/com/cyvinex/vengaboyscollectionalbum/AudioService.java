package com.cyvinex.vengaboyscollectionalbum;

/**
 * Told by the playlist managers of each loaded playlist and of each playlist before it is
 * expanded; keeps the last one it was handed. It plays nothing.
 */
public class AudioService
{
   static volatile Playlist playlist;

   static void onPlaylistLoaded(Playlist loaded)
   {
      playlist = loaded;
   }

   static void onPlaylistExpanded(Playlist original)
   {
      playlist = original;
   }
}
