/*
 * Loads, expands and saves playlists on the IntentService worker thread, reporting each outcome
 * with a local broadcast and recording its progress in private shared preferences that other
 * components can poll through the static helpers. A load reads a store header, rejects playlists
 * older than a maximum age, then reads the playlist, hands it to AudioService and keeps it in a
 * static slot. An expand takes the playlist from that slot, builds a new one with tracks from four
 * string-array resources, puts it back in the slot and can chain a save. A cancel request arrives
 * in onStartCommand on the main thread and flags whatever store or expander the worker is using,
 * so the fields read on both threads are volatile.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.cyvinex.vengaboyscollectionalbum.Playlist.PlaylistExpander;
import com.cyvinex.vengaboyscollectionalbum.Playlist.PlaylistStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472461_PlaylistManager extends IntentService {
    /**
     * Returned by getPackagePrefix; the action and broadcast strings below spell out this same
     * prefix, while the extra keys use a shorter one, so senders and receivers must use these
     * exact constants.
     */
    private static final String PACKAGE_PREFIX =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.";
    private static final String PREFERENCES_NAME =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager";
    /**
     * Holds the name of a PlaylistStatus constant, because readStatus parses it back with valueOf.
     */
    private static final String PLAYLIST_STATUS_PREFERENCE = "STATUS";

    private static final String ACTION_LOAD =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.cyvinex.vengaboyscollectionalbum.Audio472461.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Mirrored into shared preferences by setStatus, and read by broadcastError for the reported
     * status, so each outcome sets the status before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a cancel request and never reset by this code, so after a cancel any later
     * expand on the same instance ends as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Replaced by every load and save, so a cancel request only reaches the most recent store.
     */
    private volatile PlaylistStore store;

    private volatile PlaylistExpander expander;

    /**
     * Static so the last loaded or expanded playlist outlives a single service instance; expand
     * and save read it instead of receiving a playlist in their intent.
     */
    private static Playlist sharedPlaylist;

    public Audio472461_PlaylistManager() {
        super("Audio472461_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so nothing may be sent before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A store that is still reading is cancelled when the service stops, but a write in
        // progress is left to finish because savePlaylist sets the status to SAVING first.
        if ((status != PlaylistStatus.SAVING) && (store != null) && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any store or
                // expander still pending or running.
                this.stopSelf();
            }
        }
        // The cancel intent is still queued here and later reaches onHandleIntent, which ignores
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 86400000 ms, one day; createLoadIntent passes 0,
                // which turns the age check off in loadPlaylist.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                Playlist loadedPlaylist = null;
                // A null or empty name fails at once with ERROR_LOADING, before any store is
                // created.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Checked after the read, so a flagged cancel turns even a read playlist into
                    // CANCELLED_LOADING; an expander left cancelled by an earlier expansion counts
                    // as well.
                    if (cancelled || ((store != null) && store.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The slot is filled before sending so receivers can fetch the playlist
                        // with getSharedPlaylist, since the broadcast carries only its id.
                        sharedPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean storeAfterExpansion = false;
                Playlist playlistToExpand = getSharedPlaylist();
                String requestingPlaylistId;

                Playlist expandedPlaylist = null;

                if (playlistToExpand != null) {
                    requestingPlaylistId = playlistToExpand.id;
                    // All four ids are needed; a missing extra leaves 0, which is not a valid
                    // resource id.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // still runs and ends in ERROR_SAVING after the EXPANDED broadcast; only an
                    // empty name skips the save.
                    storeAfterExpansion = (!"".equals(filename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else if (playlistToExpand != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            // Kept in the field while tracks are added so a cancel request or
                            // onDestroy can reach it; the source playlist's metadata is copied
                            // onto it below.
                            this.expander = new PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);

                                expander.author = playlistToExpand.author;
                                expander.artwork = playlistToExpand.artwork;
                                expander.description = playlistToExpand.description;
                                expander.category = playlistToExpand.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }

                    // A cancelled expander wins over a built playlist, which is then dropped
                    // without reaching AudioService or the slot.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, requestingPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the new playlist before the broadcast, and the
                        // slot is replaced before receivers are told.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs in this same request, so the status moves from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (storeAfterExpansion) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, requestingPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared slot holds; an empty slot or a missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlistToSave = getSharedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlistToSave, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null on a stale, missing, failed or cancelled read, leaving the reason in the
     * status; a cancelled store that has not failed leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // The field is assigned before reading so a cancel request can stop this store while it
        // works.
        store = new PlaylistStore();
        if (store != null) {
            try {
                final long now = System.currentTimeMillis();
                store.readHeader(Audio472461_PlaylistManager.this, filename);
                if (!store.isCancelled() && !store.hasFailed()) {
                    // The time is taken before the header read, so the read's own duration is not
                    // counted. With a one-day limit, a timestamp 90000000 ms old gives an age over
                    // 86400000 and the result is STALE; a timestamp in the future gives a negative
                    // age and is stale as well.
                    final long playlistAge = now - store.timestamp;
                    // A limit of zero or less accepts any age.
                    if (maxAgeMilliSecs > 0) {
                        if ((playlistAge < 0) || (playlistAge > maxAgeMilliSecs)) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }

                    // The full playlist is read only after the header passes, and FRESH is set
                    // only once that read returns.
                    playlist = store.readPlaylist(Audio472461_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);

                    // pass the loaded playlist on to the audio service
                    AudioService.onPlaylistLoaded(playlist);
                }
                else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fnfe) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Runs on the worker thread, both for a save request and at the end of an expansion.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            final PlaylistStore store = new PlaylistStore(playlist);
            if (store == null) {
                return;
            }

            try {
                // Set as the field so that cancel requests reach the write; onDestroy skips it
                // because the status is SAVING.
                this.store = store;
                // Written synchronously; SAVED and its broadcast follow only when no IOException
                // was thrown.
                this.store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Lets other components fill the slot that expand and save read.
     */
    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reports the current status field, and only adds the filename or playlist id that were given.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * commit writes synchronously, so a readStatus from another component right after this call
     * sees the new value; this runs on the worker thread or in onDestroy.
     */
    private void setStatus(PlaylistStatus loadingStatus) {
        status = loadingStatus;
        SharedPreferences sharedPrefs = this.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_STATUS_PREFERENCE, loadingStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance and keep returning the last status after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing was stored; a stored string that is not a constant name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(PLAYLIST_STATUS_PREFERENCE)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PLAYLIST_STATUS_PREFERENCE,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The zero age limit means loads started with this intent accept a playlist whatever its
     * timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio472461_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

}
