/*
 * Launches each of the six album screens in turn and checks its title, its three rows and the
 * first row's label. It then long-presses the first row and picks the first menu item. The info
 * dialog must start with the track title and an empty artist line, and end with the label listed
 * for that screen. isInfoSet must be true while the dialog is up and false once it is dismissed
 * and the main looper has run.
 */
package com.cyvinex.vengaboyscollectionalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** One launch a screen class: it lists its album and shows its info dialog through its own callbacks. */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest
{
   @Test
   public void eachScreenListsItsAlbumAndShowsTrackInfo() throws Exception
   {
      Class<?>[] screens = { Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class, Audio472459.class, Audio472461.class };
      // Matched to screens by index: three screens end their info text with a description line,
      // the other three with the track's file address.
      String[] lastLabels = { "Description: First track", "Description: First track", "File: http://localhost:8765/audio472455/track1.mp3",
         "Description: First track", "File: http://localhost:8765/audio472459/track1.mp3", "File: http://localhost:8765/audio472461/track1.mp3" };
      // One Host serves all six launches, so its service controllers and its AudioCacheService
      // carry over from screen to screen.
      Host host = new Host();
      for(int i = 0; i < screens.length; i++)
      {
         // asSubclass is needed because screens holds Class<?> while launch takes an Activity
         // subclass.
         Activity screen = host.launch(screens[i].asSubclass(Activity.class)).get();
         // Titles count from 1 while i counts from 0, so screen index 2 must show Album 3.
         assertEquals("Album " + (i + 1), ((TextView) screen.findViewById(R.id.album_title)).getText().toString());
         assertEquals(3, Host.rowCount(screen));
         assertEquals("Track 1", Host.row(screen, 0));

         // No cached file: the screen's fallback callback fills its fields and shows dialog 2.
         Host.menu(screen, 0, 0);
         AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
         String text = shadowOf(info).getMessage().toString();
         assertTrue(text, text.startsWith("Title: Track 1\nArtist: \n"));
         assertTrue(text, text.endsWith(lastLabels[i]));
         assertTrue(((AudioAlbumActivity) screen).isInfoSet());
         info.dismiss();
         // The screen's reaction to the dismissal runs on the main looper, so the looper is idled
         // before isInfoSet is read again.
         Host.idle();
         assertFalse(((AudioAlbumActivity) screen).isInfoSet());
      }
   }
}
