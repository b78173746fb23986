/*
 * Runnable that shows the track-info dialog for one item without any looked-up tags. It removes
 * dialog 3, cancels any lookup, and fills title and path from the item with artist, album, year
 * and comment blank. It then shows dialog 2, having run prepareTrackInfoDialog before setting the
 * fields.
 */
package com.cyvinex.vengaboyscollectionalbum;

final class ResetTrackInfoRunnable implements Runnable {
    final Audio472459 activity;
    final AudioItem item;
    
    ResetTrackInfoRunnable(Audio472459 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoLookup();
        activity.prepareTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoPath = item.path;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
