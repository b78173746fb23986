/*
 * An IntentService that loads, expands and saves the shared current playlist on its worker thread,
 * and reports each outcome through local broadcasts. EXPAND and SAVE intents, and load intents
 * from createLoadIntent, are handled one at a time in onHandleIntent. A CANCEL intent is acted on
 * in onStartCommand, on the main thread, so it can flag the running store or expander while a
 * queued job is still working. The playlist lives in a static field read and replaced by other
 * classes. Each stage's status goes to a volatile field and to private SharedPreferences, where
 * readStatus and the is… helpers poll it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 */
public class Audio471013_PlaylistManager extends IntentService
{
   /**
    * Common prefix for every action and broadcast name this service uses, so senders and receivers
    * must build names from it.
    */
   public static String getActionPrefix()
   {
      return "com.cyvinex.vengaboyscollectionalbum.Audio471013.PlaylistManager.";
   }

   private LocalBroadcastManager broadcaster;

   /**
    * Static, so the playlist outlives any one service instance and is visible to other classes
    * through the accessors below.
    */
   private static Playlist currentPlaylist;

   static final Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   static final void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * These three fields are written on the worker thread and read or changed from onStartCommand
    * and onDestroy on the main thread, hence volatile.
    */
   private volatile Playlist.PlaylistStore playlistStore;
   private volatile Playlist.PlaylistExpander expander;
   private volatile boolean cancelRequested;

