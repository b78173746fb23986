package com.cyvinex.vengaboyscollectionalbum;

final class Audio472457$18
  implements Runnable
{
  final Audio472457 this$0;
  final AudioItem val$item;
  
  Audio472457$18(Audio472457 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio472457.access$5300(this$0);
    Audio472457.access$5500(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Audio472457.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
