/*
 * Runs playlist load, expand, save and cancel requests in the background, one queued intent at a
 * time on the IntentService worker thread. Each step records a PlaylistStatus both in a volatile
 * field and in private SharedPreferences, so static helpers such as isExpanding can query progress
 * from any context. Outcomes go out as local broadcasts carrying the filename, the playlist id or
 * the status name. The last loaded or expanded playlist lives in a static field that EXPAND and
 * SAVE read, so a playlist must be loaded or set before those actions have anything to work on.
 * CANCEL is handled in onStartCommand on the main thread, where it flags the running store or
 * expander.
 */
package com.cyvinex.vengaboyscollectionalbum;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio472455_PlaylistManager extends IntentService
{

	/**
	 * The latest expander and store objects are volatile because onStartCommand and onDestroy read
	 * them on the main thread while onHandleIntent replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request; the shown code never clears it, so it stays true for the rest of
	 * this service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last status written; broadcastError and the not-loaded broadcast send its name,
	 * so writeStatus must run before them.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistStore store;

	/**
	 * Shared across service instances; set by a successful load or expand or by
	 * setCurrentPlaylist, and read as the input of EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	public Audio472455_PlaylistManager()
	{
		super("Audio472455_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a LOAD request with a maximum age of 0, which loadPlaylist treats as accepting a
	 * playlist of any age; without that extra the default in onHandleIntent would be one day.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.action.LOAD",
			null, context, Audio472455_PlaylistManager.class);
		intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus s = readStatus(ctxWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus s = readStatus(ctxWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns the playlist only when the header reads cleanly and its age passes the check. Other
	 * paths return null with a status of STALE, NOT_FOUND or ERROR_LOADING, except a cancelled
	 * read, which writes no status and leaves LOADING for onHandleIntent to turn into
	 * CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		store = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (store != null) {
			try {
				// The clock is sampled before the header read, so time spent reading does not add
				// to the age.
				long nowMillisecs = System.currentTimeMillis();
				store.readHeader(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					// For example, with the one-day default of 86400000 ms, a header stamped two
					// days ago gives an age of 172800000, over the limit, so the result is STALE;
					// a timestamp in the future gives a negative age and is also STALE.
					long playlistAgeMillisecs = nowMillisecs - store.timestamp;
					// A non-positive maximum age accepts a playlist of any age
					if (maxAgeMillisecs > 0 && (playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
						writeStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = store.readPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				playlist = null;
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				playlist = null;
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers outside the service get an
	 * answer too; an absent key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPrefs = ctxWrapper.getSharedPreferences("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			if (sharedPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.";
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING; otherwise the
	 * status moves SAVING, then SAVED or ERROR_SAVING, and the matching broadcast carries the
	 * filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			writeStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.write(this, filename);
					writeStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
					writeStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void writeStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus call made right after this returns
				// sees the new value.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The error broadcast carries the current status field, which tells receivers which stage
	 * failed; the filename and id extras are added only when non-null.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent broadcast = new Intent();
		broadcast.setAction("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store is left alone while the status is SAVING, so an in-progress save is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING
			&& (store != null && (store.isPending() || store.isRunning()))) {
			store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.action.LOAD".equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled read reports
					// CANCELLED_LOADING even if a playlist came back.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before sending, so receivers calling
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why nothing loaded, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcast);
					}
				}
			} else if ("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.action.EXPAND".equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				final Playlist existingPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
					Resources res = getResources();
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						if (res != null) {
							expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
							if (expander != null) {
								// The four string-array resource ids come from extras and default
								// to 0 when absent.
								int filesArrayResourceId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILES_RES_ID", 0);
								int titlesArrayResourceId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
								int descArrayResourceId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
								int trackTypesArrayResourceId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
								String[] trackFilenames = res.getStringArray(filesArrayResourceId);
								String[] trackTitles = res.getStringArray(titlesArrayResourceId);
								String[] trackDescriptions = res.getStringArray(descArrayResourceId);
								String[] trackTypes = res.getStringArray(trackTypesArrayResourceId);
								// Metadata is copied from the existing playlist so the expanded
								// one keeps its description, author, artwork and category
								// alongside the added tracks.
								expander.description = existingPlaylist.description;
								expander.author = existingPlaylist.author;
								expander.artwork = existingPlaylist.artwork;
								expander.category = existingPlaylist.category;
								newPlaylist = expander.addTracks(trackFilenames, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					// The expander is checked after the build because a CANCEL arriving on the
					// main thread during addTracks flags it there.
					if (expander != null && expander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before sendBroadcast, as in LOAD, so receivers read the expanded
						// playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcaster.sendBroadcast(broadcast);
						String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
						// Saving after expansion needs both a filename other than the empty string
						// and the SAVE_AFTER_EXPANDING flag, which defaults to false.
						boolean saving = !"".equals(filename)
							&& intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
						if (saving) {
							savePlaylist(newPlaylist, filename);
						}
					} else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.action.SAVE".equals(action)) {
				// SAVE always writes the static current playlist; savePlaylist reports an error if
				// none has been loaded or set.
				writeStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
			} else if ("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
				// handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ("com.cyvinex.vengaboyscollectionalbum.Audio472455.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs on the main thread before the intent is queued, so cancellation reaches a
				// store or expander that the worker thread is still using.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
