/*
 * Shows one audio playlist in a RecyclerView with player controls (play, pause, previous, next, a
 * seek bar, and shuffle and repeat indicators), and drives a bound AudioService by sending it
 * intents and reading its state back. In onStart it binds AudioService and AudioCacheService and
 * registers local broadcast receivers for player state, playlist-manager replies and ringtone
 * results; onStop undoes all of these, so they exist only while the screen is started. The
 * playlist is either built directly from resource arrays or loaded and expanded by
 * Audio588059_PlaylistManager, whose broadcasts swap the loaded list in and hand it to the
 * service. Shuffle and repeat modes persist in shared preferences, while track-info dialog text
 * and status flags survive recreation through the saved-instance bundle. Per-track context menus
 * set ringtones after permission checks, share, download, cancel or delete cached files, and open
 * a track-info dialog filled by background fetch tasks.
 */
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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

public class Audio588059 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * One checker shared by all instances; isParentReachable asks it whether a parent screen can
     * be reached, passing the fixed style name "material".
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    /**
     * -1 means not yet resolved; onCreate fills it once from AppInfo, and the share actions use it
     * to put the app name into the fallback text.
     */
    int appId = -1;
    private int toolbarColor;
    /**
     * Holds the pending request type, where 1 is ringtone, 2 is notification and 3 is alarm, and
     * -1 means nothing is pending. The same number is passed as the requestCode to
     * requestPermissions, so onRequestPermissionsResult can switch on it directly.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track waiting for a permission answer, or -1. It is cleared together
     * with pendingPermissionRequest on every exit path: a deny, a dialog cancel, a finished
     * request or a result callback.
     */
    private int pendingPermissionIndex = -1;

    /**
     * Last text passed to setTrackTitle. Several branches compare it with the no_track string to
     * decide whether the title may be overwritten or blanked. It is saved in the bundle so the
     * title comes back after recreation.
     */
    private String statusText;

    /**
     * Created when the cache service connects and cancelled and dropped in onStop, so at most one
     * sync runs per started period of the screen.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set to true in onServiceConnected and cleared in onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop. Because onStop unbinds when either
     * flag is set, a bind that was requested but has not yet connected is still released, and
     * onStart does not bind twice while one is outstanding.
     */
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * True only after the cache connection callback has run. onStart binds when it is false, and
     * onStop unbinds only when it is true.
     */
    private boolean cacheConnected;
    private AudioCacheService audioCacheService;
    private CacheController cacheController;

    /**
     * The list this screen displays. When the service already holds the same playlist, this field
     * is replaced by the service's instance, so the current index and shuffle order are shared by
     * one object.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Both colours start as semi-transparent white in ARGB and are recomputed by applyThemeColors.
     * The active colour tints the transport controls and the indicators of enabled modes; the
     * inactive colour tints indicators whose mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * True when the track arrays must be expanded by the playlist manager instead of being built
     * in place. It decides between loadPlaylist and a direct build in onCreate, gates saving in
     * onStop, and is kept in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog is open. The dialog's OK and cancel handlers clear it. It
     * is saved so that a recreated screen knows to refill the dialog, and onCreate then loads the
     * playlist with a zero max age.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Text shown in the track-info dialog, written by showTrackInfo and restored from the bundle.
     * onPrepareDialog hides the heading, divider and text of any section whose string is null or
     * empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoYear;
    /**
     * Vertical scroll offset of the description in the track-info dialog. It is captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * -1 until onCreate reads the rotation of the default display.
     */
    private int displayRotation = -1;
    /**
     * Item whose information is being fetched; non-null means a request is in flight. It is saved
     * as a parcelable, and its presence after restore counts as a track-info request in onCreate.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track-info dialog. It is cancelled when the progress dialog is
     * cancelled or the activity is destroyed, and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose information could not be read; hasNewHtml rejects that
     * URL, so a repeat request goes straight to the fallback. Declared volatile, so a write from
     * any thread is visible to the next read without locking.
     */
    volatile String lastBadHtml;

    /**
     * Each of these flags starts true and gates one context-menu entry or the toolbar share
     * action; the selection handlers check them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;

    /**
     * Visibility to apply on the next blink tick; the blinker runnable flips it each time it runs.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it is bound to the main thread's looper. Dialog updates and
     * error callbacks are posted through it.
     */
    private final Handler handler = new Handler();

    // track index requested by the launching intent
    private int autoPlayTrack = -1;
    /**
     * True on a fresh creation that was not started from a notification. It is consumed by
     * whichever of refreshAdapter or onServiceConnected first has both a playlist and a service,
     * so track 0 auto-plays at most once.
     */
    private boolean autoPlayPending;

    /**
     * Records a refresh-spinner request made before the options menu existed; onCreateOptionsMenu
     * starts the spinner when it sees this flag.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is set for expandable playlists and kept
     * in the bundle.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;

    /**
     * Views are looked up lazily and cached. onStop and playTrackAt null trackTitleView (and
     * onStop also nulls seekBar) so the next lookup finds the current view.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * Audio player UI state receiver
     * (redraws UI as necessary)
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors the service's broadcasts on screen: playback-state changes, position ticks,
         * now-playing text and errors. It is registered in onStart and unregistered in onStop.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are dropped while the service plays some other playlist, so this screen
            // does not mirror another screen's player.
            if (!isPlayingOurPlaylist())
                return;

            if ("com.dornevel.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must hold an exact PlaybackState constant name, because valueOf
                // rejects anything else.
                final String stateString = intent.getStringExtra("com.dornevel.extra.STATE");
                intent.getIntExtra("com.dornevel.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Stopped:
                        // A Stopped broadcast can arrive before updateSeekBar has cached the bar,
                        // so it is looked up here before the bar is reset to zero.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        showCurrentTime();

                        // Blanks the title only when it shows something other than the no-track
                        // placeholder, so that placeholder stays visible after a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Preparing shows the service's now-playing text straight away and switches to
                    // the pause button before any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showCurrentTime();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updateSeekBar reads duration and position from the service, and it
                        // restarts the one-second progress polling because the service is now
                        // playing.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        showCurrentTime();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Paused is the only state that starts the blink; the other states stop it
                        // through showCurrentTime, which also leaves the time visible.
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // After any state change every row is rebound against the service's new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dornevel.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks are ignored until a seek bar has been found; a missing extra
                // counts as position 0.
                if (seekBar == null)
                    return;

                int seekPosition = intent.getIntExtra("com.dornevel.extra.SEEK_POSITION", 0);
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));

            } else if ("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.dornevel.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no-track placeholder. Non-empty text that
                // arrives while the service is stopped is blanked unless the title already shows
                // the placeholder, which matches the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.dornevel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dornevel.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves the title
                // as it was.
                String errorMessage = intent.getStringExtra("com.dornevel.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Receives the playlist manager's replies for this screen and swaps in the playlist that the
     * manager holds after a load or an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean adoptPlaylist;

            if ("com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so the service adopts the loaded
                // list only if it had no playlist or was on this same playlist; a service busy
                // with another list keeps it.
                adoptPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are resolved before the list is replaced. The saved preferences
                // normally decide them, so the user's shuffle and repeat choice carries over to
                // the freshly loaded list.
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio588059_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Hands the loaded list to the service while keeping the service's current
                    // track selected, then the adapter, the indicators and the saved copy are
                    // refreshed.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());
                    savePlaylist();

                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Redraws the seek bar and, if the service is paused on this playlist,
                    // restarts the blinking time display that the paused state uses.
                    updateSeekBar();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }

            } else if ("com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so the track list is rebuilt from the
                // resource arrays.
                expandPlaylist();
            } else if ("com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption rule as a load. The list is not saved here because expandPlaylist
                // asks the manager to save after expanding, and the refresh spinner is stopped
                // even when no playlist is available.
                adoptPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

                Playlist loadedPlaylist = Audio588059_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(resolveShuffleMode());
                    updateRepeatIndicator(resolveRepeatMode());

                    if (adoptPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.dornevel.Audio588059.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING has
                // an effect here, and it stops the refresh spinner.
                String statusString = intent.getStringExtra("com.dornevel.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.dornevel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dornevel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Connection to the playback service. On connect, the playlist shared with the service is
     * settled and any auto-play asked for at launch runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // The binder's reference may yield null, so every use below checks audioService first.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;

            // The seek bar and buttons are synced before the playlist step, so the controls
            // reflect the service even if this screen has no playlist yet.
            updateSeekBar();

            if (audioService != null) {
                if (isPlayingOurPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        // blink the time display while playback is paused
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }

            // If the service holds a non-empty list that is the same playlist, this screen
            // switches to the service's object and repoints the adapter. If the service holds
            // nothing or an empty list, it receives this screen's list. A non-empty different list
            // is left alone.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();

                    // adopt the service's playlist if it is the same one
                    if (otherPlaylist != null && otherPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(otherPlaylist)) {
                            playlist = otherPlaylist;

                            audioService.playerType = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                            if (adapter != null)
                                adapter.setPlaylist(otherPlaylist);
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                    }

                    // An explicit track from the launching intent wins over the first-start play
                    // of track 0; both are cleared so a later reconnect does not play again.
                    // playTrackAt also hands this list to the service even if it held another, so,
                    // as in refreshAdapter, it runs only when the service is stopped, or paused on
                    // another playlist.
                    boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                    // Example: launched with AutoPlayTrack 3 while the service is paused on
                    // another screen's list, mayAutoPlay is true and track 3 plays; if it is
                    // paused on this list, nothing plays but the request is still cleared.
                    if (autoPlayTrack >= 0) {
                        if (mayAutoPlay) playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        if (mayAutoPlay) playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are refreshed here because the resolved modes can fall back on the
            // service's modes once it is connected.
            updateShuffleIndicator(resolveShuffleMode());
            updateRepeatIndicator(resolveRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at its cache file, deletes
     * this screen's own cache file, then starts a sync that reconciles cache entries with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();

            cacheConnected = true;
            // The cache file is set before the sync task is created, so the task's queries run
            // after this call.
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.deleteCacheFile("Audio588059_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // The task reads the playlist and services through this field on its background
            // thread, so it must be assigned before execute.
            cacheSyncTask.activity = Audio588059.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag and cacheController are cleared; audioCacheService keeps its last
            // reference.
            cacheConnected = false;
            cacheController = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible, which gives the
     * blinking time shown while paused. Example: blinkVisible false hides the time on this tick,
     * and the next tick shows it again.
     */
    private Blinker blinker = new Blinker(
            new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Polls the service for the playback position and reposts itself every 1000 ms while the
     * service reports playing. The chain ends on the first run that finds the service not playing.
     * A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases the fixed word and adds a suffix, giving "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio588059_activity_title);
    }

    /**
     * Delegates to the shared checker with the fixed style name.
     */
    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent screens come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no window colour was found, so the control bar keeps its colour. The text and icon
     * colours are applied in every case; a body colour of -1 makes applyThemeColors resolve one
     * from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int bodyTextColor) {
        if (windowColor != -1) {
            toolbarColor = windowColor;

            LinearLayout controlContainer = (LinearLayout) findViewById(R.id.music_controls);

            if (controlContainer != null)
                controlContainer.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Wires the controls and restores saved state, then either starts a playlist load or builds
     * the list from resources. The services and receivers are attached later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Audio588059_activity_title);

        // inflate the music controls stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

        // The stub is given the controls layout before inflating. With NO_ID as the inflated id,
        // the inflated root keeps the id from its own layout instead of taking a new one.
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);

            View inflated = musicControls.inflate();

            if (inflated == null)
                musicControls.setVisibility(View.GONE);
        }

        // The play and pause buttons are cached because updatePlayPauseButtons toggles them on
        // every state change; the other buttons only need their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout must contain the recycler; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppInfo.getAppNameId(this);

        // Becomes true when the dialog was open or a fetch was in flight before recreation; it
        // then makes the playlist load with a max age of 0 instead of one day.
        boolean trackInfoRequested = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            // These bundle keys must match those written in onSaveInstanceState exactly, including
            // the digit in "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null)
                trackInfoRequested = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // The restored status is pushed into the title view at once, so the title does not
            // flash the placeholder.
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startupIntent = getIntent();
        boolean fromNotification = false;

        if (startupIntent != null) {
            // -1 means no track was requested; refreshAdapter or onServiceConnected plays a
            // requested index once.
            autoPlayTrack = startupIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = startupIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: on rotation savedInstanceState is non-null, so this is false and track 0 is not
        // replayed; when started from a notification it is false as well.
        autoPlayPending = (savedInstanceState == null) && (!fromNotification);

        // if the playlist manager is already loading, only update the refresh state.
        // otherwise start loading the playlist.
        if (!Audio588059_PlaylistManager.isLoading(this)) {
            // Checked only when no load is running, because a running load already owns the
            // playlist state.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588059_track_types, R.array.Audio588059_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // The max age is DAY_IN_MILLIS (86,400,000 ms) normally, and 0 when the track-info
                // dialog was open or requested.
                loadPlaylist((!showingTrackInfo && !trackInfoRequested) ? android.text.format.DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays and
                // shown at once; there is no manager round trip and no refresh item.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The key and ownerClassName match those set in expandPlaylist.
                builder.key = "Audio588059/playlist_1026965_889520_588059";

                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(
                        this,
                        R.array.Audio588059_track_files,
                        R.array.Audio588059_track_titles,
                        R.array.Audio588059_track_descriptions,
                        R.array.Audio588059_track_types);

                trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = resolveShuffleMode();
                trackBuilder.repeatMode = resolveRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshAdapter();
            }
        } else {
            // A load is already running, so only a fresh start recomputes the flags; after
            // recreation the bundle's values stand. The spinner is resumed if the manager is
            // mid-expansion.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio588059_track_types, R.array.Audio588059_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio588059_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // Passing -1 makes applyThemeColors take the text colour from the toolbar theme, because
        // the toolbar swatch has not been computed yet.
        applyThemeColors(-1);
    }

    /**
     * Binds the playback service with a START intent and player type 0, binds the cache service,
     * and registers the three receivers. Each step is guarded by its flag or null field, and
     * onStop clears those guards, so every bind and register is paired with one release.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent startIntent = new Intent("com.dornevel.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheConnected)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.dornevel.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.dornevel.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.dornevel.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.dornevel.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dornevel.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dornevel.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.dornevel.Audio588059.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Runs before the service connects, so it normally shows the idle state until
        // onServiceConnected calls it again.
        updateSeekBar();
    }

    /**
     * Only expandable playlists act on restart. An EXPANDED status triggers a new expansion and
     * returns; a SAVED status reloads the stored file with a one-day max age; any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio588059_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
                loadPlaylist(android.text.format.DateUtils.DAY_IN_MILLIS);
        }
    }

    /**
     * Central sync of the seek bar, times, title and play/pause buttons with the service. With no
     * service or another playlist in it, the controls are disabled and reset; otherwise they are
     * filled from the current track and polling starts if it is playing.
     */
    private void updateSeekBar() {
        // Looked up again on every call, because onStop nulls the cached bar and the layout can be
        // recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingOurPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when there is no cached view, no
                    // status, or the placeholder, so an error message shown earlier is not
                    // overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int seekPosition = audioService.getCurrentPosition();
                    String positionText;

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        positionText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int totalDuration = audioService.getDuration();

                    // Example: a duration of -1 shows "0:00" as the total time; any other value
                    // goes through TimeFormatter.
                    positionText = totalDuration != -1
                            ? TimeFormatter.format(totalDuration)
                            : "0:00";

                    setTotalTimeText(positionText);

                    // Polling is started only while playing; the updater stops reposting once
                    // playback ends.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Only user drags are acted on, and the
                // service seeks only when it is on this playlist; the time label follows the drag
                // in either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingOurPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Buttons follow isPlaying; updatePlayPauseButtons also requires the service to be
                // on this playlist.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled, both times read 0:00, the title shows the
                // placeholder, blinking stops, and the list is rebound.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showCurrentTime();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds both services, unregisters the receivers, and clears the guards so the next onStart
     * attaches them again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio588059_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

        if (serviceBound || serviceBinding) {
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

        // The cached views are dropped so the next lookups find the views of the current layout.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a pending spinner request does not survive a stop.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Creates the adapter on first use, with this activity passed three times, or points the
     * existing adapter at the current playlist. It then restores the saved scroll position and
     * runs any pending auto-play once the service is known.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio588059));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListIndex();

        // play the requested track if the service is idle or busy with another playlist
        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist = false;

            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on another playlist. Example:
                // paused on this same list, nothing plays, but the request is still consumed.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrackAt(0);

                autoPlayPending = false;
            }
        }
    }

    // hands the new playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist otherPlaylist = audioService.getPlaylist();

            if (otherPlaylist != null) {
                Playlist.prepare();

                // When the service's list differs from ours it must still be the same playlist,
                // otherwise the service is left untouched. The current index is then taken from
                // the service's list if its item matches the service's current item, or else found
                // in the new list by item and then by URI. If nothing is found, or there is no
                // current item, it stays -1.
                if (!otherPlaylist.isEqualTo(playlist)) {
                    if (!otherPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = otherPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(otherPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem selectedItem = audioService.getCurrentItem();

                        if (selectedItem != null) {
                            index = newPlaylist.indexOf(selectedItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(selectedItem.uri);
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one past the end of the new list leaves the new list's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes on the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Reached also when the service had no playlist, which hands it ours.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    public void onItemClicked(int index) {
        // Negative indexes, as for a click on no row, are ignored.
        if (index < 0)
            return;

        playTrackAt(index);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Selects the track in this screen's list, hands that list to the service and starts playback
     * with a PLAY intent that carries the index. startService keeps playback running independently
     * of the binding.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        // Nothing happens when there is no adapter or it has no item at that index; the playlist's
        // current index has already been moved.
        if (selectedItem == null)
            return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.dornevel.extra.TRACK_INDEX", index);

            startService(startIntent);
            // The title view is dropped so the next title update looks it up again.
            trackTitleView = null;

            // If the service is not bound, the play intent is reused for binding so
            // onServiceConnected syncs the screen; otherwise the seek bar is synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem selectedItem = playlist.getItem(index);

            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(
                        CONTEXT_MENU_TRACK_INFO,
                        index,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report telephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(
                        CONTEXT_MENU_RINGTONE,
                        index,
                        0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
                menu.add(
                        CONTEXT_MENU_NOTIFICATION,
                        index,
                        0,
                        R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled) {
                menu.add(
                        CONTEXT_MENU_ALARM,
                        index,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(
                        CONTEXT_MENU_SHARE,
                        index,
                        0,
                        R.string.audio_context_menu_share);
            }

            // Groups 11 to 19: download, cancel and delete for remote files, and play, pause, stop
            // and restart for the track that the service plays.
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                // Null when the cache service is not bound or has no entry for this URI; both
                // cases lead to the download entries.
                CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(selectedItem.uri)
                        ? audioCacheService.getCacheItem(selectedItem.uri)
                        : null;

                // A flagged entry offers delete; a queued or downloading one offers cancel;
                // anything else offers download-and-play and download-only.
                if (cacheItem != null && cacheItem.flagged) {
                    menu.add(CONTEXT_MENU_AUDIO_DELETE, index, 0, R.string.audio_context_menu_delete_download);
                } else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(CONTEXT_MENU_CACHE_TRACK_DELETE, index, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    menu.add(CONTEXT_MENU_CACHE_TRACK_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(CONTEXT_MENU_CACHE_TRACK_REFRESH, index, 0, R.string.audio_context_menu_download);
                }
            }

            // isPlayingOurPlaylist guarantees the service is non-null before hasTrack is called.
            // The track the service is on gets pause (only while playing), stop and restart; any
            // other track gets a play entry.
            if (isPlayingOurPlaylist() && playlist.isCurrentIndex(index) && audioService.hasTrack()) {
                if (audioService.isPlaying())
                    menu.add(CONTEXT_MENU_AUDIO_PAUSE, index, 0, R.string.audio_context_menu_pause);

                menu.add(CONTEXT_MENU_AUDIO_STOP, index, 0, R.string.audio_context_menu_stop);
                menu.add(CONTEXT_MENU_AUDIO_REFRESH, index, 0, R.string.audio_context_menu_restart);
            } else {
                // The play entry names the downloaded copy when the cache reports the URI as
                // saved.
                boolean downloaded = selectedItem != null && audioCacheService != null && audioCacheService.isSaved(selectedItem.uri);
                menu.add(downloaded ? CONTEXT_MENU_TRACK_PLAY_CACHED : CONTEXT_MENU_TRACK_PLAY, index, 0,
                        downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
            }
        }
    }

    /**
     * Before Android M the app can always write system settings; from M on, the user must grant it
     * on a settings screen.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);

        return canWrite;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // true unless the device reports no phone radio
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Context-menu group ids; each entry's item id holds the playlist index, so the group alone
     * picks the action.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_CACHE_TRACK_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK_REFRESH = 12;
    private static final int CONTEXT_MENU_CACHE_TRACK_DELETE = 13;
    private static final int CONTEXT_MENU_TRACK_PLAY = 14;
    private static final int CONTEXT_MENU_TRACK_PLAY_CACHED = 15;
    private static final int CONTEXT_MENU_AUDIO_PAUSE = 16;
    private static final int CONTEXT_MENU_AUDIO_STOP = 17;
    private static final int CONTEXT_MENU_AUDIO_REFRESH = 18;
    private static final int CONTEXT_MENU_AUDIO_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent startIntent;

        final int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        AudioItem selectedItem;

        switch (item.getGroupId()) {
            // Types 1, 2 and 3 stand for ringtone, notification and alarm. The write-settings
            // grant is checked first; without it the settings screen is requested and the flow
            // resumes in onActivityResult with request code 50.
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(1, index);
                    else
                        requestWriteSettingsWithPermission(1, index);
                }

                break;

            case CONTEXT_MENU_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(2, index);
                    else
                        requestWriteSettingsWithPermission(2, index);
                }

                break;

            case CONTEXT_MENU_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setRingtoneWithPermission(3, index);
                    else
                        requestWriteSettingsWithPermission(3, index);
                }

                break;

            case CONTEXT_MENU_SHARE:
                if (shareMenuEnabled) {
                    startIntent = null;

                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);

                        if (selectedItem != null) {
                            // The share text comes from formatNowPlaying; the app-name fallback is
                            // used when that text is empty.
                            String shareText = formatNowPlaying(selectedItem);

                            if (shareText.length() == 0)
                                shareText = getString(
                                        R.string.listening_to,
                                        AppInfo.getAppName(this, appId));

                            startIntent = new Intent(Intent.ACTION_SEND);
                            startIntent.setType("text/plain");
                            startIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (startIntent != null)
                        startActivity(startIntent);
                }

                break;

            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        trackInfoItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case CONTEXT_MENU_CACHE_TRACK_DOWNLOAD:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Fresh request codes keep each PendingIntent from matching, and reusing,
                        // an earlier one created with the same code.
                        int requestCode = IdGenerator.next();

                        // pending intent that plays the track once it is downloaded
                        String title = selectedItem.title;
                        // The play request carries the index, player type, playlist id and manager
                        // prefix, plus a nested PendingIntent that reloads this playlist's JSON
                        // file, so the service can play the downloaded track.
                        Intent playIntent = new Intent(
                                "com.dornevel.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);

                        playIntent.putExtra("com.dornevel.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);

                        playIntent.putExtra("com.dornevel.extra.PLAYLIST_ID", playlist.id);

                        playIntent.putExtra("com.dornevel.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio588059_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.dornevel.extra.TITLE", title);

                        Intent loadIntent = Audio588059_PlaylistManager.createLoadIntent(
                                this,
                                "Audio588059_playlist.json");

                        playIntent.putExtra(
                                "com.dornevel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this,
                                requestCode,
                                playIntent,
                                0);

                        // With the cache service bound the download is requested directly;
                        // otherwise an explicit DOWNLOAD intent with AUTOPLAY true is sent to the
                        // cache service.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        selectedItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            } else {
                                startIntent = new Intent(
                                        "com.dornevel.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                startIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
                                startIntent.putExtra("com.dornevel.extra.AUTOPLAY", true);
                                startIntent.putExtra("com.dornevel.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(startIntent);
                            }

                            getEventAction();
                            getActivityTitleForAnalytics();
                        } else {
                            String errorMessage = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;

            // The same download path as above but without the play callback, and AUTOPLAY false on
            // the intent path.
            case CONTEXT_MENU_CACHE_TRACK_REFRESH:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);

                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.startDownload(selectedItem.uri);
                        else {
                            startIntent = new Intent(
                                    "com.dornevel.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            startIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
                            startIntent.putExtra("com.dornevel.extra.AUTOPLAY", false);

                            startService(startIntent);
                        }
                    }
                }

                break;

            // Cancelling needs the bound cache service; without it the selection does nothing.
            case CONTEXT_MENU_CACHE_TRACK_DELETE:
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(index);

                    if (selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }

                break;

            case CONTEXT_MENU_TRACK_PLAY:
            case CONTEXT_MENU_TRACK_PLAY_CACHED:
                playTrackAt(index);

                getEventAction();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_AUDIO_PAUSE:
                // This variable is declared in the pause case but is in scope for the later cases
                // of the same switch block, so stop and restart assign it rather than declare it.
                boolean isCurrentPlaylist = false;

                if (audioService != null && playlist != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentPlaylist &= playlist.isCurrentIndex(index);
                }

                // Pause is sent only when the service is on this playlist and the row is its
                // current track.
                if (audioService != null && playlist != null && isCurrentPlaylist) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    startIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(startIntent);
                }

                break;

            case CONTEXT_MENU_AUDIO_STOP:
                isCurrentPlaylist = false;

                if (audioService != null && playlist != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentPlaylist &= playlist.isCurrentIndex(index);
                }

                if (audioService != null && playlist != null && isCurrentPlaylist) {
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);

                    startIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(startIntent);
                }

                break;

            // For the current track, playback seeks to 0 and the cached size of the URI is reset
            // to 0. For another track, only the size is reset, and only when the cache is bound.
            // The list is rebound whenever something changed.
            case CONTEXT_MENU_AUDIO_REFRESH:
                isCurrentPlaylist = false;
                boolean refreshList = false;

                if (audioService != null && playlist != null) {
                    isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    isCurrentPlaylist &= playlist.isCurrentIndex(index);

                    if (isCurrentPlaylist) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                            audioCacheService.setItemSize(
                                    playlist.getUri(index),
                                    0);

                        refreshList = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(
                                playlist.getUri(index),
                                0);

                        refreshList = true;
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }

                break;

            // Deletes the cached file directly when the cache is bound, or sends a DELETE intent
            // to the cache service.
            case CONTEXT_MENU_AUDIO_DELETE:
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);

                    if (selectedItem != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteFile(selectedItem.uri);
                        else {
                            startIntent = new Intent(
                                    "com.dornevel.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            startIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);

                            startService(startIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the pending type and index, then checks the storage permission. If it is granted, the
     * change starts now and the pending state is cleared. Otherwise a rationale dialog or a direct
     * permission request follows, using the type as the request code.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String requestText = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored pendingPermissionRequest, which equals the type
                                // passed in, so the result callback maps it back to the same type.
                                ActivityCompat.requestPermissions(
                                        Audio588059.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        },
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;

                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };

                showPermissionDialog(
                        requestText,
                        onClickListener,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        type);
            }
        } else {
            // Types 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types;
            // any other value sets nothing.
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startSetRingtone(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the grant was
        // given, the flow continues with the storage-permission step for the remembered track;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1
                        && pendingPermissionIndex != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One click listener handles both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(
            String dialogMessage,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder
                .setMessage(dialogMessage)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the pending type and index, then asks the user in a dialog before opening the
     * system's write-settings screen for the fixed package name; declining or cancelling clears
     * the pending state.
     */
    private void requestWriteSettingsWithPermission(int type, int index) {
        pendingPermissionRequest = type;
        pendingPermissionIndex = index;

        String requestText = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent startIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        startIntent.setData(Uri.parse("package:com.dornevel"));
                        startActivityForResult(startIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;

                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };

        showPermissionDialog(
                requestText,
                onClickListener,
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
    }

    /**
     * Callers pass only the three RingtoneManager types; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Requires mounted external storage, a playlist, a valid index and a non-stream track, and for
     * the ringtone type a phone radio. When all hold, SetRingtoneService is started with the item,
     * the playlist folder and the type. An index of -1 from cleared pending state fails the
     * valid-index check and shows the could-not-get-item toast.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedItem;

        if (playlist != null) {
            selectedItem = playlist.isValidIndex(index)
                    ? playlist.getItem(index)
                    : null;

            if (selectedItem != null) {
                if (selectedItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent startIntent = new Intent(this, SetRingtoneService.class);
                startIntent.putExtra("com.dornevel.SetRingtoneService.AUDIO_ITEM", selectedItem);
                startIntent.putExtra("com.dornevel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                startIntent.putExtra("com.dornevel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(startIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Runs only while showingTrackInfo is set and the view from onCreateDialog exists.
                // Each section's heading, divider and text are shown together or all hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        titleText.setText(
                                trackInfoTitle != null && trackInfoTitle.length() > 0
                                        ? trackInfoTitle
                                        : getString(R.string.track_has_no_title));
                    }

                    View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeader != null)
                            artistHeader.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }

                    View albumHeader = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeader != null)
                            albumHeader.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }

                    View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeader != null)
                            yearHeader.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }

                    View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeader != null)
                            shoutcastHeader.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView
                                    = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the newly filled text has
                                // been laid out; scrolling before layout would have no height to
                                // scroll into.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeader != null)
                            descriptionHeader.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem requestedItem = trackInfoItem;

                if (requestedItem != null) {
                    // A live stream is queried with MetadataLoader unless its URL failed before; a
                    // known-bad URL goes straight to the posted fallback.
                    if (requestedItem.type.isLiveStream()) {
                        if (hasNewHtml(requestedItem.uri)) {
                            trackInfoItem = requestedItem;

                            MetadataLoader streamInfoTask = new MetadataLoader(new Audio588059_StreamTrackListener(this, requestedItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{requestedItem.uri});
                        } else {
                            // the stream info of this url failed before
                            if (handler != null)
                                handler.post(new Audio588059_TrackInfoFallback(this, requestedItem));
                        }
                    } else {
                        trackInfoItem = requestedItem;

                        final Audio588059_TrackInfoResultListener assetInfoListener = new Audio588059_TrackInfoResultListener(this, requestedItem);

                        // Bundled tracks are read through an asset file descriptor; all other
                        // tracks are fetched from their URI with MetadataFetchTask.
                        if (requestedItem.isAsset()) {
                            AssetInfoLoader assetInfoTask = new AssetInfoLoader(assetInfoListener);
                            trackInfoTask = assetInfoTask;

                            try {
                                String url = requestedItem.uri;
                                String folder = playlist.folder;
                                // Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a
                                // null or empty folder gives "a.mp3".
                                String filePath = folder != null && !"".equals(folder)
                                        ? folder + "/" + url
                                        : url;

                                assetInfoTask.execute(
                                        new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                // When the asset cannot be opened, the in-flight state is cleared
                                // and the listener gets null on a later main-thread turn, after
                                // this preparation has returned.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            assetInfoListener.onTrackInfo(null);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataFetchTask remoteInfoTask = new MetadataFetchTask(assetInfoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{requestedItem.uri});
                        }
                    }
                } else {
                    // Nothing to fetch: the progress dialog is removed once preparation has
                    // finished, and the failure told.
                    if (handler != null) {
                        handler.post(new Audio588059_TrackInfoErrorToast(this));
                    }
                }

                break;
        }
    }

    /**
     * Called with fetched stream info, which may be null. The in-flight state is cleared at once;
     * the dialog swap is posted, so it runs on the main thread after the current work.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String shoutcastText = "";
                String title = null;

                // The empty sentinel is compared by identity and treated like null. Example:
                // subtitle "Live" gives the title, two line separators, then "Live"; an empty
                // subtitle leaves the plain title.
                if (info != null && info != StreamInfo.empty()) {
                    final String newline = System.getProperty("line.separator");

                    title = info.getSubtitle().length() > 0
                            ? item.title + newline + newline + info.getSubtitle()
                            : item.title;

                    StringBuilder sb = new StringBuilder();
                    // A nonzero status shows as online and zero as offline; the lines after it
                    // give listener counts and bitrate.
                    sb.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                    sb.append(newline);
                    sb.append(getString(R.string.metadata_bitrate, info.bitrate));

                    shoutcastText = sb.toString();
                } else {
                    title = item.title;
                }

                trackInfoTitle = title;
                trackInfoShoutcast = shoutcastText;
                // Stream info carries no artist, album or year, so those sections are emptied and
                // onPrepareDialog hides them.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                hasNewHtml(item.uri);
            }
        });
    }

    /**
     * False for a null URL and for the URL recorded as the last failure.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Example: title "Song", artist "A", no album, year "1999" and a URL give "Song (A, 1999) "
     * followed by the URL, wrapped in the listening_to string. Without a title, the text is the
     * URI alone, or empty for a null item.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";

        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                nowPlaying = audioItem.title;

                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";

                    if (hasArtist) {
                        nowPlaying += artist;

                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            nowPlaying += album;

                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        } else if (hasYear) {
                            nowPlaying += year;
                        }
                    }

                    nowPlaying += ")";
                }

                if (audioItem.hasUrl()) {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += audioItem.uri;
                }
            } else {
                if (audioItem.uri != null && audioItem.uri.length() > 0)
                    nowPlaying = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();

            if (shuffleSubmenu != null) {
                // SEQUENTIAL checks the "off" item; any other mode checks the "on" item.
                final Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                MenuItem checkableItem = shuffleSubmenu.findItem(
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);

                if (checkableItem != null)
                    checkableItem.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();

            if (repeatSubmenu != null) {
                final Playlist.RepeatMode repeatMode = resolveRepeatMode();
                int repeatItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem checkableItem = repeatSubmenu.findItem(repeatItemId);

                if (checkableItem != null)
                    checkableItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent startIntent;

        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);

                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);

                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);

                    handled = true;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);

                    handled = true;
                }

                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so restoreListIndex can put the
                // list back after the new playlist arrives.
                saveListIndex();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.share:
                String nowPlaying = "";
                AudioItem currentItem;

                // With a track in the service, the share uses the service's now-playing text plus
                // the item's URL. Otherwise it uses this playlist's current item, and if neither
                // gives text it says the user is listening to the app.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();

                    if (nowPlayingText != null
                            && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, nowPlayingText);
                    }

                    currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.hasUrl()) {
                            if (nowPlaying.length() > 0)
                                nowPlaying += " ";

                            nowPlaying += currentItem.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();

                        if (index != -1) {
                            currentItem = playlist.getCurrentItem();

                            nowPlaying = formatNowPlaying(currentItem);
                        }
                    }
                }

                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                startIntent = new Intent(Intent.ACTION_SEND);
                startIntent.setType("text/plain");
                startIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(startIntent);

                handled = true;
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    private void applyThemeColors(int bodyTextColor) {
        // -1 resolves the colour from the toolbar theme; if the theme attribute is missing,
        // activeColor keeps its previous value. The inactive colour is derived from the active one
        // through the same theme, or equals it when there is no theme.
        if (bodyTextColor == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                bodyTextColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, theme));
                activeColor = bodyTextColor;
            }
        } else {
            activeColor = bodyTextColor;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, theme), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null)
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView timeText = (TextView) findViewById(R.id.time_current);

        if (timeText != null)
            timeText.setTextColor(activeColor);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);

        if (prevButton != null)
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);

        if (nextButton != null)
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setTextColor(activeColor);
    }

    /**
     * SHUFFLE tints the indicator with the active colour; SEQUENTIAL and any other mode show the
     * plain shuffle icon in the inactive colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator == null)
            return;

        int color = inactiveColor;

        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;

            case SHUFFLE:
                color = activeColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }

        shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the
     * active colour, and OFF with the inactive colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator == null)
            return;

        int color = inactiveColor;

        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                return;
        }

        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        final int viewId = view.getId();
        Intent startIntent;

        if (viewId == R.id.play) {
            if (audioService != null) {
                // The play button always hands this screen's list to the service first, so it
                // takes playback over from any other playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                startIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());

                // Without a playlist, index 0 is sent.
                startIntent.putExtra(
                        "com.dornevel.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);

                startIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
                startService(startIntent);

                getEventAction();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                startIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(startIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                startIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(startIntent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlayingOurPlaylist()) {
                startIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(startIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingOurPlaylist()) {
                startIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());

                startService(startIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceSource.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = resolveShuffleMode();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = resolveRepeatMode();

            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so rapid indicator taps replace the message instead of queueing a toast
     * per tap.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;

        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Applies the mode to this list and to the service's list, then saves it. When both fields
     * point to the same object, it has already been shuffled and hasSameOrder keeps it from being
     * shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist audioPlaylist = null;

        if (audioService != null)
            audioPlaylist = audioService.getPlaylist();

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !audioPlaylist.hasSameOrder(playlist))
                    audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();

            if (prefsEd != null) {
                prefsEd.putString(PLAYLIST_SHUFFLE_MODE, mode.name());
                // commit writes synchronously, so resolveShuffleMode reads the new value right
                // away.
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Applies the repeat mode to the service and to this list, updates the indicator, saves the
     * mode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();

            if (prefsEd != null) {
                prefsEd.putString(PLAYLIST_REPEAT_MODE, mode.name());
                prefsEd.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Preference keys; stored values are enum constant names, so renaming a constant makes older
     * saved values fail in valueOf.
     */
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String AUDIO_LIST_INDEX = "listIndex";
    private static final String PLAYER_STATE = "playerState";
    private static final String CURRENT_TRACK = "currentTrack";

    /**
     * A preferences file shared by name, separate from the per-activity preferences that hold the
     * list index.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dornevel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because the saved mode defaults to OFF whenever the preferences exist, the playlist and
     * service fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode resolveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * valueOf throws if the stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));

        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored; valueOf throws on a string that is not a
     * ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));

        return mode;
    }

    /**
     * Scrolls to the saved first row, defaulting to 0, from this activity's own preferences.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            final int savedIndex = prefs.getInt(AUDIO_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, along with this list's
     * player state and current index.
     */
    private void saveListIndex() {
        if (layoutManager == null)
            return;

        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt(AUDIO_LIST_INDEX, firstVisible);

                if (playlist != null) {
                    editor.putString(PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * True only with a service, a playlist, and the service holding the same playlist as this
     * screen.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that the activity is being kept across a configuration change; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the scroll position on every pause, so restoreListIndex returns to it the next time
     * the adapter is refreshed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListIndex();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder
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
                        });

                dialog = builder.create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running fetch and removes the dialog,
                // so the next showDialog builds a fresh one; with no task, only the default
                // dismiss happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Expands the refresh item's action view; before the menu exists, it records the request so
     * onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        progressWhenReady = false;
    }

    /**
     * Asks the playlist manager to load this screen's JSON file, accepting a stored copy no older
     * than maxAge milliseconds; the result arrives as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(
                "com.dornevel.Audio588059.PlaylistManager.action.LOAD",
                null,
                this,
                Audio588059_PlaylistManager.class);

        loadIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.FILENAME",
                "Audio588059_playlist.json");

        loadIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);

        startService(loadIntent);
    }

    /**
     * The playlist is handed to the manager through its static setter before the SAVE intent
     * starts, so the manager has it when it runs.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.dornevel.Audio588059.PlaylistManager.action.SAVE",
                null,
                this,
                Audio588059_PlaylistManager.class);

        saveIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.FILENAME",
                "Audio588059_playlist.json");

        Audio588059_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's key, modes and owner, then
     * asks it to fill that list from the resource arrays and save it. The refresh spinner runs
     * until EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.dornevel.Audio588059.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio588059_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.key = "Audio588059/playlist_1026965_889520_588059";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = resolveShuffleMode();
        builder.repeatMode = resolveRepeatMode();
        builder.ownerClassName = getClass().getName();

        Playlist defaultPlaylist = builder.build();

        Audio588059_PlaylistManager.setCurrentPlaylist(defaultPlaylist);

        expandIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588059_track_files);

        expandIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588059_track_titles);

        expandIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588059_track_descriptions);

        expandIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588059_track_types);

        expandIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.FILENAME",
                "Audio588059_playlist.json");

        expandIntent.putExtra(
                "com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Stops blinking and leaves the time visible; this needs the time view to have been found at
     * least once.
     */
    private void showCurrentTime() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;

        // The blinker posts to the main thread until stopped, holding this activity.
        if (blinker != null) blinker.stop();
        super.onDestroy();
    }

    /**
     * statusText is recorded even when no title view exists, so the saved status stays correct.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The pause button is shown only when requested and the service is on this playlist; exactly
     * one of the two buttons is visible at a time.
     */
    private void updatePlayPauseButtons(boolean showPauseButton) {
        showPauseButton = showPauseButton && isPlayingOurPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // reconciles the cache entries of the playlist with the files on disk and the playback state
    final class CacheSyncTask
            extends AsyncTask<Void, Void, Boolean> {

        /**
         * Assigned before execute; doInBackground reads the playlist and both services through it
         * from a background thread.
         */
        Audio588059 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (activity.playlist == null || activity.audioCacheService == null) {
                return false;
            }

            boolean updated = false;
            final boolean cacheEnabled = CacheSettings.isCacheEnabled();
            final boolean autoDownload = CacheSettings.autoDownload();

            if (activity.audioService == null) {
                // check each track in playlist for cache status
                int trackCount = activity.playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem == null)
                        continue;

                    String url = audioItem.uri;

                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        // A flagged entry whose file is missing, or any flagged entry while
                        // caching is disabled, loses its flag. A DOWNLOADED entry is flagged if
                        // its file exists and reset to NONE if not. Example: DOWNLOADED with a
                        // deleted file becomes NONE.
                        if (cacheItem.flagged) {
                            String path = cacheItem.fileName;
                            boolean fileExists = cacheEnabled
                                    && activity.audioCacheService != null
                                    && path != null
                                    && path.length() > 0
                                    && (new File(path)).exists();

                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(url, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            String path = cacheItem.fileName;
                            boolean fileExists = cacheEnabled
                                    && activity.audioCacheService != null
                                    && path != null
                                    && path.length() > 0
                                    && (new File(path)).exists();

                            if (fileExists) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }

                            updated = true;
                        }
                    }
                }
            } else {
                // When the service plays another list, the empty sentinel stands in for the
                // current item, so no track here counts as playing.
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem selectedItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                // check each track in playlist for cache status
                int trackCount = activity.playlist.size();

                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem == null)
                        continue;

                    String url = audioItem.uri;
                    boolean isPlaying = audioItem.isSameAs(selectedItem);

                    if (activity.audioCacheService.hasItem(url)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                        if (cacheItem.flagged) {
                            String path = cacheItem.fileName;
                            boolean fileExists = cacheEnabled
                                    && activity.audioCacheService != null
                                    && path != null
                                    && path.length() > 0
                                    && (new File(path)).exists();

                            if (!fileExists) {
                                activity.audioCacheService.setItemFlag(url, false);
                                updated = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            String path = cacheItem.fileName;
                            boolean fileExists = cacheEnabled
                                    && activity.audioCacheService != null
                                    && path != null
                                    && path.length() > 0
                                    && (new File(path)).exists();

                            if (fileExists) {
                                activity.audioCacheService.setItemFlag(url, true);
                            } else {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                            }

                            updated = true;
                        }

                        // The state is read from the entry fetched at the top of this iteration.
                        CacheItem.CacheState state = cacheItem.state;

                        // With auto-download on, a queued, downloadable, non-stream track starts
                        // downloading.
                        if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                activity.audioCacheService.startDownload(audioItem.uri);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING
                                || state == CacheItem.CacheState.STREAMING) {
                            if (!isCurrentPlaylist || !isPlaying) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }
                    }

                    // The current track gets STREAMING or PLAYING while the service plays, and
                    // PAUSED while paused; in any other service state its entry is left as it is.
                    if (isCurrentPlaylist && isPlaying) {
                        CacheItem.CacheState state = CacheItem.CacheState.NONE;

                        if (activity.audioService.isPlaying()) {
                            state = activity.audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING;

                            activity.audioCacheService.setItemState(url, state);
                            updated = true;
                        } else if (activity.audioService.isPaused()) {
                            state = CacheItem.CacheState.PAUSED;

                            activity.audioCacheService.setItemState(url, state);
                            updated = true;
                        }
                    }
                }
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean update) {
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
