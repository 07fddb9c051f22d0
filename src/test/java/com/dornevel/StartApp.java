/*
 * Runs one screen end to end and prints its playlist and now-playing line, stopping the server in
 * finally even if launching or waiting fails.
 */
package com.dornevel;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import streamserver.StreamServer;

/**
 * The start: runs the app in Robolectric, its host. It starts the stand-in stream server, launches
 * the screen named by -Dscreen (Audio587996 by default) through the manifest's launcher intent,
 * plays its first track and prints what the screen shows.
 * mvn -q test -Dtest=StartApp -Dscreen=Audio587996
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() throws Exception {
    StreamServer server = StreamServer.start(8770, new java.io.File("stubs/streamserver/files"));
    try {
      Device device = new Device();
      ActivityController<? extends Activity> controller = device.launch("com.dornevel." + System.getProperty("screen", "Audio587996"));
      Activity activity = controller.get();
      RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
      // The result of waitFor is not checked, so a list that never fills just prints no rows.
      device.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
      device.settle();
      // The first track plays on for a second so the printed clock shows progress.
      device.play(1000);
      System.out.println("Screen: " + activity.getTitle());
      for (int i = 0; i < list.getAdapter().getItemCount(); ++i) {
        AudioItem item = (AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(i);
        // Rows are numbered from 1 with the track type lowercased, for example "  1. Tone A
        // (asset: tone_a.ogg)".
        System.out.println("  " + (i + 1) + ". " + item.title + "  (" + item.type.name().toLowerCase() + ": " + item.uri + ")");
      }
      System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
          + "  " + ((TextView) activity.findViewById(R.id.time_current)).getText() + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText());
      controller.pause().stop().destroy();
    } finally {
      server.stop();
    }
  }
}
