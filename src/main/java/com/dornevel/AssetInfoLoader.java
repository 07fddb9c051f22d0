/*
 * Points TagLoader's MediaMetadataRetriever at a bundled asset by file descriptor, start offset
 * and length, so only the asset's own bytes are read.
 */
package com.dornevel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled with the app; executed with the asset's descriptor, which it
 * closes.
 */
public class AssetInfoLoader extends TagLoader<AssetFileDescriptor> {
  public AssetInfoLoader(MetadataFetchTaskClient client) {
    super(client);
  }

  @Override
  void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor track) throws IOException {
    try {
      retriever.setDataSource(track.getFileDescriptor(), track.getStartOffset(), track.getLength());
    } finally {
      // Runs in finally, so the descriptor is closed even when setDataSource throws.
      track.close();
    }
  }
}
