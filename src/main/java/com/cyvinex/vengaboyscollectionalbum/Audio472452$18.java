package com.cyvinex.vengaboyscollectionalbum;

/**
 * Fallback that shows the info dialog with only title and description when no track info is
 * available.
 */
final class Audio472452$18 implements Runnable
{
   final Audio472452 audio;
   final AudioItem item;
   
   Audio472452$18(Audio472452 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);

      Audio472452.access$5300(this.audio);
      Audio472452.access$5500(this.audio);

      // Artist, album and genre are cleared so values from an earlier track never show.
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
      this.audio.infoComment = "";
      this.audio.infoDescription = this.item.description;

      Audio472452.access$5100(this.audio);

      this.audio.trackInfoLoaded = true;

      this.audio.showDialog(2);
   }
}
