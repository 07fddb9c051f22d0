/*
 * Launches Audio588059 itself against a local StreamServer and waits for the adapter and for
 * playback. The tests cover track info for an asset that can't be opened, and pause for rows other
 * than the current track.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import streamserver.StreamServer;

/** Where Audio588059's path differs from Audio587996's. */
@RunWith(RobolectricTestRunner.class)
public class Audio588059Test {
  private StreamServer server;
  private Device device;
  private ActivityController<? extends android.app.Activity> controller;
  private Audio588059 screen;

  @Before
  public void open() throws Exception {
    server = StreamServer.start(8770, new File("stubs/streamserver/files"));
    device = new Device();
    controller = device.launch("com.dornevel.Audio588059");
    screen = (Audio588059) controller.get();
    // The adapter is set only once the playlist has loaded, so both it and playback are waited
    // for.
    assertTrue(device.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null && audio().isPlaying()));
  }

  @After
  public void close() {
    controller.pause().stop().destroy();
    server.stop();
  }

  private AudioService audio() {
    return device.service(AudioService.class.getName());
  }

  /** Audio587996 tells the failure in a toast; this screen shows the track's title and description. */
  @Test
  public void anAssetThatCannotBeOpenedShowsItsTitleAlone() {
    // The pending item is set directly to an asset that isn't bundled, so reading its tags fails.
    screen.trackInfoItem = new AudioItem("missing.ogg", "Missing", "Not bundled.", AudioItem.TrackType.ASSET);
    // Dialog 3, the progress dialog, starts the lookup for the pending item, and the info dialog 2
    // follows when it ends.
    screen.showDialog(3);
    assertTrue(device.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing()));
    Dialog dialog = shadowOf(screen).getDialogById(2);
    assertEquals("Missing", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Not bundled.", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    // No toast at all shows that the failure is not reported separately.
    assertEquals(null, ShadowToast.getLatestToast());
  }

  /** Audio587996 pauses from any playable row; this screen only from the current track's. */
  @Test
  public void pauseActsOnlyOnTheCurrentTrack() {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    // Pause with item id 1 targets a row that isn't the current track and must leave playback
    // running.
    screen.onContextItemSelected(menu.add(16, 1, 0, "Pause"));
    device.settle();
    assertTrue(audio().isPlaying());

    // Item id 0, the current track's row, pauses it.
    screen.onContextItemSelected(menu.add(16, 0, 0, "Pause"));
    device.settle();
    assertTrue(audio().isPaused());
  }
}
