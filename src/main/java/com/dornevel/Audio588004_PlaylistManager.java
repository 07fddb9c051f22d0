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
 * Runs LOAD, SAVE and EXPAND one at a time on the IntentService worker thread. Each status change
 * is also written to SharedPreferences, so other components can read it through getStatus without
 * binding to the service.
 */
public class Audio588004_PlaylistManager extends IntentService {

	/**
	 * Static, so the cached playlist outlives a destroyed service instance and is shared with
	 * package callers through the accessors. It has no locking.
	 */
	private static Playlist currentPlaylist = null;

	// define actions
	public static final String ACTION_LOAD   = "com.dornevel.Audio588004.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE   = "com.dornevel.Audio588004.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND = "com.dornevel.Audio588004.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.dornevel.Audio588004.PlaylistManager.action.CANCEL";

	// define generic extra parameters
	public static final String EXTRA_FILENAME = "com.dornevel.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS   = "com.dornevel.PlaylistManager.extra.STATUS";

	// define extra parameters for LOAD action
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// define extra parameters for EXPAND action
	public static final String EXTRA_FILES_RES_ID        = "com.dornevel.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID       = "com.dornevel.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// define broadcasts
	public static final String BROADCAST_PLAYLIST_LOADED     = "com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED   = "com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED      = "com.dornevel.Audio588004.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR               = "com.dornevel.Audio588004.PlaylistManager.broadcast.ERROR";

	// define broadcast extra parameters
	public static final String EXTRA_PLAYLIST_ID = "com.dornevel.PlaylistManager.extra.PLAYLIST_ID";

	// define saved preference keys
	public static final String PREFERENCES_NAME = "com.dornevel.Audio588004.PlaylistManager";

	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread. Nothing here resets cancelled; only a fresh service instance
	 * starts with false.
	 */
	private volatile boolean cancelled = false;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	private LocalBroadcastManager broadcastManager;

	public Audio588004_PlaylistManager() {
		super("Audio588004_PlaylistManager");
	}

	// returns the PlaylistManager's prefix
	public static String getActionPrefix() { return "com.dornevel.Audio588004.PlaylistManager."; }

