/*
 * Drives Audio471013 through Host, against a local HttpServer that answers every path with the
 * same audio body. Taps and context-menu picks go through Host's helpers; runServices, idle and
 * await then push the started services and the main thread until a row's text shows the job's
 * outcome. Paths starting with /slow hold their answer until the release latch counts down, so the
 * cancel test can act while a download is still running. tearDown counts the latch down before
 * stopping the server, so no handler is left blocked.
 */
package com.cyvinex.vengaboyscollectionalbum;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The screens' jobs, through the base class and Audio471013, with tracks served over HTTP. */
@RunWith(RobolectricTestRunner.class)
public class AudioAlbumActivityTest
{
   /**
    * Served for every path; the download test compares the cached file with these bytes, byte for
    * byte.
    */
   private static final byte[] AUDIO = "ID3 placeholder audio".getBytes();
   /**
    * The /slow handler waits on this; the cancel test and tearDown count it down.
    */
   private final CountDownLatch release = new CountDownLatch(1);
   private HttpServer server;
   private Host host;
   private Audio471013 screen;

   @Before
   public void setUp() throws Exception
   {
      // Port 0 lets the system pick a free port, which tap reads back through getAddress.
      this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      this.server.createContext("/", exchange ->
      {
         // "slow" answers only once the test releases it.
         if(exchange.getRequestURI().getPath().startsWith("/slow"))
            try
            {
               // The wait is bounded at 10 seconds, so a handler that is never released still
               // answers.
               this.release.await(10, TimeUnit.SECONDS);
            }
            catch(InterruptedException e)
            {
               // On interrupt the exchange ends without a response being sent.
               return;
            }
         exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
         exchange.sendResponseHeaders(200, AUDIO.length);
         try(OutputStream body = exchange.getResponseBody())
         {
            body.write(AUDIO);
         }
      });
      this.server.start();
      this.host = new Host();
      this.screen = this.host.launch(Audio471013.class).get();
   }

   @After
   public void tearDown()
   {
      // Frees any /slow handler still waiting before the server stops.
      this.release.countDown();
      this.server.stop(0);
   }

   /** Points row 0 at the test server and taps it; returns the track. */
   private AudioItem tap(String name, boolean wait)
   {
      // Row 0's path is rewritten before the click, so the download goes to the test server and
      // not to the album's own URL.
      AudioItem track = this.screen.tracks.get(0);
      track.path = "http://127.0.0.1:" + this.server.getAddress().getPort() + "/" + name;
      Host.click(this.screen, 0);
      // The wait flag is passed on: the download test passes true and then expects DOWNLOADED,
      // while the cancel test passes false so the slow download is still running.
      this.host.runServices(wait);
      return track;
   }

   private String cachedPath(AudioItem track)
   {
      // Cached files are checked at the path the host's cache gives for the track's URL.
      return this.host.cache.getFilePath(track.path);
   }

   @Test
   public void albumIsExpandedOnFirstStartAndLoadedOnTheNext()
   {
      String prefix = Audio471013_PlaylistManager.getActionPrefix();
      assertEquals("Album 1", ((TextView) this.screen.findViewById(R.id.album_title)).getText().toString());
      assertEquals(Arrays.asList("Track 1", "Track 2", "Mix playlist"), Arrays.asList(Host.row(this.screen, 0), Host.row(this.screen, 1), Host.row(this.screen, 2)));
      // A first start is expected to send EXPAND; the relaunch below is expected to send only
      // LOAD.
      assertTrue(this.host.actions.contains(prefix + "action.EXPAND"));

      this.host.actions.clear();
      // Clearing the current playlist means the second screen's album title and rows have to come
      // through the LOAD action the test expects.
      Audio471013_PlaylistManager.setCurrentPlaylist(null);
      Audio471013 second = this.host.launch(Audio471013.class).get();
      assertEquals(Collections.singletonList(prefix + "action.LOAD"), this.host.actions);
      assertEquals("Album 1", ((TextView) second.findViewById(R.id.album_title)).getText().toString());
      assertEquals("Mix playlist", Host.row(second, 2));
   }

   @Test
   public void tapDownloadsTrackIntoCache() throws Exception
   {
      AudioItem track = tap("track1.mp3", true);
      assertEquals("Track 1  DOWNLOADED", Host.row(this.screen, 0));
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(cachedPath(track)).toPath()));
   }

   @Test
   public void cancelFromMenuStopsDownload() throws Exception
   {
      AudioItem track = tap("slow.mp3", false);
      // Polls until row 0 shows DOWNLOADING, which means the /slow request is being held.
      Host.await(() -> "Track 1  DOWNLOADING".equals(Host.row(this.screen, 0)));
      // Menu item 1 of row 0 cancels the running download.
      Host.menu(this.screen, 0, 1);
      this.host.runServices(false);
      // Released only after the cancel, so the download is still running when the cancel arrives.
      // idleWorker then lets FileDownloader finish before the row and the missing file are
      // checked.
      this.release.countDown();
      this.host.idleWorker(this.host.services.get(FileDownloader.class.getName()).get());
      assertEquals("Track 1  CANCELLED", Host.row(this.screen, 0));
      assertFalse(new File(cachedPath(track)).exists());
   }

   @Test
   public void deleteFromMenuRemovesCachedFile() throws Exception
   {
      AudioItem track = tap("track1.mp3", true);
      File file = new File(cachedPath(track));
      // Menu item 2 deletes the cached file, and the row is expected to go back to READY.
      Host.menu(this.screen, 0, 2);
      Host.await(() -> "Track 1  READY".equals(Host.row(this.screen, 0)));
      assertFalse(file.exists());
   }

   @Test
   public void trackInfoShowsMetadataOfCachedFile() throws Exception
   {
      String path = cachedPath(tap("track1.mp3", true));
      // Metadata is registered under the cached file's path, so the read of that file returns it.
      // Title and Description aren't among the keys set here, and the expected text shows Comment
      // as empty.
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album A");
      ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre A");

      Host.menu(this.screen, 0, 0);
      Dialog progress = ShadowDialog.getLatestDialog();
      // A progress dialog is expected to show while the read runs.
      assertTrue(progress instanceof ProgressDialog);
      // infoReader is waited on for up to 5 seconds for the background read; Host.idle then runs
      // the main-thread delivery that builds the dialog.
      this.screen.infoReader.get(5, TimeUnit.SECONDS);
      Host.idle();
      assertEquals("Title: Track 1\nArtist: Artist A\nAlbum: Album A\nGenre: Genre A\nComment: \nDescription: First track",
         shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
   }

   @Test
   public void failedReadShowsErrorToast() throws Exception
   {
      String path = cachedPath(tap("track1.mp3", true));
      // Registering an exception for the file's data source makes the metadata read fail.
      ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("not audio"));

      Host.menu(this.screen, 0, 0);
      Dialog progress = ShadowDialog.getLatestDialog();
      this.screen.infoReader.get(5, TimeUnit.SECONDS);
      Host.idle();
      assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
      // Robolectric's removeDialog doesn't dismiss: no dialog came after dialog 3.
      assertTrue(progress instanceof ProgressDialog && progress == ShadowDialog.getLatestDialog());
   }
}
