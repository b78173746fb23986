package com.cyvinex.vengaboyscollectionalbum;

/**
 * Fills the activity's info fields from the fetched track info and shows dialog 2 once they are
 * set.
 */
final class Audio472452$17 implements TrackInfoCallback
{
   final Audio472452 audio;
   final AudioItem item;
   
   Audio472452$17(Audio472452 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo)
   {
      // Dialog 3 is closed before dialog 2 opens.
      this.audio.removeDialog(3);

      Audio472452.access$5300(this.audio);

      this.audio.infoTitle = this.item.title;
      // A null result still shows the dialog, with artist, album and genre empty.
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

      Audio472452.access$5100(this.audio);

      // Flag set before showDialog so the dialog sees loaded data.
      this.audio.trackInfoLoaded = true;

      Audio472452.access$5500(this.audio);

      audio.showDialog(2);
   }
}
