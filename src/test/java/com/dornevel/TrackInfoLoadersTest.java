/*
 * Exercises the track-info loaders against the stub stream server and Robolectric's metadata
 * retriever. Each task reports through a listener that appends to reported; run() executes it,
 * waits for its background part, idles the main looper so the callbacks land, and returns the
 * first report. The live loader is checked against the stub's status and against a page that holds
 * no status line. The asset and file loaders are checked for tags the test plants with
 * ShadowMediaMetadataRetriever, and for a file that has none.
 */
package com.dornevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import streamserver.StreamServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoadersTest {
  /**
   * Every callback appends here in the order delivered, which the error test compares in full.
   */
  private final List<Object> reported = new ArrayList<>();
  private final MetadataLoader.TrackListener streamListener = new MetadataLoader.TrackListener() {
    @Override
    public void onStreamInfo(StreamInfo info) {
      reported.add(info);
    }

    @Override
    public void onError(String url, int code) {
      // Errors are kept as "url code" text so a test can compare them with one string.
      reported.add(url + " " + code);
    }
  };
  private final TrackInfoListener tagListener = info -> reported.add(info);
  private StreamServer server;

  @Before
  public void startServer() throws Exception {
    // Port 0 takes any free port; tests build URLs from server.port().
    server = StreamServer.start(0, new File("stubs/streamserver/files"));
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Runs the task as a screen does and gives what it reported on the main thread. */
  @SafeVarargs
  private final <P> Object run(TrackInfoTask<P> task, P... params) throws Exception {
    task.execute(params);
    // Waits up to 10 seconds for the background work; results reach the listener only once the
    // main looper is idled.
    task.get(10, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
    return reported.get(0);
  }

  @Test
  public void liveLoaderReturnsTheStatusTheServerReports() throws Exception {
    server.setTitle("Evening Show");
    // A client held open on /live and read from, so the server counts one listener while the
    // loader asks for status.
    try (InputStream listener = new URL("http://localhost:" + server.port() + "/live").openStream()) {
      listener.read();
      StreamInfo info = (StreamInfo) run(new MetadataLoader(streamListener), "http://localhost:" + server.port() + "/live");

      // The listener counts match that one open client; the other numbers are what the stub
      // reports.
      assertEquals(1, info.currentListeners);
      assertEquals(1, info.status);
      assertEquals(1, info.peakListeners);
      assertEquals(32, info.maxListeners);
      assertEquals(1, info.uniqueListeners);
      assertEquals(48, info.bitrate);
      assertEquals("Evening Show", info.getSubtitle());
    }
  }

  @Test
  public void liveLoaderReportsAPageThatIsNotAStatusLine() throws Exception {
    HttpServer other = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    // The stub answers with an HTML page rather than a status line.
    other.createContext("/7.html", exchange -> {
      byte[] body = "<html><body>It works!</body></html>".getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    other.start();
    String url = "http://localhost:" + other.getAddress().getPort() + "/live";
    try {
      // The loader reports the URL with code -1, and then a null stream info.
      assertEquals(url + " -1", run(new MetadataLoader(streamListener), url));
      // The screen is then told there is no status, and shows what it knows of the track.
      assertEquals(Arrays.asList(url + " -1", null), reported);
    } finally {
      other.stop(0);
    }
  }

  /** Robolectric's MediaMetadataRetriever stands for the decoder: it finds these tags in the source. */
  private static void tag(DataSource source) {
    // Tags are keyed by data source, so the loader must hand the retriever an equal source to find
    // them.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Makers");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
  }

  private static void assertTagged(Object reported) {
    TrackInfo info = (TrackInfo) reported;
    assertEquals("Tone Makers", info.artist);
    assertEquals("Tones", info.album);
    assertEquals("2019", info.year);
  }

  @Test
  public void assetLoaderReadsTheTags() throws Exception {
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("audio/tone_a.ogg");
    // The source is the same descriptor, offset and length the loader gives the retriever, or the
    // shadow finds no tags.
    tag(DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));

    assertTagged(run(new AssetInfoLoader(tagListener), fd));
  }

  @Test
  public void fileLoaderReadsTheTagsOfARemoteFile() throws Exception {
    String url = "http://localhost:" + server.port() + "/files/remote_a.ogg";
    // Keyed by the URL string, as the file loader passes it.
    tag(DataSource.toDataSource(url));

    assertTagged(run(new MetadataFetchTask(tagListener), url));
  }

  @Test
  public void fileLoaderReportsNullForAFileWithoutTags() throws Exception {
    // No tags were planted for this local path, so the loader reports null.
    assertNull(run(new MetadataFetchTask(tagListener), new File("stubs/streamserver/files/remote_b.ogg").getAbsolutePath()));
  }
}
