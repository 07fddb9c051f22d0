/*
 * Handles each request on a worker thread. Unless the target exists and OVERWRITE is off, it
 * fetches FROM_URI, checks the status and type, copies the body into TO_PATH.part and renames that
 * to TO_PATH, broadcasting each stage with the request's extras. Cancels travel through the shared
 * cancels map: onStartCommand records them on the main thread as intents arrive, copy checks them
 * between buffers, and the uri's entry is removed when its download ends.
 */
package com.dornevel;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, through a ".part" file beside it, one download at a time
 * on a worker thread. It broadcasts DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then
 * DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE), each with the request's extras. A response of a
 * type in UNACCEPTABLE_MIME_TYPES is an error; without OVERWRITE a file already at TO_PATH is kept as
 * the download. CANCEL stops the downloads of its FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends AudioCacheWorker {
  static final String ACTION_CANCEL = "com.dornevel.FileDownloader.action.CANCEL";
  private static final String EXTRA = "com.dornevel.extra.";
  private static final long PROGRESS_INTERVAL_MILLIS = 250;

  /** The time of the last cancel of each uri. */
  private final Map<String, Long> cancels = Collections.synchronizedMap(new HashMap<String, Long>());

  public FileDownloader() {
    super("FileDownloader", false);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A cancel is noted here, on the main thread, where the download running on the worker sees it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // A cancel without TIMESTAMP stores Long.MAX_VALUE, which is at least any request's stamp,
      // so it stops every download of that uri.
      cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", Long.MAX_VALUE));
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (ACTION_CANCEL.equals(intent.getAction())) return;
    String from = intent.getStringExtra(EXTRA + "FROM_URI");
    File to = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
    // The body is written beside the target and renamed only after it is fully copied, so this
    // code does not leave a partial file at TO_PATH.
    File part = new File(to.getPath() + ".part");
    HttpURLConnection connection = null;
    try {
      broadcast("DOWNLOADING", intent);
      // An existing target without OVERWRITE opens no connection and is reported DOWNLOADED as it
      // stands.
      if (!to.exists() || intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
        connection = (HttpURLConnection) new URL(from).openConnection();
        String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        if (accept != null) connection.setRequestProperty("Accept", accept);
        int code = connection.getResponseCode();
        // Only a 200 response is copied; any other code becomes an error whose message carries the
        // code and reason.
        if (code != HttpURLConnection.HTTP_OK) throw new IOException(from + ": HTTP " + code + " " + connection.getResponseMessage());
        String type = connection.getContentType();
        List<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
        // The type is compared without parameters and in lower case, so "Audio/MPEG; charset=x" is
        // checked as "audio/mpeg" and only lower-case list entries can match.
        if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
          throw new IOException(from + ": unacceptable type " + type);
        }
        // getContentLength gives -1 for an unknown length, and that -1 goes out as TOTAL_BYTES.
        if (!copy(connection.getInputStream(), part, intent, connection.getContentLength())) {
          part.delete();
          broadcast("CANCELLED", intent);
          return;
        }
        if (!part.renameTo(to)) throw new IOException("Unable to write " + to);
      }
      broadcast("DOWNLOADED", intent);
    } catch (IOException | RuntimeException e) {
      part.delete();
      // A message-less exception falls back to toString, so ERROR_MESSAGE always carries some
      // text.
      String message = e.getMessage() != null ? e.getMessage() : e.toString();
      broadcast("ERROR", new Intent(intent).putExtra(EXTRA + "ERROR_MESSAGE", message));
    } finally {
      if (connection != null) connection.disconnect();
      cancels.remove(from);
    }
  }

  /** Copies the body into the file, broadcasting PROGRESS; false when a cancel stopped it. */
  private boolean copy(InputStream body, File file, Intent intent, long total) throws IOException {
    long done = 0;
    long reported = 0;
    try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
      byte[] buffer = new byte[16384];
      for (int count; (count = in.read(buffer)) != -1; ) {
        // Checked before each write, so a cancel stops the copy within one 16384-byte buffer.
        if (isCancelled(intent)) return false;
        out.write(buffer, 0, count);
        done += count;
        if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
          broadcastProgress(intent, done, total);
          reported = System.currentTimeMillis();
        }
      }
    }
    // A final PROGRESS reports the full count even when the last throttled one came under
    // PROGRESS_INTERVAL_MILLIS earlier.
    broadcastProgress(intent, done, total);
    return true;
  }

  private boolean isCancelled(Intent intent) {
    Long cancelled = cancels.get(intent.getStringExtra(EXTRA + "FROM_URI"));
    // A cancel stops only requests stamped at or before it, and a request without TIMESTAMP counts
    // as 0. Example: a cancel at 2000 stops a request stamped 1500 but not one stamped 2500.
    return cancelled != null && cancelled >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
  }

  private void broadcastProgress(Intent intent, long done, long total) {
    broadcast("PROGRESS", new Intent(intent)
        .putExtra(EXTRA + "PROGRESS_BYTES", done)
        .putExtra(EXTRA + "TOTAL_BYTES", total));
  }
}
