/*
 * Drives each launcher screen listed in screens() through Robolectric, one parameterized run per
 * screen, against a stub stream server on port 8770. open() starts the server, launches the screen
 * through Device and waits until the playlist adapter holds the expected rows and AudioService
 * plays. close() tears down whichever controller is current, and the server unless a test has
 * already replaced it. Tests act only through views, context menu groups, options menu ids and
 * dialogs, then read results back from AudioService, AudioCacheService, RingtoneManager or started
 * intents. Tests that relaunch or rebuild the screen reassign controller and screen, so the
 * helpers and close() follow the newest instance.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

import streamserver.StreamServer;

/**
 * The jobs of the screens, each tried over every screen as a user does: from its launcher entry,
 * through its own controls.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
  /** Each screen, whether its playlist has an entry that its manager expands, and its rows' titles. */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    // Each row holds the screen name, whether its playlist expands, and the titles in adapter
    // order. An expandable screen lists five titles, its last two being the tracks the stub server
    // lists (Remote A, Remote B) after the three fixed rows; the others list three.
    return Arrays.asList(new Object[][] {
        {"Audio587996", true, new String[] {"Tone A", "Remote A", "Live Radio", "Remote A", "Remote B"}},
        {"Audio588059", false, new String[] {"Tone A", "Remote A", "Live Radio"}},
        {"Audio588037", false, new String[] {"Tone A", "Remote A", "Live Radio"}},
        {"Audio588035", false, new String[] {"Tone B", "Remote B", "Live Radio"}},
        {"Audio588004", false, new String[] {"Tone A", "Remote A", "Live Radio"}},
        {"Audio588002", true, new String[] {"Tone B", "Remote B", "Live Radio", "Remote A", "Remote B"}},
        {"Audio588023", true, new String[] {"Tone A", "Remote A", "Live Radio", "Remote A", "Remote B"}},
        {"Audio588054", true, new String[] {"Tone B", "Remote B", "Live Radio", "Remote A", "Remote B"}},
        {"Audio588005", false, new String[] {"Tone B", "Remote B", "Live Radio"}},
    });
  }

  private final String screenName;
  private final boolean expandable;
  private final String[] rows;
  /**
   * Set to null by tests that stop it early to free port 8770 for serve(), so close() does not
   * stop it a second time.
   */
  private StreamServer server;
  /**
   * Replaced whenever a test launches the screen again; close() and every helper use the current
   * values.
   */
  Device device;
  ActivityController<? extends Activity> controller;
  Activity screen;

  public ScreenTest(String screenName, boolean expandable, String[] rows) {
    this.screenName = screenName;
    this.expandable = expandable;
    this.rows = rows;
  }

  String screenName() {
    return screenName;
  }

  String[] rows() {
    return rows;
  }

  boolean expandable() {
    return expandable;
  }

  @Before
  public void open() throws Exception {
    server = StreamServer.start(8770, new File("stubs/streamserver/files"));
    device = new Device();
    controller = device.launch("com.dornevel." + screenName());
    screen = controller.get();
    // waitFor gives false if the condition never holds, so a screen whose playlist never loads or
    // whose first track never starts fails here rather than inside a test.
    assertTrue(device.waitFor(() -> adapter() != null && adapter().getItemCount() == rows().length && audio().isPlaying()));
  }

  @After
  public void close() {
    // controller is the latest one, since tests that relaunch assign it; a test that leaves it
    // destroyed must launch again before returning.
    controller.pause().stop().destroy();
    if (server != null) server.stop();
  }

  PlaylistAdapter adapter() {
    // Null until the screen sets its adapter, which is why open()'s wait checks for null before
    // counting items.
    return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
  }

  AudioService audio() {
    return device.service(AudioService.class.getName());
  }

  String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  void click(int id) {
    screen.findViewById(id).performClick();
    // settle follows the click so the assertions that come next see what the click set off.
    device.settle();
  }

  View row(int index) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // The explicit measure and layout make the list bind its rows now;
    // findViewHolderForAdapterPosition gives null for a position that is not laid out, and reading
    // itemView would then throw NullPointerException.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 2000);
    return list.findViewHolderForAdapterPosition(index).itemView;
  }

  /** Long-presses a row and picks the context menu item of a group; false when the menu lacks it. */
  boolean contextItem(int index, int group) {
    // createContextMenu fills the builder with what the screen adds for that row, and the first
    // item of the group is passed to onContextItemSelected as a long-press choice would be.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(index).createContextMenu(menu);
    for (int i = 0; i < menu.size(); ++i) {
      MenuItem item = menu.getItem(i);
      if (item.getGroupId() == group) {
        screen.onContextItemSelected(item);
        device.settle();
        return true;
      }
    }
    // Lets a test assert that a choice is not offered, as the cached-track test does with group
    // 14.
    return false;
  }

  boolean menuItem(int id) {
    // clickMenuItem reports whether the options menu handled the id; that result is returned after
    // settle has run.
    boolean handled = shadowOf(screen).clickMenuItem(id);
    device.settle();
    return handled;
  }

  String current() {
    return audio().getCurrentItem().title;
  }

  @Test
  public void opensWithItsPlaylistAndPlaysTheFirstTrack() {
    for (int i = 0; i < rows().length; ++i) {
      assertEquals(rows()[i], ((AudioItem) adapter().getItem(i)).title);
    }
    assertEquals(rows()[0], current());
    assertEquals(rows()[0], text(R.id.track_title));
    // Only the playing row shows row_playing, and row 0 holds the track open() waited on.
    assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
  }

  @Test
  public void aTappedRowPlays() {
    row(1).performClick();
    device.settle();

    assertTrue(audio().isPlaying());
    assertEquals(rows()[1], current());
    assertEquals(rows()[1], text(R.id.track_title));
  }

  @Test
  public void theControlsPauseAndPlaySkipSeekAndStop() {
    // next and prev move one row each way from the first track and back.
    click(R.id.next);
    assertEquals(rows()[1], current());
    click(R.id.prev);
    assertEquals(rows()[0], current());

    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    // A max of 60000 makes progress milliseconds: 30000 moves the position to 30000 and the clock
    // reads 0:30.
    assertEquals(60000, seekBar.getMax());
    // fromUser is true, so the change counts as the user's drag on the bar.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    device.settle();
    assertEquals(30000, audio().getCurrentPosition());
    assertEquals("0:30", text(R.id.time_current));

    click(R.id.pause);
    assertTrue(audio().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(audio().isPlaying());
    // Resuming keeps the position: it must be at least 30000 and under 31000, allowing less than a
    // second played while settling.
    assertTrue(audio().getCurrentPosition() >= 30000 && audio().getCurrentPosition() < 31000);
    assertEquals("0:30", text(R.id.time_current));

    // Stop is reached through the options menu, after which play is offered again.
    assertTrue(menuItem(R.id.stop));
    assertTrue(audio().isStopped());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatSwitchAndAreKept() throws Exception {
    click(R.id.indicator_shuffle);
    assertEquals(Playlist.ShuffleMode.SHUFFLE, audio().getShuffleMode());
    // Repeat steps on each tap: the first gives ONE_TRACK, the second ALL_TRACKS.
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());

    // The screen is closed and launched anew, so the checks below read modes the new instance gets
    // back rather than ones still held in memory.
    controller.pause().stop().destroy();
    controller = device.launch("com.dornevel." + screenName());
    screen = controller.get();
    device.waitFor(() -> adapter() != null && adapter().getItemCount() == rows().length);
    // The options menu is rebuilt and prepared so its checked items reflect the restored modes.
    screen.invalidateOptionsMenu();
    android.view.Menu menu = shadowOf(screen).getOptionsMenu();
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
  }

  /** Opens a row's track info and gives the dialog it shows. */
  Dialog trackInfo(int index) {
    // Group 6 opens track info; the dialog can follow a fetch, so it is waited for.
    assertTrue(contextItem(index, 6));
    assertTrue(device.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing()));
    Dialog dialog = shadowOf(screen).getDialogById(2);
    // The fetch's progress dialog is gone by then.
    Dialog progress = shadowOf(screen).getDialogById(3);
    assertTrue(progress == null || !progress.isShowing());
    return dialog;
  }

  static String text(Dialog dialog, int id) {
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void trackInfoShowsForAnAssetARemoteFileAndALiveStream() {
    Dialog asset = trackInfo(0);
    assertEquals("Dornevel Tones", text(asset, R.id.artist_text));
    assertEquals("Test Tones", text(asset, R.id.album_text));
    assertEquals("2026", text(asset, R.id.year_text));
    asset.dismiss();
    // removeDialog drops the managed instance, so the next wait for dialog 2 sees one built for
    // the next row rather than the dismissed one.
    screen.removeDialog(2);

    Dialog remote = trackInfo(1);
    assertEquals("Stream Server", text(remote, R.id.artist_text));
    assertEquals("2025", text(remote, R.id.year_text));
    remote.dismiss();
    screen.removeDialog(2);

    // The title the stub server gives its live stream; the live row's info must carry it along
    // with the online status text.
    server.setTitle("Morning Show");
    Dialog live = trackInfo(2);
    assertTrue(text(live, R.id.title_text).contains("Morning Show"));
    assertTrue(text(live, R.id.shoutcast_text).contains(RuntimeEnvironment.getApplication().getString(R.string.metadata_status_online)));
  }

  @Test
  public void aTrackIsSetAsEachSoundOnceWritingSettingsIsAllowed() {
    Context app = RuntimeEnvironment.getApplication();
    // Storage is granted so only the write-settings check stands in the way.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowAppOpsManager appOps = shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE));
    // With the op errored, the screen cannot write settings yet and has to ask.
    appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);

    assertTrue(contextItem(0, 1));
    // Writing settings is asked first: the screen explains why, then opens the system's page.
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    device.settle();
    Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
    // Allowed before the result arrives, so the screen's check on return passes and it goes on to
    // set the ringtone.
    appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
    device.settle();
    assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

    // Group 2 on the remote row sets the notification sound, which is waited for since its file
    // comes from the stub server; group 3 on row 0 sets the alarm.
    assertTrue(contextItem(1, 2));
    assertTrue(device.waitFor(() -> RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION) != null));
    assertTrue(contextItem(0, 3));
    Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
    assertNotNull(alarm);
  }

  @Test
  public void shareSendsTheTracksText() {
    assertTrue(contextItem(1, 4));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    String text = share.getStringExtra(Intent.EXTRA_TEXT);
    // The shared text names the track and carries its URL on the stub server.
    assertTrue(text, text.contains(rows()[1]) && text.contains("http://localhost:8770/files/"));

    // The options menu's share sends the current track, which is still row 0.
    assertTrue(menuItem(R.id.share));
    text = shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    assertTrue(text, text.contains(rows()[0]));
  }

  @Test
  public void refreshExpandsTheExpandablePlaylist() {
    MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    // Non-expandable screens have no refresh item, so there is nothing more to try.
    if (!expandable()) {
      assertEquals(null, refresh);
      return;
    }
    // The server now lists one more track.
    server.stop();
    server = null;
    // Three entries where the stub listed two, so the adapter grows by one: five rows become six.
    HttpServer lists = serve("#EXTM3U\nremote_a.ogg\nremote_b.ogg\nremote_c.ogg\n", 0);
    assertTrue(menuItem(R.id.refresh));
    assertTrue(device.waitFor(() -> adapter().getItemCount() == rows().length + 1));
    lists.stop(0);
  }

  @Test
  public void aRemoteTrackDownloadsAndItsDownloadCanBeCancelledAndDeleted() {
    AudioCacheService cache = device.service(AudioCacheService.class.getName());
    String uri = ((AudioItem) adapter().getItem(1)).uri;
    assertTrue(contextItem(1, 12));
    // Group 12 downloads the remote row; the item ends flagged with its file on disk.
    assertTrue(device.waitFor(() -> cache.hasItem(uri) && cache.getCacheItem(uri).flagged));
    assertTrue(new File(cache.getCacheItem(uri).fileName).exists());
    String path = cache.getCacheItem(uri).fileName;

    // Group 19 deletes the download: the file goes and the flag clears.
    assertTrue(contextItem(1, 19));
    assertTrue(device.waitFor(() -> !new File(path).exists()));
    assertFalse(cache.getCacheItem(uri).flagged);

    // A server that sends the file slowly, so that the download can be cancelled on the way.
    server.stop();
    server = null;
    // 100000 bytes sent as 1000 writes of 100 with 100 ms pauses take about 100 seconds, so the
    // download is still running when group 13 cancels it.
    HttpServer slow = serve(new String(new byte[100000]), 100);
    assertTrue(contextItem(1, 12));
    assertTrue(device.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADING));
    assertTrue(contextItem(1, 13));
    assertTrue(device.waitFor(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.CANCELLED));
    slow.stop(0);
  }

  @Test
  public void aDownloadedTrackPlaysFromItsFile() throws Exception {
    AudioCacheService cache = device.service(AudioCacheService.class.getName());
    String uri = ((AudioItem) adapter().getItem(1)).uri;
    assertTrue(contextItem(1, 11));
    // Group 11 both downloads row 1 and plays it, so the wait needs the flag and row 1 current.
    assertTrue(device.waitFor(() -> cache.getCacheItem(uri).flagged && rows()[1].equals(current())));
    DataSource file = DataSource.toDataSource(cache.getCacheItem(uri).fileName);
    // The player was given the cached file, not the URL.
    assertEquals(file, dataSource());
    // With the server gone, any play of row 1 from here can only come from its file.
    server.stop();
    server = null;

    row(0).performClick();
    device.settle();
    // For a cached track group 14 is not offered while group 15 is, and choosing 15 plays from the
    // file again.
    assertFalse(contextItem(1, 14));
    assertTrue(contextItem(1, 15));
    assertEquals(file, dataSource());
    row(0).performClick();
    row(1).performClick();
    device.settle();
    assertEquals(file, dataSource());

    // Its file gone, the track streams again.
    assertTrue(new File(cache.getCacheItem(uri).fileName).delete());
    row(0).performClick();
    row(1).performClick();
    device.settle();
    assertEquals(DataSource.toDataSource(uri), dataSource());
  }

  /** What the service's player was given to play. */
  private DataSource dataSource() throws ReflectiveOperationException {
    // The service's private player field is read by reflection, and its shadow tells which source
    // it was given.
    Field player = AudioService.class.getDeclaredField("player");
    player.setAccessible(true);
    return shadowOf((MediaPlayer) player.get(audio())).getDataSource();
  }

  /** Serves a body for any path on the stream server's port, a thousandth of it each pause. */
  private static HttpServer serve(String body, long pauseMillis) {
    try {
      // Binds the stub server's port, so the caller must have stopped that server first; otherwise
      // create throws and the IOException becomes an AssertionError.
      HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 8770), 0);
      server.createContext("/", exchange -> {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
          // Each write is a thousandth of the body, at least one byte: 100000 bytes go as 1000
          // writes of 100, the 47-byte playlist as 47 writes of 1.
          for (int i = 0; i < bytes.length; i += Math.max(bytes.length / 1000, 1)) {
            out.write(bytes, i, Math.min(Math.max(bytes.length / 1000, 1), bytes.length - i));
            out.flush();
            // The pause between writes is what makes a download slow enough to catch in progress;
            // 0 sends at once.
            if (pauseMillis > 0) Thread.sleep(pauseMillis);
          }
        } catch (IOException | InterruptedException e) {
          // The client went away.
        }
      });
      server.start();
      return server;
    } catch (IOException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  public void theTrackInfoDialogComesBackAfterRotation() {
    trackInfo(0);
    Bundle state = new Bundle();
    // The saved state stands for a rotation: the old screen goes and a new one of the same class
    // and intent is set up from it.
    controller.saveInstanceState(state).pause().stop().destroy();
    controller = org.robolectric.Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state);
    screen = controller.get();
    device.settle();

    // The restored dialog is the latest one shown, and its artist shows it was rebuilt for row 0.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Dornevel Tones", text(dialog, R.id.artist_text));
  }

  @Test
  public void aTrackInfoFetchCutByRotationEndsInTheDialog() {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(0).createContextMenu(menu);
    for (int i = 0; i < menu.size(); ++i) {
      // Chosen without settling, so the fetch is still under way when the screen is torn down.
      if (menu.getItem(i).getGroupId() == 6) screen.onContextItemSelected(menu.getItem(i));
    }
    // Turned while the fetch runs. Android shows the fetch's dialog again as the new screen starts,
    // before the looper runs (Robolectric saves no dialogs, so that is done here).
    Bundle state = new Bundle();
    controller.saveInstanceState(state).pause().stop().destroy();
    // Only create and start run here, leaving room to show dialog 3 before state is restored.
    controller = org.robolectric.Robolectric.buildActivity(screen.getClass(), screen.getIntent()).create(state).start();
    screen = controller.get();
    screen.showDialog(3);
    controller.restoreInstanceState(state).postCreate(state).resume().visible();

    // The interrupted fetch must still end in the track info dialog on the new screen.
    assertTrue(device.waitFor(() -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing()));
    assertEquals("Dornevel Tones", text(shadowOf(screen).getDialogById(2), R.id.artist_text));
  }

  @Test
  public void aLaunchWhileTheServicePlaysLeavesThePlaybackAlone() throws Exception {
    click(R.id.next);
    // play(5000) leaves the second track at least 5 seconds in.
    device.play(5000);
    controller.pause().stop().destroy();

    controller = device.launch("com.dornevel." + screenName());
    screen = controller.get();
    assertTrue(device.waitFor(() -> adapter() != null && adapter().getItemCount() == rows().length));
    device.settle();

    // The relaunch must not restart playback: the same track plays on from its position.
    assertTrue(audio().isPlaying());
    assertEquals(rows()[1], current());
    assertTrue(audio().getCurrentPosition() >= 5000);
  }

  @Test
  public void leavingTheScreenUndoesABindStillPendingAndStopsTheBlinker() throws Exception {
    click(R.id.pause);
    // The screen's first Blinker field; pausing set it running.
    Blinker blinker = (Blinker) field(Blinker.class, "").get(screen);
    Field running = Blinker.class.getDeclaredField("running");
    running.setAccessible(true);
    assertTrue(running.getBoolean(blinker));

    // Stopped again before the service has answered the bind of onStart.
    controller.pause().stop();
    // restart binds again, and stop comes before any settle, while that bind is still unanswered.
    controller.restart();
    // The screen's ServiceConnection whose name lacks "cache", the connection of the bind under
    // test.
    ServiceConnection connection = (ServiceConnection) field(ServiceConnection.class, "cache").get(screen);
    controller.stop();
    // The pending bind must be undone on stop, leaving the connection unbound.
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(connection));
    controller.destroy();
    assertFalse(running.getBoolean(blinker));

    // Launched again so close() has a live screen to tear down.
    controller = device.launch("com.dornevel." + screenName());
    screen = controller.get();
  }

  /** The screen's own field of the type, the first whose name lacks the word given. */
  private Field field(Class<?> type, String without) {
    for (Field field : screen.getClass().getDeclaredFields()) {
      // Fields are tried in getDeclaredFields order; the name is lowercased first, so without must
      // be given in lowercase, and an empty without takes the first field of the type.
      if (field.getType() == type && (without.isEmpty() || !field.getName().toLowerCase().contains(without))) {
        field.setAccessible(true);
        return field;
      }
    }
    throw new AssertionError("no " + type.getSimpleName() + " in " + screenName());
  }
}
