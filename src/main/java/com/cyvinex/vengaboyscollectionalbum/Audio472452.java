package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;

/**
 * The audio screen of album 472452: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio472452 extends AudioAlbumActivity
{
   String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
   boolean trackInfoLoaded;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String failedCid;

   public Audio472452()
   {
      super("472452", R.string.album_472452, R.array.audio472452_files, R.array.audio472452_titles,
         R.array.audio472452_descriptions, R.array.audio472452_track_types, R.array.info_labels_description);
   }

   /** Stops a running track info read. */
   static void access$5300(Audio472452 audio)
   {
      audio.cancelInfoRead();
   }

   /** Puts the info fields into dialog 2 when it exists. */
   static void access$5100(Audio472452 audio)
   {
      audio.updateInfoDialog();
   }

   /** Drops dialog 2 so the next one is built from the fields. */
   static void access$5500(Audio472452 audio)
   {
      audio.dropInfoDialog();
   }

   /** A playlist track's lookup result. */
   static void access$3300(Audio472452 audio, AudioItem item, PlaylistResult result)
   {
      audio.downloadFirstEntry(item, result);
   }

   @Override
   String getActionPrefix()
   {
      return Audio472452_PlaylistManager.getActionPrefix();
   }

   @Override
   Intent createLoadIntent(String filename)
   {
      return Audio472452_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getCurrentPlaylist()
   {
      return Audio472452_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setCurrentPlaylist(Playlist playlist)
   {
      Audio472452_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      return new Audio472452$17(this, item);
   }

   @Override
   Runnable createNoInfoRunnable(AudioItem item)
   {
      return new Audio472452$18(this, item);
   }

   @Override
   Runnable createErrorRunnable()
   {
      return new Audio472452$19(this);
   }

   @Override
   ResultCallbacks.PlaylistCallback createLookupCallback(AudioItem item)
   {
      return new Audio472452$16(this, item);
   }

   @Override
   String[] getInfoFields()
   {
      return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
   }

   @Override
   boolean isInfoSet()
   {
      return trackInfoLoaded;
   }

   @Override
   void clearInfoSet()
   {
      trackInfoLoaded = false;
   }
}
