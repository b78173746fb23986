package com.cyvinex.vengaboyscollectionalbum;

/**
 * Playlist result callback that forwards success to the activity and records the cid on error
 * codes -3 or -1.
 */
final class Audio471013$16 implements ResultCallbacks.PlaylistCallback
{
   final Audio471013 audio;
   final AudioItem item;
   
   Audio471013$16(Audio471013 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult result)
   {
      Audio471013.access$3300(this.audio, this.item, result);
   }

   @Override
   public final void onError(String cid, int errorCode)
   {
      // Other error codes leave failedCid as it was.
      if (errorCode == -3 ||
          errorCode == -1)
         this.audio.failedCid = cid;
   }
}
