package com.cyvinex.vengaboyscollectionalbum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What the six audio screens do alike: list the album that the screen's playlist manager loads
 * (or expands from the screen's arrays and saves), show each track's status in the audio cache,
 * download a track on a tap (a playlist track: its playlist's first entry, through the screen's
 * lookup callback), and offer track info, cancel and delete on a long press. Track info
 * reads the cached file's metadata off the main thread (dialog 3 meanwhile) and hands it to the
 * screen's own callback, which fills the screen's fields and shows dialog 2.
 */
public abstract class AudioAlbumActivity extends Activity
   implements ServiceConnection, CacheCallbacks.StatusListener, AdapterView.OnItemClickListener,
   DialogInterface.OnDismissListener
{
   /**
    * Key prefix for the expand intent's extras; the playlist manager must read them under the same
    * names.
    */
   private static final String EXTRA = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.";
   private static final int MENU_TRACK_INFO = 1;
   private static final int MENU_CANCEL_DOWNLOAD = 2;
   private static final int MENU_DELETE_DOWNLOAD = 3;

   private final String albumId;
   private final int titleId;
   private final int filesId;
   private final int titlesId;
   private final int descriptionsId;
   private final int trackTypesId;
   private final int infoLabelsId;

   final List<AudioItem> tracks = new ArrayList<AudioItem>();
   CacheCallbacks cache;
   InfoReader infoReader;
   PlaylistLookup lookup;
   private ArrayAdapter<String> rows;
   private AlertDialog infoDialog;

   private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // PLAYLIST_NOT_LOADED starts an expansion; PLAYLIST_LOADED and PLAYLIST_EXPANDED both
         // show the manager's current playlist.
         if(intent.getAction().endsWith("PLAYLIST_NOT_LOADED"))
            expandAlbum();
         else
            showAlbum(getCurrentPlaylist());
      }
   };

   protected AudioAlbumActivity(String albumId, int titleId, int filesId, int titlesId, int descriptionsId,
      int trackTypesId, int infoLabelsId)
   {
      this.albumId = albumId;
      this.titleId = titleId;
      this.filesId = filesId;
      this.titlesId = titlesId;
      this.descriptionsId = descriptionsId;
      this.trackTypesId = trackTypesId;
      this.infoLabelsId = infoLabelsId;
   }

   /** The prefix of the screen's playlist manager's actions and broadcasts. */
   abstract String getActionPrefix();

   abstract Intent createLoadIntent(String filename);

   abstract Playlist getCurrentPlaylist();

   abstract void setCurrentPlaylist(Playlist playlist);

   abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

   /** Shows dialog 2 without metadata: the track has no cached file. */
   abstract Runnable createNoInfoRunnable(AudioItem item);

   abstract Runnable createErrorRunnable();

   abstract ResultCallbacks.PlaylistCallback createLookupCallback(AudioItem item);

   /** The six values dialog 2 shows, in the order of the screen's labels. */
   abstract String[] getInfoFields();

   /** The screen's flag: dialog 2 is built from the fields only while it is set. */
   abstract boolean isInfoSet();

   abstract void clearInfoSet();

   /**
    * For album "471013" this gives "audio471013.playlist".
    */
   String getPlaylistFilename()
   {
      return "audio" + this.albumId + ".playlist";
   }

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.audio_album);
      setTitle(this.titleId);

      this.rows = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
      ListView list = (ListView) findViewById(R.id.tracks);
      list.setAdapter(this.rows);
      list.setOnItemClickListener(this);
      registerForContextMenu(list);

      // The receiver is registered before the load starts below, so the load's broadcast has a
      // listener.
      IntentFilter filter = new IntentFilter(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
      filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);

      bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
      startService(createLoadIntent(getPlaylistFilename()));
   }

   @Override
   protected void onDestroy()
   {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
      cancelInfoRead();
      // The status callback is cleared before unbinding so the cache stops calling into this
      // destroyed screen.
      if(this.cache != null)
         this.cache.setStatusCallback(null);
      unbindService(this);
      super.onDestroy();
   }

   /**
    * No saved playlist: the album's base playlist becomes the manager's current one and is
    * expanded with the album's tracks, then saved for the next start.
    */
   private void expandAlbum()
   {
      Playlist.PlaylistExpander album = new Playlist.PlaylistExpander("audio" + this.albumId, getString(this.titleId));
      // showAlbum looks this name up as a drawable resource.
      album.artwork = "album_" + this.albumId;
      setCurrentPlaylist(album.build());

      // The load intent names the manager; only the action differs.
      Intent expand = createLoadIntent(getPlaylistFilename()).setAction(getActionPrefix() + "action.EXPAND");
      // Resource ids, not contents, are sent; the manager expands from these arrays.
      expand.putExtra(EXTRA + "FILES_RES_ID", this.filesId);
      expand.putExtra(EXTRA + "TITLES_RES_ID", this.titlesId);
      expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", this.descriptionsId);
      expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", this.trackTypesId);
      expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
      startService(expand);
   }

   private void showAlbum(Playlist playlist)
   {
      // A null playlist leaves the shown list unchanged.
      if(playlist == null)
         return;

      ((TextView) findViewById(R.id.album_title)).setText(playlist.title);
      ((ImageView) findViewById(R.id.artwork)).setImageResource(getResources().getIdentifier(playlist.artwork, "drawable", getPackageName()));
      // The rows are rebuilt from tracks, so a row's position indexes the same track in tap and
      // menu handlers.
      this.tracks.clear();
      this.tracks.addAll(playlist.tracks);
      showRows();
   }

   /** One row a track: its title, and its cache status once the cache knows it. */
   private void showRows()
   {
      this.rows.clear();
      for(AudioItem item : this.tracks)
      {
         // Before the cache service connects, rows show titles only; onServiceConnected redraws
         // them.
         boolean tracked = (this.cache != null) && this.cache.isTracked(item.path);
         this.rows.add(tracked ? item.title + "  " + this.cache.getItem(item.path).status : item.title);
      }
   }

   @SuppressWarnings("unchecked")
   @Override
   public void onServiceConnected(ComponentName name, IBinder binder)
   {
      this.cache = ((ServiceBinder<CacheCallbacks>) binder).getService();
      // The listener is set before the cache is selected and the rows are redrawn after, so
      // statuses of the selected cache show.
      this.cache.setStatusCallback(this);
      this.cache.selectCache("audio" + this.albumId + ".cache");
      showRows();
   }

   @Override
   public void onServiceDisconnected(ComponentName name)
   {
      this.cache = null;
   }

   /** The cache's services may change a status on their own threads. */
   @Override
   public void onStatusChanged(String key, CacheItem.Status status)
   {
      // The adapter behind the list may be touched only on the main thread.
      runOnUiThread(this::showRows);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id)
   {
      AudioItem item = this.tracks.get(position);
      // Only type "playlist" is looked up; any other type is downloaded directly, and not at all
      // while the cache is disconnected.
      if("playlist".equals(item.type))
      {
         this.lookup = new PlaylistLookup(item.path, createLookupCallback(item));
         this.lookup.execute();
      }
      else if(this.cache != null)
         this.cache.downloadItem(item.path);
   }

   /**
    * A playlist track's lookup result: the track now stands for the playlist's first entry,
    * which is downloaded as a tapped audio track is.
    */
   void downloadFirstEntry(AudioItem item, PlaylistResult result)
   {
      // The item itself changes: its path becomes the entry and its type "audio", so later taps,
      // info and delete act on the entry.
      item.path = result.entries.get(0);
      item.type = "audio";
      if(this.cache != null)
         this.cache.downloadItem(item.path);
      showRows();
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
   {
      super.onCreateContextMenu(menu, view, menuInfo);
      menu.add(0, MENU_TRACK_INFO, 0, R.string.menu_track_info);
      menu.add(0, MENU_CANCEL_DOWNLOAD, 0, R.string.menu_cancel_download);
      menu.add(0, MENU_DELETE_DOWNLOAD, 0, R.string.menu_delete_download);
   }

   @Override
   public boolean onContextItemSelected(MenuItem menuItem)
   {
      AudioItem item = this.tracks.get(((AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo()).position);
      switch(menuItem.getItemId())
      {
         case MENU_TRACK_INFO:
            showTrackInfo(item);
            return true;
         case MENU_CANCEL_DOWNLOAD:
            if(this.cache != null)
               this.cache.cancelDownload(item.path);
            return true;
         case MENU_DELETE_DOWNLOAD:
            if(this.cache != null)
               this.cache.deleteItem(item.path);
            return true;
         default:
            return super.onContextItemSelected(menuItem);
      }
   }

   /**
    * Reads the cached file's metadata off the main thread, dialog 3 showing meanwhile; a track
    * with no cached file goes straight to the screen's fallback.
    */
   private void showTrackInfo(AudioItem item)
   {
      String path = ((this.cache != null) && this.cache.hasFile(item.path)) ? this.cache.getFilePath(item.path) : null;
      // No connected cache, no cached file, or a file gone from disk all lead to the fallback,
      // which runs at once with no progress dialog.
      if((path == null) || !new File(path).exists())
      {
         createNoInfoRunnable(item).run();
         return;
      }

      // An earlier read still running is cancelled first, so only this read's callback fires.
      cancelInfoRead();
      showDialog(3);
      this.infoReader = new InfoReader(createTrackInfoCallback(item), createErrorRunnable());
      this.infoReader.execute(path);
   }

   /** Stops a running metadata read: its result is dropped. */
   void cancelInfoRead()
   {
      // With cancel(false) the background read runs on, but AsyncTask then skips onPostExecute, so
      // neither callback nor error runnable runs.
      if(this.infoReader != null)
         this.infoReader.cancel(false);
      this.infoReader = null;
   }

   /** Puts the screen's fields into dialog 2 when it exists. */
   void updateInfoDialog()
   {
      if(this.infoDialog != null)
         this.infoDialog.setMessage(getInfoText());
   }

   /** Drops dialog 2, so the next one is built from the fields. */
   void dropInfoDialog()
   {
      // The reference is cleared before removeDialog dismisses the dialog, so onDismiss does not
      // match it and the flag stays set.
      this.infoDialog = null;
      removeDialog(2);
   }

   private String getInfoText()
   {
      String[] labels = getResources().getStringArray(this.infoLabelsId);
      String[] values = getInfoFields();
      StringBuilder text = new StringBuilder();
      // The labels array sets the count; getInfoFields must return at least as many values. Labels
      // {"Title", "Artist"} with values {"A", null} give "Title: A\nArtist:", trim dropping the
      // last space and newline.
      for(int i = 0; i < labels.length; i++)
         text.append(labels[i]).append(": ").append(values[i] == null ? "" : values[i]).append('\n');
      return text.toString().trim();
   }

   @Override
   protected Dialog onCreateDialog(int id)
   {
      if(id == 3)
      {
         ProgressDialog progress = new ProgressDialog(this);
         progress.setIndeterminate(true);
         progress.setMessage(getString(R.string.getting_track_info));
         return progress;
      }
      // While the flag is clear, id 2 falls through to the default and no info dialog is built.
      if((id == 2) && isInfoSet())
      {
         this.infoDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.menu_track_info)
            .setMessage(getInfoText())
            .setPositiveButton(android.R.string.ok, null)
            .create();
         this.infoDialog.setOnDismissListener(this);
         return this.infoDialog;
      }
      return super.onCreateDialog(id);
   }

   /** Closing dialog 2 clears the screen's flag; a dropped dialog 2 leaves it. */
   @Override
   public void onDismiss(DialogInterface dialog)
   {
      // Only the dialog currently held clears the flag; one already dropped does not.
      if(dialog == this.infoDialog)
         clearInfoSet();
   }

   /** Reads artist, album, genre and year of one file; a read that throws ends in the error runnable. */
   static final class InfoReader extends AsyncTask<String, Void, TrackInfo>
   {
      private final TrackInfoCallback callback;
      private final Runnable onError;
      /**
       * Written on the background thread and read in onPostExecute on the main thread.
       */
      private volatile boolean failed;

      InfoReader(TrackInfoCallback callback, Runnable onError)
      {
         this.callback = callback;
         this.onError = onError;
      }

      @Override
      protected TrackInfo doInBackground(String... path)
      {
         MediaMetadataRetriever retriever = new MediaMetadataRetriever();
         try
         {
            retriever.setDataSource(path[0]);
            // extractMetadata gives null for a missing key; getInfoText prints null as empty.
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
               retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
               retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
               retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
         }
         catch(RuntimeException e)
         {
            // onPostExecute then runs the error runnable instead of the callback, so a failed read
            // never hands the callback null.
            this.failed = true;
            return null;
         }
         finally
         {
            // An exception from release inside finally would replace the result above, so it is
            // caught here.
            try
            {
               retriever.release();
            }
            catch(Exception e)
            {
               // Nothing is left to free.
            }
         }
      }

      @Override
      protected void onPostExecute(TrackInfo trackInfo)
      {
         if(this.failed)
            this.onError.run();
         else
            this.callback.onTrackInfo(trackInfo);
      }
   }
}
