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
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
