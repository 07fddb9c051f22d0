/*
 * Runs Audio588023 through ScreenTest before and after each test. The tests check track info,
 * actions that apply only to the current track, download-and-play, and saving on stop, which is
 * gated by the manager's stored status.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Where Audio588023 goes its own way from Audio587996, tried through ScreenTest's user. */
@RunWith(RobolectricTestRunner.class)
public class Audio588023Test {
  /**
   * The five titles, with Remote A listed twice, are the rows this screen is expected to show.
   */
  private final ScreenTest user = new ScreenTest("Audio588023", true, new String[] {"Tone A", "Remote A", "Live Radio", "Remote A", "Remote B"});
  private final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void open() throws Exception {
    user.open();
  }

  @After
  public void close() {
    user.close();
  }

  /** Audio587996 only tells the failure; this screen shows what the item itself holds. */
  @Test
  public void anAssetThatCannotBeOpenedShowsItsOwnInfo() {
    ((AudioItem) user.adapter().getItem(0)).uri = "missing.ogg";
    Dialog dialog = user.trackInfo(0);
    assertEquals("Tone A", ScreenTest.text(dialog, R.id.title_text));
    assertEquals("A short tone bundled with the app.", ScreenTest.text(dialog, R.id.description_text));
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    // The asset that failed to open must not also produce the failure toast.
    assertFalse(ShadowToast.showedToast(app.getString(R.string.unable_to_get_track_info)));
  }

  /** Pause, stop and restart act on the current track only, not on any playable row. */
  @Test
  public void stopActsOnlyOnTheCurrentTrack() {
    // Stop with item id 2 targets a row that isn't the current track, so playback must go on.
    user.screen.onContextItemSelected(new ContextMenuBuilder(user.screen).add(17, 2, 0, "Stop"));
    user.device.settle();
    assertTrue(user.audio().isPlaying());
    // The same action on row 0, the current track, stops playback.
    assertTrue(user.contextItem(0, 17));
    assertTrue(user.audio().isStopped());
  }

  /** Download and play names the screen's manager (its getActionPrefix) and plays once cached. */
  @Test
  public void downloadAndPlayPlaysTheTrackOnceCached() {
    AudioCacheService cache = user.device.service(AudioCacheService.class.getName());
    String uri = ((AudioItem) user.adapter().getItem(1)).uri;
    // Context item 11 on row 1 is download and play.
    assertTrue(user.contextItem(1, 11));
    // The wait needs every condition at once: the uri is cached, flagged, playing, and "Remote A"
    // is the current track.
    assertTrue(user.device.waitFor(() -> cache.hasItem(uri) && cache.getCacheItem(uri).flagged && user.audio().isPlaying() && "Remote A".equals(user.current())));
    // The cache outlives the screen: the download goes, as a user would remove it.
    assertTrue(user.contextItem(1, 19));
    // Context item 19 removes the download, which clears the flag but keeps the cache entry.
    assertTrue(user.device.waitFor(() -> !cache.getCacheItem(uri).flagged));
  }

  /** Leaving saves the playlist, unless its manager is saving already (isSavingOrExpanding). */
  @Test
  public void leavingSavesThePlaylistUnlessItsManagerIsSaving() {
    // The manager keeps its status under "STATUS" in preferences named after it.
    SharedPreferences manager = app.getSharedPreferences("com.dornevel.Audio588023.PlaylistManager", 0);
    manager.edit().putString("STATUS", PlaylistStatus.SAVING.name()).commit();
    // Stopping while the status is SAVING must not start another save.
    user.controller.pause().stop();
    assertFalse(saveStarted());
    user.controller.restart().resume();
    // Once the status is SAVED, the next stop should start a save.
    manager.edit().putString("STATUS", PlaylistStatus.SAVED.name()).commit();
    user.controller.pause().stop();
    assertTrue(saveStarted());
    // Resuming puts the activity back in the state that close expects to pause, stop and destroy.
    user.controller.restart().resume();
  }

  private boolean saveStarted() {
    // getNextStartedService takes each intent off the queue, so every call drains earlier starts
    // and the second check sees only the intents sent after the first one.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if ("com.dornevel.Audio588023.PlaylistManager.action.SAVE".equals(intent.getAction())) return true;
    }
    return false;
  }
}
