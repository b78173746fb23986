package com.cyvinex.vengaboyscollectionalbum;

import android.widget.Toast;

final class Audio472457$19
  implements Runnable
{
  final Audio472457 this$0;
  
  Audio472457$19(Audio472457 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
