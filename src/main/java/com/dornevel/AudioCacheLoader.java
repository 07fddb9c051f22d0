/*
 * Runs on the worker thread, one request at a time. A missing file is reported without any read,
 * and a map is registered only after the whole file has been read, so a truncated or unreadable
 * file registers nothing.
 */
package com.dornevel;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME and registers the map under that name
 * (AudioCacheService.registerCache). Broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends AudioCacheWorker {
  public AudioCacheLoader() {
    super("AudioCacheLoader", false);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
    File file = getFileStreamPath(filename);
    if (!file.exists()) {
      broadcast("FILE_NOT_FOUND", intent);
      return;
    }
    try {
      // The IllegalArgumentException caught below comes from an unknown state name in the file.
      AudioCacheService.registerCache(filename, AudioCacheMap.read(file));
      broadcast("LOADED", intent);
    } catch (IOException | IllegalArgumentException e) {
      broadcast("ERROR", intent);
    }
  }
}
