package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;

/**
 * The audio screen of album 472457: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio472457 extends AudioAlbumActivity
{
   String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
   boolean showingTrackInfo;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String lastFailureMessage;

   public Audio472457()
   {
      super("472457", R.string.album_472457, R.array.audio472457_files, R.array.audio472457_titles,
         R.array.audio472457_descriptions, R.array.audio472457_track_types, R.array.info_labels_description);
   }

   /** Stops a running track info read. */
   static void access$5300(Audio472457 audio)
   {
      audio.cancelInfoRead();
   }

   /** Puts the info fields into dialog 2 when it exists. */
   static void access$5100(Audio472457 audio)
   {
      audio.updateInfoDialog();
   }

   /** Drops dialog 2 so the next one is built from the fields. */
   static void access$5500(Audio472457 audio)
   {
      audio.dropInfoDialog();
   }

   /** A playlist track's lookup result. */
   static void access$3300(Audio472457 audio, AudioItem item, PlaylistResult result)
   {
      audio.downloadFirstEntry(item, result);
   }

   @Override
   String getActionPrefix()
   {
      return Audio472457_PlaylistManager.getActionPrefix();
   }

   @Override
   Intent createLoadIntent(String filename)
   {
      return Audio472457_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getCurrentPlaylist()
   {
      return Audio472457_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setCurrentPlaylist(Playlist playlist)
   {
      Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      return new Audio472457$17(this, item);
   }

   @Override
   Runnable createNoInfoRunnable(AudioItem item)
   {
      return new Audio472457$18(this, item);
   }

   @Override
   Runnable createErrorRunnable()
   {
      return new Audio472457$19(this);
   }

   @Override
   ResultCallbacks.PlaylistCallback createLookupCallback(AudioItem item)
   {
      return new Audio472457$16(this, item);
   }

   @Override
   String[] getInfoFields()
   {
      return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription };
   }

   @Override
   boolean isInfoSet()
   {
      return showingTrackInfo;
   }

   @Override
   void clearInfoSet()
   {
      showingTrackInfo = false;
   }
}
