/*
 * Holds the tracks in a private list with a current index that is either -1, before any is chosen,
 * or a valid position; every method that moves or reorders keeps it that way. next and previous
 * apply the repeat mode, while shuffle and copyOrderFrom reorder in place and follow the current
 * item to its new position. The nested builders share items() to turn parallel string arrays into
 * tracks: PlaylistBuilder keeps playlist entries, PlaylistExpander replaces each with its M3U
 * file's tracks, and PlaylistLoader reads and writes the JSON form.
 */
package com.dornevel;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of audio items with a current index, shuffle and repeat modes, and the
 * identity of the screen that shows it. A screen builds it from its four string arrays
 * (PlaylistBuilder), or its playlist manager loads it from a file (PlaylistLoader) and expands
 * its playlist entries (PlaylistExpander).
 */
public class Playlist {
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum LoadMode { AUTOMATIC }

  /** MANUAL is a user's next; COMPLETION is the end of a track. */
  public enum AdvanceSource { MANUAL, COMPLETION }

  /** The assets folder that the arrays' asset entries are relative to. */
  static final String DEFAULT_FOLDER = "audio";

  /** The playlist's key, the same for every playlist of one screen. */
  public String id;
  public String title;
  /** The class name of the screen that shows this playlist. */
  public String ownerClassName;
  public String folder = DEFAULT_FOLDER;
  public LoadMode loadMode = LoadMode.AUTOMATIC;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  /**
   * PlaylistAdapter reads this to mark the current row while it is Playing.
   */
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

  private final List<AudioItem> items;
  /**
   * -1 until a track is chosen; getCurrentItem then returns null.
   */
  private int currentIndex = -1;

  /**
   * Keeps the given list itself, not a copy; PlaylistLoader hands over the list it just built. The
   * private constructor copies instead, so a builder's list stays separate from each playlist
   * built from it.
   */
  Playlist(String id, String title, List<AudioItem> items) {
    this.id = id;
    this.title = title;
    this.items = items;
  }

  private Playlist(String id, String title, List<AudioItem> items, String ownerClassName, ShuffleMode shuffleMode, RepeatMode repeatMode) {
    this(id, title, new ArrayList<>(items));
    this.ownerClassName = ownerClassName;
    this.shuffleMode = shuffleMode;
    this.repeatMode = repeatMode;
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  /** Null for an index out of range. */
  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getUri(int index) {
    AudioItem item = getItem(index);
    return item != null ? item.uri : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  /** An index out of range leaves the current index as it is. */
  public void setCurrentIndex(int index) {
    if (isValidIndex(index)) currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  public boolean isCurrentIndex(int index) {
    // False for -1, though -1 is the current index of a fresh playlist.
    return isValidIndex(index) && index == currentIndex;
  }

  /** A track that the service can play: an asset, a remote file or a live stream. */
  public boolean isPlayable(int index) {
    AudioItem item = getItem(index);
    return item != null && item.type != AudioItem.TrackType.PLAYLIST;
  }

  public int indexOf(AudioItem item) {
    for (int i = 0; i < items.size(); ++i) {
      // Matches by isSameAs, and the first match wins when a track appears twice.
      if (items.get(i).isSameAs(item)) return i;
    }
    return -1;
  }

  public int indexOfUri(String uri) {
    for (int i = 0; i < items.size(); ++i) {
      // A null uri matches nothing and gives -1.
      if (uri != null && uri.equals(items.get(i).uri)) return i;
    }
    return -1;
  }

  /** True when both playlists are the same screen's playlist, whatever their order or contents. */
  public boolean isSamePlaylist(Playlist other) {
    // Two playlists with null ids never count as the same.
    return other != null && id != null && id.equals(other.id);
  }

  /** True when the other is this very playlist. */
  public boolean isEqualTo(Object other) {
    return other == this;
  }

  /** True when both hold the same tracks in the same order. */
  public boolean hasSameOrder(Playlist other) {
    // Relies on List.equals and so on the items' equals; the index and modes are not compared.
    return other != null && items.equals(other.items);
  }

  /**
   * Puts this playlist's items in the other's order; the current item stays current.
   *
   * @return false when the other is null or holds other tracks, and the order is then unchanged.
   */
  public boolean copyOrderFrom(Playlist other) {
    if (other == null || other.size() != size()) return false;
    // Works on a copy, so the items stay untouched until every track of the other is matched; a
    // failed match returns with nothing changed.
    List<AudioItem> rest = new ArrayList<>(items);
    List<AudioItem> order = new ArrayList<>();
    for (AudioItem item : other.items) {
      int index = 0;
      while (index < rest.size() && !rest.get(index).isSameAs(item)) ++index;
      if (index == rest.size()) return false;
      // Removing each match means a track listed twice must appear twice here too. Example:
      // [A,B,B] against [B,A,B] takes the B at index 1, then A, then the remaining B, giving
      // [B,A,B].
      order.add(rest.remove(index));
    }
    AudioItem current = getCurrentItem();
    items.clear();
    items.addAll(order);
    // Looked up by equals in the new order, because currentIndex still holds the old position.
    if (current != null) currentIndex = items.indexOf(current);
    return true;
  }

  /**
   * Moves to the next track. At the end of the list it wraps only when repeating all tracks; a
   * completed track repeats itself when repeating one track.
   *
   * @return false when there is no next track, and the index is then unchanged.
   */
  public boolean next(AdvanceSource source) {
    if (items.isEmpty()) return false;
    // Under ONE_TRACK a finished track replays: the index stays and true tells the caller to play
    // it again, while a manual next still moves on.
    if (source == AdvanceSource.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) return true;
    // From -1 this gives 0, so next on a fresh playlist starts at the first track.
    int index = currentIndex + 1;
    if (index >= items.size()) {
      // Example with three tracks at index 2: ALL_TRACKS wraps to 0, while OFF or ONE_TRACK
      // returns false with the index still 2.
      if (repeatMode != RepeatMode.ALL_TRACKS) return false;
      index = 0;
    }
    currentIndex = index;
    return true;
  }

  /** Moves to the previous track, wrapping to the last one only when repeating all tracks. */
  public boolean previous() {
    if (items.isEmpty()) return false;
    // From -1 or 0 this drops below zero, so previous on a fresh playlist reaches the last track
    // only under ALL_TRACKS.
    int index = currentIndex - 1;
    if (index < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS) return false;
      index = items.size() - 1;
    }
    currentIndex = index;
    return true;
  }

  /** Puts the items in a random order; the current item stays current. */
  public void shuffle() {
    AudioItem current = getCurrentItem();
    Collections.shuffle(items);
    // The current item is found again by equals at its new position.
    if (current != null) currentIndex = items.indexOf(current);
  }

  /**
   * True when any track type names a playlist entry, which the playlist manager expands.
   */
  public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
    Resources res = context.getResources();
    String[] types = res.getStringArray(typesArrayId);
    String[] files = res.getStringArray(filesArrayId);
    // Only positions present in both arrays are checked; types beyond the files' length are
    // ignored.
    for (int i = 0; i < types.length && i < files.length; ++i) {
      if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) return true;
    }
    return false;
  }

