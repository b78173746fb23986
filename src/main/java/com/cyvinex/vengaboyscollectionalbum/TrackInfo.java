package com.cyvinex.vengaboyscollectionalbum;

/**
 * The metadata of a cached track that the track info dialog shows.
 */
public class TrackInfo
{
   /**
    * All four are kept as text as read. year is not parsed into a number.
    */
   public final String artist;
   public final String album;
   public final String genre;
   public final String year;

   public TrackInfo(String artist, String album, String genre, String year)
   {
      this.artist = artist;
      this.album = album;
      this.genre = genre;
      this.year = year;
   }
}
