/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast named under getActionPrefix(). Every
 * step records a PlaylistStatus both in the status field and in private SharedPreferences, so the
 * static getStatus and is* helpers can check progress without a service instance. LOAD reads a
 * file into the static currentPlaylist. EXPAND builds a larger playlist from it using string-array
 * resources and can then save the result, and SAVE writes currentPlaylist to a file. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the store and expander the worker is
 * using.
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

public class Audio472457_PlaylistManager extends IntentService {

    /**
     * Held statically, so it outlives a single service instance; EXPAND and SAVE need a playlist
     * left here by an earlier LOAD, EXPAND or setCurrentPlaylist call.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the last status written by setStatus; error and not-loaded broadcasts read
     * it, so setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set from onStartCommand and never cleared in this class, so once true it stays true for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy, on the
     * main thread, read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    public Audio472457_PlaylistManager() {
        super("Audio472457_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent for this service; the max age of 0 turns the staleness check
     * in loadPlaylist off, so the file loads however old it is. The one-day default in
     * onHandleIntent applies only to LOAD intents without this extra.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(
                getActionPrefix() + "action.LOAD",
                null,
                ctx, Audio472457_PlaylistManager.class
        );

        intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
            "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L
        );

        return intent;
    }

    /**
     * Reads the header first so failure and age are checked before the body is read. Returns null
     * on cancel, failure, staleness or a missing file, with the status set to say which, except
     * that a plain cancel leaves it at LOADING for onHandleIntent to change.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Assigned to the field before reading so onStartCommand can mark this store cancelled
        // mid-read.
        store = new Playlist.PlaylistStore();

        Playlist p = null;

        if (store != null) {
            try {
                // Captured before the header read, so time spent reading does not count toward the
                // age.
                long now = System.currentTimeMillis();

                store.readHeader(this, filename);

                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return p;
                }

                long lastModTime = store.timestamp;

                long age = (now - lastModTime);
                // A max age of zero or less disables the check. A negative age means the stored
                // timestamp is later than now, and that counts as stale too. With a max age of
                // 86400000 and a file written 90000000 ms ago, age exceeds the limit and the
                // result is STALE.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                p = store.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(p);
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * These three read the persisted status, not the field, so they work from any context; the
     * value is whatever setStatus last committed, and it stays in place after the service stops.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);

        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);

        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus s = getStatus(ctx);

        return s == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
     * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = ctx.getSharedPreferences(
            "com.cyvinex.vengaboyscollectionalbum.Audio472457.PlaylistManager", Context.MODE_PRIVATE
        );

        if (pref != null && pref.contains("STATUS")) {
            String s = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(s);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.cyvinex.vengaboyscollectionalbum.Audio472457.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, before IntentService queues it, so a CANCEL
     * takes effect while the worker is still busy with an earlier job instead of waiting behind
     * it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below and later reaches
                // onHandleIntent, where it is ignored.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Set before validation so isLoadingOrExpanding reports true as soon as the job
                // starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename =
                    intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
                final long maxAge =
                    intent.getLongExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // Both null and empty names fail here; for a null name the error broadcast carries
                // no FILENAME extra, since broadcastError leaves it out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist p = loadPlaylist(filename, maxAge);

                // Cancellation wins over a result: a playlist that finished loading is dropped if
                // any cancel flag is set by now, including one on an expander left from an earlier
                // EXPAND job.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if (p != null) {
                    Intent bintent = new Intent();

                    bintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast is sent, so a receiver that calls
                    // getCurrentPlaylist gets this playlist.
                    currentPlaylist = p;

                    bintent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);

                    bintent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", p.id);

                    broadcastManager.sendBroadcast(bintent);
                }
                else {
                    Intent bintent = new Intent();

                    bintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    // STATUS carries the reason loadPlaylist recorded, such as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    bintent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS", status.name());

                    bintent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(bintent);
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works from the static playlist left by a previous job; with none, expansion
                // fails at once.
                final Playlist p = currentPlaylist;
                if (p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                final String playlistId = p.id;

                // The four ids default to 0, and each must name a string-array resource, since
                // getStringArray throws Resources.NotFoundException for an id that doesn't.
                final int filesResId =
                        intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId =
                        intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId =
                        intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId =
                        intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                final String filename =
                        intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");

                // A null filename passes this test, so save can be true and savePlaylist then
                // reports ERROR_SAVING; only an empty name turns saving off.
                final boolean save = (!"".equals(filename) &&
                        intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                Playlist newPlaylist = null;

                // A CANCEL that arrived before this point stops the job before any resources are
                // read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, p.id);
                    return;
                }
                else if (p != null) {
                    Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(p.id, p.title);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // These four fields are carried over from the source playlist before
                            // the tracks are added; id and title came in through the constructor.
                            expander.description = p.description;
                            expander.category = p.category;
                            expander.author = p.author;
                            expander.artwork = p.artwork;

                            newPlaylist = expander.addTracks(
                                files, titles, descriptions, trackTypes
                            ).build();
                        }
                    }
                }

                // Checked after building, so a cancel during addTracks discards whatever was
                // built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    // Order here is status, AudioService, currentPlaylist, broadcast, then the
                    // optional save, so the file written is the playlist receivers were just told
                    // about. When saving, savePlaylist then replaces EXPANDED with SAVING and then
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);

                    AudioService.onPlaylistExpanded(newPlaylist);

                    Intent bintent = new Intent();

                    bintent.setAction(
                        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"
                    );
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = newPlaylist;

                    bintent.putExtra(
                        "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID",
                        newPlaylist.id
                    );

                    broadcastManager.sendBroadcast(bintent);

                    if (save) {
                        savePlaylist(newPlaylist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever the static playlist holds now; a null playlist or filename ends
                // as ERROR_SAVING.
                Playlist p = currentPlaylist;
                String filename =
                        intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
                savePlaylist(p, filename);
            }
            else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Sends broadcast.ERROR carrying the current status name, so callers set the status first;
     * filename and playlistId are each added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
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

    /**
     * commit writes synchronously on the calling thread, so a getStatus call that follows sees the
     * new value.
     */
    private void setStatus (PlaylistStatus s) {
        status = s;

        SharedPreferences pref = getSharedPreferences(
            "com.cyvinex.vengaboyscollectionalbum.Audio472457.PlaylistManager", Context.MODE_PRIVATE
        );

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Ends with PLAYLIST_SAVED when write returns normally. It ends with broadcast.ERROR and
     * ERROR_SAVING when the playlist or filename is null or empty, or when write throws
     * IOException.
     */
    private void savePlaylist(Playlist p, String filename) {
        boolean saved = false;

        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Assigned to the field so a CANCEL can flag it; onDestroy leaves it alone while the
            // status is SAVING.
            store = new Playlist.PlaylistStore(p);

            if (store != null) {
                try {
                    store.write(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    Intent bintent = new Intent();
                    bintent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);

                    bintent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(bintent);

                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(filename, null);
        }
    }

    @Override
    public void onDestroy() {
        // A store that is part-way through saving is left to finish, and any other pending or
        // running store is marked cancelled; a pending or running expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isPending() || store.isRunning())) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Static accessors for the shared playlist; setCurrentPlaylist lets other code supply the
     * playlist that EXPAND and SAVE work on.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
