/*
 * Fits the shared album screen to album 472452. Its constructor passes the album id and resource
 * arrays, its overrides delegate playlist loading and storage to Audio472452_PlaylistManager, and
 * its nested classes react to lookup and track-info events. Of the three track-info outcomes,
 * InfoLoadedCallback and NoInfoRunnable fill the six fields, set trackInfoLoaded and show dialog
 * 2. ErrorToastRunnable only closes the progress dialog and shows a toast.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen of album 472452: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio472452 extends AudioAlbumActivity
{
   /**
    * getInfoFields reads these in this order. Title and description always come from the track,
    * artist, album and genre come from the metadata or are empty, and comment is always empty.
    */
   String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
   boolean trackInfoLoaded;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String failedCid;

   public Audio472452()
   {
      // With the id "472452", the base class opens "audio472452.playlist", selects the cache
      // "audio472452.cache" and shows the drawable "album_472452".
      super("472452", R.string.album_472452, R.array.audio472452_files, R.array.audio472452_titles,
         R.array.audio472452_descriptions, R.array.audio472452_track_types, R.array.info_labels_description);
   }

   @Override
   String getActionPrefix()
   {
      // This prefixes the three playlist broadcasts the screen listens for and the EXPAND action
      // it sends.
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
      return new String[] { infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription };
   }

   @Override
   boolean isInfoSet()
   {
      // onCreateDialog builds dialog 2 only while this is true, so the callbacks set the flag
      // before showDialog(2).
      return trackInfoLoaded;
   }

   @Override
   void clearInfoSet()
   {
      trackInfoLoaded = false;
   }

   static final class LookupCallback implements ResultCallbacks.PlaylistCallback
   {
      final Audio472452 audio;
      final AudioItem item;

      LookupCallback(Audio472452 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }

      @Override
      public final void onResult(PlaylistResult result)
      {
         // After this the item is an audio track pointing at the playlist's first entry, so a
         // later tap skips the lookup.
         this.audio.downloadFirstEntry(this.item, result);
      }

      @Override
      public final void onError(String cid, int errorCode)
      {
         // Codes other than -3 and -1 leave failedCid untouched.
         if (errorCode == -3 ||
             errorCode == -1)
            this.audio.failedCid = cid;
      }
   }

   static final class InfoLoadedCallback implements TrackInfoCallback
   {
      final Audio472452 audio;
      final AudioItem item;

      InfoLoadedCallback(Audio472452 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }

      @Override
      public final void onTrackInfo(TrackInfo trackInfo)
      {
         // Closes the progress dialog that showTrackInfo opened before it started the read.
         this.audio.removeDialog(3);

         this.audio.cancelInfoRead();

         this.audio.infoTitle = this.item.title;
         if (trackInfo != null)
         {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoGenre = trackInfo.genre;
         }
         else
         {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
         }
         this.audio.infoComment = "";
         this.audio.infoDescription = this.item.description;

         // The steps run as refresh, flag, drop, show. dropInfoDialog nulls its reference before
         // removing dialog 2, so that dismissal leaves the flag set, and showDialog(2) then builds
         // a fresh dialog from these fields.
         this.audio.updateInfoDialog();

         this.audio.trackInfoLoaded = true;

         this.audio.dropInfoDialog();

         audio.showDialog(2);
      }
   }

   static final class NoInfoRunnable implements Runnable
   {
      final Audio472452 audio;
      final AudioItem item;

      NoInfoRunnable(Audio472452 audio, AudioItem item)
      {
         this.audio = audio;
         this.item = item;
      }

      @Override
      public final void run()
      {
         this.audio.removeDialog(3);

         this.audio.cancelInfoRead();
         // The dialog is dropped before updateInfoDialog runs, so that call finds no dialog and
         // onCreateDialog builds the text during showDialog(2).
         this.audio.dropInfoDialog();

         this.audio.infoTitle = this.item.title;
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoGenre = "";
         this.audio.infoComment = "";
         this.audio.infoDescription = this.item.description;

         this.audio.updateInfoDialog();

         this.audio.trackInfoLoaded = true;

         this.audio.showDialog(2);
      }
   }

   static final class ErrorToastRunnable implements Runnable
   {
      final Audio472452 audio;

      ErrorToastRunnable(Audio472452 audio)
      {
         this.audio = audio;
      }

      @Override
      public final void run()
      {
         // No field or flag changes, so dialog 2 stays closed.
         this.audio.removeDialog(3);
         Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
   }
}
