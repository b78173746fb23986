package com.cyvinex.vengaboyscollectionalbum;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist and its tracks; artwork is the name of a drawable resource.
 */
public class Playlist
{
   public String id;
   public String title;
   public String description;
   public String author;
   public String category;
   public String artwork;
   public final List<AudioItem> tracks = new ArrayList<AudioItem>();

   /**
    * Reads or writes one playlist file in the app's files dir. The file is UTF-8 text: a header
    * line "#PLAYLIST <timestamp>", then the playlist as Properties (id, title, description,
    * author, category, artwork, tracks = count, track.N.title/description/path/type).
    * Setting state to CANCELLED from another thread stops a read or write.
    */
   public static class PlaylistStore
   {
      public enum StoreState
      {
         PENDING, RUNNING, DONE, FAILED, CANCELLED
      }

      /**
       * AtomicReferenceFieldUpdater requires the field to be volatile, which state is.
       */
      private static final AtomicReferenceFieldUpdater<PlaylistStore, StoreState> STATE =
         AtomicReferenceFieldUpdater.newUpdater(PlaylistStore.class, StoreState.class, "state");
      private static final String MAGIC = "#PLAYLIST ";
      private static final String ENCODING = "UTF-8";

      /**
       * Public, so another thread can set CANCELLED directly; start and finish never overwrite it.
       */
      public volatile StoreState state = StoreState.PENDING;
      /** When the file was written, in ms since the epoch; set by readHeader and write. */
      public long timestamp;

      private final Playlist playlist;
      /**
       * Set only by readHeader; readPlaylist opens this name, so readHeader must run first.
       */
      private String filename;

      public PlaylistStore()
      {
         this(null);
      }

      public PlaylistStore(Playlist playlist)
      {
         this.playlist = playlist;
      }

      public boolean isPending()
      {
         return this.state == StoreState.PENDING;
      }

      public boolean isRunning()
      {
         return this.state == StoreState.RUNNING;
      }

      public boolean isCancelled()
      {
         return this.state == StoreState.CANCELLED;
      }

      public boolean hasFailed()
      {
         return this.state == StoreState.FAILED;
      }

      /**
       * Reads the header of file into timestamp. A missing file throws FileNotFoundException; a
       * file that is not a playlist leaves the store FAILED.
       */
      public void readHeader(Context ctx, String file) throws IOException
      {
         // A store that is cancelled, or whose state changes before the compare-and-set, returns
         // without reading.
         if(!start())
            return;

         this.filename = file;
         BufferedReader reader = new BufferedReader(new InputStreamReader(ctx.openFileInput(file), ENCODING));
         try
         {
            String header = reader.readLine();
            if((header != null) && header.startsWith(MAGIC))
            {
               // "#PLAYLIST 1700000000000" gives 1700000000000. trim drops trailing spaces and a
               // '\r'. A value that is not a long is reported as FAILED.
               this.timestamp = Long.parseLong(header.substring(MAGIC.length()).trim());
               // finish only moves from RUNNING, so a cancel made during the read stays CANCELLED.
               finish(StoreState.DONE);
            }
            else
               finish(StoreState.FAILED);
         }
         catch(NumberFormatException e)
         {
            finish(StoreState.FAILED);
         }
         finally
         {
            reader.close();
         }
      }

      /**
       * Reads the playlist of the file whose header was read; null when cancelled.
       */
      public Playlist readPlaylist(Context ctx) throws IOException
      {
         // start accepts any state but CANCELLED, including DONE or FAILED from readHeader, so a
         // file with a bad header is still read.
         if(!start())
            return null;

         Properties props = new Properties();
         Reader reader = new InputStreamReader(ctx.openFileInput(this.filename), ENCODING);
         try
         {
            // The header line starts with '#', a comment to Properties.
            props.load(reader);
         }
         finally
         {
            reader.close();
         }

         Playlist result = new Playlist();
         result.id = props.getProperty("id");
         result.title = props.getProperty("title");
         result.description = props.getProperty("description");
         result.author = props.getProperty("author");
         result.category = props.getProperty("category");
         result.artwork = props.getProperty("artwork");

         int count;
         try
         {
            // A missing count reads as 0 tracks; a negative count gives no tracks.
            count = Integer.parseInt(props.getProperty("tracks", "0"));
         }
         catch(NumberFormatException e)
         {
            finish(StoreState.FAILED);
            throw new IOException("Bad track count in " + this.filename);
         }

         for(int i = 0; i < count; i++)
         {
            // On a cancel between tracks the result is null and the state stays CANCELLED.
            if(isCancelled())
               return null;

            AudioItem item = new AudioItem();
            // A missing track key reads as a null field.
            item.title = props.getProperty("track." + i + ".title");
            item.description = props.getProperty("track." + i + ".description");
            item.path = props.getProperty("track." + i + ".path");
            item.type = props.getProperty("track." + i + ".type");
            result.tracks.add(item);
         }

         finish(StoreState.DONE);
         return result;
      }

