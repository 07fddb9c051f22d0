/*
 * Runs on the worker thread and saves through AudioCacheMap.write, which holds the map's lock for
 * the whole write, so no change to the map lands halfway through.
 */
package com.dornevel;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCache) to that file, and
 * broadcasts SAVED or ERROR with FILENAME. AudioCacheService starts it in the foreground.
 */
public class AudioCacheSaver extends AudioCacheWorker {
  public AudioCacheSaver() {
    super("AudioCacheSaver", true);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
    AudioCacheMap map = AudioCacheService.getCache(filename);
    try {
      // A missing map is turned into an IOException so it ends in the same ERROR broadcast as a
      // failed write.
      if (map == null) throw new IOException("No cache map is registered as " + filename);
      map.write(getFileStreamPath(filename));
      broadcast("SAVED", intent);
    } catch (IOException e) {
      broadcast("ERROR", intent);
    }
  }
}
