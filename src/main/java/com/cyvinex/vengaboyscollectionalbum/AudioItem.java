package com.cyvinex.vengaboyscollectionalbum;

/**
 * One track of a playlist: path is the track's URL, type its track type ("audio" or "playlist").
 */
public class AudioItem
{
   /**
    * Any field may be null; PlaylistStore leaves a null field out of the file.
    */
   public String title;
   public String description;
   public String path;
   public String type;
}
