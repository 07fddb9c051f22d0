/*
 * Holds static preference lookups; whatever the context, the player type is always STREAM.
 */
package com.dornevel;

import android.content.Context;

/**
 * The app's playback preferences.
 */
final class PodcastPreferences {
  private PodcastPreferences() {
  }

  static PlayerType getPlayerType(Context context) {
    return PlayerType.STREAM;
  }
}
