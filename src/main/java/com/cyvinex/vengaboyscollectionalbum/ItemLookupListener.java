/*
 * Callback that passes a playlist lookup result for one AudioItem to
 * Audio472459.onItemLookupResult. On an error with code -3 or -1 it stores the playlist id in
 * lookupPlaylistId, and other codes are ignored.
 */
package com.cyvinex.vengaboyscollectionalbum;

final class ItemLookupListener implements ResultCallbacks.PlaylistCallback {
    final Audio472459 activity;
    final AudioItem item;
    
    ItemLookupListener(Audio472459 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    @Override
    public final void onResult(PlaylistResult playlistResult) {
        activity.onItemLookupResult(item, playlistResult);
    }
    
    @Override
    public final void onError(String playlistId, int code) {
        if (code == -3 || code == -1) {
            activity.lookupPlaylistId = playlistId;
        }
    }
}
