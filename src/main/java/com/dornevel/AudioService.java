/*
 * Each track gets a new MediaPlayer that is prepared asynchronously and started in onPrepared;
 * completion advances through the Playlist and errors stop playback. Every state change passes
 * through setState, which mirrors it into the playlist, broadcasts STATE_CHANGED and rebuilds the
 * notification. The static instance and knownPlaylists link the playlist managers' worker threads
 * to the service, whose own work runs on the main thread, and a PLAY for a playlist not yet loaded
 * waits in pendingPlay until onPlaylistLoaded delivers it.
 */
package com.dornevel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays a playlist with a MediaPlayer. Screens bind it for its state and start it with the play,
 * pause, stop, previous and next actions; it tells them what it does through local broadcasts and
 * shows a notification with the same controls while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  /**
   * These actions arrive both from screens and from the notification's buttons, through
   * serviceIntent.
   */
  static final String ACTION_PLAY = "com.dornevel.audio.action.PLAY";
  static final String ACTION_PAUSE = "com.dornevel.audio.action.PAUSE";
  static final String ACTION_STOP = "com.dornevel.audio.action.STOP";
  static final String ACTION_PREVIOUS = "com.dornevel.audio.action.PREVIOUS";
  static final String ACTION_NEXT = "com.dornevel.audio.action.NEXT";
  private static final String CHANNEL_ID = "com.dornevel.audio";
  private static final int NOTIFICATION_ID = 1;

  /** The playlists the managers loaded, by id, for a PLAY that names a playlist the service lacks. */
  private static final Map<String, Playlist> knownPlaylists = new HashMap<>();
  /**
   * Set in onCreate and read from other threads by onPlaylistLoaded to reach the running service;
   * null when none runs.
   */
  private static AudioService instance;

  /** Which player a screen asked for; every screen asks for 0, the stream player. */
  public int playerType;

  /**
   * Bound to the main looper, so work posted from a manager's thread runs on the thread that also
   * runs onStartCommand.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private MediaPlayer player;
  private Playlist playlist;
  private AudioItem currentItem;
  /**
   * Written only through setState.
   */
  private volatile PlaybackState state = PlaybackState.Stopped;
  /**
   * The current track's title, or its uri when the title is empty.
   */
  private String nowPlayingText = "";
  /**
   * Read only by setPlaylist.
   */
  private boolean autoResume;
  /** A PLAY waiting for its playlist to be loaded by the playlist manager. */
  private Intent pendingPlay;

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
  }

  @Override
  public void onDestroy() {
    // Cleared only while it still points here, so a newer instance is not lost.
    if (instance == this) instance = null;
    releasePlayer();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an unknown action does nothing.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) handlePlay(intent);
    else if (ACTION_PAUSE.equals(action)) pause();
    else if (ACTION_STOP.equals(action)) stop();
    else if (ACTION_PREVIOUS.equals(action)) {
      // The track changes only when the playlist reports that its index moved.
      if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex());
    }
    else if (ACTION_NEXT.equals(action)) {
      if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) play(playlist.getCurrentIndex());
    }
    // If the process is killed, the system does not restart the service until it is started again.
    return START_NOT_STICKY;
  }

  public String getPlayAction() { return ACTION_PLAY; }
  public String getPauseAction() { return ACTION_PAUSE; }
  public String getStopAction() { return ACTION_STOP; }
  public String getPreviousAction() { return ACTION_PREVIOUS; }
  public String getNextAction() { return ACTION_NEXT; }

  public Playlist getPlaylist() {
    return playlist;
  }

  /** When auto-resume is on, the new playlist's current track starts at once. */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // With an invalid current index the playlist is only stored.
    if (autoResume && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) play(playlist.getCurrentIndex());
  }

  public void setAutoResume(boolean autoResume) {
    this.autoResume = autoResume;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getPlaybackState() {
    return state;
  }

  public boolean isPlaying() { return state == PlaybackState.Playing; }
  public boolean isPaused() { return state == PlaybackState.Paused; }
  public boolean isStopped() { return state == PlaybackState.Stopped; }

  /** True while a track is loaded: preparing, playing or paused. */
  public boolean hasTrack() {
    // Stopped with a leftover currentItem still counts as no track.
    return state != PlaybackState.Stopped && currentItem != null;
  }

  /** True while the current track is a live stream. */
  public boolean isStreaming() {
    return hasTrack() && currentItem.type.isLiveStream();
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  /** In milliseconds; -1 when no track is ready. */
  public int getCurrentPosition() {
    // The player is queried only once prepared, so Preparing and Stopped give -1 as well.
    return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
  }

  /** In milliseconds; -1 when no track is ready or it has no end. */
  public int getDuration() {
    if (player == null || !(isPlaying() || isPaused())) return -1;
    int duration = player.getDuration();
    // A zero or negative duration becomes -1, which callers read as no end.
    return duration > 0 ? duration : -1;
  }

  public void seekTo(int position) {
    if (player != null && (isPlaying() || isPaused())) {
      player.seekTo(position);
      // Screens learn of the jump through POSITION_CHANGED, carrying the requested position.
      broadcast(new Intent("com.dornevel.broadcast.POSITION_CHANGED").putExtra("com.dornevel.extra.SEEK_POSITION", position));
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) playlist.repeatMode = repeatMode;
  }

  /**
   * The playlist managers call this from their worker thread with each playlist they load. A
   * PLAY that waits for that playlist then plays.
   */
  static void onPlaylistLoaded(final Playlist playlist) {
    // Locked because managers write this map from their worker thread while handlePlay reads it on
    // the main thread.
    synchronized (knownPlaylists) {
      knownPlaylists.put(playlist.id, playlist);
    }
    // Read once into a local, so the posted task targets the service that existed when the
    // playlist arrived even if instance changes.
    final AudioService service = instance;
    if (service != null) service.handler.post(new Runnable() {
      @Override
      public void run() {
        Intent pending = service.pendingPlay;
        // Only a waiting PLAY for this same playlist id runs; other loads are just remembered.
        if (pending != null && playlist.id != null && playlist.id.equals(pending.getStringExtra("com.dornevel.extra.PLAYLIST_ID"))) {
          // Cleared first so the PLAY runs once; handlePlay now finds the playlist in
          // knownPlaylists.
          service.pendingPlay = null;
          service.handlePlay(pending);
        }
      }
    });
  }

  /**
   * Called with the playlist that was expanded: the one known under its id is out of date, so a
   * later PLAY for it loads the saved expansion.
   */
  static void onPlaylistExpanded(Playlist oldPlaylist) {
    synchronized (knownPlaylists) {
      knownPlaylists.remove(oldPlaylist.id);
    }
  }

  /**
   * Plays TRACK_INDEX from its start, or resumes the paused track when there is none or it is that
   * track's. A PLAY that names another playlist than the service's takes it from what the managers
   * loaded, or sends its PLAYLIST_LOAD_INTENT and waits for it.
   */
  private void handlePlay(Intent intent) {
    // Keeps the previous player type when the intent carries none.
    playerType = intent.getIntExtra("com.dornevel.extra.PLAYER_TYPE", playerType);
    int index = intent.getIntExtra("com.dornevel.extra.TRACK_INDEX", -1);
    String playlistId = intent.getStringExtra("com.dornevel.extra.PLAYLIST_ID");
    // Playlists switch only when the intent names one other than the current playlist; with no id
    // the current playlist is used.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      Playlist known;
      synchronized (knownPlaylists) {
        known = knownPlaylists.get(playlistId);
      }
      if (known == null) {
        PendingIntent loadIntent = intent.getParcelableExtra("com.dornevel.extra.PLAYLIST_LOAD_INTENT");
        // Without a load intent the PLAY is dropped. Only one PLAY waits at a time, and a later
        // one replaces it.
        if (loadIntent != null) {
          pendingPlay = intent;
          try {
            loadIntent.send();
          } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent will never deliver the playlist, so nothing is left waiting.
            pendingPlay = null;
          }
        }
        return;
      }
      playlist = known;
    }
    // Resuming keeps the paused position. Example: paused on track 2, a PLAY with no index or with
    // index 2 resumes; index 3, or a different item now at index 2, restarts from the beginning
    // through play.
    if (isPaused() && (index < 0 || (index == playlist.getCurrentIndex() && playlist.getItem(index) == currentItem))) {
      player.start();
      setState(PlaybackState.Playing);
    }
    else if (playlist != null) {
      // Without an index the current track plays, or track 0 when the current index is negative.
      play(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
    }
  }

  private void play(int index) {
    AudioItem item = playlist.getItem(index);
    // A null item changes nothing, not even the current index or the running player.
    if (item == null) return;
    playlist.setCurrentIndex(index);
    // The old player is released before the new one is made, and its late callbacks are also
    // ignored by the mp != player checks.
    releasePlayer();
    currentItem = item;
    player = new MediaPlayer();
    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        // The descriptor is closed right after setDataSource, which has already taken what it
        // needs from it.
        fd.close();
      }
      else {
        // A remote track whose download the cache keeps plays from its file.
        AudioCacheService cache = AudioCacheService.instance;
        String file = cache != null && cache.isSaved(item.uri) ? cache.getItemPath(item.uri) : "";
        // The cached file is used only while it still exists; otherwise the track streams from its
        // uri.
        player.setDataSource(new File(file).exists() ? file : item.uri);
      }
      nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
      // State and track broadcasts go out before prepareAsync, so screens see Preparing and the
      // new title before onPrepared reports Playing.
      setState(PlaybackState.Preparing);
      broadcast(new Intent("com.dornevel.broadcast.TRACK_CHANGED"));
      broadcast(new Intent("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra("com.dornevel.extra.NOW_PLAYING_TEXT", nowPlayingText));
      player.prepareAsync();
    }
    catch (IOException | RuntimeException e) {
      // Covers an IOException or any RuntimeException from opening or setting the source; the
      // message falls back to the uri when the exception has none.
      fail(e.getMessage() != null ? e.getMessage() : item.uri);
    }
  }

  private void pause() {
    // Pausing is ignored while preparing, paused or stopped.
    if (isPlaying()) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    setState(PlaybackState.Stopped);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // Callbacks from a player that has since been replaced are ignored.
    if (mp != player) return;
    mp.start();
    setState(PlaybackState.Playing);
  }

  /** Advances as the playlist's repeat mode says, or stops at the end of the list. */
  @Override
  public void onCompletion(MediaPlayer mp) {
    if (mp != player) return;
    // next returns false when the playlist has no track to advance to, which ends playback.
    if (playlist != null && playlist.next(Playlist.AdvanceSource.COMPLETION)) play(playlist.getCurrentIndex());
    else stop();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    if (mp == player) fail(getString(R.string.unable_to_play_track, currentItem != null ? currentItem.uri : ""));
    // Returning true marks the error as handled, so the MediaPlayer does not also call
    // onCompletion.
    return true;
  }

  private void fail(String message) {
    // Stopping first sends STATE_CHANGED with Stopped before the ERROR broadcast.
    stop();
    broadcast(new Intent("com.dornevel.broadcast.ERROR").putExtra("com.dornevel.extra.ERROR_MESSAGE", message));
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    // The playlist's playerState follows the service's state on every change.
    if (playlist != null) playlist.playerState = newState;
    broadcast(new Intent("com.dornevel.broadcast.STATE_CHANGED")
        .putExtra("com.dornevel.extra.STATE", newState.name())
        .putExtra("com.dornevel.extra.PLAYER_TYPE", playerType));
    // Rebuilt on every state change, so the buttons and the ongoing flag always match the state.
    updateNotification();
  }

  private void broadcast(Intent intent) {
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }

  /** In the foreground with controls while a track is loaded; gone once stopped. */
  private void updateNotification() {
    if (state == PlaybackState.Stopped) {
      // true removes the notification along with leaving the foreground.
      stopForeground(true);
      return;
    }
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Channels exist from Android O on; the channel is created again on every update.
      manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW));
    }
    // Only a paused notification can be swiped away, and the middle button plays while paused and
    // pauses otherwise.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(nowPlayingText)
        .setOngoing(isPlaying() || state == PlaybackState.Preparing)
        .addAction(android.R.drawable.ic_media_previous, getString(R.string.previous), serviceIntent(ACTION_PREVIOUS))
        .addAction(isPaused() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
            getString(isPaused() ? R.string.play : R.string.pause), serviceIntent(isPaused() ? ACTION_PLAY : ACTION_PAUSE))
        .addAction(android.R.drawable.ic_media_next, getString(R.string.next), serviceIntent(ACTION_NEXT))
        .addAction(android.R.drawable.ic_delete, getString(R.string.stop), serviceIntent(ACTION_STOP));
    if (playlist != null && playlist.ownerClassName != null) {
      // Tapping opens the playlist's owner screen, marked fromNotification; SINGLE_TOP reuses that
      // screen when it is already on top.
      Intent screen = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    Notification notification = builder.build();
    // Calling startForeground again with the same id replaces the shown notification.
    startForeground(NOTIFICATION_ID, notification);
  }

  private PendingIntent serviceIntent(String action) {
    // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent for the same action instead of
    // making another.
    return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), PendingIntent.FLAG_UPDATE_CURRENT);
  }
}
