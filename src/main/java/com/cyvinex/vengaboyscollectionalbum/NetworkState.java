package com.cyvinex.vengaboyscollectionalbum;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the device's ConnectivityManager whether a network is connected. AudioCacheService hands
 * it the application context when it is created.
 */
final class NetworkState {

    private static Context context;

    private NetworkState() {
    }

    static void init(Context context) {
        // The application context, so the static field keeps no Activity or Service alive.
        NetworkState.context = context.getApplicationContext();
    }

    /**
     * init must have run first; until then context is null.
     */
    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
