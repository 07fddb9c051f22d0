/*
 * Tests the playback service on Robolectric's MediaPlayer shadow. In setUp, every track lasts 10
 * s, the service gets the first screen's playlist built from resource arrays, and the service's
 * state, position, text, track and error broadcasts are recorded. send delivers one action and
 * idles the main looper, so any broadcast it caused is already recorded when the test asserts. The
 * tests cover the play, pause, next, previous, seek and stop cycle, resuming after pause, what
 * each repeat mode does when a track ends, and a track that fails to open.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final Context context = RuntimeEnvironment.getApplication();
  /**
   * Every recorded broadcast in arrival order; last() searches it from the end.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private AudioService service;
  private Playlist playlist;

  @Before
  public void setUp() {
    // Robolectric's MediaPlayer stands for the decoder: every track lasts 10 s and is ready at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction("com.dornevel.broadcast." + name);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // The service is created but never bound; the tests call its methods and onStartCommand
    // directly.
    service = Robolectric.buildService(AudioService.class).create().get();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
    builder.key = "Audio587996/playlist";
    // The four parallel arrays give each track its file, title, description and type; here index 0
    // is "Tone A" and index 1 is "Remote A".
    playlist = builder.addTracks(context, R.array.Audio587996_track_files, R.array.Audio587996_track_titles,
        R.array.Audio587996_track_descriptions, R.array.Audio587996_track_types).build();
    service.setPlaylist(playlist);
  }

  private void send(String action, int trackIndex) {
    Intent intent = new Intent(action, null, context, AudioService.class);
    // A negative index leaves TRACK_INDEX out, so the action applies to whatever is current.
    if (trackIndex >= 0) intent.putExtra("com.dornevel.extra.TRACK_INDEX", trackIndex);
    service.onStartCommand(intent, 0, 1);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent last(String name) {
    for (int i = broadcasts.size() - 1; i >= 0; --i) {
      // Matches on the action's last dot segment, for example "STATE_CHANGED", and returns null
      // when there is none.
      if (broadcasts.get(i).getAction().endsWith("." + name)) return broadcasts.get(i);
    }
    return null;
  }

  @Test
  public void playsPausesSkipsSeeksAndStops() {
    send(service.getPlayAction(), 0);
    assertTrue(service.isPlaying());
    assertEquals("Tone A", service.getCurrentItem().title);
    assertEquals("Playing", last("STATE_CHANGED").getStringExtra("com.dornevel.extra.STATE"));
    assertEquals("Tone A", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra("com.dornevel.extra.NOW_PLAYING_TEXT"));
    // The duration comes from the media info provider set above: 10000 ms.
    assertEquals(10000, service.getDuration());

    send(service.getPauseAction(), -1);
    assertTrue(service.isPaused());
    send(service.getPlayAction(), -1);
    assertTrue(service.isPlaying());
    // Pause followed by play with no index keeps the current track, index 0.
    assertEquals(0, playlist.getCurrentIndex());

    send(service.getNextAction(), -1);
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals("Remote A", service.getCurrentItem().title);
    send(service.getPreviousAction(), -1);
    assertEquals("Tone A", service.getCurrentItem().title);

    // A seek is reported through a POSITION_CHANGED broadcast, which only arrives after the looper
    // is idled.
    service.seekTo(4000);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(4000, service.getCurrentPosition());
    assertEquals(4000, last("POSITION_CHANGED").getIntExtra("com.dornevel.extra.SEEK_POSITION", -1));

    send(service.getStopAction(), -1);
    assertTrue(service.isStopped());
    assertFalse(service.hasTrack());
    // Once stopped there is no track, and the position reads -1.
    assertEquals(-1, service.getCurrentPosition());
    assertEquals("Stopped", last("STATE_CHANGED").getStringExtra("com.dornevel.extra.STATE"));
  }

  @Test
  public void playWhilePausedResumesOnlyThePausedTrack() {
    send(service.getPlayAction(), 0);
    service.seekTo(4000);
    send(service.getPauseAction(), -1);
    // Play naming the paused track (index 0) resumes it at 4000 ms. Naming a different track
    // (index 1, below) starts that track from 0.
    send(service.getPlayAction(), 0);
    assertTrue(service.isPlaying());
    assertEquals(4000, service.getCurrentPosition());

    send(service.getPauseAction(), -1);
    send(service.getPlayAction(), 1);
    assertEquals("Remote A", service.getCurrentItem().title);
    assertEquals(0, service.getCurrentPosition());
  }

  @Test
  public void aFinishedTrackFollowsTheRepeatMode() {
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    send(service.getPlayAction(), 3);
    // Eleven seconds of fake time outlast the 10 s track, so it ends once. ONE_TRACK then restarts
    // index 3.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals(3, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // The new mode takes effect when the restarted track ends. Index 3 is the last track, so
    // ALL_TRACKS wraps to 0.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertEquals(0, playlist.getCurrentIndex());
    assertTrue(service.isPlaying());

    service.setRepeatMode(Playlist.RepeatMode.OFF);
    // With OFF, the track is started again at index 3, and when it ends playback stops instead of
    // moving on.
    send(service.getPlayAction(), 3);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
    assertTrue(service.isStopped());
  }

  @Test
  public void aTrackThatCannotBeOpenedIsReportedAsAnError() {
    // The shadow player throws this IOException when it is given track 1's URI, and the test
    // expects its message in the ERROR broadcast's ERROR_MESSAGE extra.
    ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(1)), new IOException("no such track"));

    send(service.getPlayAction(), 1);

    assertTrue(service.isStopped());
    assertEquals("no such track", last("ERROR").getStringExtra("com.dornevel.extra.ERROR_MESSAGE"));
  }
}
