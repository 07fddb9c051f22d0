/*
 * Shows one fixed audio playlist as a scrolling list with play, pause, seek, shuffle and repeat
 * controls, and drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. The playlist is either built straight from resource arrays or requested from
 * Audio588023_PlaylistManager, which loads, expands or saves a JSON file and answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist field. onStart binds both
 * services and registers three receivers, and onStop unbinds, unregisters and saves, so the
 * service-dependent code only works between those two calls. The activity's playlist and the
 * service's playlist are kept in step through isSamePlaylist, and shuffle and repeat modes live in
 * shared preferences so every path reads the same values. Context menu groups and two managed
 * dialogs (2 for track info, 3 for its progress) carry the ringtone, share, download and track
 * info actions.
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

import java.io.File;
import java.io.IOException;

public class Audio588023 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                       PlaylistAdapter.ContextMenuCreator {

    private static boolean enabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable asks it with the fixed key
     * "material".
     */
    private static AndromoActivity.ParentChecker parentReachabilityChecker = new AndromoActivity.ParentChecker();

	/**
	 * Set in onCreate. onStart registers the three receivers with it and onStop unregisters them,
	 * so it has to exist before the first onStart.
	 */
	private LocalBroadcastManager localBroadcastManager;

    /**
     * Assigned in onCreate from R.id.recycler; the receivers, click handlers and
     * updatePlaybackState read its adapter to redraw rows, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

	/**
	 * Set from the LocalBinder in playerConnection.onServiceConnected and cleared only in
	 * onDestroy, so it can outlive a disconnect while serviceBound is false. Null means not bound
	 * yet, and most handlers check it before use.
	 */
	private AudioService audioService;

    /**
     * Set when cacheConnection connects; cacheBound tracks the binding so onStart binds only once
     * and onStop unbinds only when bound.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Root view of the track info dialog, inflated in onCreateDialog(2); onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
	/**
	 * Scroll offset of the track info text; captured in onSaveInstanceState while the dialog
	 * shows, restored in onCreate, and applied in onPrepareDialog through a posted scrollTo so the
	 * layout has been measured first.
	 */
	int trackInfoScrollY;
	/**
	 * Text fields shown by dialog 2. onPrepareDialog hides the heading, divider and text of any
	 * field that is null or empty, so showTrackInfo resetting artist, album and year to "" hides
	 * those three rows. All six round-trip through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
    String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. A non-null value saved across recreation makes onCreate
	 * treat the info as still requested, and onPrepareDialog(3) starts a fetch for it.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running metadata task; cancelled when the progress dialog is cancelled and in onDestroy, and
	 * cleared by showTrackInfo when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri by isDifferentBadHtml; when they match, onPrepareDialog
	 * skips the metadata loader and posts the fallback. Declared volatile so a write from any
	 * thread is seen by the main thread, and it is saved under "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True while dialog 2 is up; its OK button and cancel clear it. onSaveInstanceState stores it
	 * and uses it to decide whether to capture the scroll offset.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 until onCreate resolves it through AppInfo; the share actions use it to name the app when
	 * there is no track text.
	 */
	int appNameId = -1;
	/**
	 * Set only from a real swatch in onToolbarSwatchReady and used as the music controls
	 * background.
	 */
	private int toolbarColor;
	/**
	 * Overwritten by applyThemeColors, which onCreate runs last; it keeps this starting value only
	 * when no swatch is given and no toolbar theme resolves.
	 */
	private int primaryColor = -536870913;
	/**
	 * applyThemeColors always reassigns it, either to primaryColor or to the theme's inactive
	 * shade of primaryColor.
	 */
	private int secondaryColor = -536870913;

	/**
	 * Each receiver is null while unregistered. onStart creates and registers one only when its
	 * field is null and onStop unregisters and nulls it, so none is registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True on a fresh launch that did not come from the notification. It asks for track 0 to start
     * once, and is cleared after the first attempt made with the service bound.
     */
    private boolean shouldAutoPlay;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Chooses how the playlist is obtained: true sends it through the playlist manager as a JSON
     * file, false builds it from resource arrays in onCreate. It is saved with the instance state
     * and also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * Refresh item of the options menu, kept only while needRefreshAction is true; expanding its
     * action view shows the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show the refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; true for expandable playlists.
     */
    private boolean needRefreshAction;
	/**
	 * The activity's playlist. It is replaced by the manager's playlist when
	 * PlaylistManagerReceiver gets a result, and by the service's own instance when
	 * onServiceConnected finds both are the same playlist, so index and state then live in one
	 * object.
	 */
	private Playlist playlist;
    private CacheController cacheController;

    /**
     * Started when the cache service connects and cancelled in onStop; it reads this activity's
     * fields from its background thread.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved with the instance state.
     */
    private String statusText;

    /**
     * Looked up lazily the first time they are needed. onStop nulls titleView and seekBar so they
     * are found again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
    private TextView totalTimeView;
	private TextView titleView;

    /**
     * Ringtone request kept across the permission dialogs, -1 meaning none. The type is 1
     * ringtone, 2 notification or 3 alarm, and the same number is used as the permission request
     * code.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Refreshed in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast = null;

    /**
     * serviceBindRequested stops onStart and playTrackAt from binding a second time while a bind
     * is pending; onStop unbinds when either flag is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;

    /**
     * Switches for the ringtone, notification, alarm and share entries. The context menu adds an
     * entry only when its switch is on, and onContextItemSelected checks the switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Keeps the share item as an always-visible icon; false removes it from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Next visibility the blinker gives the elapsed-time view; it flips on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that builds the activity; dialog work from showTrackInfo and
     * onPrepareDialog is posted to it.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It takes
     * priority over shouldAutoPlay and is reset to -1 after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the text to share for one item: the title, then artist, album and year in brackets
     * joined by ", ", then the uri for items with a URL, all passed to the listening_to string.
     * For example, title "Song", artist "Ann", no album and year "1999" gives "Song (Ann, 1999)".
     * A null item passes an empty string.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The bracket is added only when at least one part exists, and each later part
                // gets a leading ", " only when an earlier part was written, so no empty slots
                // appear.
                if (haveArtist || haveAlbum || haveYear) {
                    nowPlaying += " (";
                    if (haveArtist) {
                        nowPlaying += artist;
                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveAlbum) {
                        nowPlaying += album;
                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The uri is appended only in the titled branch, after a space when there is
                // already text.
                if (item.hasUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request in the pending fields first, because both the rationale dialog and
     * onRequestPermissionsResult read them. Without storage permission, it asks for it using
     * ringtoneType as the request code, so the result can be mapped back to 1, 2 or 3. With
     * permission already granted, it calls setTrackAs at once and clears the pending request.
     */
    private void setRingtoneWithPermission(final int ringtoneType, final int trackNum) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackNum;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes asks for the permission again using the stored type as the
                            // request code; any other button drops the pending request.
                            switch(which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio588023.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                default:
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Permission has already been granted
            switch (ringtoneType) {
                case 1:
                    setTrackAs(trackNum, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(trackNum, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(trackNum, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist JSON file, passing maxAgeMillis
     * through. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and PLAYLIST_NOT_LOADED triggers expandPlaylist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        Intent playlistManagerIntent = new Intent("com.dornevel.Audio588023.PlaylistManager.action.LOAD", null, this, Audio588023_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588023_playlist.json");
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    /**
     * Ends a fetch: the task and item are cleared at once so a restart does not run the fetch
     * again, and the UI work is posted to handler. The posted part removes progress dialog 3,
     * builds the title and stream status text, resets artist, album and year to "", takes the
     * item's description, and shows dialog 2 from the top.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    String shoutcastText = "";
                    // StreamInfo.empty() is compared by identity, so only that exact object counts
                    // as having no stream data. It gives the plain title and no status text.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        if (streamInfo.getSubtitle().length() > 0) {
                            // A non-empty subtitle goes below the title after a blank line.
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSubtitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Five status lines, joined by the platform line separator: online or
                        // offline from status, current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        shoutcastText = getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then updates the
     * indicator, persists the mode under "PLAYLIST_MODE" and shows the toast. With SHUFFLE, the
     * activity's list is shuffled first, and the service's list is shuffled only when its order
     * differs from that result.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // With no activity playlist, the service's list is always shuffled.
                if ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode right after this sees the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Tints the shuffle button: SHUFFLE uses primaryColor, and every other mode resets the icon
     * and uses the dimmer secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service through setRepeatMode and on the activity's playlist directly,
     * then updates the indicator, persists the mode under "REPEAT_MODE" and shows the toast when
     * there is one.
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
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The same click listener serves yes and no, which tells them apart by the button constant.
     * The cancel listener covers back and outside taps, which press no button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, onClickListener)
            .setNegativeButton(android.R.string.no, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Chooses icon and tint per mode: ONE_TRACK shows the repeat-one icon in primaryColor,
     * ALL_TRACKS the plain icon in primaryColor, and OFF or any other mode the plain icon in
     * secondaryColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True only for a non-null string different from lastBadHtml. A null html gives false, and
     * while lastBadHtml is null every non-null uri counts as different.
     */
    private boolean isDifferentBadHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when playing is true and the service
     * holds this activity's playlist, so music playing from another playlist still shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing ? isCurrentPlaylistPlaying() : false;
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only while the cache service is bound and the non-empty path exists on disk;
     * CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Null or empty text is ignored. Later calls reuse the one toast and change its text.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request, then offers the system screen for changing system settings. Yes
     * opens it for this package with request code 50, which onActivityResult handles by retrying;
     * no or cancel drops the request.
     */
    private void showWriteSettingsPermissionDialog(final int ringtoneType, final int trackNum) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackNum;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch(which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            Uri uri = Uri.parse("package:com.dornevel");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEUTRAL:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Finds the total-time view on first use and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Works out the two control colors and tints the controls. A swatch of -1 takes primaryColor
     * from the toolbar theme's primary text color, and any other value is used as is.
     * secondaryColor is the theme's inactive shade of primaryColor, or primaryColor itself when no
     * theme resolves. Shuffle and repeat always get secondaryColor here, until their update
     * methods run.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, themeId));
            }
        }
        else {
            primaryColor = swatchColor;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, themeId), primaryColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the item is not a live stream, and for TYPE_RINGTONE that the device has a phone radio. Each
     * failed check shows a long toast and stops. Otherwise SetRingtoneService gets the item, the
     * playlist folder and the type, and reports back with broadcasts to SetRingtoneReceiver.
     */
    private void setTrackAs(int trackNum, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackNum) ? playlist.getItem(trackNum) : null;
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                    return;
                }

                // Only the ringtone type needs a phone radio; notification and alarm sounds are
                // allowed on any device.
                if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("com.dornevel.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("com.dornevel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("com.dornevel.SetRingtoneService.RINGTONE_TYPE", type);
                startService(setRingtoneIntent);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Marks the track current in the activity's playlist, then, if the adapter has the row and a
     * service object exists, hands the whole playlist to the service and starts the play action
     * with the index. startService keeps the service running apart from the binding. Without a
     * service object nothing plays.
     */
    private void playTrackAt(int trackNum) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNum);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = playlistAdapter != null ? (AudioItem)playlistAdapter.getItem(trackNum) : null;
        if (item != null && audioService != null) {

            // update the service playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoResume(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dornevel.extra.TRACK_INDEX", trackNum);
            startService(playIntent);

            // Dropped so setTitleText looks the view up again.
            titleView = null;

            // Binds when serviceBound is false; that happens after onServiceDisconnected, which
            // clears the flag but keeps the service object.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackState();
            }
        }
    }

    /**
     * Finds the elapsed-time view on first use and does nothing if the layout lacks it.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, and every call in this class passes one of the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Handles the service broadcasts, but only while the service holds this activity's playlist;
     * otherwise it returns before reading the action. STATE_CHANGED drives the buttons, progress,
     * blinking and title; the other actions update progress, title or error text. Every state
     * change ends by redrawing the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.dornevel.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.dornevel.extra.STATE");
                intent.getIntExtra("com.dornevel.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Paused starts the blinker, so the elapsed time flashes until another state
                    // stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    // Preparing takes the service's now-playing text, shows pause, and resets the
                    // bar and elapsed time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackState();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Stopped resets progress and time and shows play. The title is blanked unless
                    // it already shows no_track; for example, "Song" becomes "" but no_track
                    // stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.dornevel.broadcast.POSITION_CHANGED".equals(action)) {
                // Applied only when the seek bar has already been found; the same value drives the
                // bar and the formatted elapsed time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dornevel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. When the service is stopped and the title shows
                // something other than no_track, the title is blanked instead, the same as in the
                // Stopped case.
                String text = intent.getStringExtra("com.dornevel.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            }
            else if ("com.dornevel.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.dornevel.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String error = intent.getStringExtra("com.dornevel.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's
     * playlist, apply the saved modes over the file's, sync the service and refresh the list and
     * indicators. NOT_LOADED starts an expand, and an expand error only hides the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the previous playlist. It is true when the service has no list or
                // already holds this playlist.
                boolean needsInit = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Read from preferences before the assignment, so the stored modes win over
                // whatever the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio588023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the playlist back through the manager with the modes just applied.
                    savePlaylist();
                    if (needsInit) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    // Refreshes the controls, then restarts the blinker when this playlist is
                    // paused in the service, since the blinker is not running after a rebuild.
                    updatePlaybackState();
                    if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for LOADED, except that there is no save here, since
                // expandPlaylist asked the manager to save after expanding, and no playback state
                // refresh.
                boolean needsInit = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio588023_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsInit) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the refresh progress always ends.
                hideRefreshAction();
            }
            else if ("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.dornevel.Audio588023.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusExtra = intent.getStringExtra("com.dornevel.PlaylistManager.extra.STATUS");
                if (statusExtra != null) {
                    // An unknown status name makes valueOf throw; only ERROR_EXPANDING is acted
                    // on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands the loaded playlist to the service, keeping the service's position when both hold the
     * same playlist. If the service's list is a different playlist, it returns without touching
     * the service. If the service has no list, the loaded one is handed over directly.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this compares the service's
                // list with the loaded one.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // update state and current index
                    int current = servicePlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the item is searched in the loaded list, first as the
                    // same item and then by uri. For example, index 3 pointing at another item
                    // after a reload, with the playing item found at 5, makes 5 current.
                    if (current == -1 || !AudioItem.areSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current = loadedPlaylist.indexOf(item);
                            if (current == -1) {
                                current = loadedPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            current = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the loaded list's current index as
                    // it was.
                    if (loadedPlaylist.isValidIndex(current)) {
                        loadedPlaylist.setCurrentIndex(current);
                    }
                }
                // The service's playback state is copied onto the loaded list.
                loadedPlaylist.playerState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * On connect it stores the service, refreshes the controls and restarts blinking when this
     * playlist is paused. Then it reconciles playlists: an empty service gets the activity's list,
     * and a service holding the same playlist supplies its own instance, which both the field and
     * the adapter adopt. Last it runs the one-shot autoplay and redraws the indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).service.get();
            serviceBound = true;
            updatePlaybackState();
            if (audioService != null) {
                if (isCurrentPlaylistPlaying()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, gets this playlist and autoresume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track named by the launching intent wins over the plain autoplay of track 0.
                // Both flags are cleared so this happens once per launch. As in
                // updateRecyclerView, playback starts only when the service is stopped, or paused
                // on another playlist.
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    shouldAutoPlay = false;
                }
                else if (shouldAutoPlay) {
                    if (mayAutoPlay) playTrackAt(0);
                    shouldAutoPlay = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; the service object stays, so playTrackAt rebinds through its
        // serviceBound check.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Selects the shared cache file first, then passes the per-activity file name to
     * deleteCacheFile, which merges it in and deletes it, and starts the cache sync. Losing the
     * connection also drops cacheController.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).service.get();
            cacheBound = true;
            audioCacheService.setCacheFile("audio_cache.dat");
            audioCacheService.deleteCacheFile("Audio588023_cache.dat");
            // A new task per connection; activity has to be set before execute because
            // doInBackground reads it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio588023.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheController = null;
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible.
     */
    private Blinker timeBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the elapsed-time view has been looked up. It applies blinkVisible
            // and then flips it, so consecutive ticks alternate.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service's position and shows it, then posts itself again one second later while
     * the service is playing. It stops once playback stops, the service object is null or the seek
     * bar is gone. A position of -1 sets the bar to -1 and the time to 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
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
     * Records the text in statusText even when the view is missing, so later no_track comparisons
     * and the saved state see the latest value.
     */
    private void setTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Builds an empty playlist with the key, modes and owner class, and sets it as the manager's
     * current playlist. Then it asks the manager to fill it from the four resource arrays and save
     * it as the JSON file. The refresh progress shows until PLAYLIST_EXPANDED or an expand error
     * arrives.
     */
    private void expandPlaylist() {
		Intent playlistManagerIntent = new Intent("com.dornevel.Audio588023.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio588023_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // The same key as the direct build in onCreate.
        builder.key = "Audio588023/playlist_1026965_889520_588023";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist templatePlaylist = builder.build();

        Audio588023_PlaylistManager.setCurrentPlaylist(templatePlaylist);
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588023_track_files);
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588023_track_titles);
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588023_track_descriptions);
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588023_track_types);
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588023_playlist.json");
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        showRefreshAction();
    }

    /**
     * The intent carries only the file name, so the playlist to save must be set as the manager's
     * current playlist before the service starts.
     */
    private void savePlaylist() {
		Intent playlistManagerIntent = new Intent("com.dornevel.Audio588023.PlaylistManager.action.SAVE", null, this, Audio588023_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588023_playlist.json");
        Audio588023_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    /**
     * Creates the adapter on first use, with this activity as click listener and context menu
     * creator, and on later calls gives the existing adapter the new playlist. Then it restores
     * the saved scroll position and runs the one-shot autoplay. Without a bound service,
     * shouldAutoPlay stays set so onServiceConnected can use it.
     */
    private void updateRecyclerView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588023);
            recyclerView.setAdapter(playlistAdapter);
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on another playlist. A
                // service paused on this playlist stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (shouldAutoPlay) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrackAt(0);
                }
            }
            // Cleared only inside the service check, so the request survives until a call made
            // with a service object.
            shouldAutoPlay = false;
        }
    }

    /**
     * Shuffle and repeat modes are kept under this fixed name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.dornevel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Because getString falls back to OFF, an unset key gives OFF, and the
     * playlist and service fallbacks apply only when getPrefs returns null. A stored name that is
     * not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * The stored mode wins, and an unset key gives SEQUENTIAL. The playlist and service fallbacks
     * apply only when getPrefs returns null, and a stored name outside the enum makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * getPreferences uses this activity's own file, unlike getPrefs. With no saved index it
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, as with an empty list or
     * one row taller than the screen. The playlist's state and current index are written too.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before Android M there is no separate permission, so writing settings counts as allowed.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Counts as having a phone radio unless a TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager gives true.
     */
    private boolean hasCellularService() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

	/**
	 * Sets the request flag first. With the menu item present it expands the item and clears the
	 * flag; otherwise onCreateOptionsMenu replays the request once the menu exists.
	 */
	private void showRefreshAction() {
		startProgressWhenReady = true;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
    }

	/**
	 * Collapses the item if present and always drops any pending request.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar again on each call, then shows one of two states. When the service
     * holds this playlist, it enables seeking, shows duration, position and title, and starts the
     * progress updater while playing. Otherwise it disables the bar, resets both times to 0:00 and
     * shows no_track. With no seek bar in the layout nothing changes.
     */
    private void updatePlaybackState() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when the view was never found or shows nothing or
					// no_track, so error or blanked text set by the receiver stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					// A duration of -1 shows 0:00.
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				// A new listener replaces the previous one on each refresh.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user count. The service seeks only if this playlist is
						// still the service's at that moment, and the elapsed time follows the
						// thumb either way.
						if (fromUser && audioService != null) {
							boolean playlistPlaying = isCurrentPlaylistPlaying();
                            if (playlistPlaying) {
                                audioService.seekTo(progress);
                            }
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
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
    }

    /**
     * Stops flashing and leaves the elapsed time visible; it does nothing until that view has been
     * looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClicked(int trackNum) {
        // A negative index from the adapter is ignored.
        if (trackNum < 0) {
            return;
        }
        playTrackAt(trackNum);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's id is the track index and its group id names the action, which
     * onContextItemSelected switches on: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
     * info, 11 to 19 the download and playback actions.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackNum) {
        if (playlist != null && playlist.isValidIndex(trackNum)) {
            AudioItem item = playlist.getItem(trackNum);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row whose item exists; otherwise the header
                // falls back to a generic title.
                menu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                // The ringtone entry appears only on devices with a phone radio, which setTrackAs
                // checks again.
                if (hasCellularService()) {
                    menu.add(1, trackNum, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, trackNum, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackNum, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackNum, 0, R.string.audio_context_menu_share);
            }
            // Download, cancel and delete are offered for remote files; pause, stop and restart
            // for the current track of the playlist the service holds, play for any other row.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri) ? audioCacheService.getCacheItem(item.uri) : null;
                // A flagged cache entry offers delete; a queued or downloading one offers cancel;
                // anything else offers both download and download-and-play.
                if (cacheItem != null && cacheItem.flagged) {
                    menu.add(19, trackNum, 0, R.string.audio_context_menu_delete_download);
                }
                else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
                    menu.add(13, trackNum, 0, R.string.audio_context_menu_cancel_download);
                }
                else {
                    menu.add(11, trackNum, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, trackNum, 0, R.string.audio_context_menu_download);
                }
            }
            // For the service's current track of this playlist, pause appears only while playing,
            // and stop and restart always.
            if (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackNum) && audioService.hasTrack()) {
                if (audioService.isPlaying()) {
                    menu.add(16, trackNum, 0, R.string.audio_context_menu_pause);
                }
                menu.add(17, trackNum, 0, R.string.audio_context_menu_stop);
                menu.add(18, trackNum, 0, R.string.audio_context_menu_restart);
            }
            else {
                boolean downloaded = item != null && audioCacheService != null && audioCacheService.isSaved(item.uri);
                // Both play groups end in playTrackAt; the group only picks the label for a
                // downloaded track.
                menu.add(downloaded ? 15 : 14, trackNum, 0, downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title string doubles as the analytics title.
        return getString(R.string.Audio588023_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentReachabilityChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 returns from the system settings screen. If writing settings is now allowed,
        // the pending request resumes through the storage permission step, for example type 2 with
        // track 4 calls setRingtoneWithPermission(2, 4); otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    // View.OnClickListener

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        // Play hands the playlist to the service and plays its current index, or 0 with no
        // playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                // update the service playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.dornevel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service. Otherwise
            // only the activity's current index moves and the rows redraw, without starting
            // playback; with no playlist a toast says so.
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE with a toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, toasting each new
            // mode.
            switch (repeatMode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean returnValue = true;
        int trackNum = item.getItemId();
        if (trackNum != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm first need permission to write settings,
                // through the settings screen when missing, and then the storage permission in
                // setRingtoneWithPermission.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, trackNum);
                        }
                        else {
                           showWriteSettingsPermissionDialog(1, trackNum);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, trackNum);
                        }
                        else {
                            showWriteSettingsPermissionDialog(2, trackNum);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, trackNum);
                        }
                        else {
                            showWriteSettingsPermissionDialog(3, trackNum);
                        }
                    }
                    break;
                case 4: {
                    // Shares the item's text as plain text, falling back to the app name. A
                    // missing playlist or item shows a toast and sends nothing.
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(trackNum);
                            if (selectedItem != null) {
                                String trackStatus = getNowPlayingText(selectedItem);
                                if (trackStatus.length() == 0) {
                                    trackStatus = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackStatus);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    // Stores the item and shows progress dialog 3; onPrepareDialog starts the
                    // fetch for it.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNum);
                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    // Download-and-play builds a play intent carrying the index, the playlist id,
                    // the manager's action prefix and a pending load intent for the playlist file.
                    // That play intent goes to the cache service as a PendingIntent along with the
                    // download: through the bound service when there is one, otherwise by a
                    // DOWNLOAD intent. Each PendingIntent gets its own request code from
                    // IdGenerator so that two requests do not resolve to the same PendingIntent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNum);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            String title = selectedItem.title;
                            Intent playIntent = new Intent("com.dornevel.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.dornevel.extra.TRACK_INDEX", trackNum);
                            playIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.dornevel.extra.PLAYLIST_ID", playlist.id);
                            playIntent.putExtra("com.dornevel.extra.PLAYLIST_MANAGER_PREFIX", Audio588023_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.dornevel.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio588023_PlaylistManager.createLoadIntent(this, "Audio588023_playlist.json");
                            playIntent.putExtra("com.dornevel.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, autoplayIntent);
                                }
                                else {
                                    Intent downloadIntent = new Intent("com.dornevel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.dornevel.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.dornevel.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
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
                    // Plain download, through the bound cache service or a DOWNLOAD intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNum);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.dornevel.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.dornevel.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(trackNum);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                {
                    playTrackAt(trackNum);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                case 16:
                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track.
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                case 18:
                    // Restart rewinds the service's current track and resets the cached size of
                    // the row's uri. For any other track it only resets the size, and only while
                    // the cache service is bound; the rows redraw when something changed.
                    if (audioService != null && playlist != null) {
                        boolean refreshList = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNum)) {
                            audioService.playerType = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(trackNum), 0);
                            }
                            refreshList = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackNum), 0);
                            refreshList = true;
                        }
                        if (refreshList) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Removes the downloaded file, through the bound cache service or a DELETE
                    // intent.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackNum);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(selectedItem.uri);
                            }
                            else {
                                Intent deleteIntent = new Intent("com.dornevel.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;

                default: {
                    returnValue = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else {
            returnValue = super.onContextItemSelected(item);
        }
        return returnValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // super runs first; the lookups below rely on the content view it leaves in place.
        super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio588023_activity_title);

        // Inflates the music controls in place of the stub, and hides the stub if nothing was
        // inflated.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(View.NO_ID);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // Every control sends its clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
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

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // use a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        // trackInfoRequested is true when dialog 2 was showing or a fetch item was saved; it later
        // makes the playlist load ask for a max age of 0.
        boolean trackInfoRequested = false;
        boolean haveInstance = savedInstanceState != null;
        if (haveInstance) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            // Each key here must match the one written in onSaveInstanceState, including
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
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
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of track 0 happens only on a fresh start that did not come from the
        // notification; recreation and notification taps keep playback as it is.
        shouldAutoPlay = !haveInstance && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its file and any other
        // playlist is built from the arrays at once. When the manager is busy, the activity waits
        // for its broadcast and shows the refresh progress during an expand.
        if (!Audio588023_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio588023_track_types, R.array.Audio588023_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 0 while restoring track info, otherwise one day.
                long maxAgeMillis = showingTrackInfo || trackInfoRequested ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio588023/playlist_1026965_889520_588023";
                builder = builder.addTracks(this, R.array.Audio588023_track_files, R.array.Audio588023_track_titles, R.array.Audio588023_track_descriptions, R.array.Audio588023_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateRecyclerView();
            }
        }
        else {
            // On recreation the saved flags are kept; only a fresh start computes them.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio588023_track_types, R.array.Audio588023_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio588023_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Fills the ad container; onDelayedAdLoad repeats the same call.
        AdLoader.loadAd(this, contentLayout);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors the controls from the theme before any swatch arrives; onToolbarSwatchReady
        // recolors them later.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        // Builds the two managed dialogs: 2 holds the track info view, and 3 is an indeterminate
        // progress dialog. Managed dialogs are reused by later showDialog calls, so
        // onPrepareDialog refills them each time they show.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task, forgets the item and removes
                // dialog 3, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is kept as an always-visible icon or removed from the menu.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Refresh stays only for expandable playlists, and a progress request made before the menu
        // existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentLayout);
	}

	@Override
	public void onDestroy() {
        // The running fetch is cancelled and the service reference dropped before super.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
		// The blinker posts to the main thread until stopped, holding this activity.
		if (timeBlinker != null) timeBlinker.stop();
		super.onDestroy();
	}

	// Handle item selection
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Set when the item is handled here. Otherwise super decides.
		boolean handled = false;
		// Stop, refresh, share, the repeat modes with a playlist, and go-to-current are reported
		// as handled; anything else also goes to super.
		switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because the rebuilt list restores it in
                // updateRecyclerView.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String trackStatus = "";
                // The service's track is preferred: "listening to" plus its now-playing text
                // unless that is no_track, then its URL. Otherwise the activity's current item is
                // described, and the app name is used when both give nothing.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        trackStatus = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (trackStatus.length() > 0) {
                            trackStatus += " ";
                        }
                        trackStatus += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        trackStatus = getNowPlayingText(selectedItem);
                    }
                }
                if (trackStatus.length() == 0) {
                    trackStatus = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackStatus);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
		}
        return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saves the list position on every pause, so recreation and reloads start at the same
		// rows.
		saveListPosition();
        retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// Fills dialog 2 from the trackInfo fields. The title falls back to
			// track_has_no_title, and each other field shows its heading, divider and text only
			// when non-empty. Nothing changes unless showingTrackInfo is set and the view exists.
			case 2:
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String dialogTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
						titleText.setText(dialogTitle);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
					}
					else {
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
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
					}
					else {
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
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
					}
					else {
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
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
					}
					else {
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
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its new
								// text.
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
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
				break;
			// Starts the fetch for trackInfoItem. A live stream uses MetadataLoader unless its uri
			// equals lastBadHtml, in which case the fallback is posted instead. Other items use
			// their own metadata task.
			case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isDifferentBadHtml(item.uri)) {
                            trackInfoItem = item;
                            MetadataLoader metadataLoader = new MetadataLoader(new Audio588023_StreamTrackListener(this, item));
                            trackInfoTask = metadataLoader;
                            metadataLoader.execute(new String[]{item.uri});
                        }
                        else {
                            if (handler != null) {
                                handler.post(new Audio588023_TrackInfoFallback(this, item));
                            }
                        }
                    }
                    else {
                        trackInfoItem = item;
                        // Assets and files report their artist, album and year.
                        MetadataFetchTaskClient listener = new Audio588023_TrackInfoResultListener(this, item);
                        // Asset tracks are opened from the app's assets, under playlist.folder
                        // when that is set. playlist is null until the manager delivers it, as
                        // when this dialog is restored; every playlist has the default folder.
                        if (item.isAsset()) {
                            AssetInfoLoader infoTask = new AssetInfoLoader(listener);
                            trackInfoTask = infoTask;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
                                // A non-empty folder is joined with a slash; for example folder
                                // "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(fileName);
                                infoTask.execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e) {
                                // An asset that cannot be opened clears the fetch and still shows
                                // the dialog, using empty stream info.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // With nothing to fetch, the dialog is removed in a post, so the removal runs
                    // after this prepare call has returned; the failure is told.
                    if (handler != null) {
                        handler.post(new Audio588023_TrackInfoErrorToast(this));
                    }
                }
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat entries that match the stored modes, each time the menu
        // opens.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem mode = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts as repeat_mode_off, so OFF and any unlisted mode check the off entry.
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mode = subMenu.findItem(repeatModeId);
                if (mode != null) {
                    mode.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request code is the ringtone type sent with the request. A grant sets the pending
		// track; a denial does nothing. The pending request is cleared afterwards for every code.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react: ads refresh, an EXPANDED status expands again, and a
		// SAVED status reloads the file with a one-day max age. Other statuses change nothing.
		if (playlistIsExpandable) {
			AdLoader.refresh();
			PlaylistStatus state = Audio588023_PlaylistManager.getStatus(this);
			if (state == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (state == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending; onCreate treats its presence as a request to fetch
        // again.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog shows; otherwise
        // the key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {

        super.onStart();

        // Refreshes the player type from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds the audio service with its START action unless a binding exists or is pending, and
        // binds the cache service unless already bound.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.dornevel.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, matching onStop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dornevel.broadcast.STATE_CHANGED");
            filter.addAction("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dornevel.broadcast.POSITION_CHANGED");
            filter.addAction("com.dornevel.broadcast.TRACK_CHANGED");
            filter.addAction("com.dornevel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dornevel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dornevel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dornevel.Audio588023.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Brings the controls up to date even before the service connects, showing the idle state
        // until then.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on the way out unless a save or expand is already running.
        if (playlistIsExpandable && !Audio588023_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the background cache check before the cache service it uses is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Also unbinds a bind that was requested but has not connected yet, then clears both flags
        // so onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The cached views are dropped so they are found again, and the refresh progress is
        // hidden.
        titleView = null;
		seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A real swatch recolors the controls' background. The text color goes to applyThemeColors
        // either way, where -1 falls back to the theme.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // All views looked up in this class come from the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles cache entries with files on disk and with what the service
     * plays, and redraws the list when anything changed. It reads the activity's playlist and
     * services from the worker thread and stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio588023 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // check the cache state of each item in the list
            boolean refreshList = false;
            // Runs only when a playlist exists and the cache service is bound. When another
            // playlist is playing, the playing item is AudioItem.empty().
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.autoDownload();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playlistPlaying ?
                        activity.audioService.getCurrentItem() :
                        AudioItem.empty();
                    int listCount = activity.playlist.size();
                    for (int index = 0; index < listCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean playing = item.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A flagged entry whose file is missing, or whose caching is
                                // disabled, loses its flag. A DOWNLOADED entry is flagged when the
                                // file exists and is reset to NONE otherwise.
                                if (cacheItem.flagged) {
                                    boolean cached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (!cached) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        refreshList = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshList = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued downloadable entries start.
                                // PLAYING or STREAMING entries that are not the playing item
                                // become STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playlistPlaying || !playing) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                        refreshList = true;
                                    }
                                }
                            }
                            // The playing item of this playlist gets STREAMING or PLAYING while
                            // playing and PAUSED while paused. For example, a paused current track
                            // ends up PAUSED even if it was PLAYING.
                            if (playlistPlaying) {
                                if (playing) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                            refreshList = true;
                                        }
                                        else {
                                            activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                            refreshList = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                        refreshList = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    int listCount = activity.playlist.size();
                    for (int index = 0; index < listCount; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            boolean cached;
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.flagged) {
                                    cached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (cached) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    cached = cacheEnabled && activity.cachedFileExists(cacheItem.fileName);
                                    if (cached) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                refreshList = true;
                            }
                        }
                    }
                }
            }
            return refreshList;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows redraw only when the pass changed something and was not cancelled.
            Boolean refreshList = (Boolean)result;
            if (!isCancelled() && refreshList && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
