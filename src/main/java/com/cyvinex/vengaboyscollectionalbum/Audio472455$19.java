package com.cyvinex.vengaboyscollectionalbum;

import android.widget.Toast;

final class Audio472455$19 implements Runnable {

    final Audio472455 audio;

    Audio472455$19(Audio472455 audio) {

        this.audio = audio;
    }

    /**
     * Removes dialog 3 and shows a long toast, since duration 1 is Toast.LENGTH_LONG. No info
     * dialog is opened.
     */
    @Override
    public final void run() {

        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
