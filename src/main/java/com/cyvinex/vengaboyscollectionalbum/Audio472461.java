/*
 * Fits the shared album screen to album 472461, labels its dialog 2 with info_labels_notes, and
 * routes playlist work to the shared playlist of Audio472461_PlaylistManager. Track-info and
 * lookup events go to callback classes bound to this screen. Four package methods wrap base-class
 * steps.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;

/**
 * The audio screen of album 472461: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio472461 extends AudioAlbumActivity
{
   /**
    * getInfoFields returns these in this order, one for each label of info_labels_notes.
    */
   String trackTitle, trackArtist, trackAlbum, trackGenre, trackNotes, trackFileName;
   /**
    * onCreateDialog checks this flag before it builds dialog 2, and dismissing the current dialog
    * 2 clears it.
    */
   boolean trackInfoChanged;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String lookupMessage;

   public Audio472461()
   {
      super("472461", R.string.album_472461, R.array.audio472461_files, R.array.audio472461_titles,
         R.array.audio472461_descriptions, R.array.audio472461_track_types, R.array.info_labels_notes);
   }

   void resetTrackInfo()
   {
      cancelInfoRead();
   }

   /**
    * Delegates to updateInfoDialog, which changes only a dialog 2 that is open.
    */
   void updateTrackLayout()
   {
      updateInfoDialog();
   }

   void refreshTrackViews()
   {
      dropInfoDialog();
   }

   void handleLookupResult(AudioItem item, PlaylistResult result)
   {
      downloadFirstEntry(item, result);
   }

   @Override
   String getActionPrefix()
   {
      return Audio472461_PlaylistManager.getPackagePrefix();
   }

   @Override
   Intent createLoadIntent(String filename)
   {
      return Audio472461_PlaylistManager.createLoadIntent(this, filename);
   }

   @Override
   Playlist getCurrentPlaylist()
   {
      return Audio472461_PlaylistManager.getSharedPlaylist();
   }

   @Override
   void setCurrentPlaylist(Playlist playlist)
   {
      Audio472461_PlaylistManager.setSharedPlaylist(playlist);
   }

   @Override
   TrackInfoCallback createTrackInfoCallback(AudioItem item)
   {
      return new Audio472461TrackInfoCallback(this, item);
   }

   @Override
   Runnable createNoInfoRunnable(AudioItem item)
   {
      // showTrackInfo runs this when the track has no cached file, so no read is started for this
      // request.
      return new Audio472461PrepareDialogRunnable(this, item);
   }

   @Override
   Runnable createErrorRunnable()
   {
      return new Audio472461ErrorToastRunnable(this);
   }

   @Override
   ResultCallbacks.PlaylistCallback createLookupCallback(AudioItem item)
   {
      return new Audio472461ResultListener(this, item);
   }

   @Override
   String[] getInfoFields()
   {
      return new String[] { trackTitle, trackArtist, trackAlbum, trackGenre, trackNotes, trackFileName };
   }

   @Override
   boolean isInfoSet()
   {
      return trackInfoChanged;
   }

   @Override
   void clearInfoSet()
   {
      trackInfoChanged = false;
   }
}
