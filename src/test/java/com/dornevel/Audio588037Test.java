/*
 * Launches Audio588037 against a plain HTTP server that answers 404 everywhere, so the live stream
 * has no status page. The tests check that the screen remembers the stream without a page, that an
 * unreadable asset is reported in a toast, and that pause applies only to the playing track.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;

import streamserver.StreamServer;

/** Where Audio588037 goes its own way: its track info helpers and its current-track actions. */
@RunWith(RobolectricTestRunner.class)
public class Audio588037Test {
  private final ScreenTest jobs = new ScreenTest("Audio588037", false, new String[] {"Tone A", "Remote A", "Live Radio"});
  private HttpServer server;

  @Before
  public void open() throws Exception {
    // A stream server without pages: the live stream has no status page.
    server = HttpServer.create(new InetSocketAddress("localhost", 8770), 0);
    // Every path gets a 404 with no body, including the stream's status page.
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    // The screen is launched here instead of through open, because this test needs its own server
    // on port 8770.
    jobs.device = new Device();
    jobs.controller = jobs.device.launch("com.dornevel.Audio588037");
    jobs.screen = jobs.controller.get();
    assertTrue(jobs.device.waitFor(() -> jobs.audio().isPlaying()));
  }

  @After
  public void close() {
    jobs.controller.pause().stop().destroy();
    // stop(0) closes the server without waiting for open exchanges to finish.
    server.stop(0);
  }

  @Test
  public void aLiveStreamWithoutStatusPageShowsItsTitleAndIsNotAskedAgain() throws Exception {
    Dialog first = jobs.trackInfo(2);
    assertEquals("Live Radio", ScreenTest.text(first, R.id.title_text));
    first.dismiss();
    // The dialog is removed so that the next trackInfo call builds a fresh one instead of showing
    // the cached one.
    jobs.screen.removeDialog(2);

    // The status page is back, but the screen remembers the stream that had none.
    server.stop(0);
    // A real server now answers on the same port and would supply a status title.
    StreamServer live = StreamServer.start(8770, new File("stubs/streamserver/files"));
    live.setTitle("Morning Show");
    try {
      // The title is still "Live Radio", not the server's "Morning Show", because the screen
      // doesn't ask the stream again.
      assertEquals("Live Radio", ScreenTest.text(jobs.trackInfo(2), R.id.title_text));
    } finally {
      live.stop();
    }
  }

  @Test
  public void anAssetThatCannotBeOpenedIsToldAndShowsNoTrackInfo() {
    ((AudioItem) jobs.adapter().getItem(0)).uri = "missing.ogg";
    // Context item 6 asks for track info on the asset that can't be opened.
    assertTrue(jobs.contextItem(0, 6));

    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    // No dialog 2 is created; the failure shows only as the toast.
    assertEquals(null, org.robolectric.Shadows.shadowOf(jobs.screen).getDialogById(2));
  }

  @Test
  public void pauseActsOnlyOnTheTrackThatPlays() {
    // Pause with item id 1 targets a row that isn't playing, so playback goes on.
    RoboMenuItem other = new RoboMenuItem(1);
    other.setGroupId(16);
    jobs.screen.onContextItemSelected(other);
    jobs.device.settle();
    assertTrue(jobs.audio().isPlaying());

    // The same action on row 0, the playing row, pauses playback.
    assertTrue(jobs.contextItem(0, 16));
    assertTrue(jobs.audio().isPaused());
  }
}
