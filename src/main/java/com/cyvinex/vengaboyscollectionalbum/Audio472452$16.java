package com.cyvinex.vengaboyscollectionalbum;

/**
 * Playlist result callback that forwards success to the activity and records the cid on error
 * codes -3 or -1.
 */
final class Audio472452$16 implements ResultCallbacks.PlaylistCallback
{
   final Audio472452 audio;
   final AudioItem item;
   
   Audio472452$16(Audio472452 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(PlaylistResult result)
   {
      Audio472452.access$3300(this.audio, this.item, result);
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
