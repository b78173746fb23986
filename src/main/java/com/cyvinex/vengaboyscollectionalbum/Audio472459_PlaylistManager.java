/*
 * Runs playlist loading, expansion and saving as queued requests, handled one at a time on the
 * IntentService worker thread. Each request moves a status through setStatus, which keeps it both
 * in a field and in shared preferences, so static helpers such as readStatus can report progress
 * to code that holds no service instance. Results go out as local broadcasts, and a loaded or
 * expanded playlist is kept in a static field that getCurrentPlaylist exposes. Expand and save
 * both work on that field, so a load or setCurrentPlaylist must come first. Cancel requests skip
 * the queue in onStartCommand and flag the store and expander, so the worker reports a CANCELLED_*
 * status.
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

/**
 * PlaylistManager (specialized version)
 * An {@link IntentService} subclass that loads, expands and saves playlists on a separate
 * handler thread. Progress is kept as a status in shared preferences and reported through
 * local broadcasts.
 */
public class Audio472459_PlaylistManager extends IntentService {

    // --- action fields ---

    private static final String ACTION_LOAD = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.action.CANCEL";
    /**
     * Extra keys use a different prefix from the action and broadcast names, so receivers must
     * read results with exactly these constants; EXTRA_STATUS always holds a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLIS = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID";

    // --- broadcast actions ---

    private static final String BROADCAST_PLAYLIST_LOADED = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * An ERROR broadcast always carries EXTRA_STATUS, but the filename and playlist ID only when
     * the failing path knows them; see broadcastError.
     */
    private static final String BROADCAST_ERROR = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.broadcast.ERROR";

    /**
     * Holds the single key STATUS, written by setStatus and read by readStatus.
     */
    private static final String PREFS_NAME = "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager";

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000, which fits in an int before widening to long. Used only
     * when a load intent lacks the max-age extra; createLoadIntent always sets 0.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;    // maximum plausible age for playlists - one day in ms
    /**
     * Static so it outlives this service instance and can be read by other classes through
     * getCurrentPlaylist; it is replaced after each successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel work.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value in shared preferences; broadcasts read this field, so setStatus must run
     * before each broadcast that reports a status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared here, so once set, every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    public Audio472459_PlaylistManager() {
        super("Audio472459_PlaylistManager");
    }

    /**
     * These checks read the persisted status, so they work with no running service; the value is
     * whatever setStatus last wrote, for example EXPANDED stays until the next request changes it.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // With no STATUS key yet the result stays UNKNOWN. valueOf throws
            // IllegalArgumentException for text that names no constant, but setStatus only ever
            // writes name() values.
            if (prefs.contains("STATUS")) {
                String statusText = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusText);
            }
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast name above, but not the extra keys.
     */
    public static String getPrefix() {
        return "com.cyvinex.vengaboyscollectionalbum.Audio472459.PlaylistManager.";
    }

    /**
     * Sets the current playlist directly (as a static field).
     * @param playlist a Playlist object
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // --- Intent creation ---

    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this class explicitly. With max age 0, loadPlaylist's test maxAge > 0
        // is false, so any timestamp, even one in the future, is accepted and the playlist is
        // read.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio472459_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);    // 0 means no age limit
        return intent;
    }

    // --- Life cycle methods ---

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast depends on this, and onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, whereas onHandleIntent only gets this intent
        // after the current job ends; checking here lets a cancel reach a load or expansion that
        // is still running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by super, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, the store is left alone so an ongoing write is not marked cancelled; a
        // running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (store != null) {
                if (store.isPending() || store.isRunning()) { // if must cancel ongoing loading intent before destroying
                    store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) { // if must cancel ongoing expander intent before destroying
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even a bad request passes through LOADING
                // before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Any of the three cancel signals discards a loaded playlist, leaving
                    // currentPlaylist unchanged.
                    if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            setCurrentPlaylist(playlist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {    // no playlist: respond with PLAYLIST_NOT_LOADED and the status explaining why
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {    // loading cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {    // missing filename
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so the whole expansion uses one playlist even if the static field
                // changes; its ID is kept for the error broadcasts below.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = playlist.id;

                    // Each missing extra reads as 0. The four arrays are passed to addTracks in
                    // this order: files, titles, descriptions, track types.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME); //(if expand is to save)
                    // Needs the save flag and a filename other than the empty string; a null
                    // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean isSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // -- - -- - --   -  - expand playlist - - - - - - -  --   -  -
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // create expander from current playlist (ID, title)
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Metadata is copied from the current playlist, so the expanded
                                // one keeps the same description, artwork, author and category.
                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel that came in during addTracks, after the check above had
                    // passed.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // AudioService gets the expanded playlist before listeners hear
                            // PLAYLIST_EXPANDED, and the static field is updated before that
                            // broadcast.
                            setStatus(PlaylistStatus.EXPANDED);

                            // hand the expanded playlist over to the audio service
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            setCurrentPlaylist(expandedPlaylist);
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            // Saving comes after the broadcast, so listeners see EXPANDED first
                            // and then SAVED or an error.
                            if (isSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // No playlist has been loaded or set, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING when it
                // is null or the filename is missing.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing: handled in onStartCommand.
            }
        }
    }

    // --- Other methods ---

    private void setStatus(PlaylistStatus status) {
        // The field is set first, since broadcastError and the not-loaded broadcast read it right
        // after this call.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows and the static readers see it.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status in effect at send time, so each caller sets the failure status first.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /* loads the playlist stored under the given filename; returns null if it is missing, stale or unreadable */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Replaces any earlier store so onStartCommand and onDestroy cancel the read now under
        // way.
        store = new Playlist.PlaylistStore();
        if (store != null) {        // if playlist store created
            try {
                // Time is taken before the header read, so the age counts from when the load
                // began.
                long currentTime = System.currentTimeMillis();
                store.readHeader(this, filename);

                // A cancelled read leaves the status at LOADING, a failed one is ERROR_LOADING; both return null.
                if(!store.isCancelled() && !store.hasFailed()){ // neither cancelled nor failed
                    long age = currentTime - store.timestamp;
                    // The playlist is rejected only when an age limit is set and timestamp is
                    // in the future (age < 0) or older than maxAge. For example, with maxAge
                    // 86,400,000 an age of 90,000,000 is STALE.
                    if (!(maxAge > 0 && (age < 0 || age > maxAge))) {
                        playlist = store.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, while the status is FRESH.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Rejects a null playlist, a null filename or an empty filename before any store is made.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Needed when called after an expansion, moving the status from EXPANDED to SAVING;
            // for ACTION_SAVE it repeats the value already set.
            setStatus(PlaylistStatus.SAVING);
            // Becomes the current store, so onStartCommand can cancel it, while onDestroy leaves
            // it alone during SAVING.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null) {
                try {           // attempt to save the playlist with filename filename
                    store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
