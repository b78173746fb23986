/*
 * Fits the shared album screen to album 472459, whose dialog 2 shows a year field under the labels
 * of info_labels_year, and routes playlist work to Audio472459_PlaylistManager. Track-info and
 * lookup events go to separate callback classes bound to this screen. Four package methods expose
 * base-class steps under other names.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;

/**
 * The audio screen of album 472459: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio472459 extends AudioAlbumActivity
{
   /**
    * getInfoFields hands these to dialog 2 in this order, paired by index with the year labels.
    */
   String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath;
   boolean showingTrackInfo;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String lookupPlaylistId;

   public Audio472459()
   {
      super("472459", R.string.album_472459, R.array.audio472459_files, R.array.audio472459_titles,
         R.array.audio472459_descriptions, R.array.audio472459_track_types, R.array.info_labels_year);
   }

   /**
    * Delegates to cancelInfoRead, which also forgets the reader.
    */
   void cancelTrackInfoLookup()
   {
      cancelInfoRead();
   }

   void updateTrackInfo()
   {
      updateInfoDialog();
   }

   void prepareTrackInfoDialog()
   {
      dropInfoDialog();
   }

   /**
    * Delegates to downloadFirstEntry, which rewrites the item to the playlist's first entry and
    * downloads it.
    */
   void onItemLookupResult(AudioItem item, PlaylistResult result)
   {
      downloadFirstEntry(item, result);
   }

   @Override
   String getActionPrefix()
   {
      return Audio472459_PlaylistManager.getPrefix();
   }

   @Override
   Intent createLoadIntent(String filename)
   {
      return Audio472459_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getCurrentPlaylist()
   {
      return Audio472459_PlaylistManager.getCurrentPlaylist();
   }

   @Override
   void setCurrentPlaylist(Playlist playlist)
   {
      Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
   }

   @Override
   TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      // The base class runs this after a metadata read that did not throw.
      return new TrackInfoLoadedCallback(this, item);
   }

   @Override
   Runnable createNoInfoRunnable(AudioItem item)
   {
      // The base class runs this instead of a read when the track has no cached file.
      return new ResetTrackInfoRunnable(this, item);
   }

   @Override
   Runnable createErrorRunnable()
   {
      return new UnableToGetTrackInfoRunnable(this);
   }

   @Override
   ResultCallbacks.PlaylistCallback createLookupCallback(AudioItem item)
   {
      return new ItemLookupListener(this, item);
   }

   @Override
   String[] getInfoFields()
   {
      return new String[] { infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoPath };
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
