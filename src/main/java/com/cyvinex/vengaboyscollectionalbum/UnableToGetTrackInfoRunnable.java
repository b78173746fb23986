/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast
 * over the activity.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable {
    final Audio472459 activity;
    
    UnableToGetTrackInfoRunnable(Audio472459 audio) {
        activity = audio;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
