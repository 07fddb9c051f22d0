/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of playback controls, playing
 * through a bound AudioService and downloading through a bound AudioCacheService. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded by the
 * Audio588002_PlaylistManager service, which hands it back through a static field and a local
 * broadcast. Service bindings and receivers live from onStart to onStop, and AudioServiceReceiver
 * keeps the controls in step with the service. Per-track context menus set sounds, share, show
 * track info and manage the download cache, which CacheSyncTask reconciles in the background.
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

public class Audio588002 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator
{
    /**
     * Preference key, in the file returned by getPrefs, under which setShuffleMode stores the
     * ShuffleMode constant name. readSavedShuffleMode turns it back with valueOf, so only exact
     * constant names may ever be written under this key.
     */
    final static String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Same scheme for the repeat mode: setRepeatMode writes a RepeatMode constant name and
     * readSavedRepeatMode parses it with valueOf, defaulting to OFF when the key is absent.
     */
    final static String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys that saveListPosition writes into the activity's own preferences next to listIndex,
     * holding the playlist's player state name and its current track index.
     */
    final static String STATE_PLAYER_STATE = "playerState";
    final static String STATE_CURRENT_TRACK = "currentTrack";

    /**
     * One file name serves loadPlaylist, savePlaylist, expandPlaylist and the load intent built
     * for download-and-play, so all of them read and write the same stored playlist.
     */
    private final static String PLAYLIST_FILENAME = "Audio588002_playlist.json";

    /**
     * Request code for the system write-settings screen opened by requestWriteSettings;
     * onActivityResult matches it to resume the sound request stored in permissionRequest and
     * pendingTrackIndex.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    // Request codes for the storage permission, one per sound type
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Ids for the managed dialogs. Preparing TRACK_INFO_GETTING_DIALOG starts the metadata fetch
     * behind an indeterminate progress dialog, and TRACK_INFO_DIALOG shows the fetched fields once
     * showTrackInfo or a result listener opens it.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_GETTING_DIALOG = 3;

    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    private static final int MENU_GROUP_SET_NOTIFICATION = 2;
    private static final int MENU_GROUP_SET_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    /**
     * Every context menu item is added with the track index as its item id, so
     * onContextItemSelected takes the action from the group id and the track from getItemId.
     */
    private static final int MENU_GROUP_GET_TRACK_INFO = 6;
    /**
     * Groups from 11 onwards are the cache and playback actions, added for the rows they apply to.
     */
    private static final int MENU_GROUP_AUTOPLAY_AFTER_DOWNLOAD_TRACK = 11;
    private static final int MENU_GROUP_DOWNLOAD_TRACK = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY_TRACK = 14;
    private static final int MENU_GROUP_PLAY_DOWNLOAD = 15;
    private static final int MENU_GROUP_PAUSE_TRACK = 16;
    private static final int MENU_GROUP_STOP_TRACK = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_TRACK = 19;

    private static boolean enabled = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Static, so one checker serves every instance of this activity through isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set when playerConnection connects and cleared in onDestroy. It is null until the first bind
     * completes, which is why nearly every use below checks it first.
     */
    private AudioService audioService;
    /**
     * Bound cache service, set when cacheConnection connects. Where it is null, the download and
     * delete actions fall back to starting AudioCacheService with an intent instead of calling it
     * directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The activity's playlist. It stays null until onCreate builds it or PlaylistManagerReceiver
     * receives a loaded or expanded one, and onServiceConnected may swap it for the service's
     * instance of the same playlist.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    private CacheController pendingLoad;

    /**
     * Inflated by onCreateDialog for TRACK_INFO_DIALOG and filled by onPrepareDialog;
     * onSaveInstanceState reads its scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;
    /**
     * The track info fields that follow hold exactly what the info dialog shows, so
     * onSaveInstanceState can save them and onCreate restore them when the activity is recreated
     * with the dialog open.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while track info is being fetched for this item. It is saved as a parcelable, so a
     * recreated activity knows a fetch was under way and onPrepareDialog can start it again.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and showTrackInfo sets it back to null once stream results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A track URI for which onPrepareDialog skips the stream metadata request and opens the info
     * dialog straight away. Being volatile, a write from any thread is visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * The reconciliation task started each time the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;

    /**
     * Set when showRefreshItem is called before the options menu exists, so onCreateOptionsMenu
     * can expand the refresh item once it is created; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it only for
     * expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True when the track arrays need expanding by the playlist manager; it makes onStop save the
     * playlist and onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; onServiceConnected or
     * refreshAdapter clears it once it has been handled, so playback starts at most once per
     * launch.
     */
    private boolean autoPlayOnStart;
    /**
     * Set just before the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * App name string id, looked up once in onCreate; -1 means it has not been looked up yet.
     */
    int appNameId = -1;

    /**
     * -1 means no sound request is pending. permissionRequest holds the request code and
     * pendingTrackIndex the track index.
     */
    private int permissionRequest = -1;
    private int pendingTrackIndex = -1;

    /**
     * Palette color from onToolbarSwatchReady, used as the controls background. applyThemeColors
     * takes its own parameter of the same name, not this field.
     */
    private int toolbarColor;

    /**
     * Null until onCreateOptionsMenu finds the item, and null again when no refresh action is
     * wanted; showRefreshItem and hideRefreshItem check it before use.
     */
    private MenuItem refreshMenuItem;

