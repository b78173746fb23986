package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;

/**
 * The audio screen of album 471013: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio471013 extends AudioAlbumActivity
{
   String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
   boolean trackInfoLoaded;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String failedCid;

   public Audio471013()
   {
      super("471013", R.string.album_471013, R.array.audio471013_files, R.array.audio471013_titles,
         R.array.audio471013_descriptions, R.array.audio471013_track_types, R.array.info_labels_description);
   }

   /** Stops a running track info read. */
   static void access$5300(Audio471013 audio)
   {
      audio.cancelInfoRead();
   }

   /** Puts the info fields into dialog 2 when it exists. */
   static void access$5100(Audio471013 audio)
   {
      audio.updateInfoDialog();
   }

   /** Drops dialog 2 so the next one is built from the fields. */
   static void access$5500(Audio471013 audio)
   {
      audio.dropInfoDialog();
   }

   /** A playlist track's lookup result. */
   static void access$3300(Audio471013 audio, AudioItem item, PlaylistResult result)
   {
      audio.downloadFirstEntry(item, result);
   }

   @Override
   String getActionPrefix()
   {
      return Audio471013_PlaylistManager.getActionPrefix();
   }

   @Override
   Intent createLoadIntent(String filename)
   {
      return Audio471013_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getCurrentPlaylist()
   {
      return Audio471013_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setCurrentPlaylist(Playlist playlist)
   {
      Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      return new Audio471013$17(this, item);
   }

   @Override
   Runnable createNoInfoRunnable(AudioItem item)
   {
      return new Audio471013$18(this, item);
   }

   @Override
   Runnable createErrorRunnable()
   {
      return new Audio471013$19(this);
   }

   @Override
   ResultCallbacks.PlaylistCallback createLookupCallback(AudioItem item)
   {
      return new Audio471013$16(this, item);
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
