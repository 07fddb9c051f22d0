/*
 * Every read and change of the items runs under the map's own lock, so one map can be shared
 * across threads. Setters create a missing item on demand, and every new item enters through put,
 * where eviction happens; read instead fills items directly. The layout that write produces is the
 * whole format of the cache files.
 */
package com.dornevel;

import android.webkit.MimeTypeMap;

import com.dornevel.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: a map from a track's uri to its CacheItem, oldest first. Past its capacity
 * it drops the oldest item whose file is not kept, and deletes that item's file. Setting a state
 * tells the status listener. AudioCacheSaver and AudioCacheLoader write it to a file and read it back.
 */
public class AudioCacheMap {
  /** Told when the map has deleted, or failed to delete, an item's file. */
  public interface DeleteListener {
    void onDelete(String key, String path, boolean success);
  }

  /**
   * With capacity 0, every put drops all unkept items except the one just added.
   */
  public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
  /** The folder that downloads go into; AudioCacheService sets it when it is created. */
  static String cacheDirectory = "";

  public DeleteListener deleteListener;
  public CacheController.CacheStatusListener statusListener;
  private final int capacity;
  /**
   * Insertion-ordered, and replacing an existing key keeps its place, so an item's age counts from
   * its first insertion.
   */
  private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

  public AudioCacheMap(int capacity, DeleteListener deleteListener) {
    this.capacity = capacity;
    this.deleteListener = deleteListener;
  }

  /** Takes in the other map's items that this one lacks, or holds without a kept file. */
  public void mergeFrom(AudioCacheMap other) {
    Map<String, CacheItem> theirs;
    // The other map is copied under its own lock and merged under this one, so the two locks are
    // never held together.
    synchronized (other) {
      theirs = new LinkedHashMap<>(other.items);
    }
    synchronized (this) {
      for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
        CacheItem mine = items.get(entry.getKey());
        // A taken item is copied so the maps do not share it, and put may evict older items here.
        if (mine == null || (!mine.flagged && entry.getValue().flagged)) put(entry.getKey(), entry.getValue().copy());
      }
    }
  }

  public synchronized boolean hasItem(String key) {
    return items.containsKey(key);
  }

  /** Whether the item's file is kept in the cache. */
  public synchronized boolean isSaved(String key) {
    CacheItem item = items.get(key);
    // A flagged item with no path does not count as saved.
    return item != null && item.flagged && item.fileName != null && item.fileName.length() > 0;
  }

  public synchronized void setItemState(String key, CacheState state) {
    // item creates a missing entry, which can evict older ones, and the listener is then called
    // while the lock is still held.
    item(key).state = state;
    if (statusListener != null) statusListener.onStatusChanged(key, state);
  }

  public synchronized void setItemFlag(String key, boolean flag) {
    item(key).flagged = flag;
  }

  public synchronized void setItemSize(String key, int size) {
    item(key).size = size;
  }

  public synchronized void setItemSizeAndState(String key, int size, CacheState state) {
    // Both calls re-enter the same lock, so other threads never see the new size without the new
    // state.
    setItemSize(key, size);
    setItemState(key, state);
  }

  public synchronized String getItemPath(String key) {
    CacheItem item = items.get(key);
    return item != null && item.fileName != null ? item.fileName : "";
  }

  public synchronized void setItemPath(String key, String path) {
    item(key).fileName = path;
  }

  /** The path a download of the item is written to: its alias in the cache folder. */
  public String getTempPath(String key) {
    return new File(cacheDirectory, getItemAlias(key)).getPath();
  }

  public String getCacheDirectory() {
    return cacheDirectory;
  }

  public synchronized CacheState getItemState(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.state : CacheState.NONE;
  }

  /** A copy of the item, or an empty item when the map lacks it. */
  public synchronized CacheItem getCacheItem(String key) {
    CacheItem item = items.get(key);
    return item != null ? item.copy() : CacheItem.empty();
  }

  /** The item's file name in the cache folder: a UUID made from the uri, with the uri's extension. */
  public String getItemAlias(String key) {
    if (key == null) return "";
    String extension = MimeTypeMap.getFileExtensionFromUrl(key);
    // The name depends only on the uri, so a uri ending in .mp3 always gets the same UUID followed
    // by .mp3; with no extension the UUID alone is used.
    return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + (extension.isEmpty() ? "" : "." + extension);
  }

  private CacheItem item(String key) {
    CacheItem item = items.get(key);
    if (item == null) {
      item = CacheItem.empty();
      put(key, item);
    }
    return item;
  }

  /**
   * Evicts the oldest unkept entries until the size is back within capacity. Example: capacity 2
   * holding A (kept) and B, put C: size 3, A is skipped, B is removed and its file deleted, size
   * is 2 and the loop ends.
   */
  private void put(String key, CacheItem item) {
    items.put(key, item);
    Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
    while (items.size() > capacity && oldest.hasNext()) {
      Map.Entry<String, CacheItem> entry = oldest.next();
      // Skipping kept items and the new key lets the map stay over capacity when everything older
      // is kept.
      if (entry.getValue().flagged || entry.getKey().equals(key)) continue;
      oldest.remove();
      deleteFile(entry.getKey(), entry.getValue().fileName);
    }
  }

  private void deleteFile(final String key, final String path) {
    if (path == null || path.length() == 0 || !new File(path).exists()) return;
    // The listener in place at this call is used, even if deleteListener changes before the
    // deletion finishes.
    final DeleteListener listener = deleteListener;
    new AsyncFileDeleter(success -> {
      if (listener != null) listener.onDelete(key, path, success);
    }).execute(path);
  }

  /** Writes the items, oldest first, through a temporary file beside the file. */
  synchronized void write(File file) throws IOException {
    File temp = new File(file.getPath() + ".tmp");
    try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)))) {
      // Layout: the item count, then for each item its key, flag, state name, path and size, in
      // the order read follows.
      out.writeInt(items.size());
      for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
        CacheItem item = entry.getValue();
        out.writeUTF(entry.getKey());
        out.writeBoolean(item.flagged);
        out.writeUTF(item.state.name());
        out.writeUTF(item.fileName != null ? item.fileName : "");
        out.writeInt(item.size);
      }
    }
    // The old file is replaced only by this rename, so a write that throws earlier leaves it as it
    // was.
    if (!temp.renameTo(file)) throw new IOException("Unable to write " + file);
  }

  /** Reads a map that write wrote; an unknown state is an IllegalArgumentException. */
  static AudioCacheMap read(File file) throws IOException {
    AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
    try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
      // A zero or negative count yields an empty map; a truncated file ends in an EOFException.
      for (int count = in.readInt(); count > 0; --count) {
        String key = in.readUTF();
        CacheItem item = CacheItem.empty();
        item.flagged = in.readBoolean();
        item.state = CacheState.valueOf(in.readUTF());
        item.fileName = in.readUTF();
        item.size = in.readInt();
        // Entries go straight into items, bypassing put, so nothing is evicted or deleted even
        // when the file holds more than the capacity.
        map.items.put(key, item);
      }
    }
    return map;
  }
}
