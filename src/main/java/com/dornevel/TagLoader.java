/*
 * Subclasses only say where the track is, through setDataSource; doInBackground reads three tags
 * and hands TrackInfoTask either a TrackInfo or null, which it passes on to the client. The
 * retriever is created and released within one run.
 */
package com.dornevel;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * A task that reads a track's artist, album and year with the device's decoder
 * (MediaMetadataRetriever); it reports a TrackInfo, or null when the track has no such tags or
 * cannot be read.
 */
abstract class TagLoader<Params> extends TrackInfoTask<Params> {
  TagLoader(MetadataFetchTaskClient client) {
    super(client);
  }

  /** Points the retriever at the track. */
  abstract void setDataSource(MediaMetadataRetriever retriever, Params track) throws IOException;

  @Override
  protected Object doInBackground(Params... tracks) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first parameter is used; any further tracks passed to execute are ignored.
      setDataSource(retriever, tracks[0]);
      String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
      String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
      String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
      // A track with no tags and a track that fails to open both give null, so the client cannot
      // tell the two apart.
      return artist == null && album == null && year == null ? null : new TrackInfo(artist, album, year);
    } catch (IOException | RuntimeException e) {
      return null;
    } finally {
      try {
        // Release sits in finally so the native retriever is freed after failures too; its
        // declared IOException is swallowed so it cannot replace the result.
        retriever.release();
      } catch (IOException ignored) {
      }
    }
  }
}