      /**
       * Writes the playlist given to the constructor to file, stamped with the current time.
       * Throws InterruptedIOException, leaving the file as it was, when cancelled.
       */
      public void write(Context ctx, String file) throws IOException
      {
         // Needs a store made with a playlist; the no-argument constructor leaves playlist null.
         if(!start())
            throw new InterruptedIOException("Playlist write cancelled");

         Properties props = new Properties();
         put(props, "id", this.playlist.id);
         put(props, "title", this.playlist.title);
         put(props, "description", this.playlist.description);
         put(props, "author", this.playlist.author);
         put(props, "category", this.playlist.category);
         put(props, "artwork", this.playlist.artwork);
         props.setProperty("tracks", Integer.toString(this.playlist.tracks.size()));

         for(int i = 0; i < this.playlist.tracks.size(); i++)
         {
            if(isCancelled())
               throw new InterruptedIOException("Playlist write cancelled");

            AudioItem item = this.playlist.tracks.get(i);
            put(props, "track." + i + ".title", item.title);
            put(props, "track." + i + ".description", item.description);
            put(props, "track." + i + ".path", item.path);
            put(props, "track." + i + ".type", item.type);
         }

         // The last cancel check: openFileOutput truncates the file, so from here on a cancel no
         // longer stops the write.
         if(isCancelled())
            throw new InterruptedIOException("Playlist write cancelled");

         long now = System.currentTimeMillis();
         Writer writer = new OutputStreamWriter(ctx.openFileOutput(file, Context.MODE_PRIVATE), ENCODING);
         try
         {
            // Properties.store adds its own date comment line; it and the header start with '#',
            // so load skips both.
            writer.write(MAGIC + now + "\n");
            props.store(writer, null);
         }
         finally
         {
            writer.close();
         }

         // Set only after a complete write, so timestamp matches the header just written.
         this.timestamp = now;
         finish(StoreState.DONE);
      }

      private static void put(Properties props, String key, String value)
      {
         // A null field is left out, so it reads back as null.
         if(value != null)
            props.setProperty(key, value);
      }

      /**
       * Moves to RUNNING unless cancelled; compare-and-set so a cancel from another thread is
       * never overwritten.
       */
      private boolean start()
      {
         StoreState current = this.state;
         // Compare-and-set from the state just read; if another thread changes it in between,
         // start fails.
         return (current != StoreState.CANCELLED) && STATE.compareAndSet(this, current, StoreState.RUNNING);
      }

      private void finish(StoreState end)
      {
         // Moves only from RUNNING, so a CANCELLED set meanwhile is kept.
         STATE.compareAndSet(this, StoreState.RUNNING, end);
      }
   }

   /**
    * Builds a new playlist from an id, a title, the four fields and tracks read from resource
    * arrays. cancel() stops it.
    */
   public static class PlaylistExpander
   {
      public String description;
      public String artwork;
      public String author;
      public String category;

      private final String id;
      private final String title;
      private final List<AudioItem> tracks = new ArrayList<AudioItem>();
      private volatile boolean started;
      private volatile boolean built;
      private volatile boolean cancelled;

      public PlaylistExpander(String id, String title)
      {
         this.id = id;
         this.title = title;
      }

      /**
       * Adds one AudioItem per file, with the title, description and track type at its index.
       */
      public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
      {
         // Set before the loop, so isRunning is true as soon as adding starts.
         this.started = true;
         // The loop runs over files; the other arrays must be at least as long. A cancel stops
         // adding but keeps the tracks already added.
         for(int i = 0; (i < files.length) && !this.cancelled; i++)
         {
            AudioItem item = new AudioItem();
            item.path = files[i];
            item.title = titles[i];
            item.description = descriptions[i];
            item.type = trackTypes[i];
            this.tracks.add(item);
         }
         // Returns this for chaining. Calling it again appends further tracks.
         return this;
      }

      /**
       * The new playlist, or null when cancelled.
       */
      public Playlist build()
      {
         // A cancel makes build return null even when every track was added.
         if(this.cancelled)
            return null;

         Playlist playlist = new Playlist();
         playlist.id = this.id;
         playlist.title = this.title;
         playlist.description = this.description;
         playlist.artwork = this.artwork;
         playlist.author = this.author;
         playlist.category = this.category;
         // The AudioItem objects are shared, not copied, so two builds hold the same items.
         playlist.tracks.addAll(this.tracks);
         this.built = true;
         return playlist;
      }

      public void cancel()
      {
         this.cancelled = true;
      }

      public boolean isCancelled()
      {
         return this.cancelled;
      }

      public boolean isPending()
      {
         // The three volatile flags are read separately, so a concurrent change can be seen only
         // in part.
         return !this.started && !this.built && !this.cancelled;
      }

      public boolean isRunning()
      {
         // Once built, the expander is neither pending nor running. A build without addTracks
         // leaves started false.
         return this.started && !this.built && !this.cancelled;
      }
   }
}
