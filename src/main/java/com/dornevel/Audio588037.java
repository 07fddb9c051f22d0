/*
 * Plays a playlist of audio tracks through a bound AudioService and lists the tracks in a
 * RecyclerView with transport controls, per-track context actions and a track info dialog. The
 * playlist is either built directly from resource arrays in onCreate or requested from
 * Audio588037_PlaylistManager. The manager's load, expand and error results come back as local
 * broadcasts, which PlaylistManagerReceiver turns into the activity's playlist and hands to the
 * service. onStart binds the audio and cache services and registers the receivers, and onStop
 * saves the playlist, cancels the cache task, unbinds and unregisters, so the screen only reacts
 * to service events while started. Playback commands go to AudioService as intents through
 * startService, and its state, position and title broadcasts drive the seek bar, time labels,
 * title and play/pause buttons. Shuffle and repeat modes live in shared preferences and take
 * priority over the modes stored in any playlist.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport buttons and as the adapter's item-click and
 * context-menu callback, so list rows and buttons both route into playTrack, the context menu
 * groups and the mode setters below.
 */
public class Audio588037 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {

	/**
	 * Shared preferences file for the shuffle and repeat modes, read through getAudioPreferences;
	 * the list index, player state and current track keys below go to the activity's own
	 * getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.dornevel.AudioActivity";
	private static final String PREFS_LIST_INDEX = "listIndex";
	private static final String PREFS_STATE = "playerState";
	private static final String PREFS_CURRENT_TRACK = "currentTrack";
	/**
	 * These three values serve as context menu group ids, as the pending permission type and as
	 * the runtime permission request code, which lets onRequestPermissionsResult map a result
	 * straight back to a RingtoneManager type.
	 */
	private static final int ACTION_SET_RINGTONE = 1;
	private static final int ACTION_SET_NOTIFICATION = 2;
	private static final int ACTION_SET_ALARM = 3;
	/**
	 * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds
	 * each one and onPrepareDialog fills it or starts work for it.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_FETCHING_METADATA = 3;

	/**
	 * Name under which the playlist manager loads, saves and expands the stored playlist; the same
	 * name feeds the reload intent attached to download-and-play requests.
	 */
	private static final String PLAYLIST_FILENAME = "Audio588037_playlist.json";

	/**
	 * Request code for the system write-settings screen; onActivityResult resumes the pending
	 * sound action when it sees this code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	private static boolean debug = true;
	private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

	/**
	 * Set in onServiceConnected and cleared only in onDestroy, so it can outlive the binding
	 * between onStop and the next connection; callers check it for null or go through
	 * isPlayingCurrentPlaylist, which does.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Reconciles cache states in the background; started by the cache service connection, and
	 * cancelled and dropped in onStop.
	 */
	private CacheUpdateTask cacheTask;
	private View trackInfoView;
	/**
	 * Scroll position and text sections of the track info dialog; onPrepareDialog shows them and
	 * onSaveInstanceState stores them, so the dialog reopens with the same content after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; it stays set from the context menu choice until
	 * showTrackInfo, a failed asset open or a cancel clears it, and it is saved as a parcelable so
	 * a restored fetching dialog can restart the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask metadataTask;
	/**
	 * Compared against each live stream URI by isNewBadUrl; a stream whose URI equals it skips the
	 * network fetch and goes straight to TrackInfoFallback.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the track resource arrays need expanding by the playlist manager; it selects the
	 * load, save and refresh paths and survives recreation through the saved bundle.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests autoplay of the first track; armed only on a fresh launch that didn't come from a
	 * notification, and cleared once onServiceConnected or refreshPlaylistAdapter has acted on it.
	 */
	private boolean autoPlayPending;
	private boolean configChanging;
	int appNameId = -1;
	/**
	 * Sound type and track remembered across the write-settings and storage permission dialogs; -1
	 * means nothing is pending, and the result and cancel paths reset both to -1.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra, -1 when absent; it wins over
	 * autoPlayPending and is cleared after the first attempt.
	 */
	private int autoPlayTrack = -1;

	private int toolbarColor;

	/**
	 * Both colors start as the same translucent white and are replaced by applyThemeColors from
	 * the toolbar theme or swatch; the shuffle and repeat indicators use inactiveColor when off
	 * and activeColor when on.
	 */
	private int activeColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;

	private ImageButton playButton;
	private ImageButton pauseButton;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Refresh item used as an expandable action view; it stays null until onCreateOptionsMenu runs
	 * with needRefreshAction set, which is why a refresh started earlier is recorded in
	 * startProgressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * Last text given to setTrackTitle; it is saved across recreation and compared against the
	 * no_track string to decide whether the title may be replaced or blanked.
	 */
	private String statusText;

	private Playlist playlist;
	private PlayerType playerType = PlayerType.STREAM;
	private CacheController cacheRef;
	private Toast toast = null;
	/**
	 * True from the bindService call in onStart until onStop; it keeps onStart from binding a
	 * second time before onServiceConnected runs, and lets onStop release a binding that hasn't
	 * connected yet.
	 */
	private boolean serviceStarting = false;
	private boolean cacheBound;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// Progress display for current track.
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private boolean blinkVisible = false;

