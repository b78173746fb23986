package com.cyvinex.vengaboyscollectionalbum;

final class Audio472455$18 implements Runnable {

    final Audio472455 audio;

    final AudioItem item;

    Audio472455$18(Audio472455 audio1, AudioItem audioitem) {

        this.audio = audio1;
        this.item = audioitem;
    }

    /**
     * Shows the info dialog with only the title and path. The other fields are blanked so earlier
     * values do not show.
     */
    @Override
    public final void run() {

        this.audio.removeDialog(3);

         Audio472455.access$5300(this.audio);

         Audio472455.access$5500(this.audio);

        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoGenre = "";
        this.audio.infoComment = "";
        this.audio.infoPath = this.item.path;

         Audio472455.access$5100(this.audio);

        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