    /**
     * True while the info dialog is open; the OK button and cancel clear it, and it is saved so
     * the dialog content can be rebuilt after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Starting colors for the controls. applyThemeColors always replaces dimmedColor, and replaces
     * primaryColor when a toolbar color is given or the toolbar theme resolves.
     */
    private int primaryColor = -536870913;
    private int dimmedColor = -536870913;
    /**
     * serviceBound is true from a completed connection until disconnect or onStop. serviceBinding
     * is set whenever bindService is called and cleared only in onStop, so onStart never binds
     * twice and onStop unbinds even a bind still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the set-sound, share and share-action entries; this class sets them only
     * here.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Flipped by the blink runnable on each run to alternate the current time between shown and
     * hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the main thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * onServiceConnected or refreshAdapter consumes it and resets it to -1, so it plays at most
     * once.
     */
    private int autoPlayTrack = -1;
    /**
     * View references looked up lazily by the setters; onStop and playTrack clear some of them so
     * they are found again in the current layout.
     */
    private ImageButton pauseButton;
    private ImageButton playButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * One toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Connection to AudioService. On connect it refreshes the controls, reconciles the activity's
     * playlist with the one the service holds and handles the single pending auto-play request;
     * indicators are repainted from the saved modes at the end.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service whose get() may yield null, so
            // everything that follows checks audioService.
            audioService = (AudioService) ((LocalBinder) binder).service.get();
            serviceBound = true;
            // Runs before the playlist sync, so the controls first reflect whichever playlist the
            // service already holds.
            refreshPlaybackUi();
            if (audioService != null)
            {
                if (isPlayingCurrentPlaylist())
                {
                    // Blink the time while playback of this playlist is paused
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }

            // Sync the playlist with the one held by the service
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the service already has this playlist, its instance is adopted together
                    // with its current index and player state, so list, controls and service agree
                    // on what is playing.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // Use the service's copy of this playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Service has no playlist, give service the playlist currently used by this activity
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                // A track index from the launching intent takes priority over autoPlayOnStart.
                // Both are cleared so playback starts only once per launch, even if refreshAdapter
                // runs later. As there, playback starts only when the service is stopped, or
                // paused on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0)
                {
                    // Play given track index
                    if (mayAutoPlay) playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart)
                {
                    // Play the playlist
                    if (mayAutoPlay) playTrack(0);
                    autoPlayOnStart = false;
                }
            }

