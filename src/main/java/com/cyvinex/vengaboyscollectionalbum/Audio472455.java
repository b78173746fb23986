/*
 * Fits the shared album screen to album 472455, whose dialog 2 ends with the track's path under
 * the labels of info_labels_path. The overrides route playlist work to
 * Audio472455_PlaylistManager, and the nested classes handle lookups and the three track-info
 * outcomes. InfoLoadedCallback and NoInfoRunnable both fill the six fields, set showingTrackInfo
 * and reopen dialog 2. ErrorToastRunnable leaves the fields and the flag alone.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio screen of album 472455: its playlist manager, resources, track info fields and callbacks.
 */
public class Audio472455 extends AudioAlbumActivity
{
   /**
    * getInfoFields lists these in this order. Only artist, album and genre depend on the metadata
    * read, and comment is always empty.
    */
   String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
   /**
    * The callbacks set this just before showDialog(2), since onCreateDialog creates dialog 2 only
    * while it is true. Dismissing the current dialog 2 resets it.
    */
   boolean showingTrackInfo;
   /** The URL of a playlist track whose lookup failed (codes -1, -3). */
   String pendingPlaylistFilename;

   public Audio472455()
   {
      // The id gives the saved playlist "audio472455.playlist", the cache "audio472455.cache" and
      // the artwork "album_472455". The four track arrays travel with the EXPAND intent.
      super("472455", R.string.album_472455, R.array.audio472455_files, R.array.audio472455_titles,
         R.array.audio472455_descriptions, R.array.audio472455_track_types, R.array.info_labels_path);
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
      // The receiver reads this on the loaded and expanded broadcasts, and a null playlist leaves
      // the list as it is.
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

   static final class LookupCallback implements ResultCallbacks.PlaylistCallback {

       final Audio472455 audio;

       final AudioItem item;

       LookupCallback(Audio472455 audio, AudioItem item) {

           this.audio = audio;
           this.item = item;
       }

       @Override
       public final void onResult(PlaylistResult result) {

           // This rewrites the item in place: the path becomes the playlist's first entry, the
           // type becomes "audio", and the download starts.
           this.audio.downloadFirstEntry(this.item, result);
       }

       @Override
       public final void onError(String filename, int playlistStatus) {

           // Only statuses -3 and -1 keep the file name.
           switch (playlistStatus) {
               case -3:
               case -1:
                   // No break is needed, because this is the last statement of the switch.
                   this.audio.pendingPlaylistFilename = filename;
           }
       }
   }

   static final class InfoLoadedCallback implements TrackInfoCallback {

       final Audio472455 audio;

       final AudioItem item;

       InfoLoadedCallback(Audio472455 audio, AudioItem item) {

           this.audio = audio;
           this.item = item;
       }

       @Override
       public final void onTrackInfo(TrackInfo trackInfo) {

            this.audio.removeDialog(3);

            // The read has finished, and dropping the reference keeps a later cancelInfoRead from
            // touching it.
            this.audio.cancelInfoRead();

           this.audio.infoTitle = this.item.title;

           if (trackInfo != null) {
               this.audio.infoArtist = trackInfo.artist;
               this.audio.infoAlbum = trackInfo.album;
               this.audio.infoGenre = trackInfo.genre;
           } else {
               this.audio.infoArtist = "";
               this.audio.infoAlbum = "";
               this.audio.infoGenre = "";
           }

           this.audio.infoComment = "";
           // For a playlist track that was already looked up, this is the first entry's path,
           // because downloadFirstEntry replaced it.
           this.audio.infoPath = this.item.path;

            this.audio.updateInfoDialog();

           // The flag is set before showDialog(2). dropInfoDialog nulls its reference before
           // removing the old dialog 2, so that dismissal does not clear the flag.
           this.audio.showingTrackInfo = true;

            this.audio.dropInfoDialog();

           this.audio.showDialog(2);
       }
   }

   static final class NoInfoRunnable implements Runnable {

       final Audio472455 audio;

       final AudioItem item;

       NoInfoRunnable(Audio472455 audio, AudioItem item) {

           this.audio = audio;
           this.item = item;
       }

       @Override
       public final void run() {

           this.audio.removeDialog(3);

            this.audio.cancelInfoRead();

            // Because the dialog is dropped first, the updateInfoDialog below finds no dialog, and
            // showDialog(2) builds the text fresh.
            this.audio.dropInfoDialog();

           this.audio.infoTitle = this.item.title;
           this.audio.infoArtist = "";
           this.audio.infoAlbum = "";
           this.audio.infoGenre = "";
           this.audio.infoComment = "";
           this.audio.infoPath = this.item.path;

            this.audio.updateInfoDialog();

           this.audio.showingTrackInfo = true;
           this.audio.showDialog(2);
       }
   }

   static final class ErrorToastRunnable implements Runnable {

       final Audio472455 audio;

       ErrorToastRunnable(Audio472455 audio) {

           this.audio = audio;
       }

       /**
        * Removes dialog 3 and shows a long toast. No info dialog is opened.
        */
       @Override
       public final void run() {

           this.audio.removeDialog(3);
           Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
       }
   }
}