  /**
   * The screens call this before they compare a playlist of theirs with the service's. The
   * playlists hold no state that needs it.
   */
  public static void prepare() {
  }

  private static List<AudioItem> items(String[] files, String[] titles, String[] descriptions, String[] types) {
    List<AudioItem> list = new ArrayList<>();
    for (int i = 0; i < files.length; ++i) {
      // The files array alone sets the number of tracks; a shorter or null array of titles,
      // descriptions or types gives null there through at.
      list.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromName(at(types, i))));
    }
    return list;
  }

  private static String at(String[] array, int index) {
    // Also covers a null array.
    return array != null && index < array.length ? array[index] : null;
  }

  /**
   * Builds a screen's playlist from its string arrays. A playlist entry is kept as it is; the
   * playlist manager expands it.
   */
  public static class PlaylistBuilder {
    private final List<AudioItem> items = new ArrayList<>();
    public String key;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    public PlaylistBuilder(Context context) {
    }

    /**
     * Each call appends, so several groups of arrays make one list in call order.
     */
    public PlaylistBuilder addTracks(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
      Resources res = context.getResources();
      items.addAll(items(res.getStringArray(filesId), res.getStringArray(titlesId), res.getStringArray(descriptionsId), res.getStringArray(typesId)));
      return this;
    }

    public Playlist build() {
      // key serves as both id and title, and the items are copied, so building twice gives two
      // independent playlists.
      Playlist playlist = new Playlist(key, key, items, ownerClassName, shuffleMode, repeatMode);
      playlist.loadMode = loadMode;
      // Shuffled once at build while the index is still -1, so there is no current item to follow.
      if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
      return playlist;
    }
  }

  /**
   * Loads a playlist from a JSON file in the app's storage, with the time it was saved, and saves
   * one there.
   */
  public static class PlaylistLoader {
    /** The states of a loader or an expander, a task that the manager's worker runs and cancels. */
    public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

    /**
     * Volatile, so a state set from another thread is seen by load on the worker.
     */
    public volatile LoaderState state = LoaderState.PENDING;
    /** When the loaded playlist was saved, in milliseconds. */
    public long timestamp;
    private Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isPending() { return state == LoaderState.PENDING; }
    public boolean isRunning() { return state == LoaderState.RUNNING; }
    public boolean isCancelled() { return state == LoaderState.CANCELLED; }
    public boolean hasFailed() { return state == LoaderState.FAILED; }

    /** Reads the file; a missing file throws FileNotFoundException. */
    public void load(Context context, String filename) throws IOException {
      // A loader cancelled before it starts reads nothing and stays CANCELLED.
      if (isCancelled()) return;
      state = LoaderState.RUNNING;
      String text;
      try (InputStream in = context.openFileInput(filename)) {
        text = readAll(in);
      }
      // Checked again after the read, so a cancel during it skips parsing; build then gives null.
      if (isCancelled()) return;
      try {
        JSONObject json = new JSONObject(text);
        // items is required: without it the loader ends FAILED rather than giving an empty
        // playlist.
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> list = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
          JSONObject o = array.getJSONObject(i);
          // A missing key gives null through the fallback passed to optString.
          AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
              o.optString("description", null), AudioItem.TrackType.fromName(o.optString("type", null)));
          item.artist = o.optString("artist", null);
          item.album = o.optString("album", null);
          item.year = o.optString("year", null);
          list.add(item);
        }
        playlist = new Playlist(json.optString("id", null), json.optString("title", null), list);
        playlist.ownerClassName = json.optString("ownerClassName", null);
        playlist.folder = json.optString("folder", DEFAULT_FOLDER);
        // timestamp is also required; a file without it ends FAILED.
        timestamp = json.getLong("timestamp");
        state = LoaderState.FINISHED;
      } catch (JSONException e) {
        // Bad JSON is reported only through the state, while I/O errors from the read reach the
        // caller.
        state = LoaderState.FAILED;
      }
    }

    /** The playlist that load read, or null when it read none. */
    public Playlist build(Context context) {
      // Null as well while pending, running, failed or cancelled.
      return state == LoaderState.FINISHED ? playlist : null;
    }

    /** Writes the playlist given to the constructor, stamped with the current time. */
    public void save(Context context, String filename) throws IOException {
      try {
        JSONObject o = new JSONObject();
        o.put("id", playlist.id).put("title", playlist.title).put("ownerClassName", playlist.ownerClassName)
            .put("folder", playlist.folder).put("timestamp", System.currentTimeMillis());
        JSONArray array = new JSONArray();
        for (AudioItem item : playlist.items) {
          array.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
              .put("type", item.type.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
        }
        o.put("items", array);
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
          out.write(o.toString().getBytes("UTF-8"));
        }
      } catch (JSONException e) {
        // JSON errors are wrapped, so callers handle a single exception type.
        throw new IOException(e);
      }
    }
  }

  /**
   * Builds a playlist from string arrays and expands each playlist entry into the tracks it
   * lists: an M3U file at a URL. It runs on the manager's worker thread
   * and stops between entries once cancelled.
   */
  public static class PlaylistExpander {
    private final String id;
    private final String title;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * Volatile because cancel can come from another thread while addTracks runs on the worker.
     */
    private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
    public String folder = DEFAULT_FOLDER;
    public String ownerClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public boolean isPending() { return state == PlaylistLoader.LoaderState.PENDING; }
    public boolean isRunning() { return state == PlaylistLoader.LoaderState.RUNNING; }
    public boolean isCancelled() { return state == PlaylistLoader.LoaderState.CANCELLED; }

    public void cancel() {
      state = PlaylistLoader.LoaderState.CANCELLED;
    }

    public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      // Once cancelled, addTracks does not set it back to RUNNING.
      if (isCancelled()) return this;
      state = PlaylistLoader.LoaderState.RUNNING;
      for (AudioItem entry : items(files, titles, descriptions, types)) {
        // Cancellation is checked between entries and, in readEntry, between lines, so an
        // expansion stops early keeping the tracks read so far.
        if (isCancelled()) return this;
        if (entry.type != AudioItem.TrackType.PLAYLIST) items.add(entry);
        else items.addAll(readEntry(entry));
      }
      // FINISHED only when every entry was handled; a later call runs again and appends.
      if (!isCancelled()) state = PlaylistLoader.LoaderState.FINISHED;
      return this;
    }

    /** An entry that cannot be read adds no tracks. */
    private List<AudioItem> readEntry(AudioItem entry) {
      List<AudioItem> tracks = new ArrayList<>();
      try {
        URL url = new URL(entry.uri);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Any status but 200 is handled as an unreadable entry and adds nothing.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new FileNotFoundException(entry.uri);
        String pendingTitle = null;
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
          line = line.trim();
          if (line.startsWith("#EXTINF:")) {
            int comma = line.indexOf(',');
            // An #EXTINF line gives the next track its title from after the first comma, so
            // "#EXTINF:123,Song" gives "Song"; a line without a comma clears it.
            pendingTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
          } else if (line.length() > 0 && !line.startsWith("#")) {
            // Relative lines resolve against the M3U file's own url, so "b.mp3" in host/list/a.m3u
            // becomes host/list/b.mp3; each track takes the entry's description and is typed
            // REMOTE.
            tracks.add(new AudioItem(new URL(url, line).toString(), pendingTitle, entry.description, AudioItem.TrackType.REMOTE));
            // Cleared, so an #EXTINF title applies only to the next url line.
            pendingTitle = null;
          }
        }
        reader.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      return tracks;
    }

    public Playlist build() {
      // The modes are carried over as set, and the tracks keep the order they were expanded in.
      Playlist playlist = new Playlist(id, title, items, ownerClassName, shuffleMode, repeatMode);
      playlist.folder = folder;
      return playlist;
    }
  }

  static String readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Decoding waits until all bytes are in, so a UTF-8 character split across two reads comes out
    // whole.
    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
    return out.toString("UTF-8");
  }
}
