/*
 * Removes dialog 3 from the owner, then shows a long toast with the unable_to_get_track_info text.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.widget.Toast;

final class Audio472461ErrorToastRunnable implements Runnable {

    private final Audio472461 owner;

    Audio472461ErrorToastRunnable(Audio472461 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG)
                .show();
    }
}