            // getShuffleMode and getRepeatMode read the saved preferences first, so the indicators
            // show the user's last choice rather than whatever the service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only serviceBound is cleared; serviceBinding stays set, so onStart does not bind
            // again until onStop has cleared both flags.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The order is kept deliberately: the shared file audio_cache.dat is set first, and
            // then the activity's own cache file is passed to deleteCacheFile.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.deleteCacheFile("Audio588002_cache.dat");
            // A new task is made for each connection because an AsyncTask can be executed only
            // once; activity must be set before execute since doInBackground reads every field
            // through it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio588002.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            pendingLoad = null;
        }
    };

    private Blinker timeBlinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // Each run flips the view, so repeated runs by timeBlinker make the current time
                // blink; stopTimeBlink makes it visible again.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates seek bar and current time from the service once, then reposts itself every 1000 ms
     * while the service is playing. The chain ends on the first run that finds playback stopped or
     * paused, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPosition = audioService.getCurrentPosition();
                    // -1 stands for no position; the label then shows 0:00 instead of a formatted
                    // time.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With title "Song", artist "Band" and year "1999" but no
     * album the text is "Song (Band, 1999)", followed by a space and the URI when the item has a
     * URL. Without a title only the URI is used. The result always goes through the listening_to
     * format, even for a null item.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlayingText = "";
        if (item != null)
        {
            String title = item.title, artist = item.artist, album = item.album, year = item.year;
            if (title != null && title.length() > 0)
            {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                nowPlayingText = title;
                // If have any of these fields, append to title:
                // Title (Artist)
                // Title (Artist, Album)
                // Title (Artist, Year)
                // Title (Artist, Album, Year)
                // Title (Album)
                // Title (Album, Year)
                // Title (Year)
                if (hasArtist || hasAlbum || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasArtist)
                    {
                        nowPlayingText += artist;
                        if (hasAlbum)
                        {
                            nowPlayingText += (", " + album);
                        }
                        if (hasYear)
                        {
                            nowPlayingText += (", " + year);
                        }
                    }
                    else if (hasAlbum)
                    {
                        nowPlayingText += album;
                        if (hasYear)
                        {
                            nowPlayingText += (", " + year);
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }
                // The URL is appended only in the titled case; the untitled case below uses the
                // URI whether or not hasUrl is true.
                if (item.hasUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * This is the second step of setting a sound, and it needs WRITE_EXTERNAL_STORAGE. The request
     * code and track index are held in permissionRequest and pendingTrackIndex until the request
     * finishes, because the answer arrives later in onRequestPermissionsResult or through the
     * rationale dialog. Both return to -1 once the sound is set or the user declines.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex)
    {
        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // setRingtone has already run here, so nothing is left pending.
            permissionRequest = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            // When no rationale is needed the request goes out directly with the sound type as
            // request code, so onRequestPermissionsResult can tell which sound to set; otherwise a
            // yes/no dialog explains the need first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Explain why the permission is required
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            // The field is read here rather than the parameter because the click
                            // comes later; it still holds the sound type stored on entry, which
                            // returns as the request code in onRequestPermissionsResult.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission and show dialog
                                ActivityCompat.requestPermissions(Audio588002.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // Request permission and show dialog
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxMillisecs as
     * the maximum age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver, which falls back to expanding.
     */
    private void loadPlaylist(long maxMillisecs)
    {
        Intent serviceIntent = new Intent("com.dornevel.Audio588002.PlaylistManager.action.LOAD",
                null, this, Audio588002_PlaylistManager.class);
        serviceIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillisecs);
        startService(serviceIntent);
    }

    /**
     * Opens the info dialog for stream data. All dialog work is posted to handler, so this may be
     * called from any thread. Clearing trackInfoTask and trackInfoItem first marks the fetch as
     * finished, so a later save no longer records it as pending.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(TRACK_INFO_GETTING_DIALOG);
                    String newLine = System.getProperty("line.separator");
                    String shoutcast = "";
                    // Null and the StreamInfo.empty() instance both count as no stream data; the
                    // status text then stays empty and its dialog section is hidden.
                    if (streamInfo != null && streamInfo != StreamInfo.empty())
                    {
                        // With subtitle "Now live" the title becomes the item title, two line
                        // separators and "Now live"; an empty subtitle leaves the bare item title.
                        trackInfoTitle = (streamInfo.getSubtitle().length() > 0)
                                ? (item.title + newLine + newLine + streamInfo.getSubtitle()) : item.title;
                        // Any non-zero status counts as online.
                        boolean online = (streamInfo.status != 0);
                        shoutcast += getString(online ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + newLine;
                        shoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + newLine;
                        shoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + newLine;
                        shoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // This path reports stream data only, so artist, album and year are blanked
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isLastBadHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Paints the shuffle button: SHUFFLE keeps the current drawable in primaryColor, SEQUENTIAL
     * resets the icon and dims it, and any other mode is dimmed and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int shuffleActiveColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleActiveColor = dimmedColor;
                    break;
                }
                case SHUFFLE:
                {
                    shuffleActiveColor = primaryColor;
                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(shuffleActiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist first and then to the service's. For SHUFFLE the
     * service copy takes the local order through copyOrderFrom so both lists match, and shuffles
     * itself only when there is no local playlist or the copy fails. The mode is then painted,
     * saved and, if a message is given, toasted; the options menu passes null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null
                    ? !servicePlaylist.copyOrderFrom(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // Save the setting
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // commit writes synchronously, so a readSavedShuffleMode right after this sees the
                // new value.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as updateShuffleIndicator with a third state: ONE_TRACK switches to the
     * repeat-one icon, while OFF and ALL_TRACKS use the plain icon, dimmed for OFF and in
     * primaryColor for ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int repeatActiveColor;
            switch (repeatMode)
            {
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatActiveColor = dimmedColor;
                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatActiveColor = primaryColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatActiveColor = primaryColor;
                    break;
                }
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(repeatActiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and the local playlist, repaints, saves and toasts as
     * setShuffleMode does; unlike shuffle, no track order has to be copied between the two
     * playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the setting
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * One listener serves both buttons, told apart by which; the cancel listener covers back and
     * outside touches, so every way of closing the dialog reaches one of them.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Of the two buttons found, exactly one stays visible: pause only while playback runs on this
     * activity's playlist, play otherwise, including while another playlist plays.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingService = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlayingService)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlayingService)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; with lastBadHtml null, any non-null
     * URL counts as changed, and a null URL never does.
     */
    private boolean isLastBadHtmlChanged(String url)
    {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when canWriteSettings is false. The request is stored, and on
     * yes the system write-settings screen opens; onActivityResult then continues with
     * setSoundWithPermission or clears the request. No or cancel clears it at once.
     */
    private void requestWriteSettings(int requestCode, int trackIndex)
    {
        permissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen for the write settings permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens for the package named in this fixed
                                // URI.
                                intent.setData(Uri.parse("package:com.dornevel"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        permissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Ignores null or empty text. The toast is made once with empty text and then updated, so each
     * call shows the latest message.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colors the controls. A toolbarColor of -1 means take the primary text color of the toolbar
     * theme; any other value is used directly. dimmedColor starts as primaryColor and becomes the
     * theme's inactive color when a toolbar theme exists. Shuffle and repeat start dimmed; the
     * indicator methods brighten them for active modes.
     */
    private void applyThemeColors(int toolbarColor)
    {
        if (toolbarColor == -1)
        {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
            {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, toolbarThemeId));
            }
        }
        else
        {
            primaryColor = toolbarColor;
        }
        dimmedColor = primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0)
        {
            dimmedColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, toolbarThemeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(dimmedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, then
     * telephony, which blocks only the ringtone type. Each failure shows a long toast and stops.
     * The copy itself is done by SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int ringtoneType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String ringtoneName = getRingtoneTypeName(ringtoneType);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                ringtoneName), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!hasTelephony())
                        {
                            if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                            {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // Set ringtone through service to allow UI to continue
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.dornevel.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.dornevel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.dornevel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, then finds the item through the adapter. Without adapter,
     * item or service nothing is sent, though the local index has already moved. Otherwise the
     * service gets this playlist and a play intent for index; a bind follows if none is done, else
     * the controls are refreshed at once.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // Start service if we have a selected track
        if (selectedItem != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoResume(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.dornevel.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Cleared so setTrackTitle looks the title view up again.
                trackTitleView = null;
                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns the name for an analytics event based on this activity's type
     * @return The name of an analytics event
     */
    private static String analyticsEventName()
    {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Returns the name of a ringtone type.
     * @param ringtoneType A constant identifying the type of ringtone
     * @return The name of the ringtone
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int stringId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types have names; setRingtone and its callers
                // pass only those.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringId);
    }

    /**
     * Last text passed to setTrackTitle. Several checks compare it with the no_track string to
     * decide whether a new title may replace it, and it is saved so onCreate can restore the
     * title.
     */
    private String statusText;

    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Expands the playlist from the resource arrays in the manager service. The manager first
     * receives an empty playlist carrying the key, modes and owner class through
     * setCurrentPlaylist, then the array ids, the file name and SAVE_AFTER_EXPANDING set to true.
     * The refresh progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist()
    {
        Intent expandPlaylistIntent = new Intent("com.dornevel.Audio588002.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio588002_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.key = "Audio588002/playlist_1026965_889520_588002";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Playlist emptyPlaylist = playlistBuilder.build();
        Audio588002_PlaylistManager.setCurrentPlaylist(emptyPlaylist);
        expandPlaylistIntent.putExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio588002_track_files);
        expandPlaylistIntent.putExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio588002_track_titles);
        expandPlaylistIntent.putExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio588002_track_descriptions);
        expandPlaylistIntent.putExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio588002_track_types);
        expandPlaylistIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandPlaylistIntent.putExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on first use and otherwise swaps its playlist, then restores the saved
     * scroll position. If the service is connected, the one pending auto-play is handled; without
     * a service both flags stay set for onServiceConnected.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio588002));
        }
        else {
            // Change playlist in adapter
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                // Only start playback when the service is stopped, or paused on another playlist
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist.
                // A paused copy of this playlist is left for the user to resume.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    // Play given track index
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart)
            {
                // Only start playback when the service is stopped, or paused on another playlist
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                {
                    // Play the playlist
                    playTrack(0);
                }
            }
            // Cleared in both branches so auto-play happens at most once, even when no track was
            // started.
            autoPlayOnStart = false;
        }
    }

    /**
     * Preferences file for the shuffle and repeat modes; its name is not tied to this class,
     * unlike getPreferences used for the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.dornevel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * readSavedRepeatMode yields OFF when nothing is saved, so the fallbacks below are reached
     * only if getPrefs returns null. Because saved modes come first, a playlist's own mode never
     * overrides the user's choice.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved preference, then local playlist, then service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        // valueOf throws IllegalArgumentException if the stored text is not a constant name, so
        // only setRepeatMode should write this key.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_REPEAT_MODE,
                Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_PLAYLIST_MODE,
                Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads listIndex from this activity's own preferences and scrolls there; with nothing saved
     * it scrolls to row 0.
     */
    private void restoreListPosition()
    {
        int listIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state and current index. Nothing is saved before the layout manager exists.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
            {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
                    {
                        editor.putString(STATE_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(STATE_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds the same playlist, whatever its playback state; false when
     * either side is null.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist())
                : false);
    }

    /**
     * Reports whether the app may modify system settings.
     *
     * @return True if system settings can be written
     */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no runtime grant for this, so writing is taken as allowed.
        boolean retValue = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            retValue = Settings.System.canWrite(this);
        }
        return retValue;
    }

    /**
     * Returns whether the device has a phone radio.
     * @return True if there is no telephony manager or the phone type is not none
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Returns whether external storage is mounted.
     * @return True if the external storage is mounted
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item exists it is expanded at once and the flag cleared; otherwise the flag
     * stays set and onCreateOptionsMenu expands it when the menu is built.
     */
    private void showRefreshItem()
    {
        startProgressWhenReady = true;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
    }

    /**
     * Collapses the item if present and drops any request still waiting for the menu.
     */
    private void hideRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates playback position, seek bar active state, total time, and current
     * time from service.
     */
    private void refreshPlaybackUi()
    {
        // Found again on each call because onStop clears the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Initialize the seek bar
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                // Enabled only when the service holds this playlist; otherwise the else branch
                // resets every control to the idle state.
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // Duration and position come from the service as the same millisecond values,
                    // so progress can be set directly on this scale.
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title if not set already, or if set to "No track playing..."
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int timeMillisecs = audioService.getCurrentPosition();
                    String timeString;
                    if (timeMillisecs == -1)
                    {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }
                    else
                    {
                        seekBar.setProgress(timeMillisecs);
                        timeString = TimeFormatter.format(timeMillisecs);
                    }
                    setCurrentTime(timeString);

                    timeMillisecs = audioService.getDuration();
                    if (timeMillisecs == -1)
                    {
                        timeString = "0:00";
                    }
                    else
                    {
                        timeString = TimeFormatter.format(timeMillisecs);
                    }
                    setTotalTime(timeString);

                    // Starts the one-second progress chain only while playing; a paused track
                    // keeps the position set here.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Each refresh installs a new listener in place of the previous one.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Checked again at each move because the service may have switched
                            // playlists since the listener was set; the label follows the thumb
                            // either way.
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Refresh adapter to update item colors
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist goes through the manager's static field, set before startService so it is in
     * place when the service handles SAVE; the file name picks where it is stored.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.dornevel.Audio588002.PlaylistManager.action.SAVE", null, this,
                Audio588002_PlaylistManager.class);
        saveIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio588002_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands newPlaylist to the service, first carrying over the service's current track and
     * playback state. If the service holds a different playlist nothing changes; with no service
     * playlist the new one is set as it is.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();
                // Callers have already stored newPlaylist in playlist, so this compares the
                // service copy with the new one.
                if (!currentPlaylist.isEqualTo(playlist))
                {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                    {
                        // The service is using another playlist
                        return;
                    }
                    // Set current track in replacement locally
                    int currentTrackIndex = currentPlaylist.getCurrentIndex();
                    // Example: the service copy has index 2 and that item is still the playing
                    // one, so index 2 is used as is. If not, the playing item is searched in
                    // newPlaylist, first as an item and then by URI; if neither finds it, the
                    // index stays -1 and newPlaylist's current index is left unchanged.
                    if (currentTrackIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentTrackIndex),
                            audioService.getCurrentItem()))
                    {
                        // Need to find current track in new playlist
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrackIndex == -1)
                            {
                                // Track not found in new playlist, use track URI instead
                                currentTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        }
                        else
                        {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex))
                    {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Set current state in replacement locally
                newPlaylist.playerState = audioService.getPlaybackState();
            }

            // Set playlist in service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Stops blinking only once the time view has been looked up, and leaves the view visible so a
     * stop during the hidden phase does not keep it hidden.
     */
    private void stopTimeBlink()
    {
        // Stop current blink
        if (timeBlinker != null)
        {
            if (currentTimeView != null)
            {
                timeBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public final void onItemClicked(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the menu for one row, each entry carrying the track index as item id. Set-sound and
     * share entries depend on the allowed flags, and the ringtone entry also on telephony. Cache
     * entries depend on the cache state, playback entries on whether this row is the service's
     * current track.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
            {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(MENU_GROUP_GET_TRACK_INFO, trackIndex, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed)
            {
                if (hasTelephony())
                {
                    contextMenu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0,
                                R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed)
            {
                contextMenu.add(MENU_GROUP_SET_NOTIFICATION, trackIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed)
            {
                contextMenu.add(MENU_GROUP_SET_ALARM, trackIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed)
            {
                contextMenu.add(MENU_GROUP_SHARE, trackIndex, 0,
                        R.string.audio_context_menu_share);
            }
            // The cache actions go to remote files: download, cancel or delete, as the cache
            // holds the track. The playback actions go to the track that the service plays.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                // Delete when a cached copy is flagged for use, cancel while queued or
                // downloading, and otherwise both download choices. With the cache service unbound
                // cacheItem is null, so the download choices are offered.
                CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri)
                        ? audioCacheService.getCacheItem(item.uri) : null;
                if (cacheItem != null && cacheItem.flagged)
                {
                    contextMenu.add(MENU_GROUP_DELETE_TRACK, trackIndex, 0,
                            R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
                        || cacheItem.state == CacheItem.CacheState.DOWNLOADING))
                {
                    contextMenu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                else
                {
                    contextMenu.add(MENU_GROUP_AUTOPLAY_AFTER_DOWNLOAD_TRACK, trackIndex, 0,
                            R.string.audio_context_menu_download_and_play);
                    contextMenu.add(MENU_GROUP_DOWNLOAD_TRACK, trackIndex, 0,
                            R.string.audio_context_menu_download);
                }
            }
            // isPlayingCurrentPlaylist returning true implies audioService is non-null, which the
            // calls after it rely on.
            if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(trackIndex) && audioService.hasTrack())
            {
                if (audioService.isPlaying())
                {
                    contextMenu.add(MENU_GROUP_PAUSE_TRACK, trackIndex, 0,
                            R.string.audio_context_menu_pause);
                }
                contextMenu.add(MENU_GROUP_STOP_TRACK, trackIndex, 0,
                        R.string.audio_context_menu_stop);
                contextMenu.add(MENU_GROUP_RESET_POSITION, trackIndex, 0,
                        R.string.audio_context_menu_restart);
            }
            else
            {
                // A saved copy changes only the label and group; both play groups end in
                // playTrack.
                boolean downloaded = item != null && audioCacheService != null && audioCacheService.isSaved(item.uri);
                contextMenu.add(downloaded ? MENU_GROUP_PLAY_DOWNLOAD : MENU_GROUP_PLAY_TRACK, trackIndex, 0,
                        downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio588002_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    //
    // Activity events
    //

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
        return;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The write-settings screen returns here. If writing is now allowed and a sound request is
     * stored, the second step, the storage permission, runs; otherwise the request is dropped. The
     * superclass sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
            {
                if (canWriteSettings())
                {
                    if (permissionRequest != -1 && pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(permissionRequest, pendingTrackIndex);
                    }
                }
                else
                {
                    permissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        return;
    }

    /**
     * Handles the control bar. Play, pause and stop go to the service. Previous and next go to the
     * service when it holds this playlist, and otherwise only move the local index and redraw the
     * rows. Shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // Play resumes at the playlist's current index, or 0 without a playlist.
                serviceIntent.putExtra("com.dornevel.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // Move to previous track
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
            {
                // Advance to next track
                playlist.next(Playlist.AdvanceSource.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // Cycle: OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Item id -1 means no track, so the superclass handles the item. Otherwise the group picks the
     * action and the item id is the track index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int selected = item.getItemId();
        if (selected == -1)
        {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();

        switch (menuGroup)
        {
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed)
                {
                    // Setting a sound has two steps: write settings first, then the storage
                    // permission inside setSoundWithPermission.
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_RINGTONE, selected);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_RINGTONE, selected);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION, selected);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_NOTIFICATION, selected);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(REQUEST_SET_ALARM, selected);
                    }
                    else
                    {
                        requestWriteSettings(REQUEST_SET_ALARM, selected);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(selected);
                        if (audioItem != null)
                        {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                }
                break;
            case MENU_GROUP_PLAY_TRACK:
            case MENU_GROUP_PLAY_DOWNLOAD:
            {
                playTrack(selected);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case MENU_GROUP_GET_TRACK_INFO:
            {
                if (playlist != null)
                {
                    // Only records the item and opens the progress dialog; onPrepareDialog starts
                    // the actual fetch.
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null)
                    {
                        trackInfoItem = audioItem;
                        showDialog(TRACK_INFO_GETTING_DIALOG);
                    }
                }
                break;
            }
            case MENU_GROUP_PAUSE_TRACK:
            {
                if (audioService != null && playlist != null)
                {
                    // Pause and stop act only when the service holds this playlist and this row is
                    // its current track, so a menu entry has no effect once playback has moved on.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(selected))
                        {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_STOP_TRACK:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()))
                    {
                        if (playlist.isCurrentIndex(selected))
                        {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_RESET_POSITION:
            {
                if (audioService != null && playlist != null)
                {
                    boolean refreshAdapter = false;
                    // If this row is playing it is rewound and, with the cache service bound, its
                    // cached size reset; for any other row only the cached size is reset, and only
                    // when bound. Rows redraw only when something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(selected))
                    {
                        audioService.playerType = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(selected), 0);
                        }
                        refreshAdapter = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemSize(playlist.getUri(selected), 0);
                        refreshAdapter = true;
                    }
                    if (refreshAdapter)
                    {
                        // Refresh adapter to update item colors
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_DOWNLOAD_TRACK:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            // Unbound, the download goes out as an intent with AUTOPLAY false;
                            // bound, the service is called directly.
                            if (audioCacheService == null)
                            {
                                // Start download via service
                                Intent serviceIntent = new Intent(
                                        "com.dornevel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.dornevel.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.dornevel.extra.AUTOPLAY",
                                        false);
                                startService(serviceIntent);
                            }
                            else
                            {
                                // Start download via service interface
                                audioCacheService.startDownload(audioItem.uri);
                            }
                        }
                    }
                }
                break;
            }
            case MENU_GROUP_AUTOPLAY_AFTER_DOWNLOAD_TRACK:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null && audioItem.isDownloadable())
                    {
                        if (!audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). PendingIntents that differ only in their extras
                            // count as the same, so a shared code would make a later download
                            // reuse an earlier one's intent and track index.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names this track, this playlist's id and the
                            // manager's action prefix, and carries a PendingIntent for the
                            // manager's load intent; the cache service gets it to start playback
                            // when the download ends. A null PendingIntent shows an error toast
                            // instead.
                            Intent trackPlayIntent = new Intent("com.dornevel.audio.action.PLAY",
                                    null, this, AudioService.class);
                            trackPlayIntent.putExtra("com.dornevel.extra.TRACK_INDEX", selected);
                            trackPlayIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null)
                            {
                                trackPlayIntent.putExtra("com.dornevel.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            trackPlayIntent.putExtra("com.dornevel.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio588002_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                trackPlayIntent.putExtra("com.dornevel.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio588002_PlaylistManager.createLoadIntent(this,
                                    PLAYLIST_FILENAME);
                            trackPlayIntent.putExtra("com.dornevel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, trackPlayIntent, 0);
                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    // Start download through service interface
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    // Start download via service
                                    Intent serviceIntent = new Intent(
                                            "com.dornevel.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.dornevel.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.dornevel.extra.AUTOPLAY",
                                            true);
                                    serviceIntent.putExtra("com.dornevel.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(serviceIntent);
                                }
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Delete is called directly when bound and sent as a DELETE intent otherwise.
            case MENU_GROUP_DELETE_TRACK:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            // Start delete via service
                            Intent serviceIntent = new Intent(
                                    "com.dornevel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.dornevel.extra.FROM_URI",
                                    audioItem.uri);
                            startService(serviceIntent);
                        }
                        else
                        {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it this entry does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(selected);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up controls and list, restores dialog and title state, reads the launch extras and then
     * picks the playlist source. When the manager is idle, an expandable playlist is loaded
     * through it and any other is built from the arrays at once; when it is already loading or
     * expanding, the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio588002_activity_title);

        // Get the music controls container view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
            {
                // Failed to inflate the stub
                stub.setVisibility(View.GONE);
            }
        }

        // Setup for music controls
        if (playButton == null)
        {
            // Get button references
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        // Shuffle indicator
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        // Repeat indicator
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Setup recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list view itself, so layout can skip re-measuring it.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getAppNameId(this);
        }
        boolean trackInfoRequested = false;
        if (savedInstanceState != null)
        {
            // Restore state variables
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                // A pending fetch sets trackInfoRequested, which makes loadPlaylist below receive
                // a maximum age of 0.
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
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean isResumedFromNotification = false;
        if (intent != null)
        {
            // -1 when the extra is missing.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            isResumedFromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only resume playback if there is not a saved instance state
        autoPlayOnStart = savedInstanceState == null && !isResumedFromNotification;

        // When the manager is idle the playlist is set up here; the else branch waits for a load
        // or expansion already running.
        if (!Audio588002_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio588002_track_types,
                    R.array.Audio588002_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // Expand or load playlist as needed
                long maxMillisecsToUseCachedPlaylist = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || trackInfoRequested)
                {
                    // Always use the saved playlist while track info is shown or being fetched
                    maxMillisecsToUseCachedPlaylist = 0L;
                }
                // Load playlist in service
                loadPlaylist(maxMillisecsToUseCachedPlaylist);
            }
            else
            {
                // Set up playlist
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.key = "Audio588002/playlist_1026965_889520_588002";
                playlistBuilder = playlistBuilder.addTracks(this, R.array.Audio588002_track_files,
                        R.array.Audio588002_track_titles,
                        R.array.Audio588002_track_descriptions,
                        R.array.Audio588002_track_types);
                playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();

                // The playlist is complete here, so the adapter can be set up right away.
                refreshAdapter();
            }
        }
        else
        {
            // With saved state the flags come from the bundle; only a fresh start computes them
            // here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio588002_track_types,
                        R.array.Audio588002_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio588002_PlaylistManager.isExpanding(this))
            {
                showRefreshItem();
            }
        }
        // Volume keys control the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 selects theme colors until onToolbarSwatchReady supplies a palette color.
        applyThemeColors(-1);
    }

    /**
     * Cancelling the progress dialog stops only a fetch that is running; the dialog is removed so
     * the next request builds it afresh.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case TRACK_INFO_GETTING_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_GETTING_DIALOG);
                        }
                    }
                });
                break;
            }
            case TRACK_INFO_DIALOG:
            {
                // Managed dialogs are created once and reused until removed, so this view is
                // inflated once and onPrepareDialog refills it on each show.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Share is pinned to the toolbar with its icon when visible. Refresh is kept only when
     * needRefreshAction is set, and a refresh requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshItem();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is cancelled and the service reference dropped before the superclass tears
     * the activity down.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // The blinker posts to the main thread until stopped, holding this activity.
        if (timeBlinker != null) timeBlinker.stop();
        super.onDestroy();
    }

    /**
     * Refresh saves the list position before re-expanding, so refreshAdapter scrolls back there.
     * Share takes its text from the service's current track, else from the local current item,
     * else the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
            {
                // Save position in list
                saveListPosition();
                // Expand existing playlist
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.share:
            {
                // Get now-playing text
                String message = "";
                // Service text is the now-playing text unless empty or no_track, then the URL when
                // the item has one; text T and URL U give the listening_to form of T, a space and
                // U.
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                        && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasUrl())
                    {
                        if (message.length() > 0)
                        {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(currentItem);
                }
                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                // Share now playing message
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            {
                // The shuffle cases leave handled false, so the superclass also sees them; the
                // repeat cases count as handled only with a playlist.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }
        if (handled ||
            super.onOptionsItemSelected(item))
        {
            return true;
        }
        return false;
    }

    /**
     * Saves the scroll position each time the activity leaves the foreground, so refreshAdapter
     * can restore it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog each of the five sections is shown only when its text is non-empty and
     * hidden with heading and rule otherwise; the title falls back to track_has_no_title. For the
     * progress dialog the fetch for trackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null)
                {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Set scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after the new text has been laid out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (dialogId == TRACK_INFO_GETTING_DIALOG)
        {
            AudioItem item = trackInfoItem;
            if (item != null)
            {
                // Live streams are asked for stream metadata, except when their URI equals
                // lastBadHtml. In that case the info dialog opens at once with empty info
                // and no request is made.
                if (item.type.isLiveStream())
                {
                    // Get stream metadata (StreamInfo)
                    if (isLastBadHtmlChanged(item.uri))
                    {
                        MetadataLoader streamInfoTask = new MetadataLoader(new Audio588002_StreamTrackListener(this, item));
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { item.uri });
                    }
                    else
                    {
                        handler.post(new Audio588002_TrackInfoFallback(this, item));
                    }
                }
                else
                {
                    // Get track info (TrackInfo)
                    // Results arrive through this receiver, which shows the track's artist, album
                    // and year in the info dialog.
                    TrackInfoListener receiver = new Audio588002_TrackInfoResultListener(this, item);
                    // Assets are opened through AssetManager.openFd; any other item is fetched by
                    // its URI.
                    if (item.isAsset())
                    {
                        AssetInfoLoader assetTask = new AssetInfoLoader(receiver);
                        trackInfoTask = assetTask;
                        try
                        {
                            String assetUri = item.uri;
                            // playlist is null until the manager delivers it, as when this
                            // dialog is restored.
                            String audioFolder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                            // Example: folder "sounds" and URI "a.mp3" open "sounds/a.mp3"; a null
                            // or empty folder keeps the URI as the path.
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                assetUri = audioFolder + "/" + assetUri;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetUri) });
                        }
                        catch (IOException e)
                        {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // user gets a toast, so no empty info dialog appears.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio588002_TrackInfoErrorToast(this));
                            }
                        }
                    }
                    else
                    {
                        MetadataFetchTask urlTask = new MetadataFetchTask(receiver);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[] { item.uri });
                    }
                }
            }
            else
            {
                // Without an item nothing can be fetched, so the progress dialog is closed and the
                // info flag reset.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(TRACK_INFO_GETTING_DIALOG);
                            showingTrackInfo = false;
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu items that match the saved modes, so the menu shows the same state as the
     * indicators.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null)
        {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem checkItem;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    checkItem = shuffleModeMenu.findItem(R.id.shuffle_mode_off);
                }
                else
                {
                    checkItem = shuffleModeMenu.findItem(R.id.shuffle_mode_on);
                }
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null)
        {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF, and any mode not listed below, checks the off item.
                int id = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                MenuItem checkItem = repeatModeMenu.findItem(id);
                if (checkItem != null)
                {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // pendingTrackIndex holds the track index stored by setSoundWithPermission. An empty
        // grantResults array counts as a refusal. The pending request is cleared whatever the
        // outcome, and codes other than the three sound requests go to the superclass.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On return to an expandable playlist the manager's status picks the step: EXPANDED expands
     * again from the arrays, SAVED loads the file with a one-day maximum age, and other statuses
     * do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdLoader.refresh();
            PlaylistStatus playlistStatus = Audio588002_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll position is read from the open dialog only while it shows; the other fields are
     * written under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent unless a bind is done or pending, binds the cache
     * service, and registers the three receivers once per start. refreshPlaybackUi then shows the
     * idle state if the service is not connected yet; the connection refreshes again later.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.dornevel.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.dornevel.broadcast.STATE_CHANGED");
            filter.addAction("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dornevel.broadcast.POSITION_CHANGED");
            filter.addAction("com.dornevel.broadcast.TRACK_CHANGED");
            filter.addAction("com.dornevel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.dornevel.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.dornevel.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.dornevel.Audio588002.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.dornevel.Audio588002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.dornevel.Audio588002.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.dornevel.Audio588002.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.dornevel.Audio588002.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is busy, cancels the cache
     * sync, unbinds both services, unregisters receivers and drops view references that later
     * calls look up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio588002_PlaylistManager.isSavingOrExpanding(this))
        {
            // Save playlist asynchronously
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (serviceBound || serviceBinding)
        {
            // Allow the service to run independently of this activity by unbinding, also when
            // the bind is still pending
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int paletteColor, int toolbarColor)
    {
        // -1 means no palette color; the controls keep their background.
        if (paletteColor != -1)
        {
            this.toolbarColor = paletteColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The parameter, not the field, selects the colors; -1 means theme colors.
        applyThemeColors(toolbarColor);
    }

    /**
     * Defines a receiver for receiving notifications from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dornevel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do when the sound has been set
            }
            else if ("com.dornevel.SetRingtoneService.ERROR".equals(action))
            {
                // Errors are not reported
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Applies playback broadcasts to the controls, ignoring all of them unless the service
         * holds this playlist. State changes set buttons, blink and title and redraw the rows;
         * position updates move the seek bar; text changes replace the title; errors show their
         * message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Don't change things if the broadcast is not for our loaded playlist
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.dornevel.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.dornevel.extra.STATE");
                intent.getIntExtra("com.dornevel.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name, so the extra must be a
                // PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // While stopped the title is blanked unless it already reads no_track.
                        if (statusText == null || statusText.equals(getString(R.string.no_track)))
                        {
                            // Keep the "No track" text
                        }
                        else
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // refreshPlaybackUi also starts the progress chain, since the service is
                        // now playing.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null)
                        {
                            // The time blinks until a later Preparing, Playing or Stopped state
                            // stops it.
                            timeBlinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Refresh adapter to update item colors
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dornevel.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int timeMillisecs = intent.getIntExtra("com.dornevel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(timeMillisecs);
                    setCurrentTime(TimeFormatter.format(timeMillisecs));
                }
            }
            else if ("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.dornevel.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while stopped is blanked, unless the
                // current title already reads no_track, in which case the new text is shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            // Clear the title while stopped
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.dornevel.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do when the track changes
            }
            else if ("com.dornevel.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.dornevel.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Takes the manager's results. LOADED and EXPANDED adopt the playlist from the manager's
         * static field with the modes in effect before, then update service and list; NOT_LOADED
         * falls back to expansion; an ERROR_EXPANDING status ends the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dornevel.Audio588002.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced. Example: a service with no playlist, or
                // with this playlist, gets the new one below; a service holding another playlist
                // keeps it.
                boolean useCurrentTrackInServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read before the swap so the loaded file's own modes give way to the ones in
                // effect.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio588002_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Update playlist with settings from existing playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // Update service with current track position
                    updateServicePlaylist(playlist);

                    // Update adapter with playlist
                    refreshAdapter();

                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Save the loaded playlist
                    savePlaylist();

                    if (useCurrentTrackInServicePlaylist)
                    {
                        // Set playlist in service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Update playback UI
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        // Blink the time while playback of this playlist is paused
                        if (timeBlinker != null)
                        {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dornevel.Audio588002.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Playlist didn't exist or failed to load
                expandPlaylist();
            }
            else if ("com.dornevel.Audio588002.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as the loaded case, but without savePlaylist, and the refresh
                // progress ends whether or not a playlist arrived.
                boolean useCurrentTrackInServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio588002_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Update playlist with settings from existing playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update service with current track position
                    updateServicePlaylist(playlist);

                    // Update adapter with playlist
                    refreshAdapter();

                    // Update shuffle and repeat indicators
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (useCurrentTrackInServicePlaylist)
                    {
                        // Set playlist in service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Stop the refresh progress
                hideRefreshItem();
            }

            else if ("com.dornevel.Audio588002.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No action needed when playlist has been saved
            }
            else if ("com.dornevel.Audio588002.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusName = intent.getStringExtra("com.dornevel.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    // valueOf throws on an unknown status name; only ERROR_EXPANDING has an
                    // effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache entries for this playlist's tracks with the files on disk and with what the
     * playback service is doing, off the main thread, then redraws the rows when anything changed.
     * The loop checks isCancelled before each track, so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set before execute; every read in doInBackground goes through it.
         */
        Audio588002 activity;

        /**
         * With a playback service, flagged entries lose the flag when their file is gone,
         * DOWNLOADED entries gain it or drop to NONE, queued downloads may start, stale PLAYING or
         * STREAMING entries become STOPPED, and the current track gets its live state. Without
         * one, only the flag and file checks run.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean needsDataSetChanged = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With cache processing disabled, no file is checked and every fileExists stays
                // false. The flags are then cleared and DOWNLOADED entries drop to NONE.
                boolean cacheProcessingEnabled = CacheSettings.isCacheEnabled();
                boolean downloadQueuingEnabled = CacheSettings.autoDownload();
                if (activity.audioService != null)
                {
                    boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, rows are compared with
                    // AudioItem.empty(), and the current-item step below is skipped because
                    // playlistIsCurrent is false.
                    AudioItem currentAudioItem = (playlistIsCurrent ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++)
                    {
                        AudioItem remoteAudioItem = activity.playlist.getItem(i);
                        if (remoteAudioItem != null)
                        {
                            String trackUri = remoteAudioItem.uri;
                            boolean audioItemIsCurrent = remoteAudioItem.isSameAs(currentAudioItem);
                            if (activity.audioCacheService.hasItem(trackUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // Clean up any flags for items that are no longer in cache
                                if (cacheItem.flagged)
                                {
                                    // Item has flag that cached version is to be used
                                    // Check if cached file still exists
                                    boolean fileExists = false;
                                    if (cacheProcessingEnabled)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                File cacheFile = new File(cacheItem.fileName);
                                                fileExists = cacheFile.exists();
                                            }
                                        }
                                    }
                                    if (!fileExists)
                                    {
                                        // Cache file no longer exists, so we can clear the flag without losing data
                                        activity.audioCacheService.setItemFlag(trackUri, false);
                                        needsDataSetChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Make the flag match the existence of the cache file
                                    boolean fileExists = false;
                                    if (cacheProcessingEnabled)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                File file = new File(
                                                        cacheItem.fileName);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    needsDataSetChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only with auto-download on, and never for
                                // live streams.
                                if (downloadQueuingEnabled
                                        && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (remoteAudioItem.isDownloadable())
                                    {
                                        // Start the queued download now
                                        if (!remoteAudioItem.type.isLiveStream())
                                        {
                                            activity.audioCacheService.startDownload(remoteAudioItem.uri);
                                        }
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A row left as PLAYING or STREAMING becomes STOPPED unless it
                                    // is the service's current item of this playlist.
                                    if (!playlistIsCurrent || !audioItemIsCurrent)
                                    {
                                        // Reset item that is no longer playing
                                        activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.STOPPED);
                                        needsDataSetChanged = true;
                                    }
                                }
                            }
                            if (playlistIsCurrent && audioItemIsCurrent)
                            {
                                // The local variable shadows the field and serves as a flag: it
                                // stays null when the service is neither playing nor paused, so a
                                // stopped current item keeps its cache state.
                                AudioCacheService audioCacheService = null;
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        // Cache item is streaming
                                        audioCacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        // Cache item is playing
                                        audioCacheService = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // Cache item is paused
                                    audioCacheService = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                if (audioCacheService != null)
                                {
                                    audioCacheService.setItemState(trackUri, newState);
                                    needsDataSetChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the flag and file checks run; no playback
                    // states change.
                    int audioItemCount = activity.playlist.size();
                    for (int i = 0; i < audioItemCount && !isCancelled(); i++)
                    {
                        AudioItem remoteAudioItem = activity.playlist.getItem(i);
                        if (remoteAudioItem != null)
                        {
                            String trackUri = remoteAudioItem.uri;
                            if (activity.audioCacheService.hasItem(trackUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);

                                // Clean up any flags for items that are no longer in cache
                                if (cacheItem.flagged)
                                {
                                    // Item has flag that cached version is to be used
                                    // Check if cached file still exists
                                    boolean fileExists = false;
                                    if (cacheProcessingEnabled)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                File file = new File(
                                                        cacheItem.fileName);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        // A flagged entry whose file still exists and an entry
                                        // neither flagged nor DOWNLOADED are skipped without
                                        // marking a redraw; every other entry that reaches the end
                                        // of this body marks one.
                                        continue;
                                    }
                                    // Cache file no longer exists, so we can clear the flag without losing data
                                    activity.audioCacheService.setItemFlag(trackUri, false);
                                }
                                else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                {
                                    continue;
                                }
                                else
                                {
                                    // Make the flag match the existence of the cache file
                                    boolean fileExists = false;
                                    if (cacheProcessingEnabled)
                                    {
                                        if (activity.audioCacheService != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                File file = new File(
                                                        cacheItem.fileName);
                                                fileExists = file.exists();
                                            }
                                        }
                                    }
                                    if (fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(trackUri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemState(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needsDataSetChanged = true;
                            }
                        }
                    }
                }
            }
            // Returned as a boxed Boolean, which onPostExecute unboxes.
            return needsDataSetChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean needsDataSetChanged = (Boolean) result;
            // Runs on the main thread; a cancelled task or a missing list leaves the rows alone.
            if (!isCancelled() && needsDataSetChanged && activity.recyclerView != null)
            {
                // Update recycler view since cache states may have changed
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
