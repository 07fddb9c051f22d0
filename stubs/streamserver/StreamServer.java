package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the radio/stream server that the playlists' remote and live entries point at (its
 * address is a setting: the urls in src/main/res/values/playlists.xml). It serves:
 * - /files/NAME: a file of its folder (the remote tracks and the M3U playlists);
 * - /live: an endless live stream, the first .ogg file of its folder looped at that file's own
 *   bitrate, counting each client as a listener while it reads;
 * - /7.html: the SHOUTcast-style status line that the live stream's track info reads, computed
 *   from its own state: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 *   BITRATE,SONGTITLE (unique listeners are the distinct addresses among the current ones; the
 *   song title is the looped file's name until setTitle changes it).
 * Start it after a build: java -cp target/classes streamserver.StreamServer [port] [folder]
 * (defaults 8770 and stubs/streamserver/files).
 */
public class StreamServer {
  private static final int MAX_LISTENERS = 32;

  private final File folder;
  private final byte[] live;
  /** kbit/s of the looped file. */
  private final int bitrate;
  private final List<InetAddress> listeners = new ArrayList<>();
  private int peakListeners;
  private volatile String title;
  private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
    Thread thread = new Thread(runnable, "StreamServer");
    thread.setDaemon(true);
    return thread;
  });
  private final HttpServer server;

  /** Starts serving folder on port (0 for any free port, see port()). */
  public static StreamServer start(int port, File folder) throws IOException {
    return new StreamServer(port, folder);
  }

  private StreamServer(int port, File folder) throws IOException {
    this.folder = folder;
    File[] oggs = folder.listFiles((dir, name) -> name.endsWith(".ogg"));
    if (oggs == null || oggs.length == 0) throw new IOException("No .ogg file to stream in " + folder);
    Arrays.sort(oggs);
    live = Files.readAllBytes(oggs[0].toPath());
    bitrate = vorbisBitrate(live);
    title = oggs[0].getName().replaceFirst("\\.ogg$", "");
    server = HttpServer.create(new InetSocketAddress(port), 0);
    server.setExecutor(executor);
    server.createContext("/files/", this::serveFile);
    server.createContext("/live", this::serveLive);
    server.createContext("/7.html", this::serveStatus);
    server.start();
  }

  public int port() {
    return server.getAddress().getPort();
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void stop() {
    server.stop(0);
    executor.shutdownNow();
  }

  private void serveFile(HttpExchange exchange) throws IOException {
    String name = exchange.getRequestURI().getPath().substring("/files/".length());
    File file = new File(folder, name);
    if (name.contains("/") || name.startsWith(".") || !file.isFile()) {
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
      return;
    }
    send(exchange, name.endsWith(".m3u") ? "audio/x-mpegurl" : "audio/ogg", Files.readAllBytes(file.toPath()));
  }

  private void serveLive(HttpExchange exchange) throws IOException {
    InetAddress address = exchange.getRemoteAddress().getAddress();
    synchronized (listeners) {
      // Listeners past MAX_LISTENERS are still served, where a SHOUTcast server turns clients away
      // once its limit is reached.
      listeners.add(address);
      peakListeners = Math.max(peakListeners, listeners.size());
    }
    exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
    // Only Content-Type is set, while a SHOUTcast server also answers a stream request with icy-
    // headers such as the station name and bitrate.
    exchange.sendResponseHeaders(200, 0);
    // A quarter of a second of audio at a time, four times a second, until the listener leaves.
    int chunk = Math.max(1, bitrate * 1000 / 8 / 4);
    try (OutputStream out = exchange.getResponseBody()) {
      // Each listener starts at the beginning of the looped file instead of joining the stream
      // where the other listeners are.
      for (int at = 0; ; at = (at + chunk) % live.length) {
        out.write(live, at, Math.min(chunk, live.length - at));
        out.flush();
        Thread.sleep(250);
      }
    } catch (IOException | InterruptedException e) {
      // The listener left, or the server stops.
    } finally {
      synchronized (listeners) {
        listeners.remove(address);
      }
    }
  }

  private void serveStatus(HttpExchange exchange) throws IOException {
    String line;
    synchronized (listeners) {
      // STREAMSTATUS is always 1 and MAXLISTENERS a fixed 32, whereas SHOUTcast reports 0 when no
      // source is connected and gives its configured limit.
      line = listeners.size() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + new HashSet<>(listeners).size()
          + "," + bitrate + "," + title;
    }
    send(exchange, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** The nominal bitrate in an Ogg Vorbis identification header, in kbit/s; 128 where there is none. */
  private static int vorbisBitrate(byte[] ogg) {
    byte[] magic = {1, 'v', 'o', 'r', 'b', 'i', 's'};
    for (int i = 0; i + 24 <= ogg.length; i++) {
      if (Arrays.equals(Arrays.copyOfRange(ogg, i, i + magic.length), magic)) {
        int at = i + 20;
        int bps = (ogg[at] & 0xff) | (ogg[at + 1] & 0xff) << 8 | (ogg[at + 2] & 0xff) << 16 | (ogg[at + 3] & 0xff) << 24;
        return bps > 0 ? bps / 1000 : 128;
      }
    }
    return 128;
  }

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8770;
    File folder = new File(args.length > 1 ? args[1] : "stubs/streamserver/files");
    StreamServer server = start(port, folder);
    System.out.println("Stream server on port " + server.port() + ", serving " + folder);
  }
}