   private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
   private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
   private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
   private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Updates both the in-memory status and the persisted copy; commit writes synchronously, so a
    * reader calling readStatus right after sees the new value.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      SharedPreferences preferences = getSharedPreferences("com.cyvinex.vengaboyscollectionalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
      if(preferences != null)
      {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null)
         {
            editor.putString(PLAYLIST_MANAGER_STATUS, status.name());
            editor.commit();
         }
      }
   }

   static final boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static final boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   static final boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns UNKNOWN when no status has been stored yet; otherwise it parses the stored enum name.
    */
   static final PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences preferences = context.getSharedPreferences("com.cyvinex.vengaboyscollectionalbum.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
      if((preferences != null) && (preferences.contains(PLAYLIST_MANAGER_STATUS)))
         status = PlaylistStatus.valueOf(preferences.getString(PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));

      return status;
   }

   private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

   public Audio471013_PlaylistManager()
   {
      super(Audio471013_PlaylistManager.class.getSimpleName());
   }

   /**
    * A max age of 0 disables the staleness check in loadPlaylist, so a saved file of any age is
    * read; an intent without this extra gets 24 hours instead.
    */
   static final Intent createLoadIntent(Context context, String playlistFilename)
   {
      Intent intent = new Intent(Audio471013_PlaylistManager.ACTION_LOAD, null, context, Audio471013_PlaylistManager.class);

      intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", playlistFilename);
      intent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return intent;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      this.broadcaster = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // Pending or running loads and expansions are cancelled, but the store is left alone while
      // the status is SAVING, so a write in progress continues.
      if((this.status != PlaylistStatus.SAVING) && (this.playlistStore != null) && (this.playlistStore.isRunning() || this.playlistStore.isPending()))
         this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;

      if(this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
         this.expander.cancel();

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
            final long maxAge = intent.getLongExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 3600L * 1000L);

            // A null or empty filename skips loading and reports ERROR_LOADING.
            if((filename != null) && (!"".equals(filename)))
            {
               Playlist playlist = loadPlaylist(filename, maxAge);

               Intent bcastIntent = null;

               // Cancellation is checked after the load returns, since a CANCEL can arrive through
               // onStartCommand while the file is being read.
               boolean cancelled = this.cancelRequested ||
                               ((this.playlistStore != null) && this.playlistStore.isCancelled()) ||
                               ((this.expander != null) && this.expander.isCancelled());

               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }

               // Here loadPlaylist has already set the reason, STALE, NOT_FOUND or ERROR_LOADING,
               // and the broadcast carries it.
               if(playlist == null)
               {
                  // Not loaded
                  bcastIntent = new Intent();
                  bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS", this.status.name());
                  bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
                  broadcaster.sendBroadcast(bcastIntent);
                  return;
               }

               if(playlist != null)
               {
                  bcastIntent = new Intent();
                  bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The current playlist is replaced before the broadcast, so receivers can read
                  // it through getCurrentPlaylist.
                  setCurrentPlaylist(playlist);
                  bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
                  bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcaster.sendBroadcast(bcastIntent);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if(ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist cplaylist = getCurrentPlaylist();
            if(cplaylist != null)
            {
               Playlist playlist = null;

               String playlistId = cplaylist.id;
               int filesResId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
               // Saving requires the flag and a filename other than ""; a null filename still
               // passes here, and savePlaylist then reports ERROR_SAVING.
               boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               boolean cancelled = this.cancelRequested;
               if(cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, cplaylist.id);
                  return;
               }
               else
               {
                  if(cplaylist != null)
                  {
                     Resources res = getResources();
                     if(res != null)
                     {
                        // The expander starts from the current playlist's id and title, and the
                        // remaining metadata is copied over before tracks are added.
                        this.expander = new Playlist.PlaylistExpander(cplaylist.id, cplaylist.title);
                        if(this.expander != null)
                        {
                           String[] storeFilenames = res.getStringArray(filesResId);
                           String[] storeTitles = res.getStringArray(titlesResId);
                           String[] storeDescr = res.getStringArray(descriptionsResId);
                           String[] storeTrackTypes = res.getStringArray(trackTypesResId);
                           
                           this.expander.description = cplaylist.description;
                           this.expander.artwork = cplaylist.artwork;
                           this.expander.author = cplaylist.author;
                           this.expander.category = cplaylist.category;                           
                           
                           // The four resource arrays are passed together as the track files,
                           // titles, descriptions and types, and build produces the new playlist.
                           playlist = this.expander.addTracks(storeFilenames, storeTitles, storeDescr, storeTrackTypes).build();
                        }
                     }
                  }
               }

               // Checked after building because the expander can be cancelled from onStartCommand
               // while it runs.
               if((this.expander != null) && this.expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
                  return;
               }

               if(playlist != null)
               {
                  // AudioService is told first, then the current playlist is swapped and the
                  // broadcast sent; an optional save then moves the status on to SAVING and SAVED
                  // or ERROR_SAVING.
                  setStatus(PlaylistStatus.EXPANDED);
                  AudioService.onPlaylistExpanded(playlist);

                  Intent bcastIntent = new Intent();
                  bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  setCurrentPlaylist(playlist);
                  bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                  broadcaster.sendBroadcast(bcastIntent);

                  if(saveAfterExpanding)
                     savePlaylist(playlist, filename);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if(ACTION_SAVE.equals(action))
         {
            // savePlaylist reports ERROR_SAVING itself if there is no current playlist or no
            // filename.
            setStatus(PlaylistStatus.SAVING);

            Playlist cplaylist = getCurrentPlaylist();
            String filename = intent.getStringExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME");
            savePlaylist(cplaylist, filename);
         }
         else if(ACTION_CANCEL.equals(action))
         {
            // Handled in onStartCommand.  Nothing else to do.
         }
      }
   }

   /**
    * Reads only the header first, so an outdated file is rejected before the full playlist is
    * read. If the header read is cancelled, null is returned and the status stays LOADING for the
    * caller to handle.
    */
   private Playlist loadPlaylist(String filename, long maxAge)
   {
      Playlist playlist = null;

      this.playlistStore = new Playlist.PlaylistStore();
      if(this.playlistStore != null)
      {
         try
         {
            // The time is taken before reading, so the age is measured against the moment the load
            // started.
            long now = System.currentTimeMillis();
            this.playlistStore.readHeader(this, filename);

            if(this.playlistStore.isCancelled() || this.playlistStore.hasFailed())
            {
               if(this.playlistStore.hasFailed())
                  setStatus(PlaylistStatus.ERROR_LOADING);
               return(playlist);
            }

            long diff = now - this.playlistStore.timestamp;
            // With maxAge 86,400,000 (24 hours), a header stamped 25 hours earlier gives diff
            // 90,000,000 and is STALE; a timestamp in the future makes diff negative and is STALE
            // too.
            if(maxAge > 0 && (diff < 0 || diff > maxAge))
            {
               setStatus(PlaylistStatus.STALE);
               playlist = null;
            }
            else
            {
               playlist = this.playlistStore.readPlaylist(this);
               setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            }
         }
         catch(FileNotFoundException fnfe)
         {
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch(IOException e)
         {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return(playlist);
   }

   /**
    * Success returns early after broadcasting; every other path, whether bad arguments or an
    * IOException, falls through to ERROR_SAVING and an error broadcast.
    */
   private void savePlaylist(Playlist filePlaylist, String filename)
   {
      if(filePlaylist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);

         // Kept in the field so onDestroy and a CANCEL can reach the store during the write.
         this.playlistStore = new Playlist.PlaylistStore(filePlaylist);
         if(this.playlistStore == null)
            return;

         try
         {
            this.playlistStore.write(this, filename);
            setStatus(PlaylistStatus.SAVED);

            Intent bcastIntent = new Intent();
            bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(bcastIntent);
            return;
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }

      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if(intent != null)
      {
         String action = intent.getAction();
         if(ACTION_CANCEL.equals(action))
         {
            // Cancel any running load, save or expansion
            this.cancelRequested = true;

            if(this.playlistStore != null)
               this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;

            if(this.expander != null)
               this.expander.cancel();

            // Asks the service to stop, which leads to onDestroy cancelling any unfinished load or
            // expansion.
            stopSelf();
         }
      }

      // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Always reports the current status name; the filename and playlist id are added only when
    * non-null, so receivers must expect either to be absent.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent bcastIntent = new Intent();
      bcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
      bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null)
         bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.FILENAME", filename);
      if(playlistId != null)
         bcastIntent.putExtra("com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      broadcaster.sendBroadcast(bcastIntent);
   }
}
