/*
 * Plays Android's side of the app under Robolectric for the tests. Construction resets
 * process-wide singletons, points the temp dir at the app's cache dir, creates AudioCacheService
 * and registers its binder so that bindService calls reach that one instance. launch takes a
 * screen through its whole setup and then runs every service start the screen queued. runServices
 * drains the started-service queue, reusing one controller per class name and giving each start a
 * rising start id. The static helpers idle the main looper and read or press rows of the screen's
 * track list.
 */
package com.cyvinex.vengaboyscollectionalbum;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test stand-in for Android's part: binds AudioCacheService, runs started services (one instance
 * a class, IntentServices on their worker), launches screens.
 */
final class Host
{
   final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
   /**
    * Keyed by class name, so repeated starts of one service class reach the same instance, as
    * Android keeps one running instance of each.
    */
   final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
   /**
    * Records the action of every start that is not a bind, in order, including null actions of
    * services other than the cache.
    */
   final List<String> actions = new ArrayList<String>();
   final AudioCacheService cache;
   /**
    * Incremented before each startCommand, so ids begin at 1 and never repeat within one Host.
    */
   private int startId;

   Host()
   {
      // Process-wide singletons would carry receivers and caches of earlier tests.
      ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
      ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
      // As Android does for the app's process: downloads go to the app's cache dir.
      System.setProperty("java.io.tmpdir", RuntimeEnvironment.getApplication().getCacheDir().getPath());
      // The cache service is only created and never started here, because screens reach it by
      // binding.
      ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
      this.services.put(AudioCacheService.class.getName(), controller);
      this.cache = controller.get();
      // Screens that bind receive the binder of this.cache, so the tests and the screens share one
      // cache instance.
      this.app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class),
         this.cache.onBind(new Intent()));
   }

   <T extends Activity> ActivityController<T> launch(Class<T> screen)
   {
      Intent intent = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), screen);
      // setup() runs the screen through create, start and resume; services it starts meanwhile are
      // only queued until runServices runs them.
      ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
      runServices(true);
      return controller;
   }

   /** Starts what was started so far, in order; with wait, until their workers are idle. */
   @SuppressWarnings({ "unchecked", "rawtypes" })
   void runServices(boolean wait)
   {
      Intent intent;
      // getNextStartedService removes each intent it returns, so the loop ends once the queue is
      // empty, and it also picks up starts queued by the services run inside it.
      while((intent = this.app.getNextStartedService()) != null)
      {
         String name = intent.getComponent().getClassName();
         // Robolectric records bindService's intent too: binding is no start.
         if((intent.getAction() == null) && name.equals(AudioCacheService.class.getName()))
            continue;
         this.actions.add(intent.getAction());
         ServiceController controller = this.services.get(name);
         try
         {
            if(controller == null)
               this.services.put(name, controller = Robolectric.buildService((Class) Class.forName(name), intent).create());
         }
         catch(ClassNotFoundException e)
         {
            throw new AssertionError(e);
         }
         controller.withIntent(intent).startCommand(0, ++this.startId);
         if(wait)
            idleWorker((Service) controller.get());
      }
      // The main looper is idled even when wait is false, so results posted by the starts so far
      // are delivered.
      idle();
   }

   void idleWorker(Service service)
   {
      // An IntentService handles intents on its own looper, read by reflection from
      // mServiceLooper; idling that looper runs its queued work before the main looper is idled
      // for what the work posted.
      if(service instanceof IntentService)
         shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
      idle();
   }

   static void idle()
   {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Idles the main looper until the condition holds (5 s at most). */
   static void await(Callable<Boolean> condition) throws Exception
   {
      // The deadline is five seconds counted in nanoseconds.
      long end = System.nanoTime() + 5000000000L;
      while(!condition.call())
      {
         if(System.nanoTime() > end)
            throw new AssertionError("timed out");
         // The sleep gives background threads time to progress between idles of the main looper.
         Thread.sleep(10);
         idle();
      }
   }

   static String row(Activity screen, int position)
   {
      ListAdapter rows = ((ListView) screen.findViewById(R.id.tracks)).getAdapter();
      // A position past the end gives null instead of throwing.
      return position < rows.getCount() ? (String) rows.getItem(position) : null;
   }

   static void click(Activity screen, int position)
   {
      ListView list = (ListView) screen.findViewById(R.id.tracks);
      // getChildAt counts visible children, so position names the same row only while the list is
      // not scrolled.
      list.performItemClick(list.getChildAt(position), position, position);
   }

   /** Long press on a row, then the context menu's item. */
   static void menu(Activity screen, int position, int item)
   {
      ListView list = (ListView) screen.findViewById(R.id.tracks);
      list.showContextMenuForChild(list.getChildAt(position));
      // The code takes the latest alert dialog to be the menu just opened and clicks its entry at
      // index item.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
   }

   static int rowCount(Activity screen)
   {
      return ((ListView) screen.findViewById(R.id.tracks)).getAdapter().getCount();
   }
}
