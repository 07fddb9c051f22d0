/*
 * Changes one item of a cache map and saves the file on the worker thread. A registered map is
 * preferred over the file so the in-memory map gets the change too; only without one is the file
 * read, or a new empty map made when there is no file.
 */
package com.dornevel;

import android.content.Intent;

import com.dornevel.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download into a cache file other than the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY and PATH): the item is kept, DOWNLOADED, at PATH. It uses the map
 * registered under that name, else the file, and writes the file. Broadcasts SAVED (with the
 * request's KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT) or ERROR. AudioCacheService starts it in the
 * foreground.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
  public AudioCacheUpdater() {
    super("AudioCacheUpdater", true);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // Any other action is ignored without any broadcast.
    if (!"com.dornevel.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
    String filename = intent.getStringExtra("com.dornevel.extra.AUDIO_CACHE_FILENAME");
    String key = intent.getStringExtra("com.dornevel.extra.KEY");
    File file = getFileStreamPath(filename);
    try {
      AudioCacheMap map = AudioCacheService.getCache(filename);
      if (map == null) {
        map = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
      }
      // Each setter creates the item when it is missing; path and flag are set before the state,
      // so a registered map's status listener sees DOWNLOADED on an item already kept at PATH.
      map.setItemPath(key, intent.getStringExtra("com.dornevel.extra.PATH"));
      map.setItemFlag(key, true);
      map.setItemState(key, CacheState.DOWNLOADED);
      map.write(file);
      broadcast("SAVED", intent);
    } catch (IOException | IllegalArgumentException e) {
      broadcast("ERROR", intent);
    }
  }
}
