package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;

/**
 * The audio screen of album 472455: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio472455 extends AudioAlbumActivity
{
   String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
   boolean showingTrackInfo;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String pendingPlaylistFilename;

   public Audio472455()
   {
      super("472455", R.string.album_472455, R.array.audio472455_files, R.array.audio472455_titles,
         R.array.audio472455_descriptions, R.array.audio472455_track_types, R.array.info_labels_path);
   }

   /** Stops a running track info read. */
   static void access$5300(Audio472455 audio)
   {
      audio.cancelInfoRead();
   }

   /** Puts the info fields into dialog 2 when it exists. */
   static void access$5100(Audio472455 audio)
   {
      audio.updateInfoDialog();
   }

   /** Drops dialog 2 so the next one is built from the fields. */
   static void access$5500(Audio472455 audio)
   {
      audio.dropInfoDialog();
   }

   /** A playlist track's lookup result. */
   static void access$3300(Audio472455 audio, AudioItem item, PlaylistResult result)
   {
      audio.downloadFirstEntry(item, result);
   }

   @Override
   String getActionPrefix()
   {
      return Audio472455_PlaylistManager.getActionPrefix();
   }

   @Override
   Intent createLoadIntent(String filename)
   {
      return Audio472455_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getCurrentPlaylist()
   {
      return Audio472455_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setCurrentPlaylist(Playlist playlist)
   {
      Audio472455_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      return new Audio472455$17(this, item);
   }

   @Override
   Runnable createNoInfoRunnable(AudioItem item)
   {
      return new Audio472455$18(this, item);
   }

   @Override
   Runnable createErrorRunnable()
   {
      return new Audio472455$19(this);
   }

   @Override
   ResultCallbacks.PlaylistCallback createLookupCallback(AudioItem item)
   {
      return new Audio472455$16(this, item);
   }

   @Override
   String[] getInfoFields()
   {
      return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath };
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
