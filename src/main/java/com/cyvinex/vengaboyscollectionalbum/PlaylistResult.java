package com.cyvinex.vengaboyscollectionalbum;

import java.util.List;

/**
 * The entries of a looked-up playlist file, in their order there.
 */
public class PlaylistResult
{
   /**
    * PlaylistLookup hands on its own list and never an empty one.
    */
   public final List<String> entries;

   PlaylistResult(List<String> entries)
   {
      this.entries = entries;
   }
}
