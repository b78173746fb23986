package com.cyvinex.vengaboyscollectionalbum;

final class Audio472457$16
  implements ResultCallbacks.PlaylistCallback
{
  final Audio472457 this$0;
  final AudioItem val$item;
  
  Audio472457$16(Audio472457 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onResult(PlaylistResult result)
  {
    Audio472457.access$3300(this$0, val$item, result);
  }
  
  @Override
  public final void onError(String message, int code)
  {
    switch (code)
    {
    default: 
      return;
    case -3: 
    case -1: 
      this$0.lastFailureMessage = message;
      return;
    }
  }
}
