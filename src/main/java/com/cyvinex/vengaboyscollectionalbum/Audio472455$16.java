package com.cyvinex.vengaboyscollectionalbum;

final class Audio472455$16 implements ResultCallbacks.PlaylistCallback {

    final Audio472455 audio;

    final AudioItem item;

    Audio472455$16(Audio472455 audio1, AudioItem audioitem) {

        this.audio = audio1;
        this.item = audioitem;
    }

    @Override
    public final void onResult(PlaylistResult playlistresult) {

        Audio472455.access$3300(this.audio, this.item, playlistresult);
    }

    /**
     * Statuses -3 and -1 store the file name as pending. Every other status leaves the pending
     * name unchanged, including any earlier value.
     */
    @Override
    public final void onError(String filename, int playlistStatus) {

        // Only statuses -3 and -1 keep the file name.
        switch (playlistStatus) {
            case -3:
            case -1:
                this.audio.pendingPlaylistFilename = filename;
        }
    }
}
