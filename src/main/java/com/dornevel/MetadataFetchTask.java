package com.dornevel;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (an http or https url) or of a local file (a path); executed
 * with the url or path.
 */
public class MetadataFetchTask extends TagLoader<String> {
  public MetadataFetchTask(MetadataFetchTaskClient client) {
    super(client);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, String track) {
    if (track.startsWith("http://") || track.startsWith("https://")) retriever.setDataSource(track, new HashMap<String, String>());
    else retriever.setDataSource(track);
  }
}
