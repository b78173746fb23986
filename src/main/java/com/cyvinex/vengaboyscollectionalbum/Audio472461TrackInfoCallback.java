/*
 * Takes the track info for one AudioItem into the owner's track fields, then removes dialog 3 and
 * shows dialog 2. The title and file name always come from the item, while artist, album and genre
 * come from trackInfo, or are blank when it is null. Notes are always cleared.
 */
package com.cyvinex.vengaboyscollectionalbum;

final class Audio472461TrackInfoCallback implements TrackInfoCallback  {

    private final Audio472461 owner;
    private final AudioItem item;

    Audio472461TrackInfoCallback(Audio472461 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackTitle = item.title;

        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackNotes = "";
        owner.trackFileName = item.path;
        owner.updateTrackLayout();
        owner.trackInfoChanged = true;
        owner.refreshTrackViews();
        owner.showDialog(2);
    }

}
