/*
 * A Parcelable track that screens and AudioService pass around; its TrackType decides whether the
 * service opens it from the assets and whether downloading and sharing apply, and a PLAYLIST entry
 * is neither downloadable nor shareable.
 */
package com.dornevel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist's folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {
  /** The kinds of entry in a screen's track types array, named there in lower case. */
  public enum TrackType {
    ASSET, REMOTE, LIVE_STREAM, PLAYLIST;

    public boolean isLiveStream() {
      return this == LIVE_STREAM;
    }

    /** An unknown or missing name is an asset. */
    static TrackType fromName(String name) {
      for (TrackType type : values()) {
        // Matching ignores case, so "live_stream" gives LIVE_STREAM; a null name matches nothing
        // and falls through to ASSET.
        if (type.name().equalsIgnoreCase(name)) return type;
      }
      return ASSET;
    }
  }

  /**
   * One shared instance: empty() never makes a new item, so its public fields are shared by every
   * caller.
   */
  private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

  public String uri;
  public String title;
  public String artist;
  public String album;
  public String year;
  public String description;
  public TrackType type;

  public AudioItem(String uri, String title, String description, TrackType type) {
    this.uri = uri;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  public boolean isAsset() {
    return type == TrackType.ASSET;
  }

  /** A remote file, which the cache can download; a live stream has no end to download. */
  public boolean isDownloadable() {
    return type == TrackType.REMOTE;
  }

  /** A remote file or a live stream, whose uri can be shared. */
  public boolean hasUrl() {
    return type == TrackType.REMOTE || type == TrackType.LIVE_STREAM;
  }

  public boolean isSameAs(AudioItem other) {
    // Identity is uri, type and title; a null uri never matches, and artist, album, year and
    // description are ignored.
    return other != null && uri != null && uri.equals(other.uri) && type == other.type
        && (title == null ? other.title == null : title.equals(other.title));
  }

  public static boolean areSame(AudioItem a, AudioItem b) {
    // Two nulls count as the same; a null and an item do not.
    return a == b || (a != null && a.isSameAs(b));
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // CREATOR must read in this exact order: uri, title, description, type name, then artist,
    // album, year.
    out.writeString(uri);
    out.writeString(title);
    out.writeString(description);
    out.writeString(type.name());
    out.writeString(artist);
    out.writeString(album);
    out.writeString(year);
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
      item.artist = in.readString();
      item.album = in.readString();
      item.year = in.readString();
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
