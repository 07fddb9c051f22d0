/*
 * Drives Audio588004 through a shared ScreenTest that opens it before each test and closes it
 * after. The tests cover track info for an unreadable asset, the progress dialog with nothing
 * pending, and where a download is cached.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** Where Audio588004 goes its own way from Audio587996, tried with the job tests' helpers. */
@RunWith(RobolectricTestRunner.class)
public class Audio588004Test {
  /**
   * Gives the screen's name, a false flag and the three titles the screen is expected to list.
   */
  private final ScreenTest job = new ScreenTest("Audio588004", false, new String[] {"Tone A", "Remote A", "Live Radio"});

  @Before
  public void open() throws Exception {
    job.open();
  }

  @After
  public void close() {
    job.close();
  }

  /** An asset that cannot be opened still gets its info, its title and description only. */
  @Test
  public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() {
    ((AudioItem) job.adapter().getItem(0)).uri = "missing.ogg";
    // Pointing the asset at a missing file before asking makes the tag read fail.
    Dialog dialog = job.trackInfo(0);
    assertEquals("Tone A", ScreenTest.text(dialog, R.id.title_text));
    assertEquals("A short tone bundled with the app.", ScreenTest.text(dialog, R.id.description_text));
    // The artist row is hidden because no tags came back.
    assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
  }

  /** The progress dialog with no track pending goes away and says that no info came. */
  @Test
  public void theProgressDialogWithNothingPendingSaysNoInfoCame() {
    // Dialog 3 is shown directly, so no track info request is pending when it opens.
    job.screen.showDialog(3);
    job.device.settle();
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  /** A download is kept in the screen's own cache file; the shared one is kept beside it. */
  @Test
  public void aDownloadIsKeptInTheScreensOwnCacheFile() {
    String uri = ((AudioItem) job.adapter().getItem(1)).uri;
    // Context item 12 on the remote row starts the download.
    assertTrue(job.contextItem(1, 12));
    // The download finishes asynchronously, so the cache file is polled until it lists the uri.
    assertTrue(job.device.waitFor(() -> isSaved("Audio588004_cache.dat", uri)));
    // The shared cache file must exist alongside the screen's own file.
    assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("audio_cache.dat").exists());
  }

  /** Whether the cache file holds the track's download. */
  private static boolean isSaved(String cacheFile, String uri) {
    File file = RuntimeEnvironment.getApplication().getFileStreamPath(cacheFile);
    try {
      // A missing or unreadable file counts as not saved, so waitFor keeps polling instead of
      // failing.
      return file.exists() && AudioCacheMap.read(file).isSaved(uri);
    } catch (IOException e) {
      return false;
    }
  }
}
