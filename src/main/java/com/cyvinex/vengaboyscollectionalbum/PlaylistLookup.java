package com.cyvinex.vengaboyscollectionalbum;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Looks up a track of type playlist: fetches the playlist file at its URL off the main thread and
 * takes its entries in order (.pls: the FileN= values; else .m3u: the lines that are neither
 * blank nor comments). On the main thread the callback gets the entries, or the URL with -1 when
 * the file can't be fetched and -3 when it has no entries.
 */
public class PlaylistLookup extends AsyncTask<Void, Void, List<String>>
{
   private final String url;
   private final ResultCallbacks.PlaylistCallback callback;

   PlaylistLookup(String url, ResultCallbacks.PlaylistCallback callback)
   {
      this.url = url;
      this.callback = callback;
   }

   @Override
   protected List<String> doInBackground(Void... none)
   {
      // Locale.ROOT keeps the ".pls" check the same on every device locale. Any URL not ending in
      // .pls, in any case, is read as m3u.
      boolean pls = this.url.toLowerCase(Locale.ROOT).endsWith(".pls");
      List<String> entries = new ArrayList<String>();
      try
      {
         HttpURLConnection connection = (HttpURLConnection) new URL(this.url).openConnection();
         // After 15 s to connect or 30 s between reads an IOException is thrown, and the callback
         // gets -1.
         connection.setConnectTimeout(15000);
         connection.setReadTimeout(30000);
         try
         {
            // Any status but 200 counts as not fetched, and the callback gets -1.
            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK)
               return null;

            // Always read as UTF-8, whatever charset the server names.
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for(String line = reader.readLine(); line != null; line = reader.readLine())
            {
               line = line.trim();
               // Entries keep the file's line order, not the order of the N in FileN. The value is
               // everything after the first '=', trimmed.
               if(pls && line.matches("(?i)File\\d+=.*"))
                  entries.add(line.substring(line.indexOf('=') + 1).trim());
               else if(!pls && (line.length() > 0) && !line.startsWith("#"))
                  entries.add(line);
            }
         }
         finally
         {
            connection.disconnect();
         }
      }
      catch(IOException e)
      {
         return null;
      }
      return entries;
   }

   @Override
   protected void onPostExecute(List<String> entries)
   {
      // null means the file wasn't fetched. An empty list means it was fetched but held no
      // entries.
      if(entries == null)
         this.callback.onError(this.url, -1);
      else if(entries.isEmpty())
         this.callback.onError(this.url, -3);
      else
         this.callback.onResult(new PlaylistResult(entries));
   }
}
