/*
 * Subclasses pass their name and whether they run in the foreground, then implement onHandleIntent
 * and report through broadcast; the name fixes both the IntentService's thread name and the action
 * prefix of every event they send.
 */
package com.dornevel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The base of the download cache's helper services. Each handles its intents one at a time on a
 * worker thread and answers AudioCacheService with local broadcasts that carry the request's
 * extras back. One started with startForegroundService shows a notification as it is created.
 */
abstract class AudioCacheWorker extends IntentService {
  private final String broadcastPrefix;
  private final boolean foreground;

  /** The name is the service's class name; its broadcasts are com.dornevel.NAME.broadcast.EVENT. */
  AudioCacheWorker(String name, boolean foreground) {
    super(name);
    this.broadcastPrefix = "com.dornevel." + name + ".broadcast.";
    this.foreground = foreground;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Android requires a service begun with startForegroundService to call startForeground soon
    // after it starts, which is why it happens at creation.
    if (foreground) {
      startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, AudioCacheService.CHANNEL_ID)
          .setSmallIcon(android.R.drawable.stat_sys_download)
          .setContentTitle(getString(R.string.saving_audio_cache))
          .build());
    }
  }

  /** Sends the event with the extras of the given intent, in the category every cache filter has. */
  void broadcast(String event, Intent extras) {
    // Example: AudioCacheSaver with "SAVED" sends com.dornevel.AudioCacheSaver.broadcast.SAVED,
    // carrying every extra of the request, such as FILENAME.
    LocalBroadcastManager.getInstance(this)
        .sendBroadcast(new Intent(broadcastPrefix + event).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras));
  }
}
