/*
 * Test fixture that stands in for the device in screen-level tests. The constructor resets the
 * cache's static map, mounts storage, makes each track last 60 s, and tags the assets and remote
 * tracks with metadata. It also binds the playback and cache services to single instances kept in
 * services. settle then hands each started intent to its service and idles the main looper until
 * five quiet rounds pass in a row; waitFor repeats settle until a condition holds, and play
 * advances the fake clock.
 */
package com.dornevel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part for the app running in Robolectric: it runs the services the app starts
 * and binds, stands for the media decoder (each track lasts a minute) and has its storage mounted.
 */
final class Device {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * One service instance per class name, created on first use by service(), so binding and
   * starting reach the same object.
   */
  private final Map<String, Service> services = new HashMap<>();
  /**
   * Start ids handed to onStartCommand, counted up by settle.
   */
  private int startId;

  Device() {
    // A new device runs a new process: no cache map is left over from an earlier test.
    try {
      // Setting the static cacheRegistry to null through reflection drops any cache map an earlier
      // test left in this JVM.
      Field registry = AudioCacheService.class.getDeclaredField("cacheRegistry");
      registry.setAccessible(true);
      registry.set(null, null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Every data source plays as a 60000 ms track, ready at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // The decoder knows a file by its path, whichever descriptor opened it.
    DataSource.setFileDescriptorTransform((fd, offset) -> {
      try {
        // Reads the descriptor's number and resolves /proc/self/fd/<number> to the file's path.
        // The offset is appended because assets stored in one file differ only by their start
        // offset.
        Field number = FileDescriptor.class.getDeclaredField("fd");
        number.setAccessible(true);
        return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number.getInt(fd))) + "@" + offset;
      } catch (ReflectiveOperationException | IOException e) {
        // Where /proc cannot be read, falls back to the descriptor's own string, so the key then
        // depends on the descriptor.
        return fd.toString() + offset;
      }
    });
    for (String name : new String[] {"a", "b"}) {
      tag(asset("tone_" + name + ".ogg"), "Dornevel Tones", "Test Tones", "2026");
      // The remote URLs point at port 8770, the port the playlist manager test serves its files
      // on.
      tag(DataSource.toDataSource("http://localhost:8770/files/remote_" + name + ".ogg"), "Stream Server", "Remote Tones", "2025");
    }
    // Binding AudioService and the cache now yields the single instances from service(), so a
    // screen sees the same objects that settle starts.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service(AudioService.class.getName()).onBind(null));
    Intent cache = new Intent(app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(), service(AudioCacheService.class.getName()).onBind(cache));
  }

  private DataSource asset(String name) {
    // Opening an asset is only possible when it is stored uncompressed; openFd throws otherwise,
    // and that surfaces here as an IllegalStateException.
    try (AssetFileDescriptor fd = app.getAssets().openFd(Playlist.DEFAULT_FOLDER + "/" + name)) {
      return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The tags the decoder finds in a file. */
  static void tag(DataSource source, String artist, String album, String year) {
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
  }

  /** Launches a screen through the manifest's launcher intent, as the device's home screen does. */
  ActivityController<? extends Activity> launch(String screen) throws ClassNotFoundException {
    // Only activities listed for MAIN and LAUNCHER in this package are found, so a screen without
    // a launcher entry throws.
    Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
      if (info.activityInfo.name.equals(screen)) {
        return Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class), new Intent(main).setClassName(app, screen)).setup();
      }
    }
    throw new IllegalArgumentException("No launcher entry for " + screen);
  }

  @SuppressWarnings("unchecked")
  <T extends Service> T service(String className) {
    Service service = services.get(className);
    if (service == null) {
      try {
        service = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create().get();
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
      services.put(className, service);
    }
    return (T) service;
  }

  /** Hands each intent the app started to its service, and runs what that posts, until quiet. */
  void settle() {
    // quiet counts the rounds in a row with no new intent and an idle looper; any handled intent
    // resets it, so settle ends after five quiet rounds.
    for (int quiet = 0; quiet < 5; ) {
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        // Robolectric also lists the intents the screens bind with: START and the cache's own.
        boolean bind = "com.dornevel.audio.action.START".equals(intent.getAction())
            || (intent.getAction() == null && intent.getComponent().getClassName().equals(AudioCacheService.class.getName()));
        // Bind intents go to no service: the instance was already bound in the constructor.
        Service service = bind ? null : service(intent.getComponent().getClassName());
        // Robolectric's media store answers only on the test's thread, so the ringtone service runs there.
        if (service instanceof SetRingtoneService) ((SetRingtoneService) service).onHandleIntent(intent);
        else if (service != null) service.onStartCommand(intent, 0, ++startId);
        quiet = 0;
      } else {
        // Idles, sleeps 20 ms so background threads can post, then idles again. A round only
        // counts as quiet when nothing was started and the looper has nothing left.
        shadowOf(Looper.getMainLooper()).idle();
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        quiet = shadowOf(app).peekNextStartedService() == null && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
      }
    }
  }

  /** Settles until the condition holds, for up to ten seconds. */
  boolean waitFor(BooleanSupplier condition) {
    // The condition is checked before each settle, and a settle that starts before the deadline
    // may run past it; true means the condition held.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      settle();
    }
    return true;
  }

  /** Lets the app's clock run, as playback does. */
  void play(long millis) {
    // Advances the fake clock by millis and runs whatever was posted for that span, such as a
    // track ending.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
  }

}