	// Blinker for current time view.
	private Blinker timeBlinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			// Each tick flips the current time view between visible and invisible. stopTimeBlink
			// stops it and leaves the view visible.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Update current time display.
	private final Handler handler = new Handler();
	/**
	 * Refreshes the seek bar and current time once per second while the service plays. It re-posts
	 * itself on the seek bar only while isPlaying is true, so pausing or stopping ends the loop
	 * until updateProgressUi posts it again. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Update display.
					int currentMillis = audioService.getCurrentPosition();
					if (currentMillis != -1) {
						seekBar.setProgress(currentMillis);
						setCurrentTimeText(getTimeText(currentMillis));
					} else {
						seekBar.setProgress(currentMillis);
						setCurrentTimeText("0:00");
					}

					// If still playing, run again in 1 second.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With title "Song", artist "A" and year "1999" the text
	 * is "Song (A, 1999)", and an item with a URL then gets a space and its uri appended. With no
	 * title the uri alone is used, and with neither the placeholder stays empty. The result is
	 * formatted into the listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.uri;
				}
				listeningText = title;
			} else {
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					listeningText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, listeningText);
	}

	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service is reached through the LocalBinder's service field, so the cast only
			// works for a service running in this process.
			audioService = (AudioService) ((LocalBinder) service).service.get();
			serviceBound = true;

			// Progress is redrawn before the playlist check below, so it reflects whatever
			// playlist the service held at connection time.
			updateProgressUi();
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (timeBlinker != null) {
					timeBlinker.start();
				}
			}
			if (playlist != null && audioService != null) {
				// If service has current playlist, just use it.
				Playlist serviceList = audioService.getPlaylist();
				// A non-empty service playlist that is the same playlist replaces the activity's
				// own instance, so both share the current index and state. An empty or absent one
				// receives the activity's playlist. A different non-empty playlist is left playing
				// untouched.
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSamePlaylist(serviceList)) {
						playlist = serviceList;
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setAutoResume(false);
				}
				// An explicit track from the launch intent wins over the default first track. Both
				// flags are cleared so autoplay happens at most once per launch, even though
				// refreshPlaylistAdapter also checks them. As there, autoplay never interrupts
				// playback: it starts only when the player is stopped, or paused on another playlist.
				boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (mayAutoPlay) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (mayAutoPlay) playTrack(0);
					autoPlayPending = false;
				}
			}

			// Set shuffle and repeat modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioCacheService = (AudioCacheService) ((LocalBinder) service).service.get();
			cacheBound = true;

			// Let the cache service know what file caches the data, merging in this screen's old one.
			audioCacheService.setCacheFile("audio_cache.dat");
			audioCacheService.deleteCacheFile("Audio588037_cache.dat");
			// Once the cache file is set, CacheUpdateTask reconciles cached item states with the
			// playlist and the player; the task gets its activity through the field set below
			// rather than a constructor.
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = Audio588037.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// On disconnect only the bound flag and cacheRef are cleared; audioCacheService stays
			// set, so hasLocalFile and the context menu still see the old reference.
			cacheBound = false;
			cacheRef = null;
		}
	};

	/**
	 * Add options menu to toolbar.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate a menu with options.
		MenuInflater menuInflater = getMenuInflater();
		// After inflation, share becomes an always-visible action or is removed, and refresh is
		// kept only when needRefreshAction is set.
		menuInflater
				.inflate(R.menu.audio_list_options_menu,
						menu);

		if (shareMenuEnabled) {
			// Make the share option actionable.
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			// Remove the share option.
			menu.removeItem(R.id.share);
		}

		// If refresh button is needed (due to status) change refresh from
		// menu item to actionable menu item.
		if (needRefreshAction) {
			// Turn refresh into an action.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// Start animation if called before menu was ready.
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Respond to selection of an options menu item.
	 *
	 * @return true if processed, false otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only repeat choices with a playlist, stop, goto, refresh and share set handled; every
		// other item, including both shuffle choices, also reaches super.onOptionsItemSelected.
		boolean handled = false;

		switch (item.getItemId()) {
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

			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.stop:
				// Stop media player.
				if (audioService != null) {
					// Stop is sent to the service as an intent carrying its stop action and class,
					// so it runs through the service's start-command path rather than a direct
					// method call.
					Intent serviceIntent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;

			// No current track is looked up here; the item only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Refresh saves the list position and has the manager rebuild the playlist from
				// its sources; expandPlaylist also starts the refresh animation, and the two
				// helper calls after it only return strings.
				saveListScroll();
				expandPlaylist();
				getEventCategory();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.share: {
				// Determine what to share.
				String listeningText = "";
				// Share text is chosen in order: the service's now-playing text, unless it is the
				// no_track string, plus the current item's URL; else the activity playlist's
				// current item through buildListeningText; else listening_to with the app name.
				// For example now-playing "Song" with URL u gives listening_to("Song") followed by
				// a space and u.
				if (audioService != null && audioService.hasTrack()) {
					// Description of current track.
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0
							&& !trackTitle.equals(getString(R.string.no_track))) {
						listeningText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasUrl()) {
						if (listeningText.length() > 0) {
							listeningText += " ";
						}
						listeningText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Description of current song.
					listeningText = buildListeningText(playlist.getCurrentItem());
				}
				if (listeningText.length() == 0) {
					// Default text to share.
					listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}

				// Send the share intent.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				startActivity(sendIntent);
				handled = true;
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle mode.
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem item = subMenu.findItem(
						shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
								? R.id.shuffle_mode_off
								: R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		// Repeat mode.
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				final MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
											int[] grantResults) {
		// The request code is the ACTION_SET_* value that applySoundWithPermission passed to
		// requestPermissions, so a grant resumes setRingtoneOrSound for pendingTrackIndex with the
		// matching RingtoneManager type; a denial does nothing further.
		switch (requestCode) {
			case ACTION_SET_RINGTONE:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case ACTION_SET_NOTIFICATION:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtoneOrSound(pendingTrackIndex,
							RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ACTION_SET_ALARM:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission was granted.
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super
						.onRequestPermissionsResult(requestCode, permissions,
								grantResults);
				break;
		}
		// Both pending values are cleared after any result, including codes handled by super.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog is created once per id until removeDialog; the track info view is kept in
		// trackInfoView so onPrepareDialog can fill it each time it is shown.
		Dialog result = null;

		switch (id) {
			case DIALOG_TRACK_INFO:
				// Get Description and content views.
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info,
						null);

				// Set up dialog.
				result = new AlertDialog.Builder(this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing showingTrackInfo on OK or cancel keeps onSaveInstanceState from
						// recording the dialog as open.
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

			case DIALOG_FETCHING_METADATA:
				ProgressDialog dialog = new ProgressDialog(this);
				result = dialog;
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Cancelling the fetching dialog cancels the running task and
								// removes the dialog, so the next showDialog builds a fresh one;
								// with no task running the cancel has no further effect.
								if (metadataTask != null) {
									metadataTask.cancel(true);
									metadataTask = null;
									pendingItem = null;
									removeDialog(DIALOG_FETCHING_METADATA);
								}
							}
						});
				break;

			default:
				result = super.onCreateDialog(id);
				break;
		}

		return result;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Called each time a managed dialog is shown, including when it is restored after
		// recreation, which is why the metadata fetch starts here rather than at the menu choice.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each optional section (artist, album, year, shoutcast, description) shows its
				// heading, divider line and text only when its string is non-empty and is set to
				// GONE otherwise, so values from an earlier track never linger in the reused view.
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						text.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// Restore scroll to where it was.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out, when the content height is known.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			case DIALOG_FETCHING_METADATA:
				// Live streams are queried through MetadataLoader with a StreamTrackListener,
				// assets are opened as file descriptors for AssetInfoLoader, and other items go to
				// MetadataFetchTask by URI. Whichever task runs is kept in metadataTask so the
				// dialog's cancel can stop it.
				final AudioItem requestedItem = this.pendingItem;
				if (requestedItem != null) {
					if (requestedItem.type.isLiveStream()) {
						// Don't fetch again from the URL that failed last time.
						if (isNewBadUrl(requestedItem.uri)) {
							this.pendingItem = requestedItem;
							MetadataLoader metadataLoader = new MetadataLoader(new StreamTrackListener(this, requestedItem));

							metadataTask = metadataLoader;
							metadataLoader.execute(requestedItem.uri);
						} else {
							// We're trying the same bad URL so just give-up again.
							if (handler != null) {
								// Posting to the handler runs the fallback after onPrepareDialog
								// returns, with the dialog already showing.
								handler.post(new TrackInfoFallback(this, requestedItem));
							}
						}
					} else {
						this.pendingItem = requestedItem;
						// Assets and files report their artist, album and year.
						MetadataFetchTaskClient callbacks = new TrackInfoResultListener(this, requestedItem);
						if (requestedItem.isAsset()) {
							AssetInfoLoader assetLoader = new AssetInfoLoader(callbacks);
							metadataTask = assetLoader;
							try {
								String assetName = requestedItem.uri;
								// playlist is null until the manager delivers it, as when this dialog is restored.
								String folder = playlist != null ? playlist.folder : Playlist.DEFAULT_FOLDER;
								if (folder != null && !"".equals(folder)) {
									// For folder "music" and uri "a.mp3" the asset opened is
									// "music/a.mp3"; a null or empty folder leaves the uri as the
									// asset path.
									assetName = folder + "/" + assetName;
								}
								// openFd throws IOException when the asset can't be opened as a
								// descriptor, for example when it doesn't exist.
								AssetFileDescriptor fd = getAssets().openFd(assetName);
								assetLoader.execute(fd);
							} catch (IOException e) {
								e.printStackTrace();
								// On failure both the task and the pending item are cleared so a
								// later recreation doesn't retry, and the error toast is posted
								// through the handler.
								metadataTask = null;
								this.pendingItem = null;
								if (handler != null) {
									handler.post(new TrackInfoErrorToast(this));
								}
							}
						} else {
							MetadataFetchTask fetchTask = new MetadataFetchTask(callbacks);
							metadataTask = fetchTask;
							fetchTask.execute(requestedItem.uri);
						}
					}
				} else {
					// Without a pending item the dialog is removed and an error toast shown, both
					// from a posted runnable after this call returns.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_FETCHING_METADATA);
								Toast.makeText(Audio588037.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	/**
	 * Sets up the controls and list, restores dialog and refresh state, reads the autoplay extras
	 * and then either asks the manager for the playlist or builds it in place, before ads,
	 * rotation and theme colors.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Local broadcast manager used to communicate with AudioServices.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set activity title.
		setToolbarTitle(R.string.Audio588037_activity_title);

		// Set up played controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// With the inflated id set to NO_ID, the inflated layout keeps its own root id instead
			// of taking the stub's.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				// If unable for any reason, do not show music controls
				stub.setVisibility(View.GONE);
			}
		}
		// Buttons are looked up only if still null, and each absent view is skipped, so a layout
		// without some controls still works.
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
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up list of tracks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The app name id is resolved once and reused for the default share text.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}

		// Determine status.
		boolean trackInfoRequested = false;
		// trackInfoRequested becomes true when the info dialog was showing or a fetch was in
		// flight; it makes the playlist load below use a maximum age of 0.
		if (savedInstanceState != null) {
			// Get previous settings.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoRequested = showingTrackInfo;
			// Key must match the one written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Get the intent.
		boolean fromNotification = false;
		Intent intent =
			this.getIntent();
		// AutoPlayTrack selects a track to start, and fromNotification marks a launch from a
		// notification; together with a saved state, that launch suppresses autoPlayPending below,
		// so rotation or reopening from a notification never restarts playback.
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		// Is it time to autoplay?
		autoPlayPending =
			(savedInstanceState == null) && !fromNotification;

		// While the manager is already loading or expanding no new request is made, and its
		// broadcast later delivers the playlist to PlaylistManagerReceiver. Otherwise the
		// expandable check picks between an asynchronous manager load and building the playlist
		// here.
		if (!Audio588037_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if the playlist has files that need to be loaded.
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio588037_track_types, R.array.Audio588037_track_files);

			// Load playlist from cache (if available) or (if not) from resources.
			if (playlistExpandable) {
				// If not showing track info right now, refresh cached list if
				// 1 day has elapsed.
				needRefreshAction = true;
				// An age of 0 is passed while the track info dialog is showing or a fetch is being
				// restored.
				long maxAgeMillis = (showingTrackInfo || trackInfoRequested)
						? 0
						: DateUtils.DAY_IN_MILLIS;
				// The age travels to the manager as MAX_AGE_MILLISECS in the load intent; the
				// outcome arrives later as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed playlist is built synchronously from the four resource arrays, with the
				// same key, load mode and owner class that expandPlaylist uses, plus the persisted
				// modes; refreshPlaylistAdapter then shows it and may autoplay if the service is
				// already bound.
				Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
				pb.key = "Audio588037/playlist_1026965_889520_588037";
				pb = pb.addTracks(this,
						R.array.Audio588037_track_files, R.array.Audio588037_track_titles,
						R.array.Audio588037_track_descriptions, R.array.Audio588037_track_types);
				pb.loadMode = Playlist.LoadMode.AUTOMATIC;
				pb.shuffleMode = getShuffleMode();
				pb.repeatMode = getRepeatMode();
				pb.ownerClassName = getClass().getName();
				playlist = pb.build();
				refreshPlaylistAdapter();
			}
		} else {
			// Get expandable setting.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio588037_track_types, R.array.Audio588037_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio588037_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Set volume control stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set up advertising.
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, contentAdLayout);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Set the theme colors
		applyThemeColors(-1);
	}

	/*
	 * Connect to the audio service and register the broadcast receivers.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Connect to service and set up.
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding with BIND_AUTO_CREATE creates the service if needed; the START action and
		// PLAYER_TYPE extra ride on the bind intent.
		if (!serviceBound && !serviceStarting) {
			serviceStarting = true;
			Intent serviceIntent = new Intent(
					"com.dornevel.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen for AudioService status messages, which are sent as local broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dornevel.broadcast.STATE_CHANGED");
			filter.addAction("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dornevel.broadcast.POSITION_CHANGED");
			filter.addAction("com.dornevel.broadcast.TRACK_CHANGED");
			filter.addAction("com.dornevel.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver =
					new AudioServiceReceiver();
			localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// Listen for ringtone confirmation messages.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dornevel.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dornevel.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver =
					new SetRingtoneReceiver();
			localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// Listen for playlist manager messages.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dornevel.Audio588037.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dornevel.Audio588037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dornevel.Audio588037.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dornevel.Audio588037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dornevel.Audio588037.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver =
					new PlaylistManagerReceiver();
			localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Set up initial state.
		updateProgressUi();
	}

	/*
	 * Unbind from the audio service and unregister the broadcast receivers.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save playlist to cache, if appropriate.
		if (playlistExpandable && !Audio588037_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// If cache task is running, stop it.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// If the services are running, unbind from them.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		// serviceStarting counts too, because bindService was already called even if
		// onServiceConnected hasn't run, and that binding must be released.
		if (serviceBound || serviceStarting) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Release broadcast receivers, if necessary.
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

		// Release other references.
		trackTitleView = null;
		seekBar = null;

		// Stop the refresh animation if running.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled and the service reference dropped when the activity
		// is destroyed.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		// The blinker posts to the main thread until stopped, holding this activity.
		if (timeBlinker != null) timeBlinker.stop();
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saving the list scroll here also stores the player state and current index.
		saveListScroll();

		configChanging = false;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart; the ad is refreshed and the
		// manager's stored status decides what happens next.
		if (playlistExpandable) {
			AdLoader.refresh();
			PlaylistStatus status = Audio588037_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				// The same one-day age as on first load. An
				// EXPANDED status triggers a new expansion instead, and any other status loads
				// nothing.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return andromoHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	////////////////////////////////////////////////
	// TOOLBAR
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio588037_activity_title);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventCategory() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onToolbarSwatchReady(int mainColor, int textColor) {
		// -1 means no swatch color; the controls background follows the toolbar only when a color
		// is given, while the text colors are reapplied either way.
		if (mainColor != -1) {
			toolbarColor = mainColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// configChanging is set here during a configuration change and reset in onPause.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	// ======================================================================
	// ====== SAVE / RESTORE
	// ======================================================================

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys written here are the ones onCreate reads back; pendingItem is stored only when
		// non-null.
		super.onSaveInstanceState(savedInstanceState);

		// Remember the item whose info is being fetched.
		if (pendingItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		// Save track info display state.
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is recorded only while the info dialog is showing; otherwise the key
		// is absent and onCreate reads 0.
		if (showingTrackInfo && trackInfoView != null) {
			// Record scroll position.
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

		// Save state of refresh button.
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save playlist expandability.
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Save status text.
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/*
	 * Updates the progress displays (progress bar, times, title and buttons).
	 */
	private void updateProgressUi() {
		// Get progress display widgets.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Nothing is drawn without the seek bar. When there is no service or it plays another
		// playlist, everything resets to the idle state with the no_track title; otherwise the
		// seek bar is scaled to the track's duration in milliseconds.
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				// Audio service stopped or not playing current playlist
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Audio service is playing current playlist
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no view is
					// cached, no status is recorded or the status is no_track, so an error or
					// metadata text set by a broadcast isn't overwritten.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int currentMillis = audioService.getCurrentPosition();
					String text;
					if (currentMillis != -1) {
						seekBar.setProgress(currentMillis);
						text = TimeFormatter.format(currentMillis);
					} else {
						seekBar.setProgress(0);
						text = "0:00";
					}
					setCurrentTimeText(text);
					int totalTime = audioService.getDuration();
					// A duration of -1 is shown as 0:00.
					text = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTimeText(text);
					if (audioService.isPlaying()) {
						// The progress updater is posted only while playing; from then on it
						// re-posts itself.
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// A user drag seeks the service only while it plays this playlist, but the
						// time label follows the thumb in every case.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(getTimeText(progress));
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
		}
	}

