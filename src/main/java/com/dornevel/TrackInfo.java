/*
 * Holds a track's tags as immutable strings.
 */
package com.dornevel;

/**
 * The tags of a track file; a tag the file lacks is null.
 */
public class TrackInfo {
  public final String artist;
  public final String album;
  public final String year;

  /**
   * Any of the three may be null; TagLoader makes one only when at least one tag is non-null.
   */
  TrackInfo(String artist, String album, String year) {
    this.artist = artist;
    this.album = album;
    this.year = year;
  }
}
