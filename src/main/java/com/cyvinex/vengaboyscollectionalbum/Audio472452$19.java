package com.cyvinex.vengaboyscollectionalbum;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user track info could not be fetched.
 */
final class Audio472452$19 implements Runnable
{
   final Audio472452 audio;
   
   Audio472452$19(Audio472452 audio)
   {
      this.audio = audio;
   }

   @Override
   public final void run()
   {
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
