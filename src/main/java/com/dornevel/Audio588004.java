/*
 * Drives a screen that lists one playlist of audio tracks and controls its playback through a
 * bound AudioService, while a bound AudioCacheService keeps track of downloaded and queued files.
 * The playlist is either built straight from resource arrays in onCreate or, when it can be
 * expanded, loaded or expanded by Audio588004_PlaylistManager, whose result arrives as a local
 * broadcast to PlaylistManagerReceiver. onStart binds both services and registers three receivers,
 * and onStop undoes each step. Service callbacks, broadcasts and button or menu handlers all end
 * in refreshPlaybackState and refreshList, which redraw the seek bar, buttons and rows. Commands
 * reach the service as started intents, and most controls act on the service only when
 * isPlayingThisPlaylist holds. Repeat and shuffle modes live in shared preferences and are pushed
 * to both the local playlist and the service's playlist.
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

import com.dornevel.AudioService.PlaybackState;
import com.dornevel.CacheItem.CacheState;
import com.dornevel.Playlist.RepeatMode;
import com.dornevel.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Receives taps on the player buttons, row clicks from PlaylistAdapter and the adapter's request
 * to build a row's context menu, so all list interaction calls back into this activity.
 */
public class Audio588004 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

    /**
     * Ids passed to showDialog. Preparing TRACK_INFO_PROGRESS_DIALOG starts the metadata fetch,
     * and the fetch result later opens TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_PROGRESS_DIALOG = 3;
    /**
     * Codes 1 to 3 name the sound type being set, serve as the permission request code and are
     * kept in pendingPermissionType. Code 50 marks the return from the system write-settings
     * screen in onActivityResult and has to stay distinct from the first three.
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean initialFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the app name id has not been looked up yet. onCreate fills it once, and both share
     * paths use it for the fallback text that names the app.
     */
    int appNameId = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Sound type and track index waiting on a permission answer; -1 in both means nothing is
     * pending. They carry the request through the rationale dialog, the permission prompt or the
     * write-settings screen, and each exit path resets them.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Tints for the controls, replaced by applyThemeColors in onCreate and onToolbarSwatchReady.
     * The light colour goes on play, pause, prev, next, the time texts and active mode indicators.
     * The dark colour goes on inactive shuffle and repeat indicators.
     */
    private int lightColor = -536870913;
    private int darkColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart checks both so a bind still in flight is not started twice, and onStop
     * unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the ringtone, notification, alarm and share context entries and for the toolbar
     * share action. Each is checked when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True when the track resources must be expanded by the playlist manager instead of being
     * built in place. It is saved across recreation and decides what onRestart and onStop do.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from the notification. It asks for track 0 to
     * start once both the playlist and the service exist, and it is cleared after one attempt.
     */
    private boolean autoPlayPending;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed, so that
     * onCreateOptionsMenu can start it once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * Track-info dialog state. onSaveInstanceState writes it and onCreate restores it, so an open
     * dialog comes back with the same texts and scroll offset after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose metadata is being fetched. It is set when Track info is chosen and cleared by
     * showTrackInfo, by a failed asset open, by the cancel listener and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running metadata loader, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * hasNewHtml compares a live stream's uri with this value. When they match, no metadata fetch
     * is made and empty stream info is shown instead.
     */
    volatile String lastBadHtml;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    private boolean cacheBound;
    private CacheController cacheRef;
    private CacheUpdateTask cacheTask;
    /**
     * Set while the framework asks for a retained instance for a configuration change, and cleared
     * again in onPause.
     */
    private boolean retainingInstance;
    private SeekBar seekBar;
    /**
     * Each receiver is non-null exactly while it is registered. onStart registers only when the
     * field is null, and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Views are looked up on first use and cached. onStop clears trackTitleText and seekBar, and
     * playTrackAt clears trackTitleText, so the next use finds them again.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created on the thread that builds the activity, the main thread, so posted runnables run
     * there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation taken in onCreate; it stays -1 when no display is available.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It takes
     * priority over autoPlayPending, and both are cleared after the first attempt to use them.
     */
    private int autoPlayTrack = -1;
    /**
     * Updates the seek bar and the elapsed time once, then reposts itself 1000 ms later while the
     * service reports playing. The loop ends on its own once playback stops, the service reference
     * is gone or the seek bar field is cleared.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getCurrentPosition();
                // A position of -1 means the service cannot report one. The time then reads 0:00,
                // and the bar is handed -1, which ProgressBar clamps to its minimum.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Runs when the audio service bind completes. It takes the service from the LocalBinder,
     * redraws the controls, makes both sides agree on which Playlist object they use and then
     * tries the one-time autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // get() may yield null, so every use of audioService below is guarded.
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            refreshPlaybackState();

            if (audioService != null) {
                // Restarts the blinking elapsed time when the service is paused on this playlist,
                // the same as the Paused broadcast does.
                if (isPlayingThisPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service that holds no tracks adopts this activity's playlist, so later play,
                // skip and mode commands act on it.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already holds the same playlist, this activity switches to
                    // the service's instance so both share one current index and one set of modes.
                    // The adapter is pointed at that instance too.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // A track index from the launching intent wins over playing the first track. Both
                // flags are cleared so this happens once. As in refreshList, which uses the same
                // flags, autoplay only starts when the service is idle or paused on another
                // playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        if (mayAutoPlay) playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators read the saved preferences first, so they show the stored modes
            // whatever the service's playlist carried.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * When the cache service is bound, this points it at its cache file and starts a
     * CacheUpdateTask. The task brings each row's cache record in line with the files on disk and
     * with what the audio service is playing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            audioCacheService = (AudioCacheService) binder.service.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio588004_cache.dat");
            cacheTask = new CacheUpdateTask();
            // The task reads this activity's playlist and both service fields from its worker
            // thread through this reference.
            cacheTask.audio = Audio588004.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRef = null;
        }
    };
    private boolean blinkVisible = false;
    /**
     * Each run flips the elapsed-time text between visible and invisible, so the time of a paused
     * track flashes. stopBlinking makes it visible again.
     */
    private Blinker blinkController = new Blinker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Binds the audio and cache services and registers the three local receivers. Each step is
     * guarded by a flag or a null check, so a second onStart without an onStop does not bind or
     * register twice. onStop reverses every step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The service receives this START intent with player type 0 on bind. BIND_AUTO_CREATE
            // creates the service if it is not already running.
            Intent intent = new Intent("com.dornevel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered through LocalBroadcastManager, so only broadcasts sent inside this process
        // through that manager arrive.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dornevel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.dornevel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.dornevel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.dornevel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dornevel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.dornevel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.dornevel.Audio588004.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Redraws the controls at once from any service reference that survived the last onStop;
        // the new connection calls this again when it arrives.
        refreshPlaybackState();
    }

    /**
     * Redraws every player control from the service. With no service, or with the service on
     * another playlist, it resets both times to 0:00, disables the bar and shows the no-track
     * title. Otherwise it sets the bar maximum to the duration, shows current and total time and
     * restarts the progress loop when playing.
     */
    private void refreshPlaybackState() {
        // Looked up on every call because onStop clears the field. A layout without a seek bar
        // makes the whole refresh a no-op.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            // The rows are redrawn so they pick up the reset state.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            seekBar.setMax(audioService.getDuration());

            // The service's now-playing text replaces the title only when no title view is cached,
            // nothing has been shown yet or the no-track placeholder is up. This keeps an error
            // text set by the ERROR broadcast on screen.
            if (trackTitleText == null ||
                    statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // A duration of -1 shows 0:00 as the total, the same rule as the current position
            // above.
            position = audioService.getDuration();
            if (position != -1) {
                setTotalTimeText(TimeFormatter.format(position));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is set on every refresh. Only drags by the user count. Playback seeks
        // only when the service plays this playlist, and otherwise the time text follows the thumb
        // without moving playback.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress,
                                          boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }
        });

        // The final play or pause choice also needs the playlist match, which
        // updatePlayPauseButtons checks.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows one of play and pause: pause when isPlaying is true and the service plays this
     * playlist, play otherwise. A Preparing or Playing broadcast while another list plays still
     * leaves play visible. The buttons are found on first use and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False whenever the service or the local playlist is missing. Otherwise
     * Playlist.isSamePlaylist on the service's current playlist decides. Almost every control
     * checks this before sending a command.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Stops the blinker only when the time view exists, and then forces the view visible so a stop
     * during the invisible phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null) {
            if (currentTimeText != null) {
                blinkController.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Finds the view on first use and does nothing when the layout lacks it; setTotalTimeText
     * below follows the same rule.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Runs when the screen returns from the background. For expandable playlists it refreshes the
     * ad, then uses the manager's stored status: EXPANDED expands again, SAVED reloads the saved
     * copy if it is at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus playlistStatus = Audio588004_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the playlist manager service to read the saved JSON playlist, passing maxAge in
     * milliseconds as the oldest copy it should accept. The answer returns as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver handles the second by expanding.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.dornevel.Audio588004.PlaylistManager.action.LOAD", null, this, Audio588004_PlaylistManager.class);
        intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588004_playlist.json");
        intent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot, which is set before the SAVE
     * intent goes out; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dornevel.Audio588004.PlaylistManager.action.SAVE", null, this, Audio588004_PlaylistManager.class);
        intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588004_playlist.json");
        Audio588004_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a playlist that has this screen's key, saved modes and owner class
     * but no tracks. The intent passes the resource ids of the four track arrays, and
     * SAVE_AFTER_EXPANDING asks the manager to save the result. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.dornevel.Audio588004.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588004_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.key = "Audio588004/playlist_1026965_889520_588004";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Audio588004_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588004_track_files);
        intent.putExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588004_track_titles);
        intent.putExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588004_track_descriptions);
        intent.putExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588004_track_types);
        intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588004_playlist.json");
        intent.putExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view as the busy indicator. If the menu has not been built
     * yet, it records the request so onCreateOptionsMenu can replay it.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        } else {
            startProgressPending = true;
        }
    }

    /**
     * The pending request is cleared even when no menu item exists, so a stopped animation is not
     * replayed when the menu is built later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    /**
     * SEQUENTIAL, and any unlisted mode through the default label, resets the shuffle icon and
     * tints it dark. SHUFFLE keeps the icon and tints it light.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            int color;
            switch (shuffleMode) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = darkColor;
                    break;
                case SHUFFLE:
                    color = lightColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon tinted dark. ONE_TRACK uses the repeat-one icon tinted light.
     * ALL_TRACKS uses the plain icon tinted light. The colour filter after the switch sets the
     * tint in every case.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = darkColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = lightColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = lightColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Creates the adapter on first use, otherwise gives it the current playlist, then scrolls to
     * the saved row and tries the one-time autoplay. It runs after the playlist is built in
     * onCreate and after each manager load or expansion. Together with onServiceConnected,
     * autoplay happens when both playlist and service are ready, whichever comes last.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        boolean isServicePlaylist = false;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio588004));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            // Example: a launch with AutoPlayTrack 3 while the service is stopped plays track 3.
            // If the service is already playing, no track starts, but both flags are still cleared
            // so no later call retries.
            if (autoPlayTrack >= 0) {
                isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Moves the local cursor, makes the service adopt this playlist and sends the play action with
     * the index. Nothing is sent when the adapter has no item at that index or the service is not
     * bound yet. Clearing trackTitleText makes the next title update look the view up again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; a null result stops the play request.
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.dornevel.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            // When not yet bound, binding with the play intent makes onServiceConnected do the
            // redraw; when bound, the redraw happens here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackState();
            }
        }
    }

    /**
     * A named preferences file that any code in the app can open by this name. It holds
     * REPEAT_MODE and PLAYLIST_MODE. The list position uses getPreferences instead, whose file is
     * tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dornevel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible such as with an empty
     * list, along with the playlist's player state and current index. commit writes synchronously,
     * so the values are on disk before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putInt("listIndex", listIndex);
                if (playlist != null) {
                    edit.putString("playerState", playlist.playerState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Returns OFF when nothing is stored. valueOf throws IllegalArgumentException if the stored
     * text is not a RepeatMode constant name. A null result arises only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Same rule as loadSavedRepeatMode, with SEQUENTIAL as the default stored under PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Order of lookup: saved preference, local playlist, service, then OFF. The loader supplies a
     * default whenever preferences exist, so the later fallbacks apply only when getPrefs returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup order as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator and stores the
     * mode so getRepeatMode returns it next time. A null or empty message shows no toast; menu
     * choices pass null and indicator taps pass a message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Switching to SHUFFLE reshuffles the local playlist. The service's playlist gets the new mode
     * too, and it is shuffled unless isEqualTo reports it equal to the local playlist. That way, a
     * list equal to the one just shuffled is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                audioPlaylist.shuffleMode = shuffleMode;
                if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean samePlaylist = false;
                    if (playlist != null) {
                        samePlaylist = audioPlaylist.isEqualTo(playlist);
                    }
                    if (!samePlaylist) {
                        audioPlaylist.shuffle();
                    }
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A background colour of -1 means no swatch, so the controls bar keeps its layout colour. The
     * title colour is passed on, and -1 there means the colour comes from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    /**
     * lightColor is titleColor, or the toolbar theme's primary text colour when titleColor is -1.
     * darkColor is the theme's inactive form of lightColor, or equal to it when no toolbar theme
     * resolves. Every control is then tinted, and the shuffle and repeat indicators start dark
     * until their update methods tint them for the actual mode.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                lightColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, toolbarThemeAttr));
            }
        } else {
            lightColor = titleColor;
        }

        darkColor = lightColor;
        int toolbarThemeAttr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeAttr != 0) {
            darkColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeAttr), lightColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(lightColor);
        }

        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(lightColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(lightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(darkColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(lightColor);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio588004_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventPrefix() {
        return ("Audio".toLowerCase() + "_event");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the controls, wires the click listeners, sets up the list, restores saved dialog
     * and menu state, then gets the playlist. It is built from resource arrays when it is not
     * expandable, or requested from the manager otherwise. If the manager is already busy, only
     * the flags and the animation are restored, and the manager's broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio588004_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id given in its own layout instead of taking
            // one from the stub.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevIndicator = (ImageButton) findViewById(R.id.prev);
        if (prevIndicator != null) {
            prevIndicator.setOnClickListener(this);
        }

        ImageButton nextIndicator = (ImageButton) findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes do not change its own size, so it can skip a
        // full relayout on item updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // Restores the track-info state. trackInfoRequested is true when the dialog was open or its
        // metadata was still being fetched; it later forces a playlist load with a maximum age of
        // 0.
        boolean trackInfoRequested = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a cold launch from the launcher sets it. A recreation with saved state, such as
        // a rotation, does not, and neither does opening from the notification, so neither
        // restarts playback.
        autoPlayPending = ((savedInstanceState == null) && !fromNotification);
        if (!Audio588004_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio588004_track_types,
                    R.array.Audio588004_track_files);

            // An expandable playlist shows the refresh action and starts from the saved copy; a
            // failed load comes back as PLAYLIST_NOT_LOADED and leads to expansion.
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(((showingTrackInfo) || (trackInfoRequested)) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // Built in place from the track arrays. refreshList can draw it at once, and
                // autoplay waits for onServiceConnected because the service is not bound yet.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio588004/playlist_1026965_889520_588004";
                builder = builder.addTracks(this,
                        R.array.Audio588004_track_files,
                        R.array.Audio588004_track_titles,
                        R.array.Audio588004_track_descriptions,
                        R.array.Audio588004_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleMode();
                builder.repeatMode = this.getRepeatMode();
                builder.ownerClassName = this.getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // With saved state, both flags were already restored above, so only a fresh start
            // recomputes them.
            if (savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio588004_track_types,
                        R.array.Audio588004_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Brings back the busy indicator for an expansion that outlived the previous instance.
            if (Audio588004_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // While this screen is in front, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so restoreListPosition finds the row when the list is next refreshed.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, and
     * cancels the cache check. It then unbinds both services and unregisters all three receivers.
     * The cached title and seek bar views are dropped so onStart finds them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio588004_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            // cancel(true) also interrupts the worker thread, and the loops in doInBackground
            // check isCancelled before each item.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Both binding flags are reset so onStart binds again. audioService itself stays set until
        // onDestroy. A bind still pending is undone too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch, forgets the pending item and drops the service reference
     * that onStop kept.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;

        audioService = null;

        // The blinker posts to the main thread until stopped, holding this activity.
        if (blinkController != null) blinkController.stop();
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes every value that onCreate reads back, under the same keys. The scroll offset is read
     * from the dialog's scroll view only while the dialog is shown; otherwise the key is not
     * written, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            View view = trackInfoView;
            if (view != null) {
                view = view.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * showDialog calls this each time, even for a dialog it has cached. TRACK_INFO_DIALOG gets its
     * title and, for each optional section, a heading, rule and text shown when the value is
     * non-empty and hidden otherwise. TRACK_INFO_PROGRESS_DIALOG starts the fetch that fits the
     * pending item: stream status for live streams, an asset reader for bundled files and a fetch
     * by uri otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG) {
            // Nothing is filled while showingTrackInfo is false. trackInfoView is the layout that
            // onCreateDialog inflated.
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the track_has_no_title text.
                        textView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    {
                        final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }

                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.GONE);
                            }

                            if (artistLine != null) {
                                artistLine.setVisibility(View.GONE);
                            }

                            if (artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                        final View albumLine = trackInfoView.findViewById(R.id.album_line);
                        final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }

                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.GONE);
                            }

                            if (albumLine != null) {
                                albumLine.setVisibility(View.GONE);
                            }

                            if (albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                        final View yearLine = trackInfoView.findViewById(R.id.year_line);
                        final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }

                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.GONE);
                            }

                            if (yearLine != null) {
                                yearLine.setVisibility(View.GONE);
                            }

                            if (yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }

                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }

                            if (shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }
                    }

                    {
                        final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after the new description is
                                // laid out and the saved offset can be reached.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }

                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.GONE);
                            }

                            if (descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    // A stream whose uri equals lastBadHtml skips the fetch and opens the dialog
                    // at once with empty stream info.
                    if (hasNewHtml(audioItem.uri)) {
                        Audio588004_StreamTrackListener callback = new Audio588004_StreamTrackListener(this, audioItem);
                        MetadataLoader loader = new MetadataLoader(callback);
                        trackInfoTask = loader;
                        loader.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    Audio588004_TrackInfoResultListener callback = new Audio588004_TrackInfoResultListener(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoLoader loader = new AssetInfoLoader(callback);
                        trackInfoTask = loader;
                        try {
                            String uri = audioItem.uri;
                            // Asset paths are taken relative to the playlist folder when one is
                            // set; for example, folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String audioFolder = playlist.folder;
                            if ((audioFolder != null) && !("".equals(audioFolder))) {
                                uri = audioFolder + "/" + uri;
                            }
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio588004_TrackInfoFallback(this, audioItem));
                            }
                        }
                    } else {
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        trackInfoTask = fetchTask;
                        fetchTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no pending item, an error toast runnable is posted.
                if (handler != null) {
                    handler.post(new Audio588004_TrackInfoErrorToast(this));
                }
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null never counts as new.
     */
    private boolean hasNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * Clears the fetch state at once, then on the main thread closes the progress dialog, builds
     * the dialog texts and opens TRACK_INFO_DIALOG. onPrepareDialog passes StreamInfo.empty() here
     * when no fetch is made. Artist, album and year are blanked, so only the title, the stream
     * block and the description can show.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    String shoutcastInfoText = "";
                    // Stream data counts as present only when streamInfo is neither null nor the
                    // shared empty instance, compared by identity.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty subtitle is added below the item title after a blank line.
                        trackInfoTitle = (streamInfo.getSubtitle().length() > 0) ?
                                (item.title + lineSeparator + lineSeparator + streamInfo.getSubtitle()) :
                                item.title;
                        // A non-zero status reads as online. The block lists online state, current
                        // and unique listeners, peak, maximum and bitrate, one per line.
                        shoutcastInfoText = (getString((streamInfo.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Each dialog is created once and cached by showDialog until removeDialog. The info layout is
     * inflated here and kept in trackInfoView for onPrepareDialog to fill. OK and cancel both
     * clear showingTrackInfo, so onSaveInstanceState records the dialog as closed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
            case TRACK_INFO_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task, forgets the item and removes the
                // dialog, so the next request builds a new one. With no task running, the dialog
                // is only cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Stop, refresh and share are always consumed. The repeat entries are consumed only when a
     * playlist exists. The shuffle entries change the mode but still fall through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio588004.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the manager replaces the list.
                saveListPosition();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            // The share text prefers the service's now-playing title, skipping the no-track text,
            // and appends the current item's uri when it has one. This branch applies whenever the
            // service holds a track, whatever playlist that is. Without one, the local current
            // item goes through getListeningText. An empty result falls back to naming the app.
            case R.id.share:
                String listeningText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String titleText = audioService.getNowPlayingText();
                    if ((titleText != null) &&
                            (titleText.length() > 0) &&
                            !titleText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, titleText);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    final boolean onlineTrack = ((currentItem != null) &&
                            currentItem.hasUrl());
                    if (onlineTrack) {
                        if (listeningText.length() > 0) {
                            listeningText = listeningText + " ";
                        }

                        listeningText = listeningText + currentItem.uri;
                    }
                } else if ((playlist != null) &&
                        (playlist.getCurrentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    listeningText = getListeningText(audioItem);
                }

                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The item id carries the track index and the group id the action, matching the groups added
     * in onCreateItemContextMenu. An id of -1 or an unlisted group goes to the superclass, and
     * every listed group is consumed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Ringtone, notification and alarm follow one path. With system-settings write access,
            // the code goes on to the storage permission. Without it, the code asks for that
            // access first and resumes in onActivityResult.
            case 1://ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, index);
                    }
                }
                break;
            case 2://notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, index);
                    }
                }
                break;
            case 3://alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(REQUEST_CODE_ALARM_PERMISSION, index);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, index);
                    }
                }
                break;
            case 4://share
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String audioTrackText = getListeningText(audioItem);
                            if (audioTrackText.length() == 0) {
                                audioTrackText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, audioTrackText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Records the item and opens the progress dialog, whose preparation starts the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                return true;
            }
            case 14:
            case 15:
                playTrackAt(index);
                getEventPrefix();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the chosen row is the service's current track on this
            // same playlist; any other row is ignored.
            case 16: {//pause
                if (audioService != null) {
                    boolean samePlaylist = false;
                    boolean playingNow = false;
                    samePlaylist = ((playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));
                    playingNow = (samePlaylist && playlist.isCurrentIndex(index));
                    if (playingNow) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {//stop
                if (audioService != null) {
                    boolean samePlaylist = false;
                    boolean playingNow = false;
                    samePlaylist = ((playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));
                    playingNow = (samePlaylist && playlist.isCurrentIndex(index));
                    if (playingNow) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Download and play. The code builds a PendingIntent that plays this index on this
            // playlist, carrying its id, the manager's action prefix, the title and a pending load
            // intent for the saved playlist file. It then hands that intent to the cache service
            // along with the download. Without a bound cache service, the same request goes out as
            // a DOWNLOAD intent.
            case 11: {//download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int key = IdGenerator.next();
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.dornevel.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dornevel.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);

                            if (playlist != null) {
                                playIntent.putExtra("com.dornevel.extra.PLAYLIST_ID", playlist.id);
                            }

                            playIntent.putExtra("com.dornevel.extra.PLAYLIST_MANAGER_PREFIX", Audio588004_PlaylistManager.getActionPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra("com.dornevel.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio588004_PlaylistManager.createLoadIntent(this, "Audio588004_playlist.json");
                            // Request codes from IdGenerator keep each PendingIntent distinct,
                            // because extras alone do not stop the system from matching and
                            // reusing an existing one.
                            playIntent.putExtra("com.dornevel.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, key, playIntent, 0);
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Intent cacheIntent = new Intent("com.dornevel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.dornevel.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.dornevel.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.dornevel.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                    getEventPrefix();
                                    getActivityTitleForAnalytics();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Download only, with autoplay off. A bound cache service is called directly;
            // otherwise a DOWNLOAD intent is started.
            case 12: {//download without playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent cacheIntent = new Intent("com.dornevel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.dornevel.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.dornevel.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            } else {
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; without one the choice does nothing.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Restart. On the playing row it seeks to 0 and, when the cache service is bound,
            // resets the item size to 0. On any other row it only resets the size. The rows are
            // redrawn only when one of these ran.
            case 18: {//rewind
                if ((playlist != null) && (audioService != null)) {
                    boolean samePlaylist = false;
                    boolean playingNow = false;
                    boolean processed = false;
                    samePlaylist = ((playlist != null) &&
                            playlist.isSamePlaylist(audioService.getPlaylist()));
                    playingNow = (samePlaylist && playlist.isCurrentIndex(index));
                    if (playingNow) {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        processed = true;
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        processed = true;
                    }

                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the saved file through the bound cache service, or with a DELETE intent when
            // it is not bound.
            case 19: {//remove download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("com.dornevel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.dornevel.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request so a later callback can resume it. Without WRITE_EXTERNAL_STORAGE it
     * either shows an explanation first, when the system says one is due, or asks directly, and
     * the answer arrives in onRequestPermissionsResult under the same code. With the permission it
     * sets the sound at once and clears the pending state.
     */
    private void setAsSoundWithPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = index;
        int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field at the moment of
                                        // the tap, which still holds the requestCode recorded
                                        // above.
                                        ActivityCompat.requestPermissions(Audio588004.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_PERMISSION:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Refuses with a toast when external storage is not mounted, the playlist is missing, the
     * index is invalid, the item is a live stream or a ringtone is asked for without telephony.
     * Otherwise it passes the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setAsSound(int index, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean available = isTelephonyAvailable();
                        if (!available && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.dornevel.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.dornevel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.dornevel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager and any other phone type both return true.
     */
    private boolean isTelephonyAvailable() {
        boolean hasTelephony = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }
        return ((telephonyManager == null) || hasTelephony);
    }

    /**
     * Throws for anything other than the three RingtoneManager types; every caller in this class
     * passes one of them.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;
        switch (ringtoneType) {
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
        }
        return soundTypeName;
    }

    /**
     * Explains why write access is needed and, on yes, opens the system screen for changing system
     * settings with result code 50. No, any other button or a cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.dornevel"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * An empty grantResults, which the platform gives for an interrupted request, or a denial does
     * nothing. The pending request is cleared on every path, unknown codes included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_PERMISSION:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * resultCode is not used. The return from the write-settings screen is judged by checking
     * canWriteSettings again, and with access granted the flow goes on to the storage permission
     * step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            boolean havePermission = canWriteSettings();
            if (havePermission) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    setAsSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API level 23 there is no separate write-settings permission to check, so access is
     * assumed.
     */
    private boolean canWriteSettings() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Share is pinned as an always-shown action with its icon. Refresh is kept only when
     * needRefreshAction is set; it is stored so the animation methods can reach it, and a pending
     * animation is replayed. Otherwise the item is removed and the reference cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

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
            if (startProgressPending) {
                startRefreshAnimation();
            }
        } else {
            menu.removeItem(R.id.refresh);
            refreshMenuItem = null;
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int shuffleItemId;
                switch (shuffleMode) {
                    default:
                    case SEQUENTIAL:
                        shuffleItemId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        shuffleItemId = R.id.shuffle_mode_on;
                        break;
                }

                MenuItem modeItem = submenu.findItem(shuffleItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }


        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int repeatItemId;
                switch (repeatMode) {
                    default:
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

                MenuItem modeItem = submenu.findItem(repeatItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both buttons share one listener, which tells yes from no by its which argument. Back or a
     * touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio588004.this).setMessage(message)
                .setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Reuses one Toast, so rapid mode changes replace the message instead of queuing several
     * toasts.
     */
    private void showToast(String toastMessage) {
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Example: title "Song", artist "Band", album "Tour" and no year give "Song (Band, Tour)".
     * Album and year alone give "Song (Tour, 2)" for year "2". An item with a URL gets its uri
     * appended after a space. An untitled item uses its uri alone. The result is always passed
     * through the listening_to format.
     */
    private String getListeningText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String trackTitle = item.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean showDetails = false;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                showDetails = ((hasArtist) || hasAlbum || (hasYear));
                if (showDetails) {
                    listeningTo = trackTitle + " (";
                    if (hasArtist) {
                        listeningTo += artist;
                        if (hasAlbum) {
                            listeningTo = listeningTo + ", " + album;
                        }
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo += album;
                        if (hasYear) {
                            listeningTo += ", " + year;
                        }
                    } else if (hasYear) {
                        listeningTo += year;
                    }
                    listeningTo += ")";
                } else {
                    listeningTo = trackTitle;
                }

                if (item.hasUrl()) {
                    if (listeningTo.length() > 0) {
                        listeningTo += " ";
                    }
                    listeningTo += item.uri;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    listeningTo = item.uri;
                }
            }
        }

        listeningTo = getString(R.string.listening_to, listeningTo);
        return listeningTo;
    }

    @Override
    public void onItemClicked(int itemId) {
        // Negative ids, such as RecyclerView.NO_POSITION, are ignored.
        if (itemId < 0) {
            return;
        }

        playTrackAt(itemId);
        Audio588004.getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds one row's menu. Each group id is the action code that onContextItemSelected switches
     * on, and the item id is the track index. Nothing is added for an invalid index. The ringtone
     * entry appears only where isTelephonyAvailable holds.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null) {
            if (playlist.isValidIndex(itemId)) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled) {
                    if (isTelephonyAvailable()) {
                        menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled) {
                    menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    menu.add(4, itemId, 0, R.string.audio_context_menu_share);
                }

                // Groups 11 to 19: download, cancel and delete for remote files, and play, pause,
                // stop and rewind for the track that the service plays.
                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // The cache record chooses the download entries. A flagged record offers
                    // delete. A queued or downloading one offers cancel. Anything else, or no
                    // record, offers download-and-play and download.
                    CacheItem cacheItem = ((audioCacheService != null) && audioCacheService.hasItem(audioItem.uri)) ?
                            audioCacheService.getCacheItem(audioItem.uri) : null;
                    if ((cacheItem != null) && cacheItem.flagged) {
                        menu.add(19, itemId, 0, R.string.audio_context_menu_delete_download);
                    } else if ((cacheItem != null) &&
                            ((cacheItem.state == CacheState.QUEUED) || (cacheItem.state == CacheState.DOWNLOADING))) {
                        menu.add(13, itemId, 0, R.string.audio_context_menu_cancel_download);
                    } else {
                        menu.add(11, itemId, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, itemId, 0, R.string.audio_context_menu_download);
                    }
                }
                // The service's current track on this playlist gets pause (only while playing),
                // stop and restart. Every other row gets play, as group 15 when its file is saved
                // and 14 otherwise, and both are handled the same.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(itemId) && audioService.hasTrack()) {
                    if (audioService.isPlaying()) {
                        menu.add(16, itemId, 0, R.string.audio_context_menu_pause);
                    }
                    menu.add(17, itemId, 0, R.string.audio_context_menu_stop);
                    menu.add(18, itemId, 0, R.string.audio_context_menu_restart);
                } else {
                    boolean downloaded = (audioItem != null) && (audioCacheService != null) && audioCacheService.isSaved(audioItem.uri);
                    menu.add(downloaded ? 15 : 14, itemId, 0, downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Ignores every broadcast while the service plays another playlist, so this screen only
     * reflects its own tracks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.dornevel.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.dornevel.extra.STATE");
                intent.getIntExtra("com.dornevel.extra.PLAYER_TYPE", 0);

                // valueOf throws when the state text is missing or is not a PlaybackState name.
                PlaybackState state = PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing shows the service's title, the pause button and a zeroed time, and
                    // stops the blinking.
                    case Preparing: {
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows play and starts the blinking elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // Stopped zeroes the bar and the time and shows play. It blanks the title
                    // unless the no-track placeholder is already showing.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        if ((statusText != null) &&
                            !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dornevel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.dornevel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no-track placeholder. While the service is stopped, new
                // text is blanked unless the placeholder is currently shown.
                String nowPlayingText = intent.getStringExtra("com.dornevel.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == PlaybackState.Stopped)) {
                        if ((statusText != null) &&
                                !(statusText.equals(getString(R.string.no_track)))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.dornevel.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.dornevel.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.dornevel.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    /**
     * statusText mirrors the title, so onSaveInstanceState can save it and other code can tell
     * whether the placeholder is showing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                // Play hands the playlist to the service and plays its current index. With no
                // local playlist, index 0 is sent and the service is given null.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.dornevel.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        Audio588004.getEventPrefix();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // While the service plays this list, prev and next go to the service. Otherwise
                // only the local cursor moves and the rows redraw, so a later play starts from
                // there.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceSource.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, and the toast names the new state.
                case R.id.indicator_shuffle: {
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                case R.id.indicator_repeat:
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Takes the manager's results. A loaded or expanded playlist replaces the local one, takes the
     * saved modes and is brought in line with the service when the service holds the same
     * playlist. A failed load starts an expansion, and an expansion error stops the busy
     * indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the local playlist is replaced, using the old one; when true, the
                // service is given the new playlist further down as well.
                boolean updateAudioService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The loaded playlist takes the modes read just before, so stored preferences win
                // over whatever it carried.
                Playlist loadedPlaylist = Audio588004_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if ((audioService != null) && (playlist != null)) {
                        // A service playing some other playlist is left untouched
                        boolean syncService = true;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null) {
                            Playlist.prepare();
                            // Example: if the service's list is at index 4 and it plays that item,
                            // index 4 becomes current in the loaded list. If the service plays an
                            // item that is not at its current index, the item is searched in the
                            // loaded list by identity, then by uri; if found at 6, index 6 becomes
                            // current.
                            if (!audioPlaylist.isEqualTo(playlist)) {
                                if (audioPlaylist.isSamePlaylist(playlist)) {
                                    int oldIndex = audioPlaylist.getCurrentIndex();
                                    AudioItem oldItem = null;
                                    boolean gotNewTrack = (oldIndex == -1);
                                    if (!gotNewTrack) {
                                        oldItem = audioPlaylist.getItem(oldIndex);
                                        if (!AudioItem.areSame(oldItem, audioService.getCurrentItem())) {
                                            gotNewTrack = true;
                                        }
                                    }

                                    if (gotNewTrack) {
                                        AudioItem newTrack = audioService.getCurrentItem();
                                        if (newTrack != null) {
                                            oldIndex = playlist.indexOf(newTrack);
                                            if (oldIndex == -1) {
                                                oldIndex = playlist.indexOfUri(newTrack.uri);
                                            }
                                        } else {
                                            oldIndex = -1;
                                        }
                                    }

                                    if (playlist.isValidIndex(oldIndex)) {
                                        playlist.setCurrentIndex(oldIndex);
                                    }
                                } else {
                                    syncService = false;
                                }
                            }

                            if (syncService) {
                                // Copies the service's playback state into the playlist, which
                                // saveListPosition and savePlaylist then store.
                                playlist.playerState = audioService.getPlaybackState();
                            }
                        }

                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged result is saved at once so the next load starts from it.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    refreshPlaybackState();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or rejected saved copy falls back to a full expansion.
                expandPlaylist();
            } else if ("com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as PLAYLIST_LOADED, minus the save that SAVE_AFTER_EXPANDING asked
                // the manager to do. The busy indicator stops even when no playlist came back.
                boolean updateAudioService = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio588004_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    if ((audioService != null) && (playlist != null)) {
                        // A service playing some other playlist is left untouched
                        boolean syncService = true;
                        Playlist audioPlaylist = audioService.getPlaylist();
                        if (audioPlaylist != null) {
                            Playlist.prepare();
                            if (!audioPlaylist.isEqualTo(playlist)) {
                                if (audioPlaylist.isSamePlaylist(playlist)) {
                                    int oldIndex = audioPlaylist.getCurrentIndex();
                                    AudioItem oldItem = null;
                                    boolean gotNewTrack = (oldIndex == -1);
                                    if (!gotNewTrack) {
                                        oldItem = audioPlaylist.getItem(oldIndex);
                                        if (!AudioItem.areSame(oldItem, audioService.getCurrentItem())) {
                                            gotNewTrack = true;
                                        }
                                    }

                                    if (gotNewTrack) {
                                        AudioItem newTrack = audioService.getCurrentItem();
                                        if (newTrack != null) {
                                            oldIndex = playlist.indexOf(newTrack);
                                            if (oldIndex == -1) {
                                                oldIndex = playlist.indexOfUri(newTrack.uri);
                                            }
                                        } else {
                                            oldIndex = -1;
                                        }
                                    }

                                    if (playlist.isValidIndex(oldIndex)) {
                                        playlist.setCurrentIndex(oldIndex);
                                    }
                                } else {
                                    syncService = false;
                                }
                            }

                            if (syncService) {
                                playlist.playerState = audioService.getPlaybackState();
                            }
                        }

                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 0;
                        }
                    }

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.dornevel.Audio588004.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything, by stopping the busy indicator. valueOf
                // throws for a status name it does not know.
                String statusText = intent.getStringExtra("com.dornevel.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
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
            String action = intent.getAction();
            if ("com.dornevel.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.dornevel.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * On a worker thread, brings the cache records for this playlist in line with disk and
     * playback. Flagged records lose the flag when downloads are off or the file is gone.
     * DOWNLOADED records gain the flag when the file exists and go back to NONE otherwise. With
     * the audio service present, queued downloads restart when auto-download is on, and play
     * states are rewritten. The result says whether anything changed.
     */
    final class CacheUpdateTask extends AsyncTask<Object, String, Object> {
        Audio588004 audio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((audio.playlist != null) &&
                    (audio.audioCacheService != null)) {

                boolean downloadsEnabled = CacheSettings.isCacheEnabled();
                boolean resumeQueued = CacheSettings.autoDownload();

                if (audio.audioService != null) {
                    boolean playingThisPlaylist = audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    AudioItem playingItem = playingThisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = audio.playlist.size();

                    // The cancel check on each pass lets onStop end the scan early.
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameAs(playingItem);
                            boolean isCached = audio.audioCacheService.hasItem(uri);
                            if (isCached) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean keepIt = (downloadsEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(cacheItem.fileName).exists());

                                    if (!keepIt) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean keepIt = (downloadsEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(cacheItem.fileName).exists());

                                    if (keepIt) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState cacheState = cacheItem.state;
                                boolean resumeDownload = (resumeQueued);
                                if (resumeDownload) {
                                    resumeDownload = (cacheState == CacheState.QUEUED);
                                }

                                if (resumeDownload) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            audio.audioCacheService.startDownload(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheState.PLAYING ||
                                        cacheState == CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row other than the
                                    // service's current track of this playlist becomes STOPPED.
                                    if (!playingThisPlaylist || (!currentTrack)) {
                                        audio.audioCacheService.setItemState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. When stopped, it is left as set
                            // above.
                            if (playingThisPlaylist) {
                                if (currentTrack) {
                                    if (audio.audioService.isPlaying()) {
                                        if (audio.audioService.isStreaming()) {
                                            audio.audioCacheService.setItemState(uri, CacheState.STREAMING);
                                        } else {
                                            audio.audioCacheService.setItemState(uri, CacheState.PLAYING);
                                        }
                                        changed = true;
                                    } else if (audio.audioService.isPaused()) {
                                        audio.audioCacheService.setItemState(uri, CacheState.PAUSED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file and flag check runs; no download
                    // restarts and no play state is touched.
                    int itemCount = audio.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem audioItem = audio.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCached = audio.audioCacheService.hasItem(uri);
                            if (isCached) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.flagged) {
                                    boolean keepIt = (downloadsEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(cacheItem.fileName).exists());

                                    if (!keepIt) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    boolean keepIt = (downloadsEnabled &&
                                            (audio.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            new File(cacheItem.fileName).exists());

                                    if (keepIt) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setItemState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return (changed);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * When the scan reports a change, the rows are redrawn on the main thread.
         */
        @Override
        protected void onPostExecute(Object obj) {
            boolean changed = (Boolean) obj;
            if (!isCancelled()) {
                if (changed) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
