package com.cyvinex.vengaboyscollectionalbum;

final class Audio472455$17 implements TrackInfoCallback {

    final Audio472455 audio;

    final AudioItem item;

    Audio472455$17(Audio472455 audio1, AudioItem audioitem) {

        this.audio = audio1;
        this.item = audioitem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown, so only one of them is on screen.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

         this.audio.removeDialog(3);

         Audio472455.access$5300(this.audio);

        this.audio.infoTitle = this.item.title;

        // With no track info, artist, album and genre are blanked so values from an earlier track
        // do not carry over.
        if (trackinfo != null) {
            this.audio.infoArtist = trackinfo.artist;
            this.audio.infoAlbum = trackinfo.album;
            this.audio.infoGenre = trackinfo.genre;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
        }

        // The comment is always blank here.
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;

         Audio472455.access$5100(this.audio);

        this.audio.showingTrackInfo = true;

         Audio472455.access$5500(this.audio);

        this.audio.showDialog(2);
    }
}
