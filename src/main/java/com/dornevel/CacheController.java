/*
 * Declares the callback through which the cache reports each change of an item's state, keyed by
 * the item's key.
 */
package com.dornevel;

/** The download cache as the screens hold it; AudioCacheService is one. */
public interface CacheController {
  /** Told each time an item of the cache changes its state. */
  interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheState status);
  }
}
