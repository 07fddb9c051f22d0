/*
 * Both settings are fixed at true, so every caller sees the cache enabled and automatic download
 * switched on.
 */
package com.dornevel;

/** The download cache's settings: plain app settings, both on. */
public class CacheSettings {
  /** Tracks are downloaded into the cache and kept there. */
  public static boolean isCacheEnabled() {
    return true;
  }

  /** Tracks queued for the cache are downloaded without asking. */
  public static boolean autoDownload() {
    return true;
  }
}
