/*
 * parse is the only way to read a real status from page text, and it returns null for anything
 * that isn't a well-formed status line; empty() is the shared "no status" value that callers
 * compare by identity. Instances are immutable, so the EMPTY singleton can be handed out freely.
 */
package com.dornevel;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a live stream as its server's SHOUTcast-style /7.html page reports it: whether it
 * is online, its current, unique, peak and maximum listeners, its bitrate in kbit/s and the
 * subtitle (the song now playing). empty() stands for a stream with no status.
 */
public class StreamInfo {
  /**
   * All counts are zero, so status 0 reads as offline, and the subtitle is "" so that getSubtitle
   * never returns null even for the empty value.
   */
  private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");
  /** The page's body: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE. */
  private static final Pattern STATUS_LINE = Pattern.compile(
      "<body>\\s*(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(.*?)\\s*</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

  public final int currentListeners;
  /** Non-zero when the stream is online. */
  public final int status;
  public final int peakListeners;
  public final int maxListeners;
  public final int uniqueListeners;
  public final int bitrate;
  private final String subtitle;

  StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String subtitle) {
    this.currentListeners = currentListeners;
    this.status = status;
    this.peakListeners = peakListeners;
    this.maxListeners = maxListeners;
    this.uniqueListeners = uniqueListeners;
    this.bitrate = bitrate;
    this.subtitle = subtitle;
  }

  /** The one instance that screens compare with to tell "no status". */
  public static StreamInfo empty() {
    return EMPTY;
  }

  /** The song now playing; empty, never null, when the server names none. */
  public String getSubtitle() {
    return subtitle;
  }

  /** The status a /7.html page holds, or null when the page is not a status line. */
  static StreamInfo parse(String page) {
    // For example "<body>3,1,10,100,7,128,Song</body>" gives current 3, status 1, peak 10, max
    // 100, unique 7, bitrate 128 and subtitle "Song"; the lazy last group and the trailing
    // whitespace match keep spaces before </body> out of the subtitle.
    Matcher m = STATUS_LINE.matcher(page);
    // find, not matches, lets markup before <body> and after </body> surround the status line.
    if (!m.find()) return null;
    try {
      // The groups go to the constructor in the page's field order, which differs from the field
      // order here: group 2 is the status and group 5 is the unique listeners.
      return new StreamInfo(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)),
          Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)), m.group(7));
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
