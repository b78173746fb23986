/*
 * Callback that fills the activity's track-info fields once a lookup returns, then shows dialog 2.
 * Title and path come from the item. Artist, album and year come from trackInfo, or are blank when
 * it is null, and the comment is always blank. Unlike ResetTrackInfoRunnable, it runs
 * prepareTrackInfoDialog after the fields are updated.
 */
package com.cyvinex.vengaboyscollectionalbum;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    
    final Audio472459 activity;
    final AudioItem item;
    
    TrackInfoLoadedCallback(Audio472459 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.infoTitle = item.title;
        
        if (trackInfo != null) {
            activity.infoArtist = trackInfo.artist;
            activity.infoAlbum = trackInfo.album;
            activity.infoYear = trackInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        
        activity.infoComment = "";
        activity.infoPath = item.path;
        
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        
        activity.showDialog(2);
    }
}
