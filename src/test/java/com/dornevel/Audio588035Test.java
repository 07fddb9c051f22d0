/*
 * Runs Audio588035 through ScreenTest. The tests cover the share text's field order, track info
 * for a stream whose status page failed, and how the screen waits on a manager that is still
 * loading before it shows the broadcast playlist.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Where Audio588035's path differs from the first screen's, tried as ScreenTest's user does. */
@RunWith(RobolectricTestRunner.class)
public class Audio588035Test {
  private final ScreenTest user = new ScreenTest("Audio588035", false, new String[] {"Tone B", "Remote B", "Live Radio"});

  @Before
  public void open() throws Exception {
    user.open();
  }

  @After
  public void close() {
    user.close();
  }

  @Test
  public void theShareTextPutsTheAlbumBeforeTheArtist() {
    // The tags are set on the item directly, so the share text doesn't depend on reading the
    // remote file.
    AudioItem item = (AudioItem) user.adapter().getItem(1);
    item.artist = "Artist";
    item.album = "Album";
    item.year = "1999";
    // Context item 4 shares the row, and the share intent is read back from the activities the
    // screen started.
    assertTrue(user.contextItem(1, 4));
    String text = shadowOf(user.screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    // Expected order: title, then album, artist and year in parentheses, then the uri.
    assertTrue(text, text.contains("Remote B (Album, Artist, 1999) " + item.uri));
  }

  @Test
  public void aLiveStreamWhoseStatusPageFailedShowsItsTitleAndDescriptionOnly() {
    ((Audio588035) user.screen).lastBadHtml = ((AudioItem) user.adapter().getItem(2)).uri;
    // The stream's uri is recorded as a failed status page, so asking for its info should not
    // fetch the page again.
    Dialog dialog = user.trackInfo(2);
    assertEquals("Live Radio", ScreenTest.text(dialog, R.id.title_text));
    assertEquals("The live stream of the stream server.", ScreenTest.text(dialog, R.id.description_text));
    // The SHOUTcast status row is hidden because there is no status to show.
    assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    // No track info task is left behind, which shows that none was started for the stream.
    assertNull(((Audio588035) user.screen).trackInfoTask);
  }

  @Test
  public void whileItsManagerLoadsTheScreenShowsTheManagersPlaylist() throws Exception {
    // The first screen is destroyed before the status changes, so the new launch is the one that
    // reads LOADING.
    user.controller.pause().stop().destroy();
    Context app = user.screen.getApplicationContext();
    app.getSharedPreferences("com.dornevel.Audio588035.PlaylistManager", Context.MODE_PRIVATE).edit()
        .putString("STATUS", PlaylistStatus.LOADING.name()).commit();
    user.controller = user.device.launch("com.dornevel.Audio588035");
    user.screen = user.controller.get();
    user.device.settle();
    // While the manager loads, the screen shows no adapter rather than an empty list.
    assertNull(user.adapter());

    // The playlist is built by hand from the screen's resource arrays, standing in for what the
    // manager would load.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.key = "Audio588035/playlist_1026965_889520_588035";
    builder.ownerClassName = Audio588035.class.getName();
    Audio588035_PlaylistManager.setPlaylist(builder.addTracks(app, R.array.Audio588035_track_files, R.array.Audio588035_track_titles,
        R.array.Audio588035_track_descriptions, R.array.Audio588035_track_types).build());
    // The broadcast tells the waiting screen that the playlist is ready; its category must match
    // the screen's filter.
    LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_LOADED")
        .addCategory(Intent.CATEGORY_DEFAULT));
    // The screen builds its adapter from the manager's playlist, and the three rows end with the
    // live stream.
    assertTrue(user.device.waitFor(() -> user.adapter() != null && user.adapter().getItemCount() == 3));
    assertEquals("Live Radio", ((AudioItem) user.adapter().getItem(2)).title);
  }
}
