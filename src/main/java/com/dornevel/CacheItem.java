/*
 * Keeps the cache's record of one track in public mutable fields, starting in state NONE. copy
 * gives a separate item with the same four values, so a later change to one does not show in the
 * other.
 */
package com.dornevel;

/**
 * What the download cache knows of one track: whether its file is kept, the state of its download
 * or playback, the file's path and size.
 */
public class CacheItem {
  public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

  /** The file is kept in the cache. */
  public boolean flagged;
  public CacheState state = CacheState.NONE;
  /** The path of the item's cached file. */
  public String fileName;
  public int size;

  /** A new item that the cache does not hold. */
  static CacheItem empty() {
    return new CacheItem();
  }

  CacheItem copy() {
    CacheItem item = new CacheItem();
    item.flagged = flagged;
    item.state = state;
    item.fileName = fileName;
    item.size = size;
    return item;
  }
}
