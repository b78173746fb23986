/*
 * Fits the shared album screen to album 472457, labels its dialog 2 with info_labels_description
 * and routes playlist work to Audio472457_PlaylistManager. LookupCallback handles playlist
 * lookups, and three handlers cover the ways a track-info request can end. Two of them fill the
 * track fields, set showingTrackInfo and reopen dialog 2, while ErrorToastRunnable only reports
 * the failure.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen of album 472457: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio472457 extends AudioAlbumActivity
{
   /**
    * getInfoFields returns these in this order, matched by index to the labels. Title and
    * description are copied from the track.
    */
   String trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackDescription;
   /**
    * onCreateDialog creates dialog 2 only while this is true, and clearInfoSet resets it when the
    * current dialog 2 is dismissed.
    */
   boolean showingTrackInfo;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String lastFailureMessage;

   public Audio472457()
   {
      // The album id "472457" gives "audio472457.playlist", "audio472457.cache" and the drawable
      // "album_472457". The arrays are used only when no saved playlist loads.
      super("472457", R.string.album_472457, R.array.audio472457_files, R.array.audio472457_titles,
         R.array.audio472457_descriptions, R.array.audio472457_track_types, R.array.info_labels_description);
   }

   @Override
   String getActionPrefix()
   {
      return Audio472457_PlaylistManager.getActionPrefix();
   }

   @Override
   Intent createLoadIntent(String filename)
   {
      // onCreate starts the returned intent with "audio472457.playlist", and expandAlbum reuses it
      // with its action switched to EXPAND.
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
      return new InfoLoadedCallback(this, item);
   }

   @Override
   Runnable createNoInfoRunnable(AudioItem item)
   {
      return new NoInfoRunnable(this, item);
   }

   @Override
   Runnable createErrorRunnable()
   {
      return new ErrorToastRunnable(this);
   }

   @Override
   ResultCallbacks.PlaylistCallback createLookupCallback(AudioItem item)
   {
      return new LookupCallback(this, item);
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

   static final class LookupCallback
     implements ResultCallbacks.PlaylistCallback
   {
     final Audio472457 activity;
     final AudioItem item;

     LookupCallback(Audio472457 activity, AudioItem item)
     {
       this.activity = activity;
       this.item = item;
     }

     @Override
     public final void onResult(PlaylistResult result)
     {
       // Turns the item into an audio track at the playlist's first entry and downloads it.
       activity.downloadFirstEntry(item, result);
     }

     @Override
     public final void onError(String message, int code)
     {
       switch (code)
       {
       // Codes other than -3 and -1 are dropped without any record.
       default: 
         return;
       case -3: 
       case -1: 
         activity.lastFailureMessage = message;
         return;
       }
     }
   }

   static final class InfoLoadedCallback
     implements TrackInfoCallback
   {
     final Audio472457 activity;
     final AudioItem item;

     InfoLoadedCallback(Audio472457 activity, AudioItem item)
     {
       this.activity = activity;
       this.item = item;
     }

     @Override
     public final void onTrackInfo(TrackInfo trackInfo)
     {
       // Closes the progress dialog shown during the read, then forgets the finished reader.
       activity.removeDialog(3);
       activity.cancelInfoRead();
       activity.trackTitle = item.title;
       if (trackInfo != null)
       {
         activity.trackArtist = trackInfo.artist;
         activity.trackAlbum = trackInfo.album;
         activity.trackGenre = trackInfo.genre;
       }
       else
       {
         activity.trackArtist = "";
         activity.trackAlbum = "";
         activity.trackGenre = "";
       }
       activity.trackComment = "";
       activity.trackDescription = item.description;
       // Pushes the text into any dialog 2 that is still open before that dialog is dropped and
       // rebuilt. The flag is set next so that showDialog(2) can build the new one.
       activity.updateInfoDialog();
       activity.showingTrackInfo = true;
       activity.dropInfoDialog();
       activity.showDialog(2);
     }
   }

   static final class NoInfoRunnable
     implements Runnable
   {
     final Audio472457 activity;
     final AudioItem item;

     NoInfoRunnable(Audio472457 activity, AudioItem item)
     {
       this.activity = activity;
       this.item = item;
     }

     @Override
     public final void run()
     {
       activity.removeDialog(3);
       // Cancels a read left over from an earlier request, so its result cannot overwrite the
       // fields set here.
       activity.cancelInfoRead();
       activity.dropInfoDialog();
       activity.trackTitle = item.title;
       activity.trackArtist = "";
       activity.trackAlbum = "";
       activity.trackGenre = "";
       activity.trackComment = "";
       activity.trackDescription = item.description;
       // dropInfoDialog ran above, so this finds no dialog, and the new text comes from
       // onCreateDialog.
       activity.updateInfoDialog();
       activity.showingTrackInfo = true;
       activity.showDialog(2);
     }
   }

   static final class ErrorToastRunnable
     implements Runnable
   {
     final Audio472457 activity;

     ErrorToastRunnable(Audio472457 activity)
     {
       this.activity = activity;
     }

     @Override
     public final void run()
     {
       activity.removeDialog(3);
       // showingTrackInfo is untouched, so no dialog 2 follows.
       Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
     }
   }
}
