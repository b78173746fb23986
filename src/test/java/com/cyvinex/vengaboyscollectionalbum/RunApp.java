package com.cyvinex.vengaboyscollectionalbum;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Start command (mvn -q test -Dtest=RunApp, the stub media server started first by stubs/serve.sh):
 * launches each screen as the host does, taps its first track (a download from the stub server)
 * and its playlist track (its first entry is downloaded), prints the album title and rows with status, and draws the screen to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp
{
   @Test
   public void run() throws Exception
   {
      Host host = new Host();
      for(Class<? extends Activity> cls : new Class[] { Audio471013.class, Audio472452.class, Audio472455.class, Audio472457.class,
         Audio472459.class, Audio472461.class })
      {
         Activity screen = host.launch(cls).get();
         Host.click(screen, 0);
         // Runs the service work queued by the first tap, so its download finishes before the
         // playlist tap.
         host.runServices(true);
         Host.click(screen, 2);
         ((AudioAlbumActivity) screen).lookup.get(20, TimeUnit.SECONDS);
         // Drains the main looper so work posted when the lookup completed runs before services
         // run again for the playlist's first entry.
         Host.idle();
         host.runServices(true);

         System.out.println(((TextView) screen.findViewById(R.id.album_title)).getText() + "  (" + cls.getSimpleName() + ")");
         for(int i = 0; i < Host.rowCount(screen); i++)
            System.out.println("   " + Host.row(screen, i));

         View decor = screen.getWindow().getDecorView();
         // Uses the decor's laid-out size; a zero width or height makes createBitmap throw.
         Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
         decor.draw(new Canvas(bitmap));
         String png = "target/" + cls.getSimpleName() + ".png";
         try(FileOutputStream out = new FileOutputStream(png))
         {
            // PNG is lossless, so the quality argument is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         }
         System.out.println("   drawn to " + png);
      }
   }
}
