/*
 * doInBackground builds the status page url from the stream's url, fetches the page with a browser
 * user agent and parses it into a StreamInfo. On failure it records one of three negative codes.
 * onPostExecute first tells a TrackListener client the url and code, then passes the result, null
 * on failure, on to the client.
 */
package com.dornevel;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTcast-style /7.html page of the stream's server
 * (scheme://host:port/7.html of the stream's url). Executed with the stream's url; reports a
 * StreamInfo, or null after telling a TrackListener the error.
 */
public class MetadataLoader extends TrackInfoTask<String> {
  /** The page is not a status line: the server is no SHOUTcast-style server. */
  static final int NOT_A_STATUS_LINE = -1;
  /** The server could not be reached or read; worth another try later. */
  static final int UNREACHABLE = -2;
  /** The server answered with an error instead of the page. */
  static final int NO_STATUS_PAGE = -3;
  /**
   * Set for both connecting and reading, so a silent server fails as UNREACHABLE after ten seconds
   * in either phase.
   */
  private static final int TIMEOUT_MILLIS = 10000;

  /** A live stream's status, or the failure to read it. */
  public interface TrackListener extends MetadataFetchTaskClient {
    void onStreamInfo(StreamInfo info);

    /** url is the stream's, so that a screen can skip a stream that failed with -1 or -3. */
    void onError(String url, int code);

    @Override
    default void onPostExecute(Object result) {
      // The cast holds because this loader returns only a StreamInfo or null.
      onStreamInfo((StreamInfo) result);
    }
  }

  private String url;
  /**
   * Zero means success; it stays zero unless doInBackground sets a code.
   */
  private int error;

  public MetadataLoader(MetadataFetchTaskClient client) {
    super(client);
  }

  @Override
  protected Object doInBackground(String... urls) {
    url = urls[0];
    try {
      URL stream = new URL(url);
      // Keeps the scheme, host and port and replaces the path, so host:8000/live becomes
      // host:8000/7.html; a url without a port keeps -1, the default port.
      HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
      connection.setConnectTimeout(TIMEOUT_MILLIS);
      connection.setReadTimeout(TIMEOUT_MILLIS);
      // SHOUTcast servers give the page only to browsers; to other clients they give the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          error = NO_STATUS_PAGE;
          return null;
        }
        StreamInfo info;
        try (InputStream in = connection.getInputStream()) {
          info = StreamInfo.parse(Playlist.readAll(in));
        }
        // A 200 page that does not parse is told apart from a server that could not be reached.
        if (info == null) error = NOT_A_STATUS_LINE;
        return info;
      } finally {
        connection.disconnect();
      }
    } catch (IOException e) {
      error = UNREACHABLE;
      return null;
    }
  }

  @Override
  protected void onPostExecute(Object result) {
    if (error != 0 && client instanceof TrackListener) ((TrackListener) client).onError(url, error);
    super.onPostExecute(result);
  }
}
