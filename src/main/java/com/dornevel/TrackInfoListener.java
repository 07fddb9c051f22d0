/*
 * Turns the task's untyped result into a typed callback. Any result other than a TrackInfo or null
 * throws a ClassCastException here.
 */
package com.dornevel;

/**
 * The client of AssetInfoLoader and MetadataFetchTask: gets the track's tags, or null when the
 * track has none or cannot be read.
 */
public interface TrackInfoListener extends MetadataFetchTaskClient {
  void onTrackInfo(TrackInfo info);

  @Override
  default void onPostExecute(Object result) {
    onTrackInfo((TrackInfo) result);
  }
}