	// ======================================================================
	// ====== PLAYLIST CHANGES
	// ======================================================================

	private void savePlaylist() {
		// The playlist itself travels through the manager's static setCurrentPlaylist, not the
		// intent; only the file name goes in the extras.
		Intent serviceIntent = new Intent(
				"com.dornevel.Audio588037.PlaylistManager.action.SAVE", null, this,
				Audio588037_PlaylistManager.class);
		serviceIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio588037_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	private void loadPlaylist(long maxAge) {
		// Trigger playlist manager to load playlist, preferably from cache.
		Intent intent = new Intent(
				"com.dornevel.Audio588037.PlaylistManager.action.LOAD", null, this,
				Audio588037_PlaylistManager.class);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Expansion seeds the manager with an empty playlist carrying the key, load mode, owner and
	 * persisted modes; the resource array ids tell it what to fill in, and SAVE_AFTER_EXPANDING
	 * has it save the result. Completion arrives as PLAYLIST_EXPANDED, or as ERROR with status
	 * ERROR_EXPANDING, and both stop the animation started here.
	 */
	private void expandPlaylist() {
		// Trigger manager to rebuild the playlist from its sources.
		Intent intent = new Intent(
				"com.dornevel.Audio588037.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio588037_PlaylistManager.class);
		Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
		pb.key = "Audio588037/playlist_1026965_889520_588037";
		pb.loadMode = Playlist.LoadMode.AUTOMATIC;
		pb.shuffleMode = getShuffleMode();
		pb.repeatMode = getRepeatMode();
		pb.ownerClassName = getClass().getName();
		Audio588037_PlaylistManager.setCurrentPlaylist(pb.build());
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio588037_track_files);
		intent.putExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio588037_track_titles);
		intent.putExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio588037_track_descriptions);
		intent.putExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio588037_track_types);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	// Moves the service's current track over to a newly loaded playlist and hands the playlist to the service.
	private void adoptPlaylistInService(Playlist loadedPlaylist) {
		// Both callers assign the loaded playlist to the playlist field first, so the isEqualTo
		// test compares the service's playlist with the loaded one. A service playlist that is a
		// different playlist is left alone. If the service's index is -1 or its item differs from
		// the service's current item, that item is searched in the loaded list by item and then by
		// URI; for example a match at index 5 makes 5 current. An index not valid in the loaded
		// list is ignored.
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}
					int servicePlaylistCurrentTrack = servicePlaylist.getCurrentIndex();
					AudioItem serviceTrackInfo = audioService.getCurrentItem();
					if (servicePlaylistCurrentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistCurrentTrack), serviceTrackInfo)) {
						if (serviceTrackInfo != null) {
							servicePlaylistCurrentTrack = loadedPlaylist.indexOf(serviceTrackInfo);
							if (servicePlaylistCurrentTrack == -1) {
								servicePlaylistCurrentTrack = loadedPlaylist.indexOfUri(serviceTrackInfo.uri);
							}
						} else {
							servicePlaylistCurrentTrack = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(servicePlaylistCurrentTrack)) {
						loadedPlaylist.setCurrentIndex(servicePlaylistCurrentTrack);
					}
				}
				// The service's playback state is copied onto the loaded playlist before it is
				// handed over; with no service playlist, the loaded one is handed over directly.
				loadedPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.playerType = 0;
		}
	}

	// The BroadcastReceiver that listens for playlist manager broadcasts.
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// switchToService is computed before the field is replaced, so it is true when the
			// service has no playlist or holds the one previously shown. The persisted modes then
			// override those stored in the loaded playlist.
			if ("com.dornevel.Audio588037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Get mode settings.
				boolean switchToService =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Maintain current track selection when replacing playlist.
				Playlist loadedPlaylist = Audio588037_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylistInService(playlist);
					refreshPlaylistAdapter();

					// Set shuffle and repeat modes.
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// The loaded playlist is saved back through the manager after the adapter and
					// icons are updated.
					savePlaylist();

					if (switchToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}

					// Refresh the UI.
					updateProgressUi();
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (timeBlinker != null) {
							timeBlinker.start();
						}
					}
				}
			} else if ("com.dornevel.Audio588037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When the manager reports it couldn't load the playlist, the playlist is rebuilt
				// from its sources.
				expandPlaylist();
			} else if ("com.dornevel.Audio588037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Get mode settings.
				boolean switchToService =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// Expanded results are installed like loaded ones but not saved here, because the
				// expansion request asked the manager to save; the animation stops even if no
				// playlist came back.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Maintain current track selection when replacing playlist.
				Playlist loadedPlaylist = Audio588037_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylistInService(playlist);

					// Refresh the UI.
					refreshPlaylistAdapter();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (switchToService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.dornevel.Audio588037.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do once saved.
			} else if ("com.dornevel.Audio588037.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is parsed with valueOf, which throws IllegalArgumentException on
				// an unknown name; only ERROR_EXPANDING gets a reaction.
				String statusName = intent.getStringExtra("com.dornevel.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							// Do nothing.
							break;
					}
				}
			}
		}
	}

	// Whether the cached file exists on the device.
	private boolean hasLocalFile(String fileName) {
		// True only when audioCacheService is set and the name is a non-empty path to an existing
		// file; a null or empty name gives false.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(fileName).exists();
	}

	/**
	 * Runs off the main thread and reads the activity's playlist and services directly; it returns
	 * whether any cache item changed, so onPostExecute can refresh the list once.
	 */
	final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean> {
		Audio588037 activity;

		@Override
		protected Boolean doInBackground(Void[] voids) {
			Playlist currentPlaylist = activity.playlist;
			boolean needsNotify = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				// Get cache settings.
				boolean useLocalContent = CacheSettings.isCacheEnabled();
				boolean downloadQueued = CacheSettings.autoDownload();

				// With a player, items also get play states; currentItem is AudioItem.empty() when
				// another playlist plays, so no item counts as current.
				if (activity.audioService != null) {
					boolean currentPlaylistPlaying =
							activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = currentPlaylistPlaying
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int count = activity.playlist.size();
					// Items are reconciled in a single pass that stops early once the task is
					// cancelled.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A flagged item may play from its local file; the flag is dropped
								// when local content is off or the file is gone.
								if (cacheItem.flagged) {
									// Local content can only be used if the setting allows it
									// and the file exists.
									if (!(useLocalContent && activity.hasLocalFile(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										needsNotify = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// An unflagged downloaded item becomes flagged when its file
									// can be used, and otherwise drops back to NONE.
									if (useLocalContent && activity.hasLocalFile(cacheItem.fileName)) {
										// Local content available so enable playback.
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										// No local content is available.
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
									needsNotify = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when auto download is on and
								// the item is a downloadable non-live track. A PLAYING or
								// STREAMING state left on an item that isn't the current one of
								// the playing playlist is reset to STOPPED.
								if (downloadQueued
										&& state == CacheItem.CacheState.QUEUED) {
									// Item was queued for download; start the download if possible.
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING)
										&& (!currentPlaylistPlaying || !isCurrent)) {
									// No longer being played, so mark as stopped.
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
									needsNotify = true;
								}
							}
							// Show the play state of the current item.
							if (currentPlaylistPlaying && isCurrent) {
								// The current item mirrors the service: STREAMING or PLAYING while
								// playing, PAUSED while paused; in any other player state it is
								// left as is and doesn't trigger a refresh.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
								} else {
									continue;
								}
								needsNotify = true;
							}
						}
					}
				} else {
					// Refresh any local content based on current setting.
					int count = activity.playlist.size();
					// Without a player only the local file flags are reconciled; items already
					// consistent are skipped by continue.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.flagged) {
									// Don't do anything if file exists and setting says to use it.
									if (useLocalContent && activity.hasLocalFile(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// If file exists, enable playing from cache, otherwise
									// reset its cache state.
									if (useLocalContent && activity.hasLocalFile(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								needsNotify = true;
							}
						}
					}
				}
			}

			return needsNotify;
		}

		@Override
		protected void onPostExecute(Boolean needsNotify) {
			// A cancelled task or a pass with no changes leaves the list as it is.
			if (!isCancelled() && needsNotify && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		// Handle touch.
		switch (v.getId()) {
			case R.id.play: {
				// Play hands the activity's playlist to the service and starts playback at its
				// current index, or at 0 without a playlist.
				if (audioService != null) {
					// Switch current playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;

					// Start the service.
					Intent intent = new Intent(
							audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dornevel.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex()
							: 0));
					intent.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventCategory();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			// Prev and next go to the service only while it plays this playlist; otherwise only
			// the playlist's selection moves and the list is redrawn, without starting playback.
			case R.id.prev:
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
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
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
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

			// Shuffle toggles between SEQUENTIAL and SHUFFLE and announces the new state in a
			// toast.
			case R.id.indicator_shuffle:
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
				break;

			case R.id.indicator_repeat:
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing each
				// new mode in a toast.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				switch (currentRepeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
				}
		}
	}

	// ======================================================================
	// ====== RECYCLER VIEW INTERFACE
	// ======================================================================

	@Override
	public void onItemClicked(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventCategory();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The context menu is being created on a valid item (not a header).
		if (playlist != null && playlist.isValidIndex(position)) {
			// Each entry uses its action as group id and the row position as item id, and
			// onContextItemSelected reads both back; entries are added only for a valid index.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				// Track info entry.
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled) {
				// The ringtone entry appears only on devices with telephony.
				if (hasTelephony()) {
					menu.add(ACTION_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
			}
			if (notificationEnabled) {
				menu.add(ACTION_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(ACTION_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}

			// Groups 11 to 19: download, cancel and delete for remote files, and play, pause, stop
			// and restart for the track that the service plays.
			if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
				// One set of download entries is shown, chosen by the cached state: delete for a
				// flagged file, cancel while queued or downloading, otherwise download-and-play
				// and download.
				CacheItem cacheItem = audioCacheService != null && audioCacheService.hasItem(item.uri)
						? audioCacheService.getCacheItem(item.uri) : null;
				if (cacheItem != null && cacheItem.flagged) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else if (cacheItem != null && (cacheItem.state == CacheItem.CacheState.QUEUED
						|| cacheItem.state == CacheItem.CacheState.DOWNLOADING)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}
			// The row currently loaded in the service gets pause (only while playing), stop and
			// restart; any other row gets a play entry, group 15 if the cache reports the item
			// saved and 14 otherwise.
			if (isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position) && audioService.hasTrack()) {
				if (audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_restart);
			} else {
				boolean downloaded = item != null && audioCacheService != null && audioCacheService.isSaved(item.uri);
				menu.add(downloaded ? 15 : 14, position, 0, downloaded ? R.string.audio_context_menu_play_download : R.string.audio_context_menu_play);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// An item id of -1 is not one of these entries and goes to super.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId) {
			case 6: // Track Info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						// pendingItem is set before showDialog so onPrepareDialog finds the item
						// and starts the fetch.
						pendingItem = selectedItem;
						showDialog(DIALOG_FETCHING_METADATA);
					}
				}
				break;
			case ACTION_SET_RINGTONE:
				if (ringtoneEnabled) {
					// Sound actions first need the system write-settings permission; without it
					// the user is asked, and onActivityResult resumes the action.
					if (canWriteSettings()) {
						applySoundWithPermission(ACTION_SET_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_RINGTONE, itemId);
					}
				}
				break;
			case ACTION_SET_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(ACTION_SET_NOTIFICATION, itemId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_NOTIFICATION, itemId);
					}
				}
				break;
			case ACTION_SET_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						applySoundWithPermission(ACTION_SET_ALARM, itemId);
					} else {
						requestWriteSettingsPermission(ACTION_SET_ALARM, itemId);
					}
				}
				break;
			case 4: // Share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String listeningText = buildListeningText(selectedItem);
							if (listeningText.length() == 0) {
								// Default text to share.
								listeningText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameId));
							}

							// Send the share intent.
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 11: // Download and play when done
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// Separate request codes from IdGenerator keep the play and reload
						// PendingIntents from being matched and merged with other PendingIntents
						// for the same service.
						int playRequestCode = IdGenerator.next();

						// Intent that plays the item once downloaded.
						Intent playItem = new Intent(
								"com.dornevel.audio.action.PLAY", null, this, AudioService.class);
						playItem.putExtra("com.dornevel.extra.TRACK_INDEX", itemId);
						playItem.putExtra("com.dornevel.extra.PLAYER_TYPE", 0);
						playItem.putExtra("com.dornevel.extra.PLAYLIST_ID", playlist.id);
						playItem.putExtra("com.dornevel.extra.PLAYLIST_MANAGER_PREFIX",
								Audio588037_PlaylistManager.getActionPrefix());
						String itemTitle = selectedItem.title;
						if (itemTitle != null && !itemTitle.isEmpty()) {
							playItem.putExtra("com.dornevel.extra.TITLE", itemTitle);
						}

						// Intent that reloads the playlist before playing.
						Intent loadServicePlaylist = Audio588037_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// The nested reload intent lets the service load this playlist from its
						// file before playing the track at itemId.
						playItem.putExtra(
								"com.dornevel.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(
										this, IdGenerator.next(),
										loadServicePlaylist, 0));

						PendingIntent playItemPendingIntent = PendingIntent.getService(this,
								playRequestCode, playItem, 0);
						// With the cache service connected the download starts directly; otherwise
						// a DOWNLOAD intent with AUTOPLAY and the play PendingIntent is sent to
						// it.
						if (playItemPendingIntent != null) {
							if (audioCacheService != null) {
								audioCacheService.download(selectedItem.uri, false, true, playItemPendingIntent);
							} else {
								// Service will do the downloading.
								Intent intent = new Intent(
										"com.dornevel.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
								intent.putExtra("com.dornevel.extra.AUTOPLAY", true);
								intent.putExtra("com.dornevel.extra.AUTOPLAY_INTENT", playItemPendingIntent);
								startService(intent);
							}
							getEventCategory();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12: // Download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (audioCacheService == null) {
							// Service will do the downloading.
							Intent intent = new Intent(
									"com.dornevel.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.dornevel.extra.FROM_URI", selectedItem.uri);
							intent.putExtra("com.dornevel.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.startDownload(selectedItem.uri);
						}
					}
				}
				break;
			case 13: // Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				getEventCategory();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause player
				if (audioService != null && playlist != null) {
					// Pause, stop and the reset below act only if the row is the current index of
					// the playlist the service is playing.
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (isCurrent) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17: // Stop player
				if (audioService != null && playlist != null) {
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (isCurrent) {
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18: // Clear Cache
				if (audioService != null && playlist != null) {
					// For the current row the player is rewound to 0 and the cached size zeroed;
					// for other rows only the size is zeroed, and only when the cache service is
					// connected. The list is redrawn only if something was done.
					boolean effected = false;
					boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (isCurrent) {
						// Reset the player and then clear cache.
						audioService.playerType = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemSize(
									playlist.getUri(itemId), 0);
						}
						effected = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(
								playlist.getUri(itemId), 0);
						effected = true;
					}
					if (effected) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // Uncache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							// Service will do the uncaching.
							Intent intent = new Intent(
									"com.dornevel.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra(
									"com.dornevel.extra.FROM_URI",
									selectedItem.uri);
							startService(intent);
						} else {
							audioCacheService.deleteFile(selectedItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every group handled above returns true, even when its checks stopped it from doing
		// anything.
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				// Returning from the system write-settings screen resumes the stored sound action
				// only if the permission now holds and both pending values are set; otherwise they
				// are cleared.
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1
							&& pendingTrackIndex != -1) {
						applySoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
					}
				} else {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, returnedIntent);
	}

	private boolean canWriteSettings() {
		// Before Android 6.0 (API 23) the write-settings permission is granted at install time, so
		// no check is made.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void requestWriteSettingsPermission(int permissionRequestType, int trackIndex) {
		// The pending values are stored before the dialog so the result path knows what to resume;
		// yes opens the system screen for this package, and no or cancel clears them.
		pendingPermissionRequest = permissionRequestType;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.dornevel"));
								startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	private void applySoundWithPermission(int actionRingtoneType, int trackId) {
		pendingPermissionRequest = actionRingtoneType;
		pendingTrackIndex = trackId;
		// Storage permission is checked next. When a rationale should be shown the confirm dialog
		// asks first, otherwise the request goes out at once; in both cases the action type is the
		// request code, so onRequestPermissionsResult continues the work.
		if (ContextCompat
				.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Need to request permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Audio588037.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionRequest);
										break;
									default:
										pendingPermissionRequest = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						actionRingtoneType);
			}
		} else {
			// permission has been granted
			switch (actionRingtoneType) {
				// With permission already granted, the sound is set right away and the pending
				// values are cleared.
				case ACTION_SET_RINGTONE:
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case ACTION_SET_NOTIFICATION:
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ACTION_SET_ALARM:
					setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showConfirmDialog(String question, DialogInterface.OnClickListener click,
									DialogInterface.OnCancelListener cancel) {
		// One listener serves both yes and no and tells them apart by its which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(question);
		builder.setPositiveButton(android.R.string.yes, click);
		builder.setNegativeButton(android.R.string.no, click);
		builder.setOnCancelListener(cancel);
		builder.create().show();
	}

	// The BroadcastReceiver that listens for ringtone messages from the SetRingtoneService.
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Both ringtone broadcasts are received but nothing is done with them.
			String action = intent.getAction();
			if ("com.dornevel.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.dornevel.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// The BroadcastReceiver for audio cache service messages.
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// ======================================================================
	// ====== MEDIA PLAYER
	// ======================================================================

	// The BroadcastReceiver that listens for AudioService messages.
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts are ignored unless the service plays this activity's playlist, so
			// playback started elsewhere doesn't change these controls.
			if (!isPlayingCurrentPlaylist()) {
				// Ignore broadcasts for the player not currently playing.
				return;
			}

			if ("com.dornevel.broadcast.STATE_CHANGED".equals(action)) {
				// Get the parameters from the intent.
				String status = intent.getStringExtra("com.dornevel.extra.STATE");
				intent.getIntExtra("com.dornevel.extra.PLAYER_TYPE", 0);
				// The STATE extra is converted with valueOf, so it must be the exact name of a
				// PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(status)) {
					// Preparing shows the pause button and resets progress while the track is
					// being opened.
					case Preparing:
						if (audioService != null) {
							// Set title as the URL becomes known.
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// The seek bar is looked up again since onStop may have cleared it; the
						// title is blanked unless it already shows no_track.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTimeBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						// Playing recomputes everything through updateProgressUi, which restarts
						// the once-a-second updater.
						updateProgressUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					case Paused:
						// Paused shows the play button and starts blinking the current time.
						updatePlayPauseButtons(false);
						if (timeBlinker != null) {
							timeBlinker.start();
						}
						break;
				}
				// Every state change redraws the list so the rows can reflect the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.dornevel.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.dornevel.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(getTimeText(seekPosition));
				}
			} else if ("com.dornevel.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				// Now Playing text has changed. Set it in the Title.
				String title = intent.getStringExtra("com.dornevel.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a text arriving while stopped blanks the title
				// unless the title is unset or already no_track.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null
								&& !statusText.equals(getString(R.string.no_track))) {
							title = "";
						}
					}
				}
				setTrackTitle(title);
			} else if ("com.dornevel.broadcast.TRACK_CHANGED"
					.equals(action)) {
				// Nothing to do when the track changes.
			} else if ("com.dornevel.broadcast.ERROR".equals(action)) {
				String message =
						intent.getStringExtra("com.dornevel.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/*
	 * Plays the track at the specified position (index) in the list.
	 */
	private void playTrack(int position) {
		// Set the play list's current position.
		if (playlist != null) {
			// The index is set before the item is looked up so the playlist and list agree;
			// without an adapter item or a service, nothing is started.
			playlist.setCurrentIndex(position);
		}

		// Get the selected item based on position.
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(position);
		}
		if (item != null && audioService != null) {
			// Set the current playlist and play mode.
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setAutoResume(false);

			// Start the service with an intent in order for service to live
			// outside of activity's lifecycle.
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.dornevel.extra.TRACK_INDEX", position);
			startService(intent);
			// Clearing the cached title view lets updateProgressUi replace the title with the new
			// track's now-playing text.
			trackTitleView = null;
			// If not yet bound, the play intent doubles as the bind intent and onServiceConnected
			// draws the progress; otherwise the UI is refreshed now.
			if (!serviceBound) {
				serviceStarting = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	// ======================================================================
	// ====== PROGRESS, PLAY, PAUSE CONTROLS
	// ======================================================================

	// Stops blinking and makes the current time visible again.
	private void stopTimeBlink() {
		// The blinker is stopped only once the current time view has been looked up; before that
		// there is nothing shown to restore.
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// Updates the play and pause buttons based on play/pause state.
	private void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only while playing this activity's playlist and play shows in every other
		// case, so exactly one of the two is visible when both exist.
		boolean playingCurrentTitle = isPlaying && isPlayingCurrentPlaylist();

		// Set play/pause buttons.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playingCurrentTitle ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingCurrentTitle ? View.VISIBLE : View.GONE);
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// Compared with isSamePlaylist, because the service may hold its own instance of the same
		// playlist.
		return audioService != null
		 && playlist != null
				&& playlist.isSamePlaylist(
				audioService.getPlaylist());
	}

	// Sets the currentTimeView text.
	private void setCurrentTimeText(String text) {
		// The view is looked up lazily and cached, and an absent view is skipped, as in the total
		// time and title setters.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Utility method to create a time string for the time in the msec
	 * passed in.
	 *
	 * @return Formatted time.
	 */
	static String getTimeText(int msec) {
		return TimeFormatter.format(msec);
	}

	// Sets the totalTimeView text.
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(String title) {
		// The text is recorded even when the view is absent, so it can still be saved and compared
		// later.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static boolean isExternalStorageMounted() {
		// True only for the MEDIA_MOUNTED state, so a read-only mount counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * Names the sound type for toasts; any type other than alarm, notification or ringtone throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		String soundTypeName;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_ALARM:
				soundTypeName = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundTypeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				soundTypeName = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return soundTypeName;
	}

	private boolean hasTelephony() {
		TelephonyManager tm =
				(TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// A device counts as having telephony when no TelephonyManager is returned or its phone
		// type is anything but PHONE_TYPE_NONE.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			// One Toast is reused, so a quick series of mode changes replaces the text instead of
			// queueing several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Refresh the list.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once with this activity as context, click listener and context
		// menu creator; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
				this,
				this,
				this,
				playlist,
					R.layout.audio_list_row_audio588037
			));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		// Autoplay runs here only once the service is connected; before that onServiceConnected
		// handles it. It starts the requested track, or track 0 when only autoPlayPending is set,
		// and only when the player is stopped or paused on another playlist. Both flags are
		// cleared after the attempt, and when neither is set the method returns.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistsMatch)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistsMatch)) {
					playTrack(0);
				}
			} else {
				return;
			}
			autoPlayPending = false;
		}
	}

	// ======================================================================
	// ====== TRACK INFO DIALOG
	// ======================================================================

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// Done fetching.
		metadataTask = null;
		// Clears the fetch state at once, then from the handler replaces the fetching dialog with
		// the info dialog. With stream info the title gains the subtitle after two separators
		// ("Radio" and "Live" give "Radio", a blank line, "Live"), and status, listeners, peak,
		// maximum and bitrate fill the shoutcast section; without it only the title and
		// description are shown.
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Build track info to be shown when dialog appears.
					removeDialog(DIALOG_FETCHING_METADATA);
					String description;
					// The empty check compares identity with the StreamInfo.empty() instance.
					if (info != null && info != StreamInfo.empty()) {
						String separator = System.getProperty("line.separator");
						trackInfoTitle = info.getSubtitle().length() > 0
								? (item.title + separator + separator +
								info.getSubtitle())
								: item.title;
						// A non-zero status is reported online and zero offline.
						description = getString(info.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline);
						description += separator
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners);
						description += separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners);
						description += separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners);
						description += separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						// Show the current item info.
						trackInfoTitle = item.title;
						description = "";
					}
					trackInfoShoutcast = description;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewBadUrl(item.uri);
				}
			});
		}
	}

	private boolean isNewBadUrl(String url) {
		// True when the URL is non-null and differs from lastBadUrl; with lastBadUrl null, every
		// non-null URL counts as new.
		return url != null && !url.equals(lastBadUrl);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
		// Apply mode internally.
		if (playlist != null) {
			// Turning shuffle on reshuffles the activity's playlist; the service's playlist gets
			// the mode too and is reshuffled only when its order differs from the activity's, so a
			// list already matching the order just produced keeps it.
			playlist.shuffleMode = mode;
			// If changing to random, get a new seed.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist serviceList = audioService != null
				? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !serviceList.hasSameOrder(playlist)) {
					// Changing for a different playlist. Get a new seed.
					serviceList.shuffle();
				}
			}
		}

		// Update UI.
		updateShuffleIcon(mode);

		// Persist the current mode.
		SharedPreferences prefs = getAudioPreferences();
		// The mode is written with commit, which writes synchronously, and getShuffleMode reads it
		// back in preference to any playlist's own mode.
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", mode.name());
				prefsEditor.commit(); // Apply the edits.
			}
		}

		// Optionally show notification.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			int color;
			// SHUFFLE keeps the current drawable and only tints it active; SEQUENTIAL resets the
			// drawable and tints it inactive.
			switch (shuffleMode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				case SHUFFLE:
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
		// Apply mode internally.
		if (audioService != null) {
			// Repeat mode goes to the service directly and to the activity's playlist, then is
			// persisted under REPEAT_MODE.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update UI.
		updateRepeatIcon(mode);

		// Persist the current mode.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", mode.name());
				prefsEditor.commit(); // Apply the edits.
			}
		}

		// Optionally show notification.
		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK swaps in the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with
		// activeColor, and OFF with inactiveColor.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF:
					imageView
							.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				case ONE_TRACK:
					imageView
							.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				case ALL_TRACKS:
					imageView
							.setImageDrawable(
									getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(
							ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				default:
					imageView.setImageDrawable(
							getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The persisted mode wins whenever preferences are returned, because readSavedShuffleMode
		// falls back to SEQUENTIAL rather than null; the playlist, service and default fallbacks
		// apply only when no preferences object comes back.
		Playlist.ShuffleMode mode = readSavedShuffleMode();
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

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = readSavedRepeatMode();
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

	private Playlist.RepeatMode readSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// A stored name that isn't a RepeatMode constant makes valueOf throw
		// IllegalArgumentException.
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String repeatModeName = prefs.getString(
					"REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode readSavedShuffleMode() {
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			String playlistModeName =
					prefs.getString(
							"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(playlistModeName);
		}
		return playlistMode;
	}

	private void restoreListScroll() {
		// Restore location in list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		// The scroll position comes from the activity's private preferences file, separate from
		// PREFS_NAME.
		if (prefs != null) {
			int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListScroll() {
		if (layoutManager != null) {
			// Save position of first visible list item.
			int savedListIndex =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			// With no item fully visible, 0 is stored.
			savedListIndex = savedListIndex != RecyclerView.NO_POSITION ? savedListIndex : 0;
			// The first fully visible row is stored together with the playlist's player state and
			// current index.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt(PREFS_LIST_INDEX, savedListIndex);

					// Save player state.
					if (playlist != null) {
						prefsEditor.putString(PREFS_STATE, playlist.playerState.name());
						prefsEditor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					prefsEditor.commit(); // Apply the edits.
				}
			}
		}
	}

	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
	}

	// ======================================================================
	// ====== REFRESH ACTION BAR BUTTON
	// ======================================================================

	private void startRefreshAnimation() {
		// Without the menu item yet, the flag records the request so onCreateOptionsMenu starts
		// the animation once the item exists.
		boolean started = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			started = true;
		}
		startProgressWhenReady = !started;
	}

	private void stopRefreshAnimation() {
		// Stopping also clears the deferred request, so a later menu creation won't start the
		// animation.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	private void applyThemeColors(int itemThemeColor) {
		// Get the colors to use in this theme.
		int themeId = 0;
		// With -1 the active color is the toolbar theme's primary text color, if that theme
		// resolves; the inactive color is then derived from the theme and the active color.
		// Transport buttons, title and times get the active color, while shuffle and repeat start
		// inactive until their update methods recolor them.
		if (itemThemeColor == -1) {
			themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.getTheme(this, themeId));
			}
		} else {
			activeColor = itemThemeColor;
		}
		inactiveColor = activeColor;
		themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(
					ThemeUtils.getTheme(this, themeId),
					activeColor);
		}

		// Set foreground colors based on toolbar color.
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText = (TextView) findViewById(R.id.track_title);
		if (titleText != null) {
			titleText.setTextColor(activeColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			shuffleImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			repeatImage.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	private void setRingtoneOrSound(int clickedTrack, int ringtoneType) {
		// Check if external storage is available to set sounds.
		if (!isExternalStorageMounted()) {
			// Checks run in order: external storage, a playlist, a valid index, a non-live track
			// and, for ringtones, telephony; each failure shows a toast and stops. Only then is
			// SetRingtoneService started with the item, the playlist folder and the sound type.
			Toast toaster =
				Toast
					.makeText(
						this,
						getString(R.string.unable_to_set_no_external_storage,
								getSoundTypeName(ringtoneType)),
						Toast.LENGTH_LONG);
			toaster.show();
			return;
		}

		// Get playlist element relating to selected item.
		AudioItem trackInfo = null;
		if (playlist != null) {
			if (playlist.isValidIndex(clickedTrack)) {
				trackInfo = playlist.getItem(clickedTrack);
			}
		} else {
			Toast toaster =
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
			toaster.show();
			return;
		}
		if (trackInfo == null) {
			Toast toaster = Toast.makeText(
					this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
			toaster.show();
			return;
		}

		// Do not support streaming ringtones.
		if (trackInfo.type.isLiveStream()) {
			Toast toaster = Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG);
			toaster.show();
			return;
		}

		// If trying to set ringtone when it isn't available, warn user and exit.
		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast toaster = Toast.makeText(this,
					R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG);
			toaster.show();
			return;
		}

		// Set the ringtone.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.dornevel.SetRingtoneService.AUDIO_ITEM", trackInfo);
		intent.putExtra("com.dornevel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.dornevel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}
}
