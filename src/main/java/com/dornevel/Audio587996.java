package com.dornevel;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The main activity shown to the user, which displays a RecyclerView populated from a playlist.
 */
public class Audio587996 extends AndromoActivity
  implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * AsyncTask that synchronizes the caching status of the current Playlist with that of the
   * AudioCacheService. Any item status that does not match the files that are actually cached
   * is updated.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    /**
     * Assigned by cacheConnection right after construction and before execute; doInBackground
     * dereferences it without a null check, so it must be set before the task starts.
     */
    Audio587996 activity; // reference to the Audio587996 activity

    /**
     * Walks every playlist item on a worker thread, reconciling each cache entry with the file on
     * disk and, when an audio service is bound, with the service's playback state. The result is a
     * boxed boolean that is true when any flag or state was written, which onPostExecute uses to
     * decide whether to redraw the list.
     */
    @Override
    protected final Object doInBackground(Object[] objects) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;

      // Without a playlist or a bound cache service there is nothing to reconcile, so false is
      // returned and onPostExecute leaves the list alone.
      if (currentPlaylist != null && activity.cacheService != null) {
        // Both settings are read once per run, so a change made while the loop runs only takes
        // effect on the next sync.
        boolean keepCached = CacheSettings.isCacheEnabled();
        boolean autoDownload = CacheSettings.autoDownload();

        if (activity.audioService != null) {
          // Use the service's current item only if the service is playing this playlist,
          // otherwise use an empty AudioItem.
          boolean playlistIsPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // Using the empty item means isCurrentItem below compares against an item rather than
          // null when the service is playing a different playlist.
          AudioItem currentItem = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          // isCancelled is checked on each pass so cancel(true) from onStop ends the walk between
          // items.
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            // Null entries are skipped entirely; neither the cache reconciliation nor the playback
            // mirroring runs for them.
            if (item == null) continue;
            String uri = item.uri;
            boolean isCurrentItem = item.isSameAs(currentItem);
            // Only uris the cache service already tracks are reconciled here; untracked items can
            // still reach the mirroring step further down.
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              // A flagged item loses its flag when its file is gone or when caching is off.
              // Example: with keepCached false, cached is false even if the file still exists, so
              // setItemFlag(uri, false) runs and changed becomes true.
              if (cacheItem.flagged) {
                boolean cached = keepCached && activity.isCachedFile(cacheItem.fileName);
                if (!cached) {
                  activity.cacheService.setItemFlag(uri, false);
                  changed = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                // An unflagged DOWNLOADED item is either promoted to flagged, when caching is on
                // and its file is present, or reset to NONE; both outcomes count as a change.
                boolean cached = keepCached && activity.isCachedFile(cacheItem.fileName);
                if (cached) {
                  // Downloaded file still exists, so just mark it as flagged in the CacheService
                  activity.cacheService.setItemFlag(uri, true);
                }
                else {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              // The checks below read the state from the cacheItem fetched at the top of this
              // pass.
              CacheItem.CacheState itemState = cacheItem.state;
              // Queued items are only started here when auto download is on; starting a download
              // does not set changed, so it alone does not trigger a redraw.
              if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                // Start downloading the file, but skip live streams because they cannot be cached
                if (item.isDownloadable()) {
                  if (!item.type.isLiveStream()) activity.cacheService.startDownload(item.uri);
                }
              }
              else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                // Playing or streaming state on an item that is not current gets marked as stopped
                if (!playlistIsPlaying || !isCurrentItem) {
                  // Example: the cache records item A as PLAYING, but the service now plays item B
                  // of this playlist; isCurrentItem is false for A, so A is set to STOPPED.
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }

            // Mirror the audio service state of the current item
            if (playlistIsPlaying && isCurrentItem) {
              // Playing maps to STREAMING or PLAYING depending on isStreaming, and a pause maps to
              // PAUSED; any other service state skips the write and the changed flag through
              // continue. This step runs whether or not hasItem was true above.
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                }
                else {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                }
              }
              else if (activity.audioService.isPaused()) {
                activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
              }
              else continue;
              // Reached only after one of the three state writes above.
              changed = true;
            }
          }
        }
        else {
          // No audio service, so there is no current item; only check the cached files.
          int size = activity.playlist.size();
          // Same file reconciliation as the branch above, but with no playback mirroring, no
          // download starts and no reset of PLAYING or STREAMING entries.
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) continue;
            String uri = item.uri;
            if (activity.cacheService.hasItem(uri)) {
              CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
              if (cacheItem.flagged) {
                boolean cached = keepCached && activity.isCachedFile(cacheItem.fileName);
                // A flagged item whose file is still present needs no write, so the loop moves on
                // without setting changed.
                if (cached) continue;
                activity.cacheService.setItemFlag(uri, false);
              }
              else {
                // Unflagged items in any state other than DOWNLOADED are left as they are.
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                boolean cached = keepCached && activity.isCachedFile(cacheItem.fileName);
                if (cached) {
                  // Downloaded file still exists, so just mark it as flagged in the CacheService
                  activity.cacheService.setItemFlag(uri, true);
                }
                else {
                  activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                }
              }
              // Reached after the flag was cleared or a DOWNLOADED entry was resolved; the
              // continue statements above skip it in every other case.
              changed = true;
            }
          }
        }
      }

      // Autoboxed to Boolean; onPostExecute casts it back.
      return changed;
    }

    @Override
    protected final void onCancelled() {
      // Do nothing
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground returns a boxed boolean on every path, so this cast does not see null.
      Boolean changed = (Boolean)result;

      // Only a run that wrote something and was not cancelled redraws the whole list with
      // notifyDataSetChanged.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
    }
  }

  private static boolean enabledByDefault = true;

  /**
   * Shared by all instances; isParentReachable passes it this activity and the string "material".
   */
  private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();

  /**
   * -1 until onCreate reads the app name id from AppInfo; used to name the station in share
   * text.
   */
  int appNameId = -1;
  /**
   * Holds the ringtone menu code (1 ringtone, 2 notification, 3 alarm) across the permission
   * dialogs and the system settings screen, and is also used as the storage permission request
   * code; -1 means nothing is pending.
   */
  private int pendingRingtoneType = -1; // pending ringtone type (used to request permission)
  /**
   * Track index the pending ringtone action applies to; it is reset to -1 together with
   * pendingRingtoneType when the request is refused, cancelled or carried out.
   */
  private int pendingTrackIndex = -1; // pending track index (used to request permission)
  private PlayerType streamingMode = PlayerType.STREAM;
  /**
   * Last text given to setTrackTitle; it is saved and restored across recreation and compared with
   * the no_track string to decide whether a title may be overwritten or blanked.
   */
  private String statusText; // the track title status text
  private Toast toast = null; // preallocated toast, so repeated calls don't make a new one each time

  /**
   * Both colors start with the same fixed value until applyThemeColors replaces them from the
   * toolbar theme or a swatch.
   */
  private int primaryColor = -536870913;   // the primary UI color, based on current theme
  private int secondaryColor = -536870913; // a secondary color used for the shuffle and repeat indicators
  /**
   * Only set in onToolbarSwatchReady, and only when the default color passed there is not -1.
   */
  private int toolbarColor;                // the color of the Toolbar, used for the music controls

  private boolean serviceBound = false; // True if bound to the audio service, or false otherwise.
  /**
   * onStart binds only when both flags are false, so a bind already in flight is not started
   * twice; onStop clears both.
   */
  private boolean serviceBinding = false; // True when initially binding the audio service, and false otherwise.

  /**
   * True from cacheConnection's onServiceConnected until onStop or a disconnect; onStart binds the
   * cache service again only while it is false.
   */
  private boolean cacheBound;

  // UI components
  protected RecyclerView recyclerView;
  /**
   * Also used to save and restore the first fully visible row across pauses.
   */
  protected LinearLayoutManager layoutManager;

  // Features.
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareContextEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Toggled on every blink; the next tick shows the time view when it is true and hides it when it
   * is false.
   */
  private boolean blinkVisible = false;

  /**
   * Created during construction of the activity, so runnables posted from the metadata callbacks
   * run on the activity's main thread where dialogs can be shown and removed.
   */
  private final Handler handler = new Handler();
  /**
   * Recorded in onCreate from the default display; -1 until then.
   */
  private int rotation = -1;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, or -1; it is consumed once by
   * refreshPlaylistView or onServiceConnected, whichever runs with both a playlist and a service.
   */
  private int autoPlayTrack = -1;
  /**
   * True on a fresh launch that did not come from the notification; it asks for track 0 to play
   * once the playlist and service are both ready.
   */
  private boolean autoPlayPending;
  /**
   * Set while an instance is retained for a configuration change and cleared in onPause.
   */
  private boolean retainingInstance;
  /**
   * True when the playlist is expandable; it keeps the refresh item in the options menu.
   */
  private boolean refreshNeeded;
  /**
   * Remembers a refresh animation requested before the menu existed; onCreateOptionsMenu starts it
   * once refreshItem has been found.
   */
  private boolean progressWhenReady;
  /**
   * Whether the track resources need expanding by the playlist manager; it decides loading in
   * onCreate, reloading in onRestart and saving in onStop.
   */
  private boolean playlistExpandable;
  /**
   * The refresh menu item, or null when the menu has not been built or has no refresh entry.
   */
  private MenuItem refreshItem;
  /**
   * A new task is started for each cache service connection and cancelled in onStop.
   */
  private CacheSyncTask cacheTask;
  private CacheController loadingTask;

  /**
   * The playlist on screen; onServiceConnected may replace it with the service's own object when
   * both describe the same playlist, so changes made here then reach the service too.
   */
  private Playlist playlist;
  /**
   * Set from the local binder in onServiceConnected and nulled in onDestroy; most callers check it
   * for null before use.
   */
  private AudioService audioService;
  /**
   * Set from the local binder when the cache service connects; the context menu and sync task
   * check it for null and fall back to intents when it is absent.
   */
  private AudioCacheService cacheService;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * All three receivers go through this in-process broadcast manager; they are registered in
   * onStart and removed in onStop.
   */
  private LocalBroadcastManager localBroadcastManager;

  // UI components
  private SeekBar seekBar;
  /**
   * These views are looked up on first use and cached; onStop clears titleView and seekBar so the
   * next start looks them up again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Audio track info dialog
  boolean showingTrackInfo;
  /**
   * Inflated by onCreateDialog for the track info dialog and filled in by onPrepareDialog.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the info dialog, saved in onSaveInstanceState and reapplied by a posted
   * runnable in onPrepareDialog.
   */
  int trackInfoScrollY;
  /**
   * These fields feed the track info dialog and are saved in onSaveInstanceState so the dialog can
   * be rebuilt after recreation.
   */
  String trackTitle;
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;
  // Audio track metadata related
  AudioItem pendingItem;
  /**
   * The running metadata fetch, kept so that cancelling the progress dialog or destroying the
   * activity can cancel it; pendingItem is the item that fetch is for.
   */
  TrackInfoTask metadataTask;
  /**
   * Compared by isNewBadHtml: a live stream whose uri equals this value skips the metadata loader
   * and goes to the fallback. It is saved and restored across recreation.
   */
  volatile String lastBadHtml;

  // Blinks the current time when paused
  private Blinker blinker = new Blinker(new Runnable() {
    // Each call flips the time view between visible and invisible; the Blinker decides when it is
    // called. Example: with blinkVisible false the view is hidden and the flag becomes true, so
    // the next call shows it again.
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkVisible) currentTimeView.setVisibility(View.VISIBLE);
        else currentTimeView.setVisibility(View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Builds share text for an item: the title followed by whichever of artist, album and year are
   * present in parentheses, then the uri when the item has a url; an item without a title uses its
   * uri alone. Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
   * with album "B" it gives "Song (A, B, 1999)". The result is always wrapped in the listening_to
   * string, including for a null item.
   */
  private String nowPlayingText(AudioItem item) {
    String nowPlayingText = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;

        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) title += ", " + album;
            if (haveYear) title += ", " + year;
          }
          else if (haveAlbum) {
            title += album;
            if (haveYear) title += ", " + year;
          }
          else if (haveYear) title += year;
          title += ")";
        }
        // The title is non-empty at this point, so the space before the uri is always added.
        if (item.hasUrl()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
        nowPlayingText = title;
      }
      else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) nowPlayingText = uri;
      }
    }

    nowPlayingText = getString(R.string.listening_to, nowPlayingText);

    return nowPlayingText;
  }

  /**
   * Lowercases the fixed word and appends "_event", giving "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Displays the passed message in a Toast message, with a short duration.
   *
   * @param message the message text to display
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is built once with empty text and reused for later messages; null or empty
      // messages never create it.
      if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A swatch of -1 means none was given: the primary color is then read from the toolbar theme,
   * and if that theme attribute does not resolve, the previous primaryColor is kept. The play,
   * pause, previous and next buttons, the title and both time labels get the primary color.
   */
  private void applyThemeColors(int swatch) {
    // Use the passed swatch color, or get the theme default color if no swatch was passed in.
    if (swatch == -1) {
      int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resid != 0) {
        primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, resid));
      }
    }
    else primaryColor = swatch; // use the color passed in from swatch listener

    // The secondary color defaults to the primary
    secondaryColor = primaryColor;
    {
      // secondaryColor keeps the primary value when the theme attribute does not resolve;
      // otherwise getInactiveColor derives it from the theme and the primary color.
      int resid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if (resid != 0) {
        secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, resid), primaryColor);
      }
    }

    // Music controls get the primary color
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) textView.setTextColor(primaryColor);

    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) textView.setTextColor(primaryColor);

    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

    // Shuffle and repeat indicator icons get the secondary color
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    // These tints are later replaced by updateShuffleIndicator and updateRepeatIndicator, which
    // pick primary or secondary according to the mode.
    if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) textView.setTextColor(primaryColor);
  }

  /**
   * Refreshes the seek bar and time once, then reposts itself one second later only while the
   * service reports playing, so it stops by itself after a pause or stop. A position of -1 goes to
   * setProgress as it is, with the time shown as 0:00.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Runs from seekBar.postDelayed; with no bound service it ends without rescheduling.
      if (audioService == null) return;

      if (seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        // Continue updating position only if player is still active
        if (audioService.isPlaying()) seekBar.postDelayed(this, 1000);
      }
    }
  };

  /**
   * Looks the view up on first use and keeps it; if the view cannot be found the call does
   * nothing.
   */
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) currentTimeView.setText(text);
  }

  /**
   * Same lazy lookup as setCurrentTime, for the total duration label.
   */
  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) totalTimeView.setText(text);
  }

  /**
   * statusText is updated even when the view cannot be found, so the text is still saved in
   * onSaveInstanceState.
   */
  private void setTrackTitle(String text) {
    statusText = text;

    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) titleView.setText(text);
  }

  /**
   * Called on prepare, play and stop so the time stays visible; without a cached currentTimeView
   * the blinker is not stopped here.
   */
  private void showCurrentTime() {
    // Stop blinking
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * False without a bound cache service or for a null or empty path; otherwise whether the cached
   * file exists.
   */
  private boolean isCachedFile(String path) {
    return cacheService != null && path != null && path.length() > 0 && new File(path).exists();
  }

  /**
   * Sets the current shuffle mode of the playlist, AudioService, and the shuffle indicator.
   *
   * @param shuffleMode a Playlist.ShuffleMode setting for sequential/shuffle mode
   * @param message an optional message to display, or null to suppress any messages
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      // Shuffle reorders the list at once; switching to sequential only changes the mode field
      // here.
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
    }

    // The service may hold a different playlist object; its mode is set either way so playback
    // follows the new setting.
    Playlist serviceCurrentPlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (serviceCurrentPlaylist != null) {
      serviceCurrentPlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Don't shuffle the service playlist again if it is the one that was just shuffled
        if (playlist == null || !serviceCurrentPlaylist.hasSameOrder(playlist)) serviceCurrentPlaylist.shuffle();
      }
    }

    // Update the shuffle indicator
    updateShuffleIndicator(shuffleMode);

    // Save the setting to app shared preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum name; getEffectiveShuffleMode reads the same key, so the toggle in
        // onClick flips from the stored value.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    // Display an optional message
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * SHUFFLE only tints the current icon with primaryColor without reloading the drawable;
   * SEQUENTIAL and any other value reload the shuffle icon and tint it with secondaryColor.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator == null) return;

    switch (shuffleMode) {
      case SHUFFLE:
        // Shuffle is on, so use the primary color
        shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case SEQUENTIAL:
      default:
        // Shuffle is off
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Sets the current repeat mode of the playlist, AudioService, and the repeat indicator.
   * The SharedPreferences repeat setting is also updated.
   *
   * @param repeatMode a Playlist.RepeatMode setting for OFF, ONE_TRACK, or ALL_TRACKS mode
   * @param message an optional message to display, or null to suppress any messages
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // Update the repeat mode of the AudioService if it is active
    if (audioService != null) audioService.setRepeatMode(repeatMode);

    if (playlist != null) playlist.repeatMode = repeatMode;

    // Update the repeat indicator
    updateRepeatIndicator(repeatMode);

    // Save the setting to app shared preferences
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // Stored as the enum name under REPEAT_MODE; getSavedRepeatMode parses it back with
        // valueOf.
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Display an optional message
    if (message != null && message.length() > 0) showToast(message);
  }

  /**
   * OFF and any unlisted mode show the plain repeat icon in the secondary color, ALL_TRACKS shows
   * that icon in the primary color, and ONE_TRACK shows the repeat-one icon in the primary color.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator == null) return;

    switch (repeatMode) {
      default:
      case OFF:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        // Show the repeat one icon in primary color if repeat is on for current track
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;
    }
  }

  /**
   * Plays the audio item that is at a given track index of the current playlist. Also sets
   * the playlist index of the new audio track.
   *
   * @param trackIndex the index of the track to play
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) playlist.setCurrentIndex(trackIndex);

    // recyclerView is used without a null check, so this must only run after onCreate has set it.
    // The item comes from the adapter; with a null item or no service nothing is started, although
    // the playlist's current index has already moved.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      // The service receives this activity's playlist before the play intent, so the TRACK_INDEX
      // extra refers to that playlist.
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoResume(false);
      // Playback is requested with the service's own play action through startService, so the
      // service is started as well as bound.
      Intent intent = new Intent(audioService.getPlayAction(), null, Audio587996.this, audioService.getClass());
      intent.putExtra("com.dornevel.extra.TRACK_INDEX", trackIndex);
      startService(intent);

      // Dropping the cached title view makes updateSeekBar treat the title as unset and fill it
      // with the service's now playing text.
      titleView = null;

      // Bind to the audio service if not already bound
      if (!serviceBound) {
        // When not yet bound, the same intent is used to bind; onServiceConnected calls
        // updateSeekBar, so returning here avoids a second refresh.
        serviceBinding = true;
        bindService(intent, audioConnection, BIND_AUTO_CREATE);
        return;
      }

      updateSeekBar();
    }
  }

  /**
   * ringtoneType here is the menu code 1, 2 or 3 (ringtone, notification, alarm) and is mapped to
   * a RingtoneManager type before setTrackAsSound. Without storage permission the code doubles as
   * the permission request code, so onRequestPermissionsResult can tell the sound type apart; the
   * pending values are left set for that callback.
   */
  private void playRingtoneWithPermission(int ringtoneType, int contextMenuTrackIndex) {
    // Check for write storage permission
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = contextMenuTrackIndex;
    int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, the user confirms first: yes requests the
      // permission, while no or cancel drops the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case Dialog.BUTTON_POSITIVE: {
                  // Uses the stored pendingRingtoneType, which was set to this call's ringtoneType
                  // above.
                  ActivityCompat.requestPermissions(Audio587996.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                  break;
                }
                default:
                case Dialog.BUTTON_NEGATIVE: {
                  pendingRingtoneType = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingRingtoneType = -1;
              pendingTrackIndex = -1;
            }
          });
        return;
      }

      // No rationale is needed, so the permission is requested at once; the result arrives in
      // onRequestPermissionsResult with requestCode equal to ringtoneType.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
      return;
    }

    // We already have WRITE_EXTERNAL_STORAGE permission
    switch (ringtoneType) {
      // An unknown code does nothing but still clears the pending state below.
      default:
        break;
      case 1: {
        setTrackAsSound(contextMenuTrackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case 2: {
        setTrackAsSound(contextMenuTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case 3: {
        setTrackAsSound(contextMenuTrackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
    }

    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Before API 23 there is no per-app write-settings grant, so the check passes.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Records the request, then asks the user to grant write-settings permission on the system
   * screen for this package; onActivityResult resumes the ringtone flow if the grant was made.
   */
  private void requestWriteSettingsPermission(int ringtoneType, int contextMenuTrackIndex) {
    pendingRingtoneType = ringtoneType;
    pendingTrackIndex = contextMenuTrackIndex;

    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE: {
                // Have the user set write settings permission for this app
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.dornevel"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                break;
              }
              default:
              case Dialog.BUTTON_NEGATIVE: {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * A missing TelephonyManager counts as available; only a device reporting PHONE_TYPE_NONE is
   * treated as having no telephony.
   */
  private boolean isTelephonyAvailable() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * True for a non-null uri that differs from lastBadHtml; when lastBadHtml is null, any non-null
   * uri counts as new.
   */
  private boolean isNewBadHtml(String uri) {
    return uri != null && !uri.equals(lastBadHtml);
  }

  /**
   * ringtoneType here is a RingtoneManager type. Checks run in order: external storage mounted, a
   * playlist present, a valid index with an item, not a live stream, and telephony for ringtones
   * only; each failure shows a long toast and stops. Otherwise the item, the playlist folder and
   * the type are sent to SetRingtoneService.
   */
  private void setTrackAsSound(int contextMenuTrackIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(contextMenuTrackIndex) ? playlist.getItem(contextMenuTrackIndex) : null;

        if (item != null) {
          // Live streams cannot be used as a sound
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          // Check for telephony
          if (!isTelephonyAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }

          // Run the SetRingtoneService to set the audio item as a sound
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.dornevel.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.dornevel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.dornevel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
   * Callers pass the type already given to setTrackAsSound.
   */
  private String getSoundTypeLabel(int ringtoneType) {
    int stringId;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        stringId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        stringId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        stringId = R.string.alarm_sound;
        break;
      }
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(stringId);
  }

  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.dornevel.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Returns null only when getSharedPreferences returns null; a missing key yields SEQUENTIAL, and
   * valueOf throws for a stored name that matches no enum constant.
   */
  private Playlist.ShuffleMode getSavedShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(text);
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    Playlist.RepeatMode repeatMode = null;

    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(text);
    }

    return repeatMode;
  }

  /**
   * The saved value is normally present or defaulted, so the playlist and service values below are
   * only used when getPrefs returns null.
   */
  private Playlist.ShuffleMode getEffectiveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

    if (shuffleMode == null) {
      // preferences object is not available
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode; // use current playlist setting
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode(); // use current audio service setting
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // everything is null, so just use the sequential setting
      }
    }

    return shuffleMode;
  }

  private Playlist.RepeatMode getEffectiveRepeatMode() {
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

    if (repeatMode == null) {
      // preferences object is not available
      if (playlist != null) {
        repeatMode = playlist.repeatMode; // use current playlist setting
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode(); // use current audio service setting
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF; // everything is null, so just use the OFF setting
      }
    }

    return repeatMode;
  }

  private void restoreListPosition() {
    // Reads the activity's own preferences file, not getPrefs.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      // Defaults to row 0 when nothing has been saved.
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null) layoutManager.scrollToPosition(index);
    }
  }

  /**
   * Writes the first fully visible row, or 0 when no row is fully visible, together with the
   * playlist's player state and current index; without a layout manager nothing is written. Only
   * listIndex is read back, by restoreListPosition.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) index = 0;
      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          // Save current track list index
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON file, accepting one no older than
   * maxAgeMillis. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
   * PlaylistManagerReceiver.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.dornevel.Audio587996.PlaylistManager.action.LOAD", null, this, Audio587996_PlaylistManager.class);
    intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio587996_playlist.json");
    intent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Called with the fetched stream info for a live stream; it clears the pending fetch and, on the
   * handler's thread, replaces the progress dialog with the track info dialog. With real info the
   * title gains the stream subtitle and the info block lists online state, listeners and bitrate;
   * artist, album and year are always cleared.
   */
  void showTrackInfo(final AudioItem item, final StreamInfo info) {
    metadataTask = null;
    pendingItem = null;

    if (handler != null) handler.post(new Runnable() {
      @Override
      public void run() {
        removeDialog(DIALOG_GETTING_TRACK_INFO);

        String trackInfo = "";

        // StreamInfo.empty() is compared by reference, so a null info or that returned object
        // means no stream info.
        if (info != null && info != StreamInfo.empty()) {
          String crlf = System.getProperty("line.separator");
          String metadata;
          // Example: title "Radio" with subtitle "Live now" gives "Radio", a blank line, then
          // "Live now"; an empty subtitle leaves the title as "Radio".
          boolean hasShoutcast = info.getSubtitle().length() > 0;
          trackTitle = hasShoutcast ? item.title + crlf + crlf + info.getSubtitle() : item.title;
          // A status of 0 reads as offline, any other value as online.
          metadata = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
            getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + crlf +
            getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + crlf +
            getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + crlf +
            getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
          trackInfo = metadata;
        }
        else {
          // No StreamInfo found, so just use the AudioItem
          trackTitle = item.title;
        }

        trackShoutcast = trackInfo;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
        // A newly shown dialog starts scrolled to the top.
        trackInfoScrollY = 0;
        showingTrackInfo = true;
        showDialog(DIALOG_TRACK_INFO);
        isNewBadHtml(item.uri);
      }
    });
  }

  /**
   * Hands newPlaylist to the service while keeping the service on the track it is playing. If the
   * service holds a playlist that differs from the current one, this only continues when that
   * playlist is the same playlist as newPlaylist, and then moves newPlaylist's current index to
   * the service's track. The service's playback state is copied into newPlaylist, which then
   * becomes the service playlist.
   */
  private void updatePlaylistFromService(Playlist newPlaylist) {
    // Hand the new playlist to the audio service, carrying over the track it is currently playing
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // Callers assign playlist = newPlaylist before calling, so this compares the service
        // playlist with the new one.
        if (!servicePlaylist.isEqualTo(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;

          int index = servicePlaylist.getCurrentIndex();
          // Example: the service index is 3 but the service's current item now sits at index 5 of
          // the new list; areSame fails, indexOf finds 5, and the current index becomes 5. If
          // neither indexOf nor indexOfUri finds it, index stays -1 and the current index is left
          // unchanged.
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
            if (serviceCurrentItem != null) {
              index = newPlaylist.indexOf(serviceCurrentItem);
              if (index == -1) index = newPlaylist.indexOfUri(serviceCurrentItem.uri);
            }
            else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
        }
        // Copied even when the playlists were equal and no index was adjusted.
        newPlaylist.playerState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 0;
    }
  }

  /**
   * Yes and No share one click listener, which tells them apart by its which argument; dismissing
   * with back goes to cancelListener.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.yes, clickListener)
        .setNegativeButton(android.R.string.no, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * True when a service is bound and its playlist is the same playlist as the one on screen,
   * whatever the playback state; most control paths are gated on this.
   */
  private boolean isPlaylistPlaying() {
    return audioService != null &&
        playlist != null &&
        playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Looks the seek bar up on each call. When the service plays this playlist, it syncs the bar to
   * the service (enabled, maximum, position, both times, the title if unset, a new seek listener
   * and the one-second updater). Otherwise it disables the bar, zeroes the times, shows no_track
   * and redraws the list. The play and pause buttons are updated last.
   */
  private void updateSeekBar() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      boolean playing = false;

      if (audioService != null && isPlaylistPlaying()) {
        seekBar.setEnabled(true);

        if (audioService.hasTrack()) {
          seekBar.setMax(audioService.getDuration());

          // The title is only replaced when it was never set, was cleared, or reads no_track, so
          // an error message or a broadcast title stays.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          // A duration of -1 is shown as 0:00.
          String durationText = duration != -1 ? TimeFormatter.format(duration) : "0:00";
          setTotalTime(durationText);

          // Continue updating position only if player is still active
          if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
          seekBar.setProgress(0);
        }

        // A fresh listener is set on every call; only changes made by the user seek, and only
        // while the service plays this playlist.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser) {
              if (audioService != null) {
                if (isPlaylistPlaying()) audioService.seekTo(progress);
                // The time label follows the drag even when the service is playing another
                // playlist.
                setCurrentTime(TimeFormatter.format(progress));
              }
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar seekBar) {
            // Do nothing
          }

          @Override
          public void onStopTrackingTouch(SeekBar seekBar) {
            // Do nothing
          }
        });

        playing = audioService.isPlaying();
      }
      else {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        showCurrentTime();

        // recyclerView is used without a check here, so updateSeekBar must not run before
        // onCreate.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }

      updatePlayPauseButtons(playing);
    }
  }

  /**
   * Exactly one of the two buttons ends up visible. Example: play true while the service is
   * playing another playlist becomes false, so the play button shows and pause is hidden.
   */
  private void updatePlayPauseButtons(boolean play) {
    // Only show the Pause button if the playlist is currently playing, and only show
    // the Play button if the playlist is not currently playing.
    play = play && isPlaylistPlaying();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    // Show the play button
    if (playButton != null) {
      if (play) playButton.setVisibility(View.GONE);
      else playButton.setVisibility(View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    // Show the pause button
    if (pauseButton != null) {
      if (!play) pauseButton.setVisibility(View.GONE);
      else pauseButton.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Connection for the audio service; bound from onStart and playTrack and unbound in onStop.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    // On connect: takes the service from the local binder, refreshes the controls, starts blinking
    // if paused on this playlist, then reconciles the playlists, runs any pending auto-play and
    // refreshes the shuffle and repeat indicators from the effective modes.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder is cast to LocalBinder; the reference it holds may yield null, which later
      // steps check through audioService.
      audioService = (AudioService) ((LocalBinder)service).service.get();
      serviceBound = true;
      updateSeekBar();
      if (audioService != null && isPlaylistPlaying()) {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
          // Start blinking the current time while paused
          if (blinker != null) blinker.start();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // A non-empty service playlist for a different playlist is left alone, so the service
        // keeps playing it; an empty or missing one is replaced with this activity's playlist.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // If the playlists match, then use the service playlist
          if (playlist.isSamePlaylist(servicePlaylist)) {
            // Adopting the service's object means the list and the service share one playlist
            // instance from here on.
            playlist = servicePlaylist;
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          // Copy the playlist to the audio service
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoResume(false);
        }

        // Once bound, pending auto-play runs here, an explicit track before track 0. Each request
        // is consumed so it plays once. As in refreshPlaylistView, playback starts only if the
        // service is stopped, or is paused on a different playlist.
        boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
        // Example: AutoPlayTrack 4 with the service stopped plays track 4 and also clears
        // autoPlayPending, so track 0 does not follow.
        if (autoPlayTrack >= 0) {
          if (mayAutoPlay) playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (mayAutoPlay) playTrack(0);
          autoPlayPending = false;
        }
      }

      // Set shuffle and repeat states
      updateShuffleIndicator(getEffectiveShuffleMode());
      updateRepeatIndicator(getEffectiveRepeatMode());
    }

    // Only the bound flag drops; audioService keeps its last value.
    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Each connection starts a new sync task; the activity is assigned before execute because
    // doInBackground reads it straight away.
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((LocalBinder)binder).service.get();
      cacheBound = true;
      cacheService.setCacheFile("audio_cache.dat");
      cacheService.deleteCacheFile("Audio587996_cache.dat");
      cacheTask = new CacheSyncTask();
      cacheTask.activity = Audio587996.this;
      cacheTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      loadingTask = null;
    }
  };

  /**
   * Acts only while the service plays this activity's playlist. STATE_CHANGED updates the controls
   * per state and redraws the list, POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED
   * sets the title, and ERROR shows its message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore any events if the audio service is not using the playlist that this activity is
      // currently displaying.
      if (!isPlaylistPlaying()) return;

      if ("com.dornevel.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.dornevel.extra.STATE");
        intent.getIntExtra("com.dornevel.extra.PLAYER_TYPE", 0);
        // valueOf throws for a null or unknown state extra.
        switch (AudioService.PlaybackState.valueOf(state)) {
          default:
            break;
          // Shows the pause button and a reset time while a track is being prepared.
          case Preparing: {
            if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
            updatePlayPauseButtons(true);
            showCurrentTime();

            // Reset progress bar and show current time
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            break;
          }
          // The seek bar may have been cleared in onStop, so it is looked up again before being
          // reset.
          case Stopped: {
            if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
            if (seekBar != null) seekBar.setProgress(0);
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            showCurrentTime();
            // Blank the title, but don't blank "no track"
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          // updateSeekBar also restarts the one-second position updater.
          case Playing: {
            updateSeekBar();
            updatePlayPauseButtons(true);
            showCurrentTime();
            break;
          }
          // Paused is the only state that starts the blinker; Preparing, Stopped and Playing stop
          // it through showCurrentTime.
          case Paused: {
            updatePlayPauseButtons(false);

            // Start blinking the current time while paused
            if (blinker != null) blinker.start();
            break;
          }
        }

        // Redraws after every state change so the row icons follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.dornevel.broadcast.POSITION_CHANGED".equals(action)) {
        // Positions are ignored until updateSeekBar has found the seek bar.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.dornevel.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.dornevel.extra.NOW_PLAYING_TEXT");
        // Example: the service is stopped, the title reads "Song" and the text "Next" arrives; the
        // title becomes empty. Had the title read no_track, "Next" would be shown. Empty incoming
        // text always becomes no_track.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        }
        else {
          // Blank out the text if the audio player is stopped, but don't blank "no track"
          if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlaying = "";
            }
          }
        }
        setTrackTitle(nowPlaying);
      }
      else if ("com.dornevel.broadcast.TRACK_CHANGED".equals(action)) {
        // Ignore event
      }
      else if ("com.dornevel.broadcast.ERROR".equals(action)) {
        // Show the error in the track title
        String message = intent.getStringExtra("com.dornevel.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dornevel.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.dornevel.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Handles manager results: LOADED and EXPANDED swap in the new playlist, keep the previous
   * repeat and shuffle modes, hand it to the service and refresh the list; NOT_LOADED falls back
   * to expanding from the resources; an expanding error stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.dornevel.Audio587996.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it tests the old playlist: the service gets the
        // new one when it had none or held the old one.
        boolean needsInit = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        // Read before the swap; when preferences are available they come from storage, and
        // otherwise the fallback reads the old playlist.
        Playlist.RepeatMode prevRepeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode prevShuffleMode = getEffectiveShuffleMode();
        Playlist newPlaylist = Audio587996_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = prevRepeatMode; // preserve repeat mode from previous playlist
          playlist.shuffleMode = prevShuffleMode; // preserve shuffle mode from previous playlist
          updatePlaylistFromService(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getEffectiveShuffleMode());
          updateRepeatIndicator(getEffectiveRepeatMode());
          // Only the loaded path saves here; expandPlaylist already asks the manager to save after
          // expanding.
          savePlaylist();

          // Runs after updatePlaylistFromService, which may have returned early without giving the
          // service this playlist.
          if (needsInit) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          updateSeekBar();

          if (audioService != null && isPlaylistPlaying()) {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
              // Start blinking the current time while paused
              if (blinker != null) blinker.start();
            }
          }
        }
      }
      else if ("com.dornevel.Audio587996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be used, so the track resources are expanded instead.
        expandPlaylist();
      }
      else if ("com.dornevel.Audio587996.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean needsInit = audioService != null && (audioService.getPlaylist() == null ||
            audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode prevRepeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode prevShuffleMode = getEffectiveShuffleMode();
        Playlist newPlaylist = Audio587996_PlaylistManager.getCurrentPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = prevRepeatMode; // preserve repeat mode from previous playlist
          playlist.shuffleMode = prevShuffleMode; // preserve shuffle mode from previous playlist
          updatePlaylistFromService(playlist);
          refreshPlaylistView();
          updateShuffleIndicator(getEffectiveShuffleMode());
          updateRepeatIndicator(getEffectiveRepeatMode());

          if (needsInit) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }

        // The animation stops whether or not a playlist was delivered.
        stopRefreshAnimation();
      }
      else if ("com.dornevel.Audio587996.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Ignore
      }
      else if ("com.dornevel.Audio587996.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local statusText shadows the field, so the on-screen title is not touched.
        String statusText = intent.getStringExtra("com.dornevel.PlaylistManager.extra.STATUS");

        if (statusText != null) {
          // valueOf throws for a status name that matches no PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);

          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Publishes the current playlist through the manager's static setter, then asks the manager
   * service to write it to the JSON file; the PLAYLIST_SAVED broadcast that may follow is ignored.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.dornevel.Audio587996.PlaylistManager.action.SAVE", null, this, Audio587996_PlaylistManager.class);
    intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio587996_playlist.json");
    Audio587996_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on the first call, with this activity as click listener and context-menu
   * creator, and afterwards hands the adapter the current playlist. It then scrolls to the saved
   * row and, when a service is bound, runs any pending auto-play.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio587996));
    }
    else {
      // Update the playlist in the RecyclerView adapter
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    // Restore the previous list position, if it exists
    restoreListPosition();

    // Play a pending auto-play track
    if (playlist != null && audioService != null) {
      // An explicit track is consumed whether or not it plays. Playback starts only if the service
      // is stopped, or is paused on a different playlist. Without a service, both requests stay
      // pending for onServiceConnected.
      if (autoPlayTrack >= 0) {
        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
      }
      else {
        // Example: a fresh launch with the service stopped has autoPlayPending set, so track 0
        // plays here once and the flag is cleared below; the explicit-track branch clears it as
        // well, so track 0 never follows an explicit track.
        if (!autoPlayPending) return;

        boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
          playTrack(0);
        }
      }

      autoPlayPending = false;
    }
  }

  /**
   * Seeds the manager with a playlist built without tracks but carrying the key, modes and owner
   * class, then asks it to fill that playlist from the four resource arrays and save it to the
   * JSON file. The refresh animation runs until EXPANDED or an expanding error arrives.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.dornevel.Audio587996.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio587996_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

    // The same key is used when onCreate builds the playlist from resources, so both paths
    // describe the same playlist.
    builder.key = "Audio587996/playlist_1026965_889520_587996";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getEffectiveShuffleMode();
    builder.repeatMode = getEffectiveRepeatMode();
    builder.ownerClassName = this.getClass().getName();
    Audio587996_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio587996_track_files);
    intent.putExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio587996_track_titles);
    intent.putExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio587996_track_descriptions);
    intent.putExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio587996_track_types);
    intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio587996_playlist.json");
    intent.putExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    startRefreshAnimation();
  }

  /**
   * With no menu yet, the request is kept in progressWhenReady and replayed by
   * onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    progressWhenReady = false;
  }

  final private static int DIALOG_GETTING_TRACK_INFO = 3;
  final private static int DIALOG_TRACK_INFO = 2;

  /**
   * Request code for the write-settings screen, kept apart from the 1 to 3 ringtone codes used for
   * the storage permission.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * On return from the write-settings screen, a granted permission retries the pending ringtone
   * action, which next checks the storage permission; a refusal drops the request.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS_PERMISSION: {
        if (canWriteSettings()) {
          if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
            playRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
          }
        }
        else {
          pendingRingtoneType = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Dispatches taps on the music controls and indicators by view id.
   */
  @Override
  public void onClick(View v) {
    if (v == null) return;

    switch (v.getId()) {
      // The service is given this playlist before playing, so play also switches it over from
      // another playlist; with no playlist the index is 0.
      case R.id.play: {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, Audio587996.this, audioService.getClass());
          int index = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("com.dornevel.extra.TRACK_INDEX", index);
          intent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }
      case R.id.pause: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, Audio587996.this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio587996.this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      // When the service plays this playlist the service moves to the previous track; otherwise
      // only the list's own current index moves and the rows are redrawn.
      case R.id.prev: {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, Audio587996.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.next: {
        if (isPlaylistPlaying()) {
          Intent intent = new Intent(audioService.getNextAction(), null, Audio587996.this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceSource.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      // Toggles from the effective mode, so the stored preference decides the next state.
      case R.id.indicator_shuffle: {
        Playlist.ShuffleMode currentShuffleMode = getEffectiveShuffleMode();

        if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
      case R.id.indicator_repeat: {
        Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();

        switch (currentRepeatMode) {
          case OFF: {
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          }
          case ONE_TRACK: {
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          }
          case ALL_TRACKS: {
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
          default:
            break;
        }

      } break;
    }
  }

  /**
   * Negative indices are ignored; any other row starts playing immediately.
   */
  @Override
  public void onItemClicked(int index) {
    if (index < 0) return;

    // Play the selected track
    playTrack(index);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Wires up the controls, sets up the list, restores the dialog and status state, and reads the
   * auto-play extras. It then obtains the playlist: loaded or expanded by the manager when the
   * resources need expanding, or built directly from the resources otherwise. If the manager is
   * already busy, the result arrives later through the receiver registered in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio587996_activity_title);

    // Inflate music controls
    {
      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
        stub.setLayoutResource(R.layout.music_controls);
        // View.NO_ID keeps the inflated view's id from its own layout instead of one
        // set on the stub.
        stub.setInflatedId(View.NO_ID);
        // If inflation yields no view, the stub is hidden.
        if (stub.inflate() == null) {
          stub.setVisibility(View.GONE);
        }
      }

      if (playButton == null) {
        playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
        playButton.setOnClickListener(this);
      }
      if (pauseButton == null) {
        pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
        pauseButton.setOnClickListener(this);
      }
      ImageButton prev = (ImageButton) findViewById(R.id.prev);
      if (prev != null) prev.setOnClickListener(this);
      ImageButton next = (ImageButton) findViewById(R.id.next);
      if (next != null) next.setOnClickListener(this);
      ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
      ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
    }

    // The layout must contain this view; several methods use recyclerView without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // -1 marks the app name id as not yet read.
    if (appNameId == -1) {
      appNameId = AppInfo.getAppNameId(this);
    }

    // Restore the track info dialog state, status text, and menu status
    boolean gettingTrackInfo = false;
    // Reads back what onSaveInstanceState wrote under the same keys; a stored pendingItem means a
    // metadata fetch was in progress.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
      gettingTrackInfo = pendingItem != null;

      trackTitle = savedInstanceState.getString("TrackInfoTitle");
      trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackArtist = savedInstanceState.getString("TrackInfoArtist");
      trackYear = savedInstanceState.getString("TrackInfoYear");
      trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      // Restore the track title status text
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) setTrackTitle(statusText);

      // Restore progress spinner
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent activityIntent = getIntent();
    boolean fromNotification = false;
    if (activityIntent != null) {
      // -1 when the extra is absent, meaning no explicit track.
      autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
      fromNotification = activityIntent.getBooleanExtra("fromNotification", false);
    }

    // Play the first track, unless we restored a previous instance or came from the notification
    autoPlayPending = savedInstanceState == null && !fromNotification;

    // Avoids starting another load when the manager is already loading or expanding for this
    // activity.
    if (!Audio587996_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio587996_track_types, R.array.Audio587996_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;
        // Passes 0 instead of a day when the track info dialog is shown or being fetched.
        long maxAgeMillis = showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAgeMillis);
      }
      else {
        // Build the playlist from the track resources
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio587996/playlist_1026965_889520_587996";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Audio587996_track_files,
          R.array.Audio587996_track_titles, R.array.Audio587996_track_descriptions, R.array.Audio587996_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getEffectiveShuffleMode();
        resourceBuilder.repeatMode = getEffectiveRepeatMode();
        resourceBuilder.ownerClassName = this.getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else {
      // After recreation the restored flags are kept; on a first start they are computed from the
      // resources.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio587996_track_types, R.array.Audio587996_track_files);
        refreshNeeded = playlistExpandable;
      }

      // Resumes the spinner for an expansion that is still running.
      if (Audio587996_PlaylistManager.isExpanding(this)) startRefreshAnimation();
    }

    // Set the volume controls to be the audio music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load ads into the ad layout
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Save the display rotation
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) rotation = display.getRotation();

    // Set theme colors
    applyThemeColors(-1);
  }

  /**
   * A default color of -1 leaves the controls background as it is; the swatch color is passed to
   * applyThemeColors either way, where -1 falls back to the theme.
   */
  @Override
  protected void onToolbarSwatchReady(int defaultColor, int swatchColor) {
    // Set the music controls background color
    if (defaultColor != -1) {
      toolbarColor = defaultColor;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(swatchColor);
  }

  /**
   * Builds the two dialogs by id; OK and cancel on the info dialog both clear showingTrackInfo so
   * it is not shown again after recreation.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO: {
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.audio_context_menu_track_info)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // Cancelling the spinner cancels the fetch and removes the dialog, so the next showDialog
        // creates it again and onPrepareDialog starts a new fetch.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (metadataTask != null) {
              metadataTask.cancel(true);
              metadataTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });

        dialog = progressDialog;
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * For the info dialog, fills each section from the track fields and hides its heading, divider
   * and text when the field is empty. For the progress dialog, starts the fetch for pendingItem:
   * live streams use the stream metadata loader unless their uri equals lastBadHtml, assets are
   * opened from the APK with the playlist folder as prefix, and anything else is fetched by uri.
   * With no pending item the spinner is removed.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    if (id == DIALOG_TRACK_INFO) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleTextView;
        TextView artistTextView;
        TextView albumTextView;
        TextView yearTextView;
        TextView shoutcastTextView;
        TextView descriptionTextView;

        titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleTextView != null) {
          // An empty or null title shows the track_has_no_title string.
          String title = trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title);
          titleTextView.setText(title);
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
          if (artistTextView != null) {
            artistTextView.setText(trackArtist);
            artistTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) artistHeading.setVisibility(View.GONE);
          if (artistLine != null) artistLine.setVisibility(View.GONE);
          if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
          if (albumTextView != null) {
            albumTextView.setText(trackAlbum);
            albumTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) albumHeading.setVisibility(View.GONE);
          if (albumLine != null) albumLine.setVisibility(View.GONE);
          if (albumTextView != null) albumTextView.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
          if (yearTextView != null) {
            yearTextView.setText(trackYear);
            yearTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) yearHeading.setVisibility(View.GONE);
          if (yearLine != null) yearLine.setVisibility(View.GONE);
          if (yearTextView != null) yearTextView.setVisibility(View.GONE);
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackShoutcast != null && trackShoutcast.length() > 0) {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastTextView != null) {
            shoutcastTextView.setText(trackShoutcast);
            shoutcastTextView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
          if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionTextView != null) {
            descriptionTextView.setText(trackDescription);
            descriptionTextView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll happens after layout, once the text has been measured.
            if (scrollView != null) scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
        else {
          if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
          if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
        }
      }
    }
    else if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem item = pendingItem;

      if (item != null) {
        if (item.type.isLiveStream()) {
          // Example: a stream whose uri equals lastBadHtml goes straight to the fallback without
          // starting a MetadataLoader.
          if (isNewBadHtml(item.uri)) {
            MetadataLoader task = new MetadataLoader(new Audio587996_StreamTrackListener(this, item));
            metadataTask = task;
            task.execute(new String[] { item.uri });
            return;
          }

          if (handler != null) handler.post(new Audio587996_TrackInfoFallback(this, item));
          return;
        }

        // Assets and files report their artist, album and year.
        MetadataFetchTaskClient client = new Audio587996_TrackInfoResultListener(this, item);

        if (item.isAsset()) {
          AssetInfoLoader task = new AssetInfoLoader(client);
          metadataTask = task;
          try {
            String assetName = item.uri;
            // playlist is null until the manager delivers it, as when this dialog is restored.
            String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
            // Example: folder "audio" and uri "track.mp3" open "audio/track.mp3"; an empty or null
            // folder uses the uri as it is.
            if (folder != null && !"".equals(folder)) assetName = folder + "/" + assetName;
            task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetName) });
          }
          catch (IOException e) {
            // If the asset cannot be opened, the fetch is dropped, the progress dialog removed and
            // the failure told.
            e.printStackTrace();
            metadataTask = null;
            pendingItem = null;
            if (handler != null) handler.post(new Audio587996_TrackInfoErrorToast(this));
          }
          return;
        }

        MetadataFetchTask task = new MetadataFetchTask(client);
        metadataTask = task;
        task.execute(new String[]{item.uri});
        return;
      }

      // With nothing to fetch, the spinner is removed on the next turn of the handler.
      if (handler != null) handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
      });
    }
  }

  /**
   * Share is pinned as an action when enabled and removed otherwise; the refresh item is kept only
   * when refreshNeeded is set, and a stored spinner request starts once the item exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);

    // Add share feature if enabled
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Show the generic share icon
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) startRefreshAnimation();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any metadata fetch so its callback does not run against a destroyed activity.
   */
  @Override
  public void onDestroy() {
    if (metadataTask != null) {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    pendingItem = null;
    audioService = null;
    // The blinker posts to the main thread until stopped, holding this activity.
    if (blinker != null) blinker.stop();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false; // by default the menu item is not handled

    switch (item.getItemId()) {
      // Saves the scroll row before expanding again so refreshPlaylistView can restore it.
      case R.id.refresh: {
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;
        break;
      }
      // Prefers the service's now playing text plus the current item's url, then the list's
      // current item, and finally a message naming the app. Example: a now playing text equal to
      // no_track adds no listening text, leaving only the url or the fallback.
      case R.id.share: {
        String message = "";
        AudioItem currentItem;

        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.hasUrl()) {
            if (message.length() > 0) message += " ";
            message += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = nowPlayingText(playlist.getCurrentItem());
        }
        if (message.length() == 0) message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);

        startActivity(intent);

        handled = true;
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, Audio587996.this, audioService.getClass());
          startService(intent);
        }

        handled = true;
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      // Repeat items count as handled only with a playlist; otherwise the superclass receives
      // them.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Each entry carries the action in its group id and the track index in its item id;
   * onContextItemSelected decodes both.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int menuPosition) {
    // Set the context menu header title and menu items; the item id holds the track index
    if (playlist != null && playlist.isValidIndex(menuPosition)) {
      AudioItem item = playlist.getItem(menuPosition);

      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
      }
      else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if (ringtoneEnabled && isTelephonyAvailable()) {
        contextMenu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
      }

      if (notificationEnabled) {
        contextMenu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
      }

      if (alarmEnabled) {
        contextMenu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
      }

      if (shareContextEnabled) {
        contextMenu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
      }

      // Groups 11 to 19: download, cancel and delete for remote files, and play, pause, stop and
      // restart for the track that the service plays.
      if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
        // Entries follow the cache state: a flagged file offers delete, a queued or downloading
        // one offers cancel, and anything else offers download-and-play and download.
        CacheItem cacheItem = cacheService != null && cacheService.hasItem(item.uri) ? cacheService.getCacheItem(item.uri) : null;
        if (cacheItem != null && cacheItem.flagged) {
          contextMenu.add(19, menuPosition, 0, R.string.audio_context_menu_delete_download);
        }
        else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
          contextMenu.add(13, menuPosition, 0, R.string.audio_context_menu_cancel_download);
        }
        else {
          contextMenu.add(11, menuPosition, 0, R.string.audio_context_menu_download_and_play);
          contextMenu.add(12, menuPosition, 0, R.string.audio_context_menu_download);
        }
      }
      // The service's current track of this playlist gets pause (only while playing), stop and
      // restart; any other track gets play, or play-download when the cache reports the file
      // saved.
      if (isPlaylistPlaying() && playlist.isCurrentIndex(menuPosition) && audioService.hasTrack()) {
        if (audioService.isPlaying()) contextMenu.add(16, menuPosition, 0, R.string.audio_context_menu_pause);
        contextMenu.add(17, menuPosition, 0, R.string.audio_context_menu_stop);
        contextMenu.add(18, menuPosition, 0, R.string.audio_context_menu_restart);
      }
      else {
        boolean downloaded = item != null && cacheService != null && cacheService.isSaved(item.uri);
        contextMenu.add(downloaded ? 15 : 14, menuPosition, 0, downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
      }
    }
  }

  /**
   * Item ids are track indices, so -1 marks an entry not built by onCreateItemContextMenu and goes
   * to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the track index, and the group id holds the selected action
    int groupId;
    int contextMenuTrackIndex = item.getItemId();

    if (contextMenuTrackIndex == -1) return super.onContextItemSelected(item);

    groupId = item.getGroupId();

    switch (groupId) {
      // Stores the item and shows the spinner; onPrepareDialog starts the fetch.
      case 6: {
        // Track info
        if (this.playlist != null) {
          AudioItem trackItem = this.playlist.getItem(contextMenuTrackIndex);
          if (trackItem != null) {
            pendingItem = trackItem;
            showDialog(DIALOG_GETTING_TRACK_INFO);
          }
        }
        break;
      }
      // Write-settings permission is checked first, then storage permission inside
      // playRingtoneWithPermission.
      case 1: {
        // Ringtone
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            playRingtoneWithPermission(1, contextMenuTrackIndex);
          }
          else {
            requestWriteSettingsPermission(1, contextMenuTrackIndex);
          }
        }
        break;
      }
      case 2: {
        // Notification sound
        if (notificationEnabled) {
          if (canWriteSettings()) {
            playRingtoneWithPermission(2, contextMenuTrackIndex);
          }
          else {
            requestWriteSettingsPermission(2, contextMenuTrackIndex);
          }
        }
        break;
      }
      case 3: {
        // Alarm sound
        if (alarmEnabled) {
          if (canWriteSettings()) {
            playRingtoneWithPermission(3, contextMenuTrackIndex);
          }
          else {
            requestWriteSettingsPermission(3, contextMenuTrackIndex);
          }
        }
        break;
      }
      case 4: {
        // Share the selected audio item
        if (shareContextEnabled) {
          Intent intent = null;
          String message;

          if (playlist != null) {
            AudioItem currentItem = playlist.getItem(contextMenuTrackIndex);
            if (currentItem != null) {
              message = nowPlayingText(currentItem);
              if (message.length() == 0) message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) startActivity(intent);
        }
        break;
      }
      // Builds a play intent for this track and playlist and wraps it in a PendingIntent handed to
      // the cache service with autoplay set; a second PendingIntent lets the service run the
      // playlist load.
      case 11: {
        // Download the selected track and play it when done
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(contextMenuTrackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Fresh request codes from IdGenerator keep these PendingIntents from matching and
            // replacing earlier ones with the same intent.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.dornevel.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.dornevel.extra.TRACK_INDEX", contextMenuTrackIndex);
            playIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.dornevel.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.dornevel.extra.PLAYLIST_MANAGER_PREFIX", Audio587996_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.dornevel.extra.TITLE", title);
            }
            Intent loadIntent = Audio587996_PlaylistManager.createLoadIntent(this, "Audio587996_playlist.json");
            playIntent.putExtra("com.dornevel.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoPlayIntent != null) {
              // With the cache service bound it is called directly; otherwise an explicit DOWNLOAD
              // intent starts it with the same uri and autoplay extras.
              if (cacheService != null) {
                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
              }
              else {
                Intent intent = new Intent("com.dornevel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.dornevel.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.dornevel.extra.AUTOPLAY", true);
                intent.putExtra("com.dornevel.extra.AUTOPLAY_INTENT", autoPlayIntent);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        // Download the selected track
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(contextMenuTrackIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            if (cacheService == null) {
              Intent intent = new Intent("com.dornevel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dornevel.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.dornevel.extra.AUTOPLAY", false);
              startService(intent);
            }
            else {
              cacheService.startDownload(audioItem.uri);
            }
          }
        }
        break;
      }
      case 13: {
        // Cancel the download of the selected track
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(contextMenuTrackIndex);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15: {
        // Play the selected track
        playTrack(contextMenuTrackIndex);
        getEventName();
        getActivityTitleForAnalytics();
        break;
      }
      // Pause, stop and restart act only when the service plays this playlist and the index is
      // playable.
      case 16: {
        // Pause the selected track
        if (audioService != null && playlist != null) {
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean playable = playlist.isPlayable(contextMenuTrackIndex);

          if (playlistPlaying && playable) {
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case 17: {
        // Stop the selected track
        if (audioService != null && playlist != null) {
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean playable = playlist.isPlayable(contextMenuTrackIndex);

          if (playlistPlaying && playable) {
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      // Restart seeks to 0 only when the service plays this playlist; setItemSize with 0 is sent
      // to the cache service in either case when it is bound, and the list is redrawn after any
      // change.
      case 18: {
        // Restart the selected track
        if (audioService != null && playlist != null) {
          boolean changed = false;
          boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
          boolean playable = playlist.isPlayable(contextMenuTrackIndex);

          if (playlistPlaying && playable) {
            audioService.playerType = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0);
            if (cacheService != null) cacheService.setItemSize(playlist.getUri(contextMenuTrackIndex), 0);
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setItemSize(playlist.getUri(contextMenuTrackIndex), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
        break;
      }
      case 19: {
        // Delete the downloaded file for the selected track
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(contextMenuTrackIndex);
          if (audioItem != null) {
            if (cacheService == null) {
              Intent intent = new Intent("com.dornevel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.dornevel.extra.FROM_URI", audioItem.uri);
              startService(intent);
            }
            else {
              cacheService.deleteFile(audioItem.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }

    // Every handled group returns true, even when a guard skipped the action.
    return true;
  }

  /**
   * Saves the scroll row and playlist state whenever the activity leaves the foreground.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListPosition();

    retainingInstance = false;
  }

  /**
   * Checks the submenu entries that match the effective modes each time the menu is shown.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set the checked state of shuffle and repeat menu items
    MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeItem != null) {
      SubMenu subMenu = shuffleModeItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkItem;

        Playlist.ShuffleMode currentShuffleMode = getEffectiveShuffleMode();
        checkItem = subMenu.findItem(currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkItem != null) checkItem.setChecked(true);
      }
    }

    MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
    if (repeatModeItem != null) {
      SubMenu subMenu = repeatModeItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode currentRepeatMode = getEffectiveRepeatMode();
        MenuItem checkItem;
        int resId = R.id.repeat_mode_off;

        switch (currentRepeatMode) {
          default:
          case OFF:
            resId = R.id.repeat_mode_off;
            break;
          case ONE_TRACK:
            resId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            resId = R.id.repeat_mode_all;
            break;
        }

        checkItem = subMenu.findItem(resId);
        if (checkItem != null) checkItem.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Request codes 1 to 3 are the ringtone menu codes from playRingtoneWithPermission; a grant maps
   * each to its RingtoneManager type for pendingTrackIndex. The pending state is cleared for every
   * request code, including those passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingRingtoneType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * For expandable playlists, refreshes ads and then reacts to the manager's stored status:
   * EXPANDED expands again, SAVED reloads with a one-day limit, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdLoader.refresh();

      PlaylistStatus playlistStatus = Audio587996_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Marks that the instance is being retained across a configuration change; onPause resets the
   * flag.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Saves the dialog fields, the spinner and refresh flags and the title text under the keys
   * onCreate reads back.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the track info dialog state so the dialog can be shown again
    if (pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      // Record the scroll position so it is the same after rotation
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        // Reads the scroll position from the live view so recreation keeps it; when the dialog is
        // not showing, the key is not written.
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackTitle);
    outState.putString("TrackInfoAlbum", trackAlbum);
    outState.putString("TrackInfoArtist", trackArtist);
    outState.putString("TrackInfoYear", trackYear);
    outState.putString("TrackInfoShoutcast", trackShoutcast);
    outState.putString("TrackInfoDescription", trackDescription);

    // Save the spinning refresh icon status
    outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

    // Save the track title status text
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START action and the cache service, registers each of the three
   * receivers once, and refreshes the seek bar; onStop undoes these steps.
   */
  @Override
  public void onStart() {
    super.onStart();

    // Read again on each start.
    streamingMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.dornevel.audio.action.START", null, Audio587996.this, AudioService.class);
      intent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    if (audioServiceReceiver == null) {
      // Register a receiver that listens for state and position changed events
      IntentFilter filter = new IntentFilter("com.dornevel.broadcast.STATE_CHANGED");
      filter.addAction("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.dornevel.broadcast.POSITION_CHANGED");
      filter.addAction("com.dornevel.broadcast.TRACK_CHANGED");
      filter.addAction("com.dornevel.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();
      localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (setRingtoneReceiver == null) {
      // Register a receiver that listens to RINGTONE_SET and ERROR events
      IntentFilter filter = new IntentFilter("com.dornevel.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.dornevel.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();
      localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
    }

    if (playlistManagerReceiver == null) {
      // Register a receiver that listens for playlist loaded, saved, or error events
      IntentFilter filter = new IntentFilter("com.dornevel.Audio587996.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.dornevel.Audio587996.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.dornevel.Audio587996.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.dornevel.Audio587996.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.dornevel.Audio587996.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
    }

    updateSeekBar();
  }

  /**
   * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
   * sync, unbinds the services, unregisters the receivers and drops cached views so the next
   * onStart looks them up again.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Save current playlist if it is expandable and not busy
    if (playlistExpandable && !Audio587996_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

    // Cancel any pending cache sync task
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbind the services and unregister event receivers
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (serviceBound || serviceBinding) {
      // Both flags are reset so onStart binds again; a bind still pending is undone too.
      unbindService(audioConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (setRingtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (playlistManagerReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Clear any cached views
    titleView = null;
    seekBar = null;

    // Collapses the refresh item and clears any stored spinner request.
    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  /**
   * Parent class names come from a string array resource.
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  /**
   * Delegates to the shared checker with this activity and the value "material".
   */
  @Override
  protected boolean isParentReachable() {
    return themeChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The layout holds the music controls stub, the recycler and the ad layout that onCreate looks
   * up.
   */
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio587996_activity_title);
  }
}
