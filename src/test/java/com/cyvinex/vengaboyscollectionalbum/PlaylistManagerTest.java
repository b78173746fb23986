/*
 * Runs the six playlist managers as started services under Robolectric and checks the local
 * broadcasts they send, the current playlist they keep, the status they store and the files they
 * write. run registers a receiver for a manager's five broadcast actions and starts the service
 * with each intent in turn. It idles the worker looper after every start, so jobs finish in intent
 * order before the main looper delivers the broadcasts. The managers name their static calls
 * differently, so current, setCurrent, status and loadIntent find them by reflection. Fixtures
 * come from basePlaylist and from the audio<id>_ string arrays in the app resources.
 */
package com.cyvinex.vengaboyscollectionalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The playlist managers' jobs, each run by Intents through the service as Android starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
   /**
    * Every manager uses this one extra-key prefix, while action names are built per manager by
    * prefix().
    */
   private static final String EXTRA = "com.cyvinex.vengaboyscollectionalbum.PlaylistManager.extra.";
   /**
    * run listens only for these broadcast suffixes, so any other broadcast goes unrecorded.
    */
   private static final String[] BROADCASTS = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"};
   private static final Class<?>[] MANAGERS = {Audio471013_PlaylistManager.class, Audio472452_PlaylistManager.class,
      Audio472455_PlaylistManager.class, Audio472457_PlaylistManager.class, Audio472459_PlaylistManager.class,
      Audio472461_PlaylistManager.class};

   private final Application app = RuntimeEnvironment.getApplication();

   @Test
   public void expandSaveAndLoadOnEveryManager() throws Exception
   {
      for(Class<?> m : MANAGERS)
      {
         // Characters 5 to 10 of the simple name give the six-digit id:
         // Audio472452_PlaylistManager gives 472452.
         String id = m.getSimpleName().substring(5, 11);
         Playlist base = basePlaylist(id);
         setCurrent(m, base);

         Intent expand = expandIntent(m, id);
         expand.putExtra(EXTRA + "FILENAME", "album" + id);
         // With saving after expanding, one intent must produce two broadcasts, EXPANDED and then
         // SAVED.
         expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
         List<Intent> got = run(m, expand);

         assertEquals(m + " " + got, 2, got.size());
         assertBroadcast(m, "PLAYLIST_EXPANDED", got.get(0));
         assertEquals("pl" + id, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
         assertBroadcast(m, "PLAYLIST_SAVED", got.get(1));
         assertEquals("album" + id, got.get(1).getStringExtra(EXTRA + "FILENAME"));
         Playlist expanded = current(m);
         // assertSame requires AudioService to hold the very object the manager keeps as current.
         assertSame("AudioService gets the expanded playlist", expanded, AudioService.playlist);
         assertEquals("Album " + id, expanded.title);
         assertEquals("album_" + id, expanded.artwork);
         assertEquals("Someone", expanded.author);
         assertEquals("Pop", expanded.category);
         assertEquals("Songs", expanded.description);
         assertTracks(id, expanded);
         assertEquals(PlaylistStatus.SAVED, status(m));

         // Clearing the current playlist means the checks below can only pass if the load rebuilt
         // it from the file just saved.
         setCurrent(m, null);
         got = run(m, loadIntent(m, "album" + id));

         assertEquals(m + " " + got, 1, got.size());
         assertBroadcast(m, "PLAYLIST_LOADED", got.get(0));
         assertEquals("album" + id, got.get(0).getStringExtra(EXTRA + "FILENAME"));
         assertEquals("pl" + id, got.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
         Playlist loaded = current(m);
         assertEquals("Album " + id, loaded.title);
         assertEquals("album_" + id, loaded.artwork);
         assertTracks(id, loaded);
         assertSame("AudioService gets the loaded playlist", loaded, AudioService.playlist);
         // A successful load leaves the status FRESH, while expand and save left it SAVED.
         assertEquals(PlaylistStatus.FRESH, status(m));
      }
   }

   @Test
   public void loadReportsMissingStaleForeignAndUnnamedFiles() throws Exception
   {
      Class<?> m = Audio472455_PlaylistManager.class;
      setCurrent(m, null);

      // A file never written reports NOT_FOUND and echoes the filename back.
      Intent got = run(m, loadIntent(m, "missing")).get(0);
      assertBroadcast(m, "PLAYLIST_NOT_LOADED", got);
      assertEquals("NOT_FOUND", got.getStringExtra(EXTRA + "STATUS"));
      assertEquals("missing", got.getStringExtra(EXTRA + "FILENAME"));

      setCurrent(m, basePlaylist("472455"));
      run(m, saveIntent(m, "old"));
      // Sleeping 20 ms makes the saved file older than the 10 ms maximum age given below, so the
      // load must report STALE.
      Thread.sleep(20);
      setCurrent(m, null);
      Intent load = loadIntent(m, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
      got = run(m, load).get(0);
      assertBroadcast(m, "PLAYLIST_NOT_LOADED", got);
      assertEquals("STALE", got.getStringExtra(EXTRA + "STATUS"));
      // A stale load must not install a current playlist.
      assertNull(current(m));

      FileOutputStream out = app.openFileOutput("notes", Context.MODE_PRIVATE);
      // The file is written directly rather than through a store, so it is not in the managers'
      // playlist format.
      out.write("id=pl1\ntracks=1\n".getBytes("UTF-8"));
      out.close();
      // A file that is not a playlist is an error on every manager, not a load still running.
      for(Class<?> each : MANAGERS)
      {
         got = run(each, loadIntent(each, "notes")).get(0);
         assertBroadcast(each, "PLAYLIST_NOT_LOADED", got);
         assertEquals(each.getName(), "ERROR_LOADING", got.getStringExtra(EXTRA + "STATUS"));
         assertEquals(PlaylistStatus.ERROR_LOADING, status(each));
      }
      assertNull(current(m));

      // An empty filename gives the ERROR broadcast rather than PLAYLIST_NOT_LOADED, yet its
      // status is still ERROR_LOADING.
      got = run(m, loadIntent(m, "")).get(0);
      assertBroadcast(m, "ERROR", got);
      assertEquals("ERROR_LOADING", got.getStringExtra(EXTRA + "STATUS"));
   }

   @Test
   public void expandWithoutCurrentPlaylistIsAnError() throws Exception
   {
      Class<?> m = Audio472457_PlaylistManager.class;
      setCurrent(m, null);

      // Expanding with no current playlist must produce only one ERROR broadcast and store
      // ERROR_EXPANDING.
      List<Intent> got = run(m, expandIntent(m, "472457"));

      assertEquals(1, got.size());
      assertBroadcast(m, "ERROR", got.get(0));
      assertEquals("ERROR_EXPANDING", got.get(0).getStringExtra(EXTRA + "STATUS"));
      assertEquals(PlaylistStatus.ERROR_EXPANDING, status(m));
   }

   @Test
   public void saveWritesCurrentPlaylistOrReportsError() throws Exception
   {
      Class<?> m = Audio472459_PlaylistManager.class;
      setCurrent(m, basePlaylist("472459"));

      Intent got = run(m, saveIntent(m, "mine")).get(0);
      assertBroadcast(m, "PLAYLIST_SAVED", got);
      assertEquals("mine", got.getStringExtra(EXTRA + "FILENAME"));
      assertTrue(new File(app.getFilesDir(), "mine").length() > 0);

      // A null filename is a save error even when a playlist is current.
      got = run(m, saveIntent(m, null)).get(0);
      assertBroadcast(m, "ERROR", got);
      assertEquals("ERROR_SAVING", got.getStringExtra(EXTRA + "STATUS"));

      setCurrent(m, null);
      // With no current playlist, the error still carries the requested filename and no file is
      // created.
      got = run(m, saveIntent(m, "none")).get(0);
      assertBroadcast(m, "ERROR", got);
      assertEquals("ERROR_SAVING", got.getStringExtra(EXTRA + "STATUS"));
      assertEquals("none", got.getStringExtra(EXTRA + "FILENAME"));
      assertFalse(new File(app.getFilesDir(), "none").exists());
   }

   @Test
   public void loadAfterCancelIsCancelled() throws Exception
   {
      Class<?> m = Audio472461_PlaylistManager.class;
      setCurrent(m, basePlaylist("472461"));
      run(m, saveIntent(m, "kept"));

      // run delivers both intents to one service instance in order, so the load is handled after
      // the cancel and reports CANCELLED_LOADING with its filename instead of loading.
      Intent cancel = new Intent(prefix(m) + "action.CANCEL", null, app, m);
      List<Intent> got = run(m, cancel, loadIntent(m, "kept"));

      assertEquals(1, got.size());
      assertBroadcast(m, "ERROR", got.get(0));
      assertEquals("CANCELLED_LOADING", got.get(0).getStringExtra(EXTRA + "STATUS"));
      assertEquals("kept", got.get(0).getStringExtra(EXTRA + "FILENAME"));
   }

   @Test
   public void cancelledStoreNeitherReadsNorWrites() throws Exception
   {
      Playlist.PlaylistStore store = new Playlist.PlaylistStore(basePlaylist("1"));
      // The state is set directly, so no cancel call is involved.
      store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      try
      {
         // A cancelled write must throw InterruptedIOException and leave no file behind.
         store.write(app, "cancelled");
         fail("a cancelled write must throw");
      }
      catch(InterruptedIOException expected)
      {
      }
      assertFalse(new File(app.getFilesDir(), "cancelled").exists());

      // A live store writes the file, and a store built without a playlist reads its header, which
      // sets a positive timestamp; cancelling after that makes readPlaylist return null.
      new Playlist.PlaylistStore(basePlaylist("1")).write(app, "written");
      store = new Playlist.PlaylistStore();
      store.readHeader(app, "written");
      assertTrue(store.timestamp > 0);
      store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
      assertNull(store.readPlaylist(app));
      assertTrue(store.isCancelled());
   }

   @Test
   public void statusQueriesAnswerFromStoredStatus() throws Exception
   {
      Class<?> m = Audio472452_PlaylistManager.class;
      // The preferences name is the manager prefix without its trailing dot, and STATUS holds the
      // status name as text.
      app.getSharedPreferences(prefix(m).substring(0, prefix(m).length() - 1), 0).edit().putString("STATUS", "LOADING").commit();
      assertEquals(PlaylistStatus.LOADING, Audio472452_PlaylistManager.readStatus(app));
      // LOADING counts as loading or expanding but not as saving; EXPANDING, set below, counts for
      // all three queries.
      assertTrue(Audio472452_PlaylistManager.isLoadingOrExpanding(app));
      assertFalse(Audio472452_PlaylistManager.isSavingOrExpanding(app));
      assertFalse(Audio472452_PlaylistManager.isExpanding(app));

      app.getSharedPreferences(prefix(m).substring(0, prefix(m).length() - 1), 0).edit().putString("STATUS", "EXPANDING").commit();
      assertTrue(Audio472452_PlaylistManager.isExpanding(app));
      assertTrue(Audio472452_PlaylistManager.isLoadingOrExpanding(app));
      assertTrue(Audio472452_PlaylistManager.isSavingOrExpanding(app));

      // A save with an empty filename stores ERROR_SAVING, which isSavingOrExpanding does not
      // count.
      run(m, saveIntent(m, ""));
      assertEquals(PlaylistStatus.ERROR_SAVING, Audio472452_PlaylistManager.readStatus(app));
      assertFalse(Audio472452_PlaylistManager.isSavingOrExpanding(app));
   }

   /** Starts the manager with each intent in turn, as Android does, and returns what it broadcast. */
   @SuppressWarnings({"unchecked", "rawtypes"})
   private List<Intent> run(Class<?> m, Intent... intents)
   {
      final List<Intent> got = new ArrayList<Intent>();
      BroadcastReceiver receiver = new BroadcastReceiver()
      {
         @Override
         public void onReceive(Context context, Intent intent)
         {
            got.add(intent);
         }
      };
      IntentFilter filter = new IntentFilter();
      // With CATEGORY_DEFAULT in the filter, broadcasts that carry the default category also
      // match; broadcasts with no category match either way.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      for(String b : BROADCASTS)
         filter.addAction(prefix(m) + "broadcast." + b);
      LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

      // The service is created with the first intent, then every intent, the first included, is
      // delivered by startCommand with start ids 1, 2 and on.
      ServiceController<? extends Service> controller = Robolectric.buildService((Class) m, intents[0]).create();
      for(int i = 0; i < intents.length; i++)
      {
         controller.withIntent(intents[i]).startCommand(0, i + 1);
         // The worker looper is idled after each start, so each job finishes before the next
         // intent is delivered.
         shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
      }
      // Broadcasts arrive on the main looper, so it is idled before the receiver is unregistered.
      shadowOf(Looper.getMainLooper()).idle();
      // Destroying the service means the next run builds a fresh instance.
      controller.destroy();
      LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
      return got;
   }

   private static String prefix(Class<?> m)
   {
      // Audio472452_PlaylistManager gives the package name, a dot, then
      // Audio472452.PlaylistManager and a trailing dot.
      return "com.cyvinex.vengaboyscollectionalbum." + m.getSimpleName().replace('_', '.') + ".";
   }

   private static void assertBroadcast(Class<?> m, String name, Intent got)
   {
      assertEquals(prefix(m) + "broadcast." + name, got.getAction());
   }

   private static Playlist basePlaylist(String id)
   {
      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("pl" + id, "Album " + id);
      expander.artwork = "album_" + id;
      expander.author = "Someone";
      expander.category = "Pop";
      expander.description = "Songs";
      return expander.build();
   }

   private void assertTracks(String id, Playlist playlist)
   {
      // Each manager's arrays must hold exactly three tracks, and the third must be a playlist
      // track.
      String[] files = array(id, "files");
      assertEquals(3, files.length);
      assertEquals(files.length, playlist.tracks.size());
      for(int i = 0; i < files.length; i++)
      {
         AudioItem item = playlist.tracks.get(i);
         assertEquals(files[i], item.path);
         assertEquals(array(id, "titles")[i], item.title);
         assertEquals(array(id, "descriptions")[i], item.description);
         assertEquals(array(id, "track_types")[i], item.type);
      }
      assertEquals("playlist", playlist.tracks.get(2).type);
   }

   private String[] array(String id, String kind)
   {
      return app.getResources().getStringArray(arrayId(id, kind));
   }

   private int arrayId(String id, String kind)
   {
      // getIdentifier returns 0 when no array of that name exists.
      return app.getResources().getIdentifier("audio" + id + "_" + kind, "array", app.getPackageName());
   }

   private Intent expandIntent(Class<?> m, String id)
   {
      // The expand intent carries resource ids, not the values, so the manager reads the arrays
      // itself.
      return new Intent(prefix(m) + "action.EXPAND", null, app, m)
         .putExtra(EXTRA + "FILES_RES_ID", arrayId(id, "files"))
         .putExtra(EXTRA + "TITLES_RES_ID", arrayId(id, "titles"))
         .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId(id, "descriptions"))
         .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId(id, "track_types"));
   }

   private Intent saveIntent(Class<?> m, String filename)
   {
      return new Intent(prefix(m) + "action.SAVE", null, app, m).putExtra(EXTRA + "FILENAME", filename);
   }

   private Intent loadIntent(Class<?> m, String filename) throws Exception
   {
      // createLoadIntent is used so the load intent carries the action and extras the manager
      // itself sets.
      return (Intent) method(m, "createLoadIntent").invoke(null, app, filename);
   }

   private static Playlist current(Class<?> m) throws Exception
   {
      return (Playlist) method(m, "getCurrentPlaylist", "getSharedPlaylist").invoke(null);
   }

   private static void setCurrent(Class<?> m, Playlist playlist) throws Exception
   {
      method(m, "setCurrentPlaylist", "setSharedPlaylist").invoke(null, playlist);
   }

   private PlaylistStatus status(Class<?> m) throws Exception
   {
      return (PlaylistStatus) method(m, "readStatus", "getStatus").invoke(null, app);
   }

   /** The managers name the same static call differently; takes whichever m declares. */
   private static Method method(Class<?> m, String... names)
   {
      // Returns the first declared method whose name matches any of the given names, without
      // checking parameters; inherited methods are not searched, and setAccessible lets private
      // statics be called.
      for(Method method : m.getDeclaredMethods())
         for(String name : names)
            if(method.getName().equals(name))
            {
               method.setAccessible(true);
               return method;
            }
      throw new AssertionError(m + " has none of " + names[0]);
   }
}
