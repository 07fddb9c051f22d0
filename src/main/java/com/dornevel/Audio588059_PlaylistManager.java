package com.dornevel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio588059_PlaylistManager extends IntentService {

	static final String ACTION_LOAD = "com.dornevel.Audio588059.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.dornevel.Audio588059.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.dornevel.Audio588059.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.dornevel.Audio588059.PlaylistManager.action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = "com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = "com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = "com.dornevel.Audio588059.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.dornevel.Audio588059.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.dornevel.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.dornevel.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.dornevel.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.dornevel.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.dornevel.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String KEY_STATUS = "STATUS";

	// A max age of 0 disables the staleness check
	static final long MAX_AGE_DEACTIVATED_MILLISECS = 0L;
	/**
	 * 86400000 ms is 24 hours.
	 */
	static final long MAX_AGE_PLAYLIST_MILLISECS = 86400000L;

	// The current playlist, read from disk and/or generated from resources data
	private static Playlist currentPlaylist;

	//The current loader
	private volatile Playlist.PlaylistLoader loader;

	//The current playlist expander
	private volatile Playlist.PlaylistExpander expander;

	//Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//Flag to abort the current load/expand operation
	private volatile boolean cancelled;

	// Local Broadcast Manager
	private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio588059_PlaylistManager() {
        super("Audio588059_PlaylistManager");
    }

	/** Returns an intent that can be used to load a playlist with this service
	 *
	 * @param context the calling (wrapper) context
	 * @param playlistFileName the playlist file to load
	 * @return an intent
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		Intent i = new Intent(ACTION_LOAD, null, context,
						Audio588059_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, playlistFileName);
		// A max age of 0 turns the staleness check off for intents built here. onHandleIntent
		// falls back to MAX_AGE_PLAYLIST_MILLISECS only when this extra is absent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_DEACTIVATED_MILLISECS);
		return i;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. FRESH is set
	 * only when a playlist is produced.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTimeMillis = System.currentTimeMillis();
				//read the playlist file
				loader.load(this, playlistFileName);
				//a failure without an exception is an error
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				//go on only if the loader was neither cancelled nor failed
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// The file's age when loading started. For example,
					// starting at 100000 with a last change at 40000 gives 60000 ms. A negative
					// age, meaning a modification time in the future, also counts as stale.
					long ageMillis = startTimeMillis - loader.timestamp;
					//if we are checking for staleness
					if (maxAgeMillis > 0) {
						//and the playlist's age is invalid or too old
						if (ageMillis < 0 || ageMillis > maxAgeMillis) {
							//mark the playlist as stale and return null
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					//convert the loader's content into a playlist
					playlist = loader.build(this);
					//notify everybody that the playlist is loaded
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before PLAYLIST_LOADED is broadcast and before
					// currentPlaylist is replaced.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences currentSettings =
				contextWrapper.getSharedPreferences(getPrefix().split("\\.$")[0], MODE_PRIVATE);
		if (currentSettings != null && currentSettings.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
			// constant name.
			playlistStatus = PlaylistStatus.valueOf(currentSettings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	//Common prefix of this service's names
	public static String getPrefix() {
		return "com.dornevel.Audio588059.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistFileName) {
		// Null or empty input ends in ERROR_SAVING and an error broadcast without touching the
		// loader.
		if (playlist == null || playlistFileName == null || "".equals(playlistFileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused for saving. onDestroy leaves it alone while the status is
		// SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, playlistFileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(playlistFileName);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		//The status is also stored in private preferences
		putStatus(KEY_STATUS, status);
	}

	private void broadcastSaved(String playlistFileName) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}

	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences currentSettings =
				getSharedPreferences(getPrefix().split("\\.$")[0],MODE_PRIVATE);
		if (currentSettings != null) {
			SharedPreferences.Editor settingsEditor = currentSettings.edit();
			if (settingsEditor != null) {
				settingsEditor.putString(key, status.name());
				// commit() writes before it returns, so the stored status is already in place when
				// the following broadcast goes out.
				settingsEditor.commit();
			}
		}
	}

	private void broadcastError(String playlistFileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must run before any call to this method.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	//Return true if the playlist manager is currently expanding a playlist
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	//Return true if the playlist manager is currently loading or expanding a playlist
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	//Return true if the playlist manager is currently saving or expanding a playlist
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Only loading is stopped here.
		if (status != PlaylistStatus.SAVING) {
			//stop the loader if it is still busy
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_PLAYLIST_MILLISECS);
				if (playlistFileName == null || "".equals(playlistFileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFileName, null);
					return;
				}
				Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
				//was loading cancelled?
				if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()) || cancelled) {
					//record the cancellation and quit
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(playlistFileName, null);
				} else if (playlist == null) {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_NOT_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is STALE, NOT_FOUND or ERROR_LOADING.
					i.putExtra(EXTRA_STATUS, status.name());
					i.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastManager.sendBroadcast(i);
				} else {
					Intent i = new Intent();
					i.setAction(ACTION_PLAYLIST_LOADED);
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is static, so it outlives this service instance and is
					// what getCurrentPlaylist returns.
					currentPlaylist = playlist;
					i.putExtra(EXTRA_FILENAME, playlistFileName);
					i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				if (ACTION_EXPAND.equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					Playlist sourcePlaylist = currentPlaylist;
					if (sourcePlaylist != null) {
						Playlist playlist = null;
						String playlistId = sourcePlaylist.id;
						// A missing resource extra gives 0, and getStringArray(0) throws
						// Resources.NotFoundException.
						int filesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
						// A null file name passes this test. savePlaylist then rejects it with
						// ERROR_SAVING.
						boolean writeToDisk = !"".equals(playlistFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
						if (cancelled) { //cancelled by user?
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);
							return;
						} else {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the current playlist's id and title.
								// Its other properties are copied below.
								expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesArrayId);
									String[] titles = resources.getStringArray(titlesArrayId);
									String[] descriptions = resources.getStringArray(descArrayId);
									String[] trackTypes = resources.getStringArray(trackTypesArrayId);
									//copy the current playlist's properties into the expander
									expander.folder = sourcePlaylist.folder;
									expander.ownerClassName = sourcePlaylist.ownerClassName;
									expander.shuffleMode = sourcePlaylist.shuffleMode;
									expander.repeatMode = sourcePlaylist.repeatMode;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes)
											.build();
								}
							}
						}
						if (expander != null && expander.isCancelled()) {
							//record the cancellation and quit
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
						} else if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion, because
							// currentPlaylist is replaced only after this call.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
							if (writeToDisk) {
								// Saving runs after the EXPANDED broadcast. The status then moves
								// on to SAVING and ends as SAVED or ERROR_SAVING.
								savePlaylist(playlist, playlistFileName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
				} else if (ACTION_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				} else if (ACTION_CANCEL.equals(action)) {
					//handled in onStartCommand
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread, while
		// onHandleIntent runs queued intents one at a time on the worker thread. A cancel queued
		// behind a running load could not reach it any other way.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true; //checked after loading and when expanding
			if (loader != null) {
				//cancel the loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping leads to onDestroy, which cancels any loader or expander that is still
			// busy.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
