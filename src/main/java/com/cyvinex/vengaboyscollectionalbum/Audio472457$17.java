package com.cyvinex.vengaboyscollectionalbum;

final class Audio472457$17
  implements TrackInfoCallback
{
  final Audio472457 this$0;
  final AudioItem val$item;
  
  Audio472457$17(Audio472457 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is closed before dialog 2 is shown with the new fields, so only one of them is open
    // at a time.
    this$0.removeDialog(3);
    Audio472457.access$5300(this$0);
    this$0.trackTitle = val$item.title;
    if (trackInfo != null)
    {
      this$0.trackArtist = trackInfo.artist;
      this$0.trackAlbum = trackInfo.album;
      this$0.trackGenre = trackInfo.genre;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Audio472457.access$5100(this$0);
    this$0.showingTrackInfo = true;
    Audio472457.access$5500(this$0);
    this$0.showDialog(2);
  }
}
