/*
 * Runs playlist work on the background worker thread of an IntentService, handling LOAD, EXPAND
 * and SAVE actions that share the static current playlist. Each step records a status both in a
 * field and in shared preferences, so the static query helpers can report progress without a
 * service instance. Results go out as local broadcasts under the action prefix, and any error
 * broadcast carries the status set just before it. CANCEL is handled in onStartCommand on the main
 * thread, as soon as it arrives and without waiting in the intent queue: it flags the store and
 * expander and stops the service.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472452_PlaylistManager extends IntentService {
    /**
     * Shared across instances and threads: LOAD and EXPAND replace it, while SAVE and EXPAND read
     * it. It stays null until a load succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread; the
     * same holds for store, expander and cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, in onStartCommand. A fresh service instance starts with it false
     * again.
     */
    private volatile boolean cancelled = false;

    public Audio472452_PlaylistManager() {
        super("Audio472452_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(context, Audio472452_PlaylistManager.class);
        intent.setAction("com.cyvinex.vengaboyscollectionalbum.Audio472452.PlaylistManager.action.LOAD");
        intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
        // Passing a max age of 0 turns off the staleness check in loadPlaylist, so this intent
        // always reads the stored playlist whatever its age.
        intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns the stored playlist, or null when it is stale, missing, unreadable, cancelled or
     * failed. On cancel the status is left as the caller set it; a failure is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // A new store replaces the field on each load, so a cancel that arrives during the read
        // marks this store and not an older one.
        store = new Playlist.PlaylistStore();

        if (store != null) {

            try {

                // The time is taken before reading the header, so a slow read cannot make the file
                // look newer than it is.
                long now = System.currentTimeMillis();

                store.readHeader(this, filename);

                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }

                // Example: with a max age of 86,400,000 ms (one day), a timestamp 90,000,000 ms
                // old gives 90,000,000 > 86,400,000, so the status is STALE and null is returned.
                // A timestamp in the future gives a negative age and is also treated as stale.
                long playlistAgeMillis = now - store.timestamp;

                if (maxAgeMillis > 0 && (playlistAgeMillis < 0 || playlistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = store.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told about the playlist here, before onHandleIntent has
                    // checked for a cancel or stored the playlist in currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.cyvinex.vengaboyscollectionalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                // valueOf throws IllegalArgumentException for any string that is not a
                // PlaylistStatus name. The only writer, setStatus, stores enum names.
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())); // default value wont occur
            }
        }

        return result;
    }

    public static String getActionPrefix() {
        return "com.cyvinex.vengaboyscollectionalbum.Audio472452.PlaylistManager.";
    }

    /**
     * Lets other code replace the shared playlist directly, without a load; a later SAVE or EXPAND
     * then works on that value.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        // Null or empty input is reported as ERROR_SAVING with a broadcast, and no store is
        // created.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replacing the field means onDestroy and CANCEL act on this save's store. onDestroy skips
        // it only while the status is still SAVING.
        store = new Playlist.PlaylistStore(playlist);

        if (store != null) {

            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status) {

        // The field must be set before broadcastError or the NOT_LOADED broadcast, since both read
        // status.name() from it.
        this.status = status;

        SharedPreferences sharedPreferences = getSharedPreferences("com.cyvinex.vengaboyscollectionalbum.Audio472452.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously on the worker thread. A readStatus that runs after
                // setStatus returns therefore sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * The status extra is whatever setStatus last stored, so every caller sets the status first.
     * Filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(Audio472452_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status and not the field, so it works from any ContextWrapper even when
     * no service instance exists. The two helpers below do the same.
     */
    static boolean isExpanding(ContextWrapper context) {

        boolean result = false;

        PlaylistStatus status = readStatus(context);

        result = status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        boolean result = false;

        PlaylistStatus status = readStatus(context);

        result = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        boolean result = false;

        PlaylistStatus status = readStatus(context);

        result = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;

        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast in this class goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // If we have a status of SAVING we don't try to cancel the store.
        if (status != PlaylistStatus.SAVING ) {

            if (store != null) {
                if (store.isPending() || store.isRunning()) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ((Audio472452_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {

                // Example: a createLoadIntent intent sets LOADING here, then loadPlaylist moves
                // the status to FRESH, STALE, NOT_FOUND or ERROR_LOADING. The cancel check below
                // may then overwrite it with CANCELLED_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
                // If the intent has no max-age extra, the default is 24 * 60 * 60 * 1000 =
                // 86,400,000 ms, one day.
                final long maxAgeMillis = intent.getLongExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()) ) {
                        // A cancel request or a cancelled store or expander stops the load here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {

                        if (playlist != null) {


                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The shared playlist is set before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist already see the new one.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {

                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why there is no playlist, for example
                            // STALE or NOT_FOUND.
                            broadcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ((Audio472452_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Takes a local copy so the work uses one playlist even if setCurrentPlaylist runs
                // meanwhile. The id is kept so cancel and error broadcasts carry the id from
                // before expansion.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {

                    String playlistId = playlist.id;

                    // Each of these four ids must name a string-array resource, because
                    // getStringArray throws Resources.NotFoundException for an unknown id,
                    // including the default 0.
                    final int filesResId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    final String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A missing (null) filename still reads
                    // the flag, and savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        // If cancelled comes through before starting to expand
                        // just avoid doing the expansion.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {

                            Resources resources = getResources();

                            if (resources != null) {
                                // The new expander is stored in the field before its long-running
                                // work starts, so CANCEL and onDestroy can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null) {

                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    expander.author = playlist.author;
                                    expander.category = playlist.category;
                                    expander.description = playlist.description;
                                    expander.artwork = playlist.artwork;

                                    expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }

                        }
                    }

                    // A cancel that arrived during addTracks or build wins over any result the
                    // expander returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {

                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told first, then currentPlaylist is replaced before
                            // the broadcast, in the same order as the load path.
                            AudioService.onPlaylistExpanded(expandedPlaylist);


                            Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(Audio472452_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);

                            // The save runs only after EXPANDED has been broadcast, so the status
                            // moves on to SAVING and then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }

                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((Audio472452_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");

                // Saves whatever playlist is currently shared; when it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;

                savePlaylist(playlist, filename);

            } else if ((Audio472452_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
                // nothing to do for cancel here, the setting of the cancelled flag
                // and any calls to stopSelf do not wait on the intent queue.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();

            // Runs on the main thread as soon as the start request arrives, while onHandleIntent
            // may still be busy with earlier work on the worker thread.
            if ((Audio472452_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {

                cancelled = true;

                // Stop any load or save inside the store.
                // Stop any expansion inside the expander.
                if (store != null) {
                    // Setting the state straight to CANCELLED is how store.isCancelled becomes
                    // true, which loadPlaylist and onHandleIntent both check.
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, and it reaches the empty CANCEL branch
        // of onHandleIntent if the service is still running.
        return super.onStartCommand(intent, flags, startId);
    }
}
