/*
 * Shows an audio playlist in a RecyclerView above a control bar, and drives playback through a
 * bound AudioService and track downloads through a bound AudioCacheService. onStart binds both
 * services and registers three local broadcast receivers; onStop saves, cancels the cache sync,
 * unbinds and unregisters them. The playlist is built at once from resource arrays, or, when
 * expandable, loaded or expanded by Audio588035_PlaylistManager, whose broadcasts replace the
 * playlist field and point the service at it. Shuffle and repeat modes are kept in shared
 * preferences and pushed to both the local and the service playlist. Per-track context menu groups
 * set ringtones, share, show track info through dialogs 3 and 2, and manage downloads and
 * playback.
 */
package com.dornevel;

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

/**
 * The adapter calls back into this activity with a row index, through onItemClicked for taps and
 * onCreateItemContextMenu for long presses; that index is the same track index used by the
 * playlist, the service intents and the context menu item ids.
 */
public class Audio588035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	// Permission request codes
	private static final int RINGTONE_SET_REQUEST = 0x1;
	private static final int NOTIFICATION_SET_REQUEST = 0x2;
	private static final int ALARM_SET_REQUEST = 0x3;
	/**
	 * Activity result code for the write-settings screen, kept apart from the codes 1 to 3 above,
	 * which serve both as runtime permission request codes and as values of
	 * pendingPermissionRequest.
	 */
	private static final int MANAGE_WRITE_SETTINGS_REQUEST_CODE = 50;

	private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();
	private static boolean enabled = true;
	int appNameId = 0xffffffff;
	private int toolbarColor;
	/**
	 * These two are set and cleared together: -1 in both means no ringtone request is in flight.
	 * They carry the chosen action and track across the write-settings screen and the storage
	 * permission prompt, and every deny, cancel or finished result resets both.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Last text passed to setTrackTitle, saved across recreation; comparing it with the no_track
	 * string tells whether a real title is on screen.
	 */
	private String statusText;

	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private PlayerType playerType = PlayerType.STREAM;
	private LocalBroadcastManager localBroadcastManager;
	private Toast toast = null;
	/**
	 * Both icon colors start at this placeholder until applyThemeColors runs; defaultIconColor
	 * paints active controls and text, inactiveIconColor paints shuffle and repeat when they are
	 * off.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is issued, so a second onStart before the connection arrives does not bind
	 * twice; onStop unbinds when either is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Track info state: showingTrackInfo is true while dialog 2 is up, and pendingTrackInfoItem is
	 * non-null while dialog 3 waits for a loader. All of these are written to the instance state
	 * bundle so the dialogs can be rebuilt after recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	AudioItem pendingTrackInfoItem;
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
	String trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewHtml compares a live stream's uri with this value; when they match, onPrepareDialog
	 * skips the stream metadata loader and posts the fallback instead.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	private boolean autoPlayOnStart;
	private boolean pausedForRetain;
	private CacheSyncTask cacheSyncTask;
	/**
	 * Read by each blink tick before it flips: true makes the next tick show the time label, false
	 * makes it hide it.
	 */
	private boolean blinkVisible = false;
	private View trackInfoView;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;
	private CacheController cacheController;
	private MenuItem refreshMenuItem;
	/**
	 * refreshPending records that showRefreshButton ran before the options menu existed, so
	 * onCreateOptionsMenu can expand the refresh action later; needRefreshAction decides whether
	 * the menu keeps the refresh item at all, and is true for expandable playlists.
	 */
	private boolean refreshPending;
	private boolean needRefreshAction;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Created with the activity, so its runnables run on the main thread; dialog changes after
	 * loader results are posted through it.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from the AutoPlayTrack intent extra, -1 when absent. It is used up once, by
	 * whichever of onServiceConnected or refreshAdapter first sees both a playlist and a bound
	 * service, and is reset to -1 whether or not playback started.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is a LocalBinder whose service field is a reference holder; get() yields
			// the running AudioService.
			audioService = (AudioService) ((LocalBinder) binder).service.get();
			serviceBound = true;
			updatePlayerControls();
			// If the service is paused on this playlist, the time label resumes blinking so the
			// paused state shows after reconnecting.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null)
					timeBlinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no tracks is handed this playlist. When the service already holds
				// the same playlist by isSamePlaylist, its instance is adopted here and in the
				// adapter, so activity, adapter and service share one object and one current
				// index; a different playlist in the service is left alone.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				} else {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				// An explicit track from the intent takes precedence over autoplay-on-start. Both
				// flags are then cleared so only one track starts. As in refreshAdapter, playback
				// starts only when the service is stopped, or paused on another playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else {
					if (autoPlayOnStart) {
						if (mayAutoPlay) playTrackAt(0);
						autoPlayOnStart = false;
					}
				}
			}
			// Indicators are redrawn once the service is known, because the mode getters fall back
			// to the service's modes when no preferences are available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// After connecting, the cache service is told which cache file to use and the older
		// per-activity file is deleted; CacheSyncTask then reconciles cache entries with the
		// playlist in the background. onStop cancels that task.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).service.get();
			cacheBound = true;
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.deleteCacheFile("Audio588035_cache.dat");
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio588035.this;
			cacheSyncTask.execute();
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};
	/**
	 * Each tick flips the current time label between visible and invisible. stopTimeBlink always
	 * leaves it visible.
	 */
	private Blinker timeBlinker = new Blinker(new Runnable() {
		public final void run() {
			if (currentTimeView != null) {
				// Because the flag is read before it is toggled, ticks alternate: a false flag
				// hides the label and sets the flag, and the next tick shows it again.
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reposts itself every 1000 ms only while the service reports playing, so updates stop by
	 * themselves after pause or stop; updatePlayerControls and the Playing broadcast restart it. A
	 * position of -1 means none is known and the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int milliSeconds = audioService.getCurrentPosition();
					if (milliSeconds != -1) {
						seekBar.setProgress(milliSeconds);
						setCurrentTimeText(TimeFormatter.format(milliSeconds));
					} else {
						seekBar.setProgress(milliSeconds);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text as "title (album, artist, year) uri", leaving out empty parts.
	 * Example: title "Song", no album, artist "Band", year "1999", no url gives "Song (Band,
	 * 1999)". With no title it falls back to the uri alone, without the bracketed details; a null
	 * item yields the listening_to text with an empty argument.
	 */
	private String getListeningText(AudioItem item) {
		String title = "";

		if (item != null) {
			title = item.title;
			if (title == null || title.length() <= 0) {
				title = item.uri;
				if (title == null || title.length() <= 0)
					return getString(R.string.listening_to, "");
				else
					return getString(R.string.listening_to, item.uri);
			}
			String album = item.album;
			String artist = item.artist;
			String year = item.year;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasYear = year != null && year.length() > 0;
			if (hasAlbum || hasArtist || hasYear) {
				title += " (";
				if (hasAlbum) {
					title += album;
					if (hasArtist)
						title += ", " + artist;
					if (hasYear)
						title += ", " + year;
				} else if (hasArtist) {
					title += artist;
					if (hasYear)
						title += ", " + year;
				} else if (hasYear) {
					title += year;
				}
				title += ")";
			}
			if (item.hasUrl()) {
				if (title.length() > 0)
					title += " ";
				title += item.uri;
			}
		}

		return getString(R.string.listening_to, title);
	}

	/**
	 * True only for a non-null string different from lastBadHtml; a null uri therefore always
	 * counts as not new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The all-ones value for darkColor means no color was given and the control bar keeps its
	 * background; normalColor is passed on, where the same value asks applyThemeColors to resolve
	 * the color from the toolbar theme.
	 */
	protected void onToolbarSwatchReady(int darkColor, int normalColor) {
		if (darkColor != 0xffffffff) {
			toolbarColor = darkColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}
		applyThemeColors(normalColor);
	}

	/**
	 * Resolves defaultIconColor from the given color or, for the all-ones value, from the toolbar
	 * theme's primary text color; if the theme does not resolve, the previous defaultIconColor
	 * stays. The inactive color is then derived from it and applied to shuffle and repeat, while
	 * play, pause, prev, next, title and both time labels get the default color. onCreate calls
	 * this first with the all-ones value, and onToolbarSwatchReady calls it again with the swatch
	 * color.
	 */
	private void applyThemeColors(int normalColor) {
		if (normalColor == 0xffffffff) {
			int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				normalColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getTheme(this, theme));
				defaultIconColor = normalColor;
			}
		} else {
			defaultIconColor = normalColor;
		}
		inactiveIconColor = defaultIconColor;
		int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getTheme(this, theme), defaultIconColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(defaultIconColor);
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
			currentTime.setTextColor(defaultIconColor);
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
			totalTime.setTextColor(defaultIconColor);
	}

	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	protected boolean isDetailActivity() {
		return false;
	}

	protected boolean isParentReachable() {
		return helper.isReachable(this, "material");
	}

	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio588035_activity_title);
	}

	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio588035_activity_title);
		// The control bar starts as a ViewStub; inflating replaces it with the music_controls
		// layout, and NO_ID leaves the inflated root with the id from that layout. A failed
		// inflate hides the stub so no empty space remains.
		ViewStub controlBar = (ViewStub) findViewById(R.id.music_controls);
		if (controlBar != null) {
			controlBar.setLayoutResource(R.layout.music_controls);
			controlBar.setInflatedId(ViewStub.NO_ID);
			if (controlBar.inflate() == null)
				controlBar.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton previous = (ImageButton) findViewById(R.id.prev);
		if (previous != null)
			previous.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null)
			next.setOnClickListener(this);
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
			shuffle.setOnClickListener(this);
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
			repeat.setOnClickListener(this);
		// The layout must contain R.id.recycler; the following calls dereference it without a null
		// check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The all-ones value marks the field as unset. The value stored here is what
		// AppInfo.getAppName receives later for the fallback share text.
		if (appNameId == 0xffffffff)
			appNameId = AppInfo.getAppNameId(this);
		boolean trackInfoRequested = false;

		// A non-null bundle means recreation; track info, status text and refresh flags are
		// restored before the playlist decision below so that step sees them.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys read here must match those written in onSaveInstanceState, or the values
			// silently come back as null, false or 0.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A track info request still open at save time forces the reload below to use a max
			// age of 0.
			if (pendingTrackInfoItem != null)
				trackInfoRequested = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first track happens only on a fresh launch that did not come from the
		// notification; an explicit AutoPlayTrack index is still honoured in every case.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// When the manager is not already busy, this activity starts the work itself: an
		// expandable playlist is loaded asynchronously and arrives through
		// PlaylistManagerReceiver, while a plain one is built at once from the resource arrays.
		if (!Audio588035_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio588035_track_types, R.array.Audio588035_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day, or an age of 0 while the track info dialog is up or a track info request
				// is being restored.
				long maxAge = showingTrackInfo || trackInfoRequested ? 0L : DateUtils.DAY_IN_MILLIS;
				loadPlaylist(maxAge);
			} else {
				// The fixed key identifies this playlist, so isSamePlaylist can match it against
				// the one the service holds; the same key is used by expandPlaylist.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.key = "Audio588035/playlist_1026965_889520_588035";
				builder = builder.addTracks(this, R.array.Audio588035_track_files, R.array.Audio588035_track_titles,
						R.array.Audio588035_track_descriptions, R.array.Audio588035_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.ownerClassName = this.getClass().getName();
				playlist = builder.build();
				refreshAdapter();
			}
		} else {
			// While the manager is still busy, the flags come from the saved bundle on recreation,
			// and are recomputed only on a fresh start; the result arrives later by broadcast.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio588035_track_types, R.array.Audio588035_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio588035_PlaylistManager.isExpanding(this))
				showRefreshButton();
		}
		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
		applyThemeColors(0xffffffff);
	}

	/**
	 * Dialog 2 shows the track info fields and dialog 3 is the indeterminate progress shown while
	 * a loader runs; other ids go to the superclass.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// Both the OK button and a cancel clear showingTrackInfo, so a later recreation does
			// not reopen the info dialog.
			dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int which) {
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			}).create();
			break;
		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog stops the running loader and drops the pending item,
			// then removes the dialog so its cached instance is discarded.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialogInterface) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackInfoItem = null;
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

	/**
	 * Runs on every showDialog. For id 2 it copies the trackInfo fields into the views; for id 3
	 * it starts the loader that fits pendingTrackInfoItem, storing it in trackInfoTask so cancel
	 * and onDestroy can stop it.
	 */
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				showTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
				showTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
				showTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
				showTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
				TextView description = showTrackInfoField(R.id.description_heading, R.id.description_line,
						R.id.description_text, trackInfoDescription);
				if (description != null) {
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after the dialog has been laid out;
						// scrolling earlier would have no content height to scroll through.
						scrollView.post(new Runnable() {
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		} else if (id == 3) {
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Live streams go to MetadataLoader with the stream uri, unless that uri equals
				// lastBadHtml, in which case only the fallback runnable is posted.
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingTrackInfoItem = item;
						MetadataLoader.TrackListener streamListener = new Audio588035_StreamTrackListener(this, item);
						MetadataLoader streamTask = new MetadataLoader(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
						return;
					}
					if (handler != null) handler.post(new Audio588035_TrackInfoFallback(this, item));
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoListener fileListener = new Audio588035_TrackInfoResultListener(this, item);
				// Asset files are read through a file descriptor. Everything else that is not a
				// live stream goes through MetadataFetchTask.
				if (item.isAsset()) {
					// Asset tracks are opened from the APK assets under the playlist folder and
					// read through a file descriptor.
					AssetInfoLoader assetTask = new AssetInfoLoader(fileListener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						// Example: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null or
						// empty folder gives plain "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the request state is cleared and an
						// empty result is delivered, so the info dialog still opens with the
						// item's title and description.
						e.printStackTrace();
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								public void run() {
									onTrackInfoReady(item, StreamInfo.empty());
								}
							});
						}
						return;
					}
				}
				// Every remaining item, neither a live stream nor an asset, is read from its uri
				// by MetadataFetchTask.
				MetadataFetchTask urlTask = new MetadataFetchTask(fileListener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[] { item.uri });
				return;
			}
			// With no pending item, for example after a cancel, the progress dialog has nothing to
			// wait for: it is removed on the next pass of the handler, and the failure told.
			if (handler != null) {
				handler.post(new Audio588035_TrackInfoErrorToast(this));
			}
		}
	}

	// Shows or hides one heading/line/text group of the track info dialog; returns the text view when shown.
	private TextView showTrackInfoField(int headingId, int lineId, int textId, String value) {
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView) trackInfoView.findViewById(textId);
		// An empty string counts as missing, so the empty artist, album and year set by
		// fillStreamTrackInfo hide those three rows completely.
		boolean visible = value != null && value.length() > 0;
		int visibility = visible ? View.VISIBLE : View.GONE;
		if (heading != null)
			heading.setVisibility(visibility);
		if (line != null)
			line.setVisibility(visibility);
		if (text != null) {
			if (visible)
				text.setText(value);
			text.setVisibility(visibility);
		}
		return visible ? text : null;
	}

	/**
	 * Clears the request state at once so a save from now on no longer records a pending item; the
	 * dialog switch is posted to the handler, which removes the progress dialog, fills the fields,
	 * resets the scroll and shows dialog 2.
	 */
	void onTrackInfoReady(final AudioItem item, final StreamInfo metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					fillStreamTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Metadata is compared by reference with StreamInfo.empty(). The stream title, when
	 * present, goes below the item title after a blank line.
	 */
	private void fillStreamTrackInfo(AudioItem item, StreamInfo metadata) {
		String shoutcastText;
		if (metadata != null && metadata != StreamInfo.empty()) {
			String separator = System.getProperty("line.separator");
			// Example: item title "Radio" with subtitle "Now: Song" gives "Radio", two line
			// separators, then "Now: Song"; an empty subtitle leaves the title alone.
			trackInfoTitle = metadata.getSubtitle().length() > 0 ? item.title + separator + separator + metadata.getSubtitle() : item.title;
			// A non-zero status selects the online text; the lines that follow give current and
			// unique listeners, peak, maximum and bitrate, one per line.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners)))
					.append(separator)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)))
					.append(separator)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)))
					.append(separator)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
					.toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared so values from a previously shown track do not appear
		// in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Mirrors onCreate's restore: the same keys, with the scroll offset taken from the live dialog
	 * only while it is showing.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when a request is open, so on restore its presence
		// alone marks an unfinished request.
		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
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
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * The first fully visible row is saved on every pause so restoreListPosition can bring the
	 * list back to it.
	 */
	public void onPause() {
		super.onPause();
		saveListState();
		pausedForRetain = false;
	}

	protected void onUserLeaveHint() {
	}

	public Object onRetainCustomNonConfigurationInstance() {
		pausedForRetain = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * For expandable playlists the manager's stored status is read again when the activity comes
	 * back: EXPANDED triggers a fresh expand, SAVED a load that accepts a file up to one day old;
	 * any other status does nothing here.
	 */
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio588035_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == PlaylistStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	/**
	 * The player type preference is read each start. Both bindings and all three receivers are
	 * guarded so repeated starts do not bind or register twice; onStop nulls the receivers and
	 * clears the flags, so the next start creates them again.
	 */
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.dornevel.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// All broadcasts go through LocalBroadcastManager, so only senders inside this process
		// reach these receivers.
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

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dornevel.Audio588035.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistReceiver, filter);
		}
		updatePlayerControls();
	}

	public void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes to the same file are not started together.
		if (playlistExpandable && !Audio588035_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so the next update looks them up again; hideRefreshButton
		// also clears refreshPending.
		titleView = null;
		seekBar = null;
		hideRefreshButton();
	}

	/**
	 * Cancels a running track info loader and drops the service reference before the superclass
	 * tears the activity down.
	 */
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		// The blinker posts to the main thread until stopped, holding this activity.
		if (timeBlinker != null) timeBlinker.stop();
		super.onDestroy();
	}

	/**
	 * Codes 1 to 3 map to ringtone, notification and alarm; only the first result is checked
	 * because one permission is requested. The pending fields are cleared afterwards whatever the
	 * code or the outcome.
	 */
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		// getRingtoneTypeLabel throws for any other value.
		case RINGTONE_SET_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case NOTIFICATION_SET_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case ALARM_SET_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * The result code is not used: returning from the write-settings screen, the permission is
	 * checked again directly, and if granted the saved request moves on to the storage permission
	 * step.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case (MANAGE_WRITE_SETTINGS_REQUEST_CODE):
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
					requestStoragePermissionAndSet(pendingPermissionRequest, pendingTrackIndex);
			} else {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play gives the service this playlist and starts its play action at the current index, or 0
	 * without a playlist; pause and stop are passed straight to the service.
	 */
	public void onClick(View view) {
		if (view == null)
			return;
		int viewId = view.getId();

		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.dornevel.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				return;
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				return;
			}
		} else {
			// Prev and next go to the service only while it plays this playlist; otherwise they
			// just move the local current index and redraw the rows, without starting playback.
			if (viewId == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					return;
				}
				if (playlist != null) {
					playlist.next(Playlist.AdvanceSource.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
			} else if (viewId == R.id.indicator_shuffle) {
				// Shuffle toggles between its two modes, each with a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				return;
			} else if (viewId == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
					return;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Share is pinned to the action bar when visible. The refresh item is kept only for expandable
	 * playlists, and a spinner requested before the menu existed is shown now.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending)
				showRefreshButton();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Items left with handled set to false, including the shuffle entries after their mode is set,
	 * are also passed on to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;

		boolean handled = true;

		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
		} else if (id == R.id.refresh) {
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.share) {
			// Share text precedence: the service's now-playing text plus the track url, then the
			// local current item through getListeningText, then a listening_to line with the app
			// name.
			String trackInfo = "";
			if (audioService != null && audioService.hasTrack()) {
				String title = audioService.getNowPlayingText();
				// The service's no_track text is not treated as a title, so it never appears in a
				// share.
				if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track)))
					trackInfo = this.getString(R.string.listening_to, title);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null) {
					if (currentItem.hasUrl()) {
						if (trackInfo.length() > 0)
							trackInfo += " ";
						trackInfo += currentItem.uri;
					}
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				trackInfo = getListeningText(playlist.getCurrentItem());
			}
			if (trackInfo.length() == 0)
				trackInfo = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackInfo);
			startActivity(shareIntent);
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.shuffle_mode_on) {
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			handled = false;
		} else if (id == R.id.shuffle_mode_off) {
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			handled = false;
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
			} else {
				handled = false;
			}
		} else {
			handled = false;
		}
		if (!handled)
			return super.onOptionsItemSelected(item);
		return true;
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat mode each time the menu
	 * is about to show.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int menuId = R.id.shuffle_mode_on;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
					menuId = R.id.shuffle_mode_off;
				MenuItem item = subMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}
		modeItem = menu.findItem(R.id.repeat_mode);
		if (modeItem != null) {
			SubMenu subMenu = modeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem item = subMenu.findItem(menuId);
				if (item != null)
					item.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The item id carries the track index and the group id selects the action, as set in
	 * onCreateItemContextMenu: 1 to 3 ringtone types, 4 share, 6 track info, 11 to 13 and 19
	 * downloads, 14 to 18 playback. Index -1 and unknown groups go to the superclass.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		String errorMessage = null;
		int trackIndex = item.getItemId();
		if (trackIndex != -1) {
			int groupId = item.getGroupId();
			AudioItem selectedItem;
			switch (groupId) {
			case 1:
				if (!ringtoneEnabled)
					break;
				// Write-settings access is requested first; only after it is granted does the flow
				// continue to the storage permission and then set the sound.
				if (canWriteSettings())
					requestStoragePermissionAndSet(RINGTONE_SET_REQUEST, trackIndex);
				else
					requestWriteSettingsPermission(RINGTONE_SET_REQUEST, trackIndex);
				break;
			case 2:
				if (!notificationEnabled)
					break;
				if (canWriteSettings())
					requestStoragePermissionAndSet(NOTIFICATION_SET_REQUEST, trackIndex);
				else
					requestWriteSettingsPermission(NOTIFICATION_SET_REQUEST, trackIndex);
				break;
			case 3:
				if (!alarmEnabled)
					break;
				if (canWriteSettings())
					requestStoragePermissionAndSet(ALARM_SET_REQUEST, trackIndex);
				else
					requestWriteSettingsPermission(ALARM_SET_REQUEST, trackIndex);
				break;
			case 4:
				if (!shareEnabled)
					break;
				// The share falls back to the app name text when the listening text is empty, and
				// a missing item or playlist shows an error toast instead.
				Intent intent = null;
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						String message = this.getListeningText(selectedItem);
						if (message.length() == 0)
							message = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
					} else {
						errorMessage = this.getString(R.string.error_could_not_get_selected_item);
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
				} else {
					errorMessage = this.getString(R.string.error_no_playlist);
					Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
				break;
			// Storing the item and showing dialog 3 triggers onPrepareDialog, which starts the
			// loader for it.
			case 6:
				if (playlist != null) {
					selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						pendingTrackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				if (playlist == null)
					break;
				selectedItem = playlist.getItem(trackIndex);
				if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
					break;
				// Download and play: the play intent is wrapped in a PendingIntent for the cache
				// service to fire when the file is ready, and carries a second PendingIntent that
				// reloads the playlist file. Each gets its own IdGenerator request code because
				// PendingIntents that differ only in extras would otherwise be matched and reused.
				int requestId = IdGenerator.next();
				String title = selectedItem.title;
				Intent playIntent = new Intent("com.dornevel.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.dornevel.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
				playIntent.putExtra("com.dornevel.extra.PLAYLIST_ID", playlist.id);
				playIntent.putExtra("com.dornevel.extra.PLAYLIST_MANAGER_PREFIX", Audio588035_PlaylistManager.getPrefix());
				if (title != null && !title.isEmpty())
					playIntent.putExtra("com.dornevel.extra.TITLE", title);
				Intent playlistLoadIntent = Audio588035_PlaylistManager.createLoadIntent(this, "Audio588035_playlist.json");
				PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0);
				playIntent.putExtra("com.dornevel.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
				PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
				if (pendingIntent != null) {
					// With the cache service bound it is called directly; otherwise it is started
					// with a DOWNLOAD intent carrying the same autoplay PendingIntent.
					if (audioCacheService != null) {
						audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
					} else {
						Intent cacheIntent = new Intent("com.dornevel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
						cacheIntent.putExtra("com.dornevel.extra.AUTOPLAY", true);
						cacheIntent.putExtra("com.dornevel.extra.AUTOPLAY_INTENT", pendingIntent);
						startService(cacheIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			case 12:
				if (playlist == null)
					break;
				selectedItem = playlist.getItem(trackIndex);
				if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
					break;
				if (audioCacheService == null) {
					Intent cacheIntent = new Intent("com.dornevel.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
					cacheIntent.putExtra("com.dornevel.extra.AUTOPLAY", false);
					startService(cacheIntent);
				} else {
					audioCacheService.startDownload(selectedItem.uri);
				}
				break;
			case 13:
				if (playlist == null || audioCacheService == null)
					break;
				selectedItem = playlist.getItem(trackIndex);
				if (selectedItem == null)
					break;
				audioCacheService.cancelDownload(selectedItem.uri);
				break;
			case 14:
			case 15:
				playTrackAt(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case 16:
				// Pause and stop act only on the current track of the playlist the service is
				// playing, the same rule that decides whether the menu offers them.
				if (!(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
					break;
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
				break;
			case 17:
				if (!(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)))
					break;
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
				break;
			case 18:
				if (!(audioService != null && playlist != null))
					break;
				// Restart seeks the playing track to 0; for the current track and for any other
				// track, when the cache service is bound, its cache item size is set to 0 and the
				// rows are redrawn.
				boolean currentList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				boolean updated = false;
				if (currentList) {
					audioService.playerType = 0;
					audioService.setAutoResume(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
					updated = true;
				}
				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				break;
			// Removes a saved download, through the bound cache service or by starting it with a
			// DELETE intent.
			case 19:
				if (playlist == null)
					break;
				selectedItem = playlist.getItem(trackIndex);
				if (selectedItem == null)
					break;
				if (audioCacheService == null) {
					Intent cacheIntent = new Intent("com.dornevel.AudioCache.action.DELETE", null, this.getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
					startService(cacheIntent);
				} else {
					audioCacheService.deleteFile(selectedItem.uri);
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Negative indexes are ignored; any other tapped row starts playing that track.
	 */
	@Override
	public void onItemClicked(int trackIndex) {
		if (trackIndex < 0)
			return;
		playTrackAt(trackIndex);
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist to the track, then fetches the item from the adapter; with no adapter, no
	 * item or no bound service nothing is sent. The PLAY intent gives the service this playlist
	 * and the index.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.dornevel.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				titleView = null;
				// If the connection is not yet up, the same intent is used to bind and controls
				// are updated in onServiceConnected; otherwise they are updated now.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlayerControls();
				}
			}
		}
	}

	/**
	 * Group ids added here must match the cases in onContextItemSelected, and each item id is the
	 * track index. An invalid index or missing playlist leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry needs hasTelephony as well as ringtoneEnabled.
		if (ringtoneEnabled && hasTelephony())
			menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
		// Groups 11 to 19: download, cancel and delete for remote files, and play, pause, stop and
		// restart for the track that the service plays.
		if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
			// For a downloadable non-stream item, the cache entry decides the offer: flagged means
			// saved, so delete; queued or downloading means cancel; anything else, including no
			// entry or an unbound cache service, offers both download entries.
			CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri) ? audioCacheService.getCacheItem(item.uri) : null;
			if (cacheItem != null && cacheItem.flagged) {
				menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
			} else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
				menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
			} else {
				menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
				menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
			}
		}
		// For the current track of the playlist the service is playing, pause (only while
		// playing), stop and restart are offered; every other track gets play, using group 15 and
		// its label when the file is saved.
		if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex) && audioService.hasTrack()) {
			if (audioService.isPlaying())
				menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
			menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
			menu.add(18, trackIndex, 0, R.string.audio_context_menu_restart);
		} else {
			boolean downloaded = item != null && audioCacheService != null && audioCacheService.isSaved(item.uri);
			menu.add(downloaded ? 15 : 14, trackIndex, 0, downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
		}
	}

	/**
	 * The stored preference wins, with OFF when nothing is stored; the playlist and service values
	 * are reached only if getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Pushes the mode to the service and the local playlist, redraws the indicator and commits it
	 * synchronously under REPEAT_MODE. Menu paths pass null, so no toast is shown for them.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String responseMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (responseMessage != null && responseMessage.length() > 0)
			showToast(responseMessage);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * The local playlist is reshuffled when shuffle is turned on. The service's playlist is
	 * reshuffled separately only when there is no local playlist or hasSameOrder reports a
	 * different order from it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String responseMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.hasSameOrder(playlist) : true))
				serviceList.shuffle();
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (responseMessage != null && responseMessage.length() > 0)
			showToast(responseMessage);
	}

	/**
	 * A stored name that is not a RepeatMode constant makes valueOf throw
	 * IllegalArgumentException, and the same holds for the shuffle mode below.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
		return mode;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
		return mode;
	}

	/**
	 * Modes live in this shared file; list position and player state use the activity-private
	 * preferences from getPreferences instead.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.dornevel.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE,
	 * such as a device without a phone radio, returns false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Before Android M, WRITE_SETTINGS is granted at install, so there is nothing to check.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * Asks the manager to load the saved playlist file if it is no older than maxAge; a maxAge of
	 * 0 accepts no stored age. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
	 * the latter triggers expandPlaylist.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.dornevel.Audio588035.PlaylistManager.action.LOAD", null, this, Audio588035_PlaylistManager.class);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588035_playlist.json");
		intent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist with the same key and modes as onCreate's builder, plus
	 * the resource ids of the track arrays, and asks it to save after expanding. The spinner stays
	 * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.dornevel.Audio588035.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio588035_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio588035/playlist_1026965_889520_588035";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = this.getClass().getName();
		Playlist loaderPlaylist = builder.build();
		Audio588035_PlaylistManager.setPlaylist(loaderPlaylist);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588035_track_files);
		intent.putExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588035_track_titles);
		intent.putExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588035_track_descriptions);
		intent.putExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588035_track_types);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588035_playlist.json");
		intent.putExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshButton();
	}

	private void refreshAdapter() {
		if (recyclerView == null)
			return;
		// The adapter is created once; later calls only swap its playlist, keeping the adapter's
		// listeners.
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio588035);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		// Autoplay waits for both a playlist and a bound service; if the service is not yet bound,
		// the flags stay for onServiceConnected to use.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
					playTrackAt(0);
			} else {
				// Nothing was pending, so the flags are left as they are.
				return;
			}
			autoPlayOnStart = false;
		}
	}

	// Points the service at the reloaded playlist, carrying over the current track and player state.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a bound service or a new playlist, nothing happens.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.prepare();
				// When the service still holds the old local playlist, its current index is kept
				// as is. When it holds a playlist this one is not the same as, the method returns
				// and the service is left untouched.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist))
						return;
					// The service's index is trusted only if its item matches the service's
					// current item; otherwise the current item is looked up in the new list by
					// item, then by uri. Example: the service plays X and X sits at 5 in the new
					// list, so the new current index is 5; not found gives -1, which leaves the
					// index unchanged.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1)
								index = newPlaylist.indexOfUri(current.uri);
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				// The new playlist takes over the service's playback state before the service is
				// pointed at it.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}

	/**
	 * A cache file counts only when the cache service is bound and the named file exists on disk;
	 * a null or empty name fails.
	 */
	private boolean isCachedFileValid(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Scrolls to the row saved by saveListState, or to the top when none is stored.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, and with a playlist also its player
	 * state name and current index, committed synchronously.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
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

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types have labels; callers pass just these.
	 */
	private String getRingtoneTypeLabel(int ringtoneType) {

		int resourceId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resourceId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resourceId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resourceId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resourceId);
	}

	/**
	 * One Toast is reused, so quick successive messages replace its text rather than queue up.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(Audio588035.this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Yes and no share one click listener, which tells them apart by the button constant.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Remembers the request, then offers the system write-settings screen; yes opens it with
	 * result code 50, and onActivityResult continues from there. No or cancel clears the pending
	 * fields.
	 */
	private void requestWriteSettingsPermission(final int requestCode, final int index) {
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;

		showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent permissionIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
					permissionIntent.setData(Uri.parse("package:com.dornevel"));
					startActivityForResult(permissionIntent, MANAGE_WRITE_SETTINGS_REQUEST_CODE);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void requestStoragePermissionAndSet(final int requestCode, final int index) {
		// The fields are set before the permission request because onRequestPermissionsResult
		// reads the track index back from pendingTrackIndex.
		pendingPermissionRequest = requestCode;
		pendingTrackIndex = index;
		// With storage permission already granted, the sound is set at once and the pending fields
		// are cleared.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
			case RINGTONE_SET_REQUEST:
				setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_SET_REQUEST:
				setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_SET_REQUEST:
				setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		} else {
			// When the system asks for a rationale, a dialog explains first and yes requests the
			// permission using pendingPermissionRequest as the code; otherwise the permission is
			// requested directly with requestCode.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio588035.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionRequest);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
			}
		}
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for ringtones a telephony device. Each failure shows its own toast; success starts
	 * SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void setRingtoneOfType(int index, int ringtoneType) {

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio588035.this, SetRingtoneService.class);
							intent.putExtra("com.dornevel.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dornevel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dornevel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Compares playlists with isSamePlaylist, not by reference.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * With the menu item in place the refresh action view is expanded and nothing stays pending;
	 * before the menu exists the request is remembered in refreshPending.
	 */
	private void showRefreshButton() {
		boolean pending = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			pending = true;
		}
		refreshPending = pending;
	}

	private void hideRefreshButton() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}

	/**
	 * The seek bar is looked up again on every call. When the service is absent or playing another
	 * playlist, everything is reset to an idle state; otherwise the bar range, position, title and
	 * buttons follow the service.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingThisPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(this.getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when none is shown yet or it reads no_track, so
					// an error or custom status stays visible.
					if (titleView == null || statusText == null || statusText.equals(this.getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int milliSeconds = audioService.getCurrentPosition();
					String text;
					if (milliSeconds != -1) {
						seekBar.setProgress(milliSeconds);
						text = TimeFormatter.format(milliSeconds);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					duration = audioService.getDuration();
					text = duration != -1 ? TimeFormatter.format(duration) : "0:00";
					setTotalTimeText(text);
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while the service plays this playlist; the time
				// label follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	/**
	 * The manager receives the playlist through its static setter before the SAVE intent is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.dornevel.Audio588035.PlaylistManager.action.SAVE", null, this, Audio588035_PlaylistManager.class);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", "Audio588035_playlist.json");
		Audio588035_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the time label has been found, and otherwise leaves it visible after
	 * stopping.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null && currentTimeView != null) {
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * statusText is updated even when the view is missing, so the text is still saved and
	 * restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * The pause button shows only while playing this playlist, the play button otherwise, so
	 * exactly one of them is visible.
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
	 * SHUFFLE keeps the current drawable and only changes its tint to the active color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int iconColor;
		ImageButton indicatorView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorView != null) {
			switch (shuffleMode) {
			// Sequential uses inactiveIconColor and shuffle uses defaultIconColor.
			case SEQUENTIAL:
				indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				iconColor = inactiveIconColor;
				break;
			case SHUFFLE:
				iconColor = defaultIconColor;
				break;
			default:
				indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF and ALL_TRACKS use the plain repeat icon, ONE_TRACK the repeat-one icon; only OFF is
	 * tinted with the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int iconColor;
		ImageView indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorView != null) {
			switch (repeatMode) {
			case OFF:
				indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				iconColor = inactiveIconColor;
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				iconColor = defaultIconColor;
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				iconColor = defaultIconColor;
				break;
			default:
				indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			indicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Reconciles cache entries with the playlist and the files on disk in the background, reading
	 * the activity's fields directly. It returns whether any entry changed, and onPostExecute then
	 * redraws the list on the main thread.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio588035 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updateList = false;
			// Nothing is done without both a playlist and a bound cache service; the result then
			// stays false.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cache_is_allowed = CacheSettings.isCacheEnabled();
				boolean cache_when_queued = CacheSettings.autoDownload();
				if (activity.audioService != null) {
					boolean is_current_list = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, the current item is
					// AudioItem.empty(), and the playback state steps below require
					// is_current_list anyway.
					AudioItem current_item = is_current_list ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String from_url = item.uri;
							boolean is_current_audio = item.isSameAs(current_item);
							if (activity.audioCacheService.hasItem(from_url)) {
								CacheItem cache_item = activity.audioCacheService.getCacheItem(from_url);
								// A flagged entry loses its flag when caching is disabled or its
								// file is missing.
								if (cache_item.flagged) {
									boolean is_valid = cache_is_allowed && activity.isCachedFileValid(cache_item.fileName);
									if (!is_valid) {
										activity.audioCacheService.setItemFlag(from_url, false);
										updateList = true;
									}
								} else {
									// A downloaded but unflagged entry is flagged when its file is
									// valid, or reset to NONE otherwise.
									if (cache_item.state == CacheItem.CacheState.DOWNLOADED) {
										boolean is_valid = cache_is_allowed && activity.isCachedFileValid(cache_item.fileName);
										if (is_valid)
											activity.audioCacheService.setItemFlag(from_url, true);
										else
											activity.audioCacheService.setItemState(from_url, CacheItem.CacheState.NONE);
										updateList = true;
									}
								}
								CacheItem.CacheState state = cache_item.state;
								// Queued entries start downloading when auto-download is on, but
								// only for downloadable non-stream items; stale PLAYING or
								// STREAMING marks on any track other than the current one become
								// STOPPED.
								if (cache_when_queued && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else {
									if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
										if (!is_current_list || !is_current_audio) {
											activity.audioCacheService.setItemState(from_url, CacheItem.CacheState.STOPPED);
											updateList = true;
										}
									}
								}
							}
							// The current track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service; a stopped service leaves it unchanged and skips
							// the update flag.
							if (is_current_list && is_current_audio) {
								CacheItem.CacheState new_state;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										new_state = CacheItem.CacheState.STREAMING;
									} else {
										new_state = CacheItem.CacheState.PLAYING;
									}
								} else if (activity.audioService.isPaused()) {
									new_state = CacheItem.CacheState.PAUSED;
								} else {
									continue;
								}
								activity.audioCacheService.setItemState(from_url, new_state);
								updateList = true;
							}
						}
					}
				} else {
					// Without a bound player only the flag and downloaded-state checks run; valid
					// flagged entries are skipped without marking a change.
					int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String from_url = item.uri;
							if (activity.audioCacheService.hasItem(from_url)) {
								CacheItem cache_item = activity.audioCacheService.getCacheItem(from_url);
								if (cache_item.flagged) {
									boolean is_valid = cache_is_allowed && activity.isCachedFileValid(cache_item.fileName);
									if (is_valid) {
										continue;
									} else {
										activity.audioCacheService.setItemFlag(from_url, false);
									}
								} else {
									if (cache_item.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									boolean is_valid = cache_is_allowed && activity.isCachedFileValid(cache_item.fileName);
									if (is_valid)
										activity.audioCacheService.setItemFlag(from_url, true);
									else
										activity.audioCacheService.setItemState(from_url, CacheItem.CacheState.NONE);
								}
								updateList = true;
							}
						}
					}
				}
			}
			return updateList;
		}

		/**
		 * A cancelled task leaves the list alone.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean) result;
			if (!isCancelled() && updateList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the control bar from service broadcasts, on the main thread as LocalBroadcastManager
	 * delivers them.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored while the service is unbound or playing another playlist, so
			// its state never overwrites this screen.
			if (!isPlayingThisPlaylist())
				return;
			if ("com.dornevel.broadcast.STATE_CHANGED".equals(action)) {
				String stateExtra = intent.getStringExtra("com.dornevel.extra.STATE");
				intent.getIntExtra("com.dornevel.extra.PLAYER_TYPE", 0);

				// The state extra must be a PlaybackState constant name; valueOf throws for any
				// other string.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
				switch (state) {
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopTimeBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// On stop, a real title is blanked, while the no_track text is left as it is.
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopTimeBlink();
					if (statusText != null && !statusText.equals(Audio588035.this.getString(R.string.no_track)))
						setTrackTitle("");
					break;
				case Playing:
					updatePlayerControls();
					updatePlayPauseButtons(true);
					stopTimeBlink();
					break;
				// Paused makes the time label blink until playback resumes or stops.
				case Paused:
					updatePlayPauseButtons(false);
					if (timeBlinker != null)
						timeBlinker.start();
					break;
				default:
					break;
				}
				// Every state change redraws the rows, so the row showing the playing track is
				// refreshed.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.dornevel.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int milliSeconds = intent.getIntExtra("com.dornevel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(milliSeconds);
					setCurrentTimeText(TimeFormatter.format(milliSeconds));
				}
			} else if ("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.dornevel.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped and a real title is
				// shown, new text is replaced by an empty title.
				if (text == null || text.length() == 0) {
					text = Audio588035.this.getString(R.string.no_track);
				} else {
					if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(Audio588035.this.getString(R.string.no_track)))
							text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.dornevel.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.dornevel.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.dornevel.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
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
	 * Applies the manager's results: a loaded or expanded playlist replaces the local one,
	 * not-loaded starts an expand, and an expand error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field changes: the service counts as playing the
				// old list when it holds none or the same one, and is then handed the new list.
				boolean isPlayingOld = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio588035_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The freshly loaded playlist is saved again through the manager.
					savePlaylist();
					if (isPlayingOld) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlayerControls();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null)
							timeBlinker.start();
					}
				}
			} else if ("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the track list is expanded from the resource arrays
				// instead.
				expandPlaylist();
			} else if ("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a load, except the extra save, since the expand request
				// already asked the manager to save after expanding; the spinner is hidden in
				// either case.
				boolean isPlayingOld = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio588035_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingOld) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				hideRefreshButton();
			} else if ("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.dornevel.Audio588035.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status hides the spinner; a status name that is not a
				// PlaylistStatus constant makes valueOf throw.
				String stateExtra = intent.getStringExtra("com.dornevel.PlaylistManager.extra.STATUS");
				if (stateExtra != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateExtra);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshButton();
						break;
					default:
						break;
					}
				}
			}
		}
	}

}
