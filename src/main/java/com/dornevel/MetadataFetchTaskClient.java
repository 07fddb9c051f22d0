/*
 * A single callback carries the task's untyped result, which each client casts to the type its
 * task returns.
 */
package com.dornevel;

/**
 * What a TrackInfoTask reports to on the main thread once it is done: a StreamInfo from
 * MetadataLoader, a TrackInfo from AssetInfoLoader or MetadataFetchTask, or null when it found
 * none. A cancelled task reports nothing.
 */
public interface MetadataFetchTaskClient {
  void onPostExecute(Object result);
}
