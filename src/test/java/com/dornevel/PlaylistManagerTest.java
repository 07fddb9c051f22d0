/*
 * Tests the first screen's playlist manager by calling onHandleIntent directly on the test thread
 * and recording its local broadcasts. The tests cover a missing file, expansion from an M3U file
 * on a local server on port 8770 followed by a save and a reload, a saved playlist older than its
 * maximum age, and a cancel that reaches the manager ahead of a load. Each run of handle creates a
 * manager when none is passed in and idles the main looper, so broadcasts are recorded before the
 * test asserts.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  /**
   * Action names have the form PREFIX + "action." + name and broadcasts PREFIX + "broadcast." +
   * name; extras use EXTRA.
   */
  private static final String PREFIX = "com.dornevel.Audio587996.PlaylistManager.";
  private static final String EXTRA = "com.dornevel.PlaylistManager.extra.";
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private HttpServer server;

  @Before
  public void listen() {
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void stopServer() {
    // Only the expansion test starts a server, so server may still be null here.
    if (server != null) server.stop(0);
  }

  private Audio587996_PlaylistManager handle(Audio587996_PlaylistManager manager, Intent intent) {
    if (manager == null) manager = Robolectric.buildService(Audio587996_PlaylistManager.class).create().get();
    // Runs the work on the test thread rather than on the IntentService's worker, so it finishes
    // before the looper is idled.
    manager.onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    return manager;
  }

  private Intent action(String name) {
    return new Intent(PREFIX + "action." + name, null, context, Audio587996_PlaylistManager.class);
  }

  private String lastBroadcast() {
    // Keeps the text after the last dot; for example "...PlaylistManager.broadcast.PLAYLIST_SAVED"
    // gives "PLAYLIST_SAVED".
    String action = broadcasts.get(broadcasts.size() - 1).getAction();
    return action.substring(action.lastIndexOf('.') + 1);
  }

  @Test
  public void loadingAMissingFileReportsNotFound() {
    handle(null, Audio587996_PlaylistManager.createLoadIntent(context, "missing.json"));

    assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    // The first broadcast carries STATUS NOT_FOUND, and readStatus returns the same status from
    // the application.
    assertEquals("NOT_FOUND", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    assertEquals(PlaylistStatus.NOT_FOUND, Audio587996_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
  }

  @Test
  public void expandFetchesThePlaylistEntrySavesAndLoadsBack() throws Exception {
    server = HttpServer.create(new InetSocketAddress("localhost", 8770), 0);
    server.createContext("/files/Audio587996.m3u", exchange -> {
      // Two #EXTINF entries with relative paths. The test expects them resolved against the
      // playlist's URL and titled from the EXTINF text.
      byte[] body = "#EXTM3U\n#EXTINF:-1,Remote A\nremote_a.ogg\n#EXTINF:-1,Remote B\nremote_b.ogg\n".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    // The seed holds no tracks, only the key and owner, and the load at the end must bring both
    // back.
    Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(context);
    seed.key = "Audio587996/playlist";
    seed.ownerClassName = "com.dornevel.Audio587996";
    Audio587996_PlaylistManager.setCurrentPlaylist(seed.build());

    handle(null, action("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio587996_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio587996_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio587996_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio587996_track_types)
        .putExtra(EXTRA + "FILENAME", "Audio587996_playlist.json")
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

    // "broadcast." is 10 characters, so cutting PREFIX.length() + 10 leaves the name of the first
    // broadcast.
    assertEquals("PLAYLIST_EXPANDED", broadcasts.get(0).getAction().substring(PREFIX.length() + 10));
    assertEquals("PLAYLIST_SAVED", lastBroadcast());
    Playlist expanded = Audio587996_PlaylistManager.getCurrentPlaylist();
    // Five tracks after expansion; the M3U's second entry ends up last, at index 4.
    assertEquals(5, expanded.size());
    assertEquals("http://localhost:8770/files/remote_b.ogg", expanded.getUri(4));
    assertEquals("Remote B", expanded.getItem(4).title);

    // Clears the in-memory playlist, so the load below can only get the playlist from the saved
    // file.
    Audio587996_PlaylistManager.setCurrentPlaylist(null);
    handle(null, Audio587996_PlaylistManager.createLoadIntent(context, "Audio587996_playlist.json"));

    assertEquals("PLAYLIST_LOADED", lastBroadcast());
    Playlist loaded = Audio587996_PlaylistManager.getCurrentPlaylist();
    assertNotNull(loaded);
    assertEquals("Audio587996/playlist", loaded.id);
    assertEquals("com.dornevel.Audio587996", loaded.ownerClassName);
    assertEquals(5, loaded.size());
    // Track 2's type comes from the track types array and must survive the save and load.
    assertEquals(AudioItem.TrackType.LIVE_STREAM, loaded.getItem(2).type);
  }

  @Test
  public void aPlaylistOlderThanTheMaxAgeIsStale() throws Exception {
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.key = "Audio587996/playlist";
    new Playlist.PlaylistLoader(builder.addTracks(context, R.array.Audio587996_track_files, R.array.Audio587996_track_titles,
        R.array.Audio587996_track_descriptions, R.array.Audio587996_track_types).build()).save(context, "old.json");
    // Sleeping 5 ms makes the file older than the 1 ms maximum age used below, so the load reports
    // STALE.
    Thread.sleep(5);

    handle(null, action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));

    assertEquals("PLAYLIST_NOT_LOADED", lastBroadcast());
    assertEquals("STALE", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
  }

  @Test
  public void cancelStopsTheLoadsThatFollow() {
    Audio587996_PlaylistManager manager = Robolectric.buildService(Audio587996_PlaylistManager.class).create().get();
    // CANCEL goes through onStartCommand rather than onHandleIntent, so it reaches the manager
    // before the load, which then ends in ERROR with CANCELLED_LOADING.
    manager.onStartCommand(action("CANCEL"), 0, 1);

    handle(manager, Audio587996_PlaylistManager.createLoadIntent(context, "Audio587996_playlist.json"));

    assertEquals("ERROR", lastBroadcast());
    assertEquals("CANCELLED_LOADING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
  }
}