	//
	// package-scoped access within Audio588004
	//

	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	// retrieves the current status
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// valueOf throws if the stored string names no PlaylistStatus constant.
		if (prefs != null && prefs.contains("STATUS")) { currentStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name())); }
		return currentStatus;
	}

	// returns a new intent for loading a playlist
	static Intent createLoadIntent(final Context callerContext, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, callerContext, Audio588004_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off in loadPlaylist, which only applies it when
		// the age is above 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// returns true if there is a playlist expanding operation currently in progress
	static boolean isExpanding(final ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

	// returns true if there is a playlist loading or expanding operation currently in progress
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
	}

	// returns true if there is a playlist saving or expanding operation currently in progress
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus currentStatus = getStatus(context);
		return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
	}

	//
	// overrides for IntentService
	//

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// if a LOAD operation is in progress, cancel it
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
		// if an EXPAND operation is in progress, cancel it
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) { playlistExpander.cancel(); }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means 86400000 ms (24 × 60 × 60 × 1000, one day). Intents from
				// createLoadIntent always carry 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns. Any of the three
					// flags counts, including an expander left over from an earlier request on
					// this instance.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// this request was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// notify the client
						broadcastError(filename, null);
						return;
					}

					// The status extra carries whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING.
					if (playlist == null) {
						// error loading the playlist
						Intent error_intent = new Intent();
						error_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						error_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// add the extra parameters
						error_intent.putExtra(EXTRA_STATUS, status.name());
						error_intent.putExtra(EXTRA_FILENAME, filename);
						// broadcast the intent
						broadcastManager.sendBroadcast(error_intent);
						return;
					}

					// send a broadcast to signal that the playlist has been loaded
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					// cache the just loaded playlist
					currentPlaylist = playlist;
					// add the extra parameters
					broadcast_intent.putExtra(EXTRA_FILENAME, filename);
					broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					// broadcast the intent
					broadcastManager.sendBroadcast(broadcast_intent);
				} else {
					// invalid playlist filename
					setStatus(PlaylistStatus.ERROR_LOADING);
					// notify the client
					broadcastError(filename, null);
					return;
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// This saves whatever is cached. With no cached playlist or no filename,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String unexpanded_playlist_id = null;

				// A local snapshot keeps the id and fields from one instance even if the static
				// field is replaced meanwhile.
				Playlist unexpandedPlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (unexpandedPlaylist != null) {
					unexpanded_playlist_id = unexpandedPlaylist.id;
					// A missing extra yields 0, and getStringArray throws for an id that names no
					// resource, so all four ids must be supplied.
					int files_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String save_playlist_filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. savePlaylist then reports ERROR_SAVING
					// after the expansion broadcast.
					boolean save_after_expanding = !"".equals(save_playlist_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// check if this request was cancelled
					if (cancelled) {
						// this request was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// notify the client
						broadcastError(null, unexpandedPlaylist.id);
						// return
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// create a new PlaylistExpander with parameters set from the given playlist
							playlistExpander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							// expand the playlist
							if (playlistExpander != null) {
								String [] files        = resources.getStringArray(files_id);
								String [] titles       = resources.getStringArray(titles_id);
								String [] descriptions = resources.getStringArray(descriptions_id);
								String [] track_types  = resources.getStringArray(track_types_id);
								// The volatile field is read once into a local, so onStartCommand
								// cannot swap it mid-use.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.folder = unexpandedPlaylist.folder;
								expander.ownerClassName = unexpandedPlaylist.ownerClassName;
								expander.shuffleMode = unexpandedPlaylist.shuffleMode;
								expander.repeatMode = unexpandedPlaylist.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types)
														   .build();
							}
						}
					}

					// check if this request was cancelled
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// this request was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// notify the client
						broadcastError(null, unexpanded_playlist_id);
						// return
						return;
					}

					// EXPANDED is set first. An optional save then overwrites it with SAVING and
					// then SAVED or ERROR_SAVING.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// notify the audio service about the original unexpanded playlist
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						// send a broadcast to signal that the playlist has been expanded
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						// cache the just expanded playlist
						currentPlaylist = expandedPlaylist;
						// add the extra parameters
						broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						// broadcast the intent
						broadcastManager.sendBroadcast(broadcast_intent);

						if (save_after_expanding) {
							savePlaylist(expandedPlaylist, save_playlist_filename);
						}
					} else {
						// error expand the playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// notify the client
						broadcastError(null, unexpanded_playlist_id);
					}
				} else {
					// invalid playlist instance
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// notify the client
					broadcastError(null, null);
				}
			} else if (ACTION_CANCEL.equals(action)) {
				// unused here, see onStartCommand()
			}
		}
	}

	/**
	 * This runs on the main thread while onHandleIntent may be busy, so a CANCEL sets flags that
	 * the running operation can observe.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// cancel current operation on receiving a cancellation request
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// signal cancellation to operation in progress
			cancelled = true;
			// stop playlist loading
			if (playlistLoader != null) { playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
			// stop playlist expanding
			if (playlistExpander != null) { playlistExpander.cancel(); }
			// stop this service
			stopSelf();
		} 
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	//
	// helper methods
	//

	private Playlist loadPlaylist(final String filename, final long maxAgeMilliseconds) {
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			Playlist playlist = null;
			try {
				long loadAttemptMillis = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// check if this request was cancelled or failed; a failure without an exception is an error
				if (playlistLoader.hasFailed()) { setStatus(PlaylistStatus.ERROR_LOADING); }
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) { return playlist; }
				// Example: timestamp 90,000,000 ms before the attempt with a max age of 86,400,000
				// gives an age above the limit, so the file is STALE. A negative age (timestamp in
				// the future) is treated as stale too.
				final long playlistAge = loadAttemptMillis - playlistLoader.timestamp;
				// The file is not parsed when stale, so the caller gets null.
				if (0 < maxAgeMilliseconds && (playlistAge < 0 || playlistAge > maxAgeMilliseconds)) { setStatus(PlaylistStatus.STALE); }
				else {
					// build the playlist from the previously loaded playlist file's contents
					playlist = playlistLoader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// notify the audio service about the loaded playlist
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) { e.printStackTrace(); setStatus(PlaylistStatus.ERROR_LOADING); }
			return playlist;
		}
		return null;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			// invalid playlist filename
			setStatus(PlaylistStatus.ERROR_SAVING);
			// notify the client
			broadcastError(filename, null);
			return;
		}
		// Setting SAVING here keeps onDestroy from cancelling the loader created just below.
		setStatus(PlaylistStatus.SAVING);
		// create a new PlaylistLoader to handle saving the playlist
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader != null) {
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// notify the client
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) { e.printStackTrace(); }
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// notify the client
		broadcastError(filename, null);
	}

	// set the current status
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously on the worker thread, so getStatus callers see the new
		// status as soon as this returns.
		saveStatus("STATUS", status);
	}

	// save the given PlaylistStatus in the SharedPreferences storage location
	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	//
	// Broadcasts
	//

	// broadcasts saving a playlist
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// add the extra parameters
		intent.putExtra(EXTRA_FILENAME, filename);
		// broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlist_id) {
		// send a broadcast to signal that an error occurred
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// add the extra parameters
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
		if (playlist_id != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id); }
		// broadcast the intent
		broadcastManager.sendBroadcast(intent);
	}

}
