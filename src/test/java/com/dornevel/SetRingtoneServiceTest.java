/*
 * Tests SetRingtoneService by calling onHandleIntent directly and listening for the two local
 * broadcasts it may send. setUp starts the stub stream server on a free port and registers a
 * receiver that records each action without its prefix. set() builds the request, runs the
 * service, idles the main looper so queued broadcasts arrive, and returns the newest one. The
 * success test then checks through MediaStore and RingtoneManager that each default sound is a
 * byte copy of its source with the matching flag set.
 */
package com.dornevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
  private static final String PREFIX = "com.dornevel.SetRingtoneService.";
  private final Context context = RuntimeEnvironment.getApplication();
  private final List<String> broadcasts = new ArrayList<>();
  private StreamServer server;

  @Before
  public void setUp() throws Exception {
    // Port 0 takes any free port, so URLs are built from server.port().
    server = StreamServer.start(0, new File("stubs/streamserver/files"));
    IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
    filter.addAction(PREFIX + "ERROR");
    // An intent sent with CATEGORY_DEFAULT matches only if the filter lists it; one with no
    // category matches either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        // Only the suffix is kept, so tests compare plain names such as "ERROR".
        broadcasts.add(intent.getAction().substring(PREFIX.length()));
      }
    }, filter);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  private String set(AudioItem item, int type) {
    Intent intent = new Intent(context, SetRingtoneService.class)
        .putExtra(PREFIX + "AUDIO_ITEM", item)
        .putExtra(PREFIX + "AUDIO_FOLDER", "audio")
        .putExtra(PREFIX + "RINGTONE_TYPE", type);
    // The service is created and onHandleIntent runs on this thread, so its work is done when it
    // returns; only broadcast delivery waits for the looper.
    Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
    shadowOf(Looper.getMainLooper()).idle();
    // The last entry is this call's broadcast; with none recorded, get(-1) throws.
    return broadcasts.get(broadcasts.size() - 1);
  }

  @Test
  public void setsEachOfTheThreeDefaultSounds() throws Exception {
    String remote = "http://localhost:" + server.port() + "/files/remote_a.ogg";
    // Each case holds the item, the sound type, the MediaStore column that must read 1, and the
    // file its copy must match.
    Object[][] cases = {
        {new AudioItem("tone_a.ogg", "Tone A", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_RINGTONE, "src/main/assets/audio/tone_a.ogg"},
        {new AudioItem(remote, "Remote A", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "stubs/streamserver/files/remote_a.ogg"},
        {new AudioItem("tone_b.ogg", "Tone B", "", AudioItem.TrackType.ASSET), RingtoneManager.TYPE_ALARM,
            MediaStore.Audio.AudioColumns.IS_ALARM, "src/main/assets/audio/tone_b.ogg"}};
    ContentResolver resolver = context.getContentResolver();
    for (Object[] c : cases) {
      int type = (Integer) c[1];
      assertEquals("RINGTONE_SET", set((AudioItem) c[0], type));

      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, type);
      try (Cursor row = resolver.query(sound, new String[] {MediaStore.MediaColumns.TITLE, (String) c[2]}, null, null, null)) {
        assertTrue(row.moveToFirst());
        assertEquals(((AudioItem) c[0]).title, row.getString(0));
        assertEquals(1, row.getInt(1));
      }
      try (InputStream copy = resolver.openInputStream(sound)) {
        // The stored sound must equal the asset or the file the stub server sent, byte for byte.
        assertArrayEquals(Files.readAllBytes(new File((String) c[3]).toPath()), copy.readAllBytes());
      }
    }
  }

  @Test
  public void broadcastsErrorForATrackItCannotCopy() {
    // Not present among the served files, so the copy fails.
    String missing = "http://localhost:" + server.port() + "/files/missing.ogg";

    assertEquals("ERROR", set(new AudioItem(missing, "Missing", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE));
    // A failed copy leaves the default ringtone unset.
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
  }
}
