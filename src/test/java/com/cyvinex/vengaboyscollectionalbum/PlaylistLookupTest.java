/*
 * Serves playlists and audio from a local HttpServer and checks how screens resolve playlist
 * tracks. Each test gets a fresh server on a free port and a fresh Host. tap points a track at a
 * served path, taps it, waits up to five seconds for the screen's lookup and then runs the
 * services the result started, so any download completes. The tests cover an M3U's first entry
 * being downloaded and shown as DOWNLOADED, PLS entry order from PlaylistLookup itself, failed or
 * empty lookups leaving the URL in a screen field, and the field each screen uses for it.
 */
package com.cyvinex.vengaboyscollectionalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Playlist tracks: a tap looks the playlist file up over HTTP and its first entry is downloaded. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistLookupTest
{
   private static final byte[] AUDIO = "ID3 placeholder audio".getBytes();
   private final Map<String, String> files = new HashMap<String, String>();
   private HttpServer server;
   private Host host;

   @Before
   public void setUp() throws Exception
   {
      // Port 0 lets the system pick a free port, so url reads the real port from the server after
      // binding.
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Paths held in files answer with their text as a playlist, and any other path answers with
      // AUDIO. Paths starting with /missing get status 404 but still receive a body.
      this.server.createContext("/", exchange ->
      {
         String text = this.files.get(exchange.getRequestURI().getPath());
         byte[] body = (text != null) ? text.getBytes("UTF-8") : AUDIO;
         exchange.getResponseHeaders().set("Content-Type", (text != null) ? "audio/x-mpegurl" : "audio/mpeg");
         exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
         try(OutputStream out = exchange.getResponseBody())
         {
            out.write(body);
         }
      });
      this.server.start();
      // The M3U mixes a header, a blank line, an info line, a whitespace-only line and two
      // entries; the tests expect a.mp3 first, so none of the other lines may count as an entry.
      this.files.put("/mix.m3u", "#EXTM3U\n\n#EXTINF:1,Entry A\n" + url("/a.mp3") + "\n  \n" + url("/b.mp3") + "\n");
      // The PLS lists b before a and puts Title1 between the File keys; the tests expect only
      // FileN values, in file order.
      this.files.put("/mix.pls", "[playlist]\nFile1=" + url("/b.mp3") + "\nTitle1=Entry B\nFile2=" + url("/a.mp3") + "\nNumberOfEntries=2\n");
      // This playlist holds only comment lines, so it yields no entries.
      this.files.put("/empty.m3u", "#EXTM3U\n# nothing here\n");
      this.host = new Host();
   }

   @After
   public void tearDown()
   {
      // stop(0) shuts the server down without waiting for open exchanges.
      this.server.stop(0);
   }

   private String url(String path)
   {
      return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
   }

   /** Points the screen's track at path as a playlist track, taps it and lets lookup and download finish. */
   private AudioItem tap(Activity screen, int position, String path) throws Exception
   {
      AudioAlbumActivity album = (AudioAlbumActivity) screen;
      AudioItem track = album.tracks.get(position);
      track.path = url(path);
      track.type = "playlist";
      Host.click(screen, position);
      // lookup is the future the tap started; get blocks until the HTTP work finishes, and the
      // idle that follows delivers its result on the main thread.
      album.lookup.get(5, TimeUnit.SECONDS);
      Host.idle();
      // wait is true so the workers of the started services finish before the caller checks rows
      // or files.
      this.host.runServices(true);
      return track;
   }

   @Test
   public void m3uTrackDownloadsItsFirstEntry() throws Exception
   {
      Audio471013 screen = this.host.launch(Audio471013.class).get();
      AudioItem track = tap(screen, 2, "/mix.m3u");
      assertEquals(url("/a.mp3"), track.path);
      // Once cached, the row label gains two spaces and DOWNLOADED.
      assertEquals("Mix playlist  DOWNLOADED", Host.row(screen, 2));
      // The file at the cache service's path for the entry URL must hold exactly the bytes the
      // server sent.
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(this.host.cache.getFilePath(track.path)).toPath()));
   }

   @Test
   public void plsEntriesAreTheFileValuesInOrder() throws Exception
   {
      final PlaylistResult[] result = new PlaylistResult[1];
      new PlaylistLookup(url("/mix.pls"), new ResultCallbacks.PlaylistCallback()
      {
         @Override
         public void onResult(PlaylistResult playlist)
         {
            result[0] = playlist;
         }

         @Override
         public void onError(String message, int code)
         {
            throw new AssertionError(code);
         }
      }).execute().get(5, TimeUnit.SECONDS);
      Host.idle();
      assertEquals(Arrays.asList(url("/b.mp3"), url("/a.mp3")), result[0].entries);
   }

   @Test
   public void unreachableOrEmptyPlaylistLeavesItsUrlInTheScreen() throws Exception
   {
      Audio471013 screen = this.host.launch(Audio471013.class).get();
      tap(screen, 2, "/missing.m3u");
      // A 404 and a playlist without entries both leave the playlist URL in failedCid and leave
      // the row label unchanged.
      assertEquals(url("/missing.m3u"), screen.failedCid);
      tap(screen, 1, "/empty.m3u");
      assertEquals(url("/empty.m3u"), screen.failedCid);
      assertEquals("Mix playlist", Host.row(screen, 2));
   }

   @Test
   public void eachScreenHandsItsLookupsToItsOwnCallback() throws Exception
   {
      List<Class<? extends Activity>> screens = Arrays.asList(Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class,
         Audio472459.class, Audio472461.class);
      // Matched to screens by index: each screen keeps the failed URL in a differently named
      // field.
      List<String> fields = Arrays.asList("failedCid", "failedCid", "pendingPlaylistFilename", "lastFailureMessage", "lookupPlaylistId",
         "lookupMessage");
      for(int i = 0; i < screens.size(); i++)
      {
         Activity screen = this.host.launch(screens.get(i)).get();
         assertEquals(url("/a.mp3"), tap(screen, 2, "/mix.m3u").path);
         assertEquals("Mix playlist  DOWNLOADED", Host.row(screen, 2));
         tap(screen, 0, "/empty.m3u");
         assertEquals(url("/empty.m3u"), ReflectionHelpers.getField(screen, fields.get(i)));
      }
   }
}
