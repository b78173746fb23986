/*
 * Passes playlist lookup results for one AudioItem to the owner's handleLookupResult. On error,
 * the message is stored in owner.lookupMessage only for result codes -3 and -1, and other codes
 * are ignored.
 */
package com.cyvinex.vengaboyscollectionalbum;

final class Audio472461ResultListener implements ResultCallbacks.PlaylistCallback {

    private final Audio472461 owner;
    private final AudioItem item;

    Audio472461ResultListener(Audio472461 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistResult result) {
        owner.handleLookupResult(item, result);
    }

    @Override
    public void onError(String message, int resultCode) {
        switch(resultCode) {
            case -3:
            case -1:
                owner.lookupMessage = message;
        }
    }
}
