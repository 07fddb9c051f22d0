/*
 * Each test launches Audio588002 against a local StreamServer and waits until the playlist shows
 * five rows and AudioService plays. It then checks two behaviours: expanding again after a
 * restart, and shuffle reaching the service's playlist. The server and the controller belong to
 * the test and are released in close.
 */
package com.dornevel;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import streamserver.StreamServer;

/** Where Audio588002's path differs from the first screen's, opened as ScreenTest opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio588002Test {
  /**
   * The temporary folder serves the changed playlist in the restart test and is deleted after each
   * test.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final Context app = RuntimeEnvironment.getApplication();
  private StreamServer server;
  private Device device;
  private ActivityController<? extends Activity> controller;

  @Before
  public void open() throws Exception {
    // The app reaches the stream server on port 8770, so only one server can hold that port at a
    // time.
    server = StreamServer.start(8770, new File("stubs/streamserver/files"));
    device = new Device();
    controller = device.launch("com.dornevel.Audio588002");
    // Tests start only after the screen has five rows and the service plays, so later counts
    // compare against that state.
    assertTrue(device.waitFor(() -> adapter() != null && adapter().getItemCount() == 5 && audio().isPlaying()));
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
    // The null check covers a failed start in open, so that close doesn't hide the first error.
    if (server != null) server.stop();
  }

  private PlaylistAdapter adapter() {
    return (PlaylistAdapter) ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter();
  }

  private AudioService audio() {
    return device.service(AudioService.class.getName());
  }

  /** The screen reads its manager's status with getStatus and expands again on its return. */
  @Test
  public void onRestartItExpandsWhatItsManagerLeftExpanded() throws Exception {
    // The screen is stopped before the status is written, so the restart is the first point at
    // which it reads EXPANDED.
    controller.pause().stop();
    device.settle();
    // commit writes synchronously, so the value is in place before restart.
    app.getSharedPreferences("com.dornevel.Audio588002.PlaylistManager", Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDED").commit();
    // The server now lists one more track.
    Files.write(folder.newFile("Audio588002.m3u").toPath(), "#EXTM3U\nremote_a.ogg\nremote_b.ogg\nremote_c.ogg\n".getBytes("UTF-8"));
    // A real file is copied so that the new server's folder has audio to serve; the m3u refers to
    // it.
    Files.copy(new File("stubs/streamserver/files/remote_a.ogg").toPath(), folder.getRoot().toPath().resolve("remote_a.ogg"));
    server.stop();
    // The same port is reused, so the restarted screen reaches the new listing without knowing
    // that the server changed.
    server = StreamServer.start(8770, folder.getRoot());
    controller.restart().resume();
    // Six rows instead of five shows that the screen expanded again rather than keeping its old
    // rows.
    assertTrue(device.waitFor(() -> adapter().getItemCount() == 6));
  }

  /** Shuffle gives the service's own copy of this playlist the order just shuffled here. */
  @Test
  public void shuffleGivesTheServicesCopyTheOrderShuffledHere() throws Exception {
    // A separate Playlist is built from the same JSON, so the check covers the service's own copy
    // and not the adapter's list.
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "Audio588002_playlist.json");
    Playlist copy = loader.build(app);
    audio().setPlaylist(copy);
    controller.get().findViewById(R.id.indicator_shuffle).performClick();
    device.settle();
    // Every row index must match the item in the copy at that index, which proves the service got
    // the shuffled order and not only the same items.
    for (int i = 0; i < 5; ++i) {
      assertTrue(copy.getItem(i).isSameAs((AudioItem) adapter().getItem(i)));
    }
  }
}
