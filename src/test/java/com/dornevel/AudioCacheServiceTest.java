/*
 * Tests the audio cache service against a local HTTP server on a free port. Requests go in through
 * onStartCommand, and every resulting broadcast is recorded. The await helper plays the device's
 * part: it starts each service the cache asks for, one instance per class, and idles the main
 * looper until a wanted broadcast arrives. The tests cover download, a repeat download, cancel,
 * delete, a missing track, and saving and reloading the cache map. send and await share the
 * startId counter and the broadcast list, which send clears, so await normally sees only what
 * followed the last request.
 */
package com.dornevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.dornevel.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  private static final String BROADCAST = AudioCacheService.BROADCAST_PREFIX;
  /**
   * Prefix of the extras the cache reads and writes; each key is this plus a name such as FROM_URI
   * or TO_PATH.
   */
  private static final String EXTRA = "com.dornevel.extra.";
  private final Application application = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  /** The services the cache started, one instance of each, as on a device. */
  private final Map<String, ServiceController<?>> started = new HashMap<>();
  /**
   * The served track: 100000 bytes, filled in setUp from a Random seeded with 1, so every run
   * serves the same bytes.
   */
  private final byte[] track = new byte[100000];
  private HttpServer server;
  private String base;
  private String trackUri;
  private AudioCacheService service;
  /**
   * One counter shared by send and await, so every onStartCommand call, to the cache or to a
   * service it started, gets a new start id.
   */
  private int startId;

  @Before
  public void setUp() throws IOException {
    new Random(1).nextBytes(track);
    // Port 0 lets the system pick a free port; base is then built from the port actually bound.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/track.ogg", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
      exchange.sendResponseHeaders(200, track.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(track);
      }
    });
    // Declares a length of 1 << 20 (1048576) bytes and sends it as 1024 chunks of 1024 bytes, 20
    // ms apart. That takes about 20 s, long enough for a cancel to land mid-download.
    server.createContext("/slow.ogg", exchange -> {
      exchange.sendResponseHeaders(200, 1 << 20);
      try (OutputStream out = exchange.getResponseBody()) {
        for (int i = 0; i < 1024; i++) {
          out.write(new byte[1024]);
          out.flush();
          Thread.sleep(20);
        }
      } catch (IOException | InterruptedException hungUp) {
        // the downloader stopped reading
      }
    });
    server.start();
    base = "http://localhost:" + server.getAddress().getPort();
    trackUri = base + "/track.ogg";

    IntentFilter filter = new IntentFilter();
    // Records every cache broadcast the tests wait on, plus the downloader's progress and cancel
    // broadcasts.
    for (String name : new String[] {"DOWNLOADED", "DOWNLOADING", "DELETED", "ALREADY_IN_CACHE", "LOADED", "SAVED", "ERROR"}) {
      filter.addAction(BROADCAST + name);
    }
    filter.addAction("com.dornevel.FileDownloader.broadcast.PROGRESS");
    filter.addAction("com.dornevel.FileDownloader.broadcast.CANCELLED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
    // Every test starts with a freshly bound service, so no cache state carries over between tests
    // except what a test saves to a file.
    service = bind();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @SuppressWarnings("unchecked")
  private AudioCacheService bind() {
    // Builds and creates the service, then returns the instance its LocalBinder hands out, which
    // is what a bound client would use.
    AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
    return ((LocalBinder<AudioCacheService>) created.onBind(new Intent(application, AudioCacheService.class))).service.get();
  }

  private void send(String action, String extra, String value) {
    broadcasts.clear();
    // Clears the record first, so a later await cannot match a broadcast left over from an earlier
    // request.
    service.onStartCommand(new Intent(action, null, application, AudioCacheService.class).putExtra(EXTRA + extra, value), 0, ++startId);
  }

  /** Does the device's part until the broadcast comes (runs the services started, the main looper); returns its latest. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private Intent await(String action) throws Exception {
    // Up to 1000 rounds with a 10 ms sleep each, so a broadcast that never comes fails after at
    // least ten seconds.
    for (int i = 0; i < 1000; i++) {
      for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
        String name = intent.getComponent().getClassName();
        // The first intent for a service class creates its controller; later intents reuse it and
        // only deliver another start command.
        if (!started.containsKey(name)) started.put(name, Robolectric.buildService((Class) Class.forName(name), intent).create());
        started.get(name).withIntent(intent).startCommand(0, ++startId);
      }
      // LocalBroadcastManager delivers on the main looper, so nothing reaches the record until the
      // looper is idled.
      shadowOf(Looper.getMainLooper()).idle();
      // Scans newest first, so repeated broadcasts such as PROGRESS return their last one.
      for (int last = broadcasts.size() - 1; last >= 0; --last) {
        if (broadcasts.get(last).getAction().equals(action)) return broadcasts.get(last);
      }
      Thread.sleep(10);
    }
    throw new AssertionError("no " + action);
  }

  private String download(String uri) throws Exception {
    send(AudioCacheService.Action.DOWNLOAD, "FROM_URI", uri);
    // The DOWNLOADED broadcast carries the cached file's path in TO_PATH.
    return await(BROADCAST + "DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
  }

  @Test
  public void aDownloadPutsTheTrackInTheCache() throws Exception {
    String path = download(trackUri);

    assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
    assertEquals(new File(service.getCacheDirectory()), new File(path).getParentFile());
    // The latest PROGRESS must report the whole track, 100000 bytes.
    assertEquals(track.length, await("com.dornevel.FileDownloader.broadcast.PROGRESS").getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
    CacheItem item = service.getCacheItem(trackUri);
    assertTrue(item.flagged);
    assertEquals(CacheState.DOWNLOADED, item.state);
    assertEquals(path, item.fileName);
    // The service leaves the foreground once the download ends.
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void aSecondDownloadIsAlreadyInTheCache() throws Exception {
    String path = download(trackUri);

    send(AudioCacheService.Action.DOWNLOAD, "FROM_URI", trackUri);

    // No service was started for the repeat request, so no second download took place.
    assertNull(shadowOf(application).peekNextStartedService());
    assertEquals(path, await(BROADCAST + "ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
    // The test expects READY after the repeat request, not the DOWNLOADED state a fresh download
    // leaves.
    assertEquals(CacheState.READY, service.getCacheItem(trackUri).state);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelStopsADownload() throws Exception {
    String uri = base + "/slow.ogg";
    send(AudioCacheService.Action.DOWNLOAD, "FROM_URI", uri);
    // Waits for DOWNLOADING, so the cancel hits a transfer already running on the slow endpoint.
    await(BROADCAST + "DOWNLOADING");

    service.cancelDownload(uri);

    await("com.dornevel.FileDownloader.broadcast.CANCELLED");
    assertEquals(CacheState.CANCELLED, service.getCacheItem(uri).state);
    // Neither the finished file nor its ".part" file may remain after a cancel.
    assertFalse(new File(service.getItemPath(uri)).exists());
    assertFalse(new File(service.getItemPath(uri) + ".part").exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFile() throws Exception {
    String path = download(trackUri);

    // After delete, the path comes back in DELETED, the file is gone and the item is unflagged,
    // though the item itself stays in the map.
    send(AudioCacheService.Action.DELETE, "FROM_URI", trackUri);

    assertEquals(path, await(BROADCAST + "DELETED").getStringExtra(EXTRA + "TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.getCacheItem(trackUri).flagged);
  }

  @Test
  public void aMissingTrackEndsInError() throws Exception {
    String uri = base + "/missing.ogg";
    // No server context matches /missing.ogg, so the HTTP server answers 404, and the test expects
    // that code in the ERROR broadcast's FILE extra.
    send(AudioCacheService.Action.DOWNLOAD, "FROM_URI", uri);

    assertTrue(await(BROADCAST + "ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
    assertEquals(CacheState.ERROR, service.getCacheItem(uri).state);
    assertFalse(new File(service.getItemPath(uri)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void theSavedCacheLoadsBack() throws Exception {
    // Sets the item's flag, size and state directly, with no download, so the saved file holds
    // known values: flagged, 42, DOWNLOADED.
    service.setItemFlag(trackUri, true);
    service.setItemSizeAndState(trackUri, 42, CacheState.DOWNLOADED);
    send(AudioCacheService.Action.SAVE_CACHE, "FILENAME", "saved_cache.dat");
    await(BROADCAST + "SAVED");

    // As after a restart: only the file holds the map.
    AudioCacheService.registerCache("saved_cache.dat", null);
    // A new binding gives a fresh service; clearing the record afterwards means the awaited LOADED
    // comes from this load.
    service = bind();
    broadcasts.clear();
    service.setCacheFile("saved_cache.dat");

    // LOADED names the file it read, and the item returns with the same flag, state and size 42.
    assertEquals("saved_cache.dat", await(BROADCAST + "LOADED").getStringExtra(EXTRA + "FILENAME"));
    CacheItem item = service.getCacheItem(trackUri);
    assertTrue(item.flagged);
    assertEquals(CacheState.DOWNLOADED, item.state);
    assertEquals(42, item.size);
  }

  @Test
  public void theItemsKeptBeforeTheFirstCacheFileJoinTheLoadedOnes() throws Exception {
    // The item saved to file has size 42; the item added after the rebind has size 7. Both must be
    // present after loading.
    service.setItemSizeAndState(trackUri, 42, CacheState.DOWNLOADED);
    send(AudioCacheService.Action.SAVE_CACHE, "FILENAME", "saved_cache.dat");
    await(BROADCAST + "SAVED");
    AudioCacheService.registerCache("saved_cache.dat", null);
    service = bind();
    // Added before setCacheFile, so loading has to merge the file's items into those already kept,
    // not replace them.
    service.setItemSizeAndState(base + "/other.ogg", 7, CacheState.DOWNLOADED);
    broadcasts.clear();

    service.setCacheFile("saved_cache.dat");

    await(BROADCAST + "LOADED");
    assertEquals(42, service.getCacheItem(trackUri).size);
    assertEquals(7, service.getCacheItem(base + "/other.ogg").size);
  }

  @Test
  public void aChangeMadeWhileTheCacheSavesIsSavedNextTime() throws Exception {
    // The change comes after the saver wrote the map and before the service hears it is saved.
    IntentFilter saved = new IntentFilter("com.dornevel.AudioCacheSaver.broadcast.SAVED");
    saved.addCategory(Intent.CATEGORY_DEFAULT);
    // Runs inside the delivery of the saver's SAVED broadcast, which places the change between the
    // write and the service's handling.
    LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        SystemClock.sleep(5);
        service.setItemSizeAndState(trackUri, 42, CacheState.DOWNLOADED);
      }
    }, saved);
    // Rebound only after the receiver above is registered, and the receiver changes the service
    // this line returns.
    service = bind();
    send(AudioCacheService.Action.SAVE_CACHE, "FILENAME", "saved_cache.dat");
    await(BROADCAST + "SAVED");

    // Called directly rather than through send, so the record is not cleared, and ONLY_IF_CHANGED
    // is passed as a boolean.
    service.onStartCommand(new Intent(AudioCacheService.Action.SAVE_CACHE, null, application, AudioCacheService.class)
        .putExtra(EXTRA + "FILENAME", "saved_cache.dat").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, ++startId);

    // A pending started service shows that the conditional save still started a save, because the
    // change made during the first save was not yet written.
    assertNotNull(shadowOf(application).peekNextStartedService());
  }
}
