/*
 * Fills the owner's track fields from the AudioItem alone, leaving artist, album, genre and notes
 * blank, and then shows dialog 2.
 */
package com.cyvinex.vengaboyscollectionalbum;

final class Audio472461PrepareDialogRunnable implements Runnable {

    private final Audio472461 owner;
    private final AudioItem item;

    Audio472461PrepareDialogRunnable(Audio472461 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // Runs before the new values are set, unlike in Audio472461TrackInfoCallback, where the
        // refresh comes after them.
        owner.refreshTrackViews();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackNotes = "";
        owner.trackFileName = item.path;
        owner.updateTrackLayout();
        owner.trackInfoChanged = true;
        owner.showDialog(2);
    }
}
