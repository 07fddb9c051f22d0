/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, building a larger playlist from the current one plus tracks from string-array resources,
 * and saving to a file. Each step records a PlaylistStatus twice, in a volatile field and in
 * private SharedPreferences, so the static readStatus-based helpers can report progress without a
 * service instance. Results are sent as local broadcasts whose actions start with getPrefix().
 * Loaded or expanded playlists go into a static field shared through getCurrentPlaylist and
 * setPlaylist. A CANCEL intent is caught in onStartCommand before queuing, and the worker's checks
 * turn it into a CANCELLED status.
 */
package com.dornevel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dornevel.Playlist.PlaylistExpander;
import com.dornevel.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588035_PlaylistManager extends IntentService {
	// Status/progress
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Worker objects
	private volatile PlaylistLoader loader;
	/**
	 * Set only by an EXPAND job, but read from the main thread by onDestroy and onStartCommand,
	 * hence volatile like the loader.
	 */
	private volatile PlaylistExpander expander;
	
	// Cancellation tracking
	private volatile boolean cancelled;
	
	// Broadcast notifications
	private LocalBroadcastManager broadcastManager;
	
	// Playlist shared between the service and its callers
	private static Playlist currentPlaylist;

	/**
	 * Creates an intent for loading a playlist and stores the filename.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component sends the intent to this class, and the action selects the LOAD
		// branch of onHandleIntent.
		Intent intent = new Intent("com.dornevel.Audio588035.PlaylistManager.action.LOAD", null, context, Audio588035_PlaylistManager.class);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the staleness check
		intent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		
		return intent;
	}

	/**
	 * Loads a playlist without using another Thread (we're already inside the
	 * background Thread created for this IntentService).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliseconds) {
		// Stays null on every path except a completed build, which is how onHandleIntent tells a
		// loaded playlist from a failed one.
		Playlist list = null;
		loader = new PlaylistLoader();
		if (loader == null)
			return null;
		
		try {
			// Taken before load, so the age compares the file's timestamp with the moment loading
			// began.
			long currentTime = System.currentTimeMillis();
			loader.load(this, filename);
			// A failure without an exception is an error; a cancel leaves the status.
			if (loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			// On cancel the status is left as LOADING here; onHandleIntent then sees the cancelled
			// loader and records CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed())
				return list;
			// Example: with max age 86400000 and a timestamp 90000000 ms before now, age is
			// 90000000, over the limit, so STALE; a timestamp in the future gives a negative age
			// and is also STALE.
			long age = currentTime - loader.timestamp;
			if (maxAgeInMilliseconds > 0 && (age < 0 || age > maxAgeInMilliseconds)) {
				// The playlist on disk is too old. Let the main Activity's caller know about this.
				setStatus(PlaylistStatus.STALE);
				return list;
			}
			
			list = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(list);
		} catch (FileNotFoundException e) {
			// A missing file gets its own NOT_FOUND status, apart from ERROR_LOADING for other I/O
			// failures, so receivers of the not-loaded broadcast can tell them apart.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return list;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;
		// Reads the committed preference, not the status field, so any component can check the
		// last status; a missing key gives UNKNOWN.
		SharedPreferences sharedPreferences = context.getSharedPreferences("com.dornevel.Audio588035.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences != null && sharedPreferences.contains("STATUS"))
			savedStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return savedStatus;
	}

	/**
	 * Allow other classes to check if we're expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Allow other classes to check if we're loading.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Allow other classes to check if we're saving.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus savedStatus = readStatus(context);
		return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gets the String that identifies this Manager, so that a Listener can
	 * filter the messages by those broadcast by this object.
	 */
	public static String getPrefix() {
		// Every broadcast action this service sends starts with this string, so listeners can
		// filter on it.
		return "com.dornevel.Audio588035.PlaylistManager.";
	}
	
	/**
	 * A static method for the service and Activity to share a Playlist object.
	 */
	static void setPlaylist(Playlist playlist) {
		// The static field outlives any single service instance, so a caller can hand in a
		// playlist before starting a SAVE or EXPAND job, both of which read it.
		currentPlaylist = playlist;
	}
	
	/**
	 * @param playlist the playlist to be saved
	 * @param fileName the file to save to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// Bad arguments fail before SAVING is set; the error broadcast leaves out the filename
		// extra when it is null.
		if (playlist == null || fileName == null || "".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null)
			return;
		
		try {
			// Success is reported twice, as SAVED status and a PLAYLIST_SAVED broadcast; an
			// IOException gives ERROR_SAVING and the error broadcast instead.
			loader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			sendSavedBroadcast(fileName);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(fileName, null);
		}
	}
	
	private void setStatus(PlaylistStatus value) {
		// The field is set first because sendErrorBroadcast and the not-loaded broadcast read it;
		// the preference copy is what the static readers see.
		status = value;
		saveStatusPref("STATUS", value);
	}
	
	private void sendSavedBroadcast(String filename) {
		Intent broadcast = new Intent();
		
		broadcast.setAction("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences("com.dornevel.Audio588035.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPreferences == null)
			return;
		
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (editor == null)
			return;
		
		editor.putString(key, value.name());
		// commit writes synchronously on the calling thread, here the worker thread, so the status
		// is on disk before the next step runs.
		editor.commit();
	}
	
	private void sendErrorBroadcast(String fileName, String id) {
		Intent broadcast = new Intent();
		
		broadcast.setAction("com.dornevel.Audio588035.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers must call setStatus first for the broadcast
		// to carry the right cause.
		broadcast.putExtra("com.dornevel.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			broadcast.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", fileName);
		if (id != null)
			broadcast.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", id);
		
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audio588035_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio588035_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Needed by every result path, so it must exist before any intent is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/*
	 * When being destroyed, stop a running load and cancel a running build.
	 * A running save is not stopped.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default Thread with the
	 * intent that started the service. When this method is finished, the
	 * service stops itself.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		
		String action = intent.getAction();
		if ("com.dornevel.Audio588035.PlaylistManager.action.LOAD".equals(action)) {
			// LOADING is committed before validation, so readers see the job as started even if
			// the filename check fails right after.
			setStatus(PlaylistStatus.LOADING);
			
			String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
			// When the extra is missing the limit is 86400000 ms, one day. createLoadIntent always
			// puts 0, which turns the check off.
			long maxAgeMilliseconds = intent.getLongExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			Playlist list = loadPlaylist(filename, maxAgeMilliseconds);
			
			// Cancellation wins over any result: even a built list ends as CANCELLED_LOADING if
			// the flag, the loader or the expander reports a cancel.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			
			if (list != null) {
				Intent broadcast = new Intent();
				
				broadcast.setAction("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before sending, so receivers that call getCurrentPlaylist get this list.
				currentPlaylist = list;
				broadcast.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
				broadcast.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", list.id);

				broadcastManager.sendBroadcast(broadcast);
			} else {
				Intent broadcast = new Intent();
				
				broadcast.setAction("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status extra tells why nothing was loaded, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcast.putExtra("com.dornevel.PlaylistManager.extra.STATUS", status.name());
				broadcast.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);

				broadcastManager.sendBroadcast(broadcast);
			}
		} else if ("com.dornevel.Audio588035.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			
			// EXPAND starts from the shared static playlist, so it needs an earlier LOAD or
			// setPlaylist call; without one it fails at once.
			Playlist startList = currentPlaylist;
			if (startList == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, null);
				return;
			}
			// Kept so cancel and error broadcasts carry the starting id even after currentPlaylist
			// has been replaced.
			String startId = startList.id;

			// Each extra names a string-array resource; the four arrays are read and passed
			// together to addTracks.
			int filesArrayId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesArrayId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsArrayId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesArrayId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			
			String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
			// Only an empty filename turns the save off here; a null one gets through, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename)
									&& intent.getBooleanExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			
			Playlist list = null;
			// A CANCEL that arrived before this job started is caught here, before any resources
			// are read.
			if (cancelled) {
				// Test for interruption
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, startList.id);
				return;
			} else {
				Resources resources = getResources();
				if (resources != null) {
					expander = new PlaylistExpander(startList.id, startList.title);
					if (expander != null) {
				        String[] files = resources.getStringArray(filesArrayId);
				        String[] titles = resources.getStringArray(titlesArrayId);
				        String[] descriptions = resources.getStringArray(descriptionsArrayId);
				        String[] types = resources.getStringArray(typesArrayId);
				        // Only id and title go through the constructor, so folder, owner class,
				        // shuffle and repeat modes are copied from the start list by hand.
				        expander.folder = startList.folder;
				        expander.ownerClassName = startList.ownerClassName;
				        expander.shuffleMode = startList.shuffleMode;
				        expander.repeatMode = startList.repeatMode;
				        list = expander.addTracks(files, titles, descriptions, types)
								.build();
					}
				}
			}
			
			// Test for cancellation of the expander
			if (expander != null && expander.isCancelled()) {
				// We were cancelled and the expander was aborted
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, startId);
				return;
			}
			if (list != null) {
				// When a save follows, the status moves on from EXPANDED to SAVING and then to
				// SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				
				AudioService.onPlaylistExpanded(startList);
				
				Intent broadcast = new Intent();
				
				broadcast.setAction("com.dornevel.Audio588035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before sending, so getCurrentPlaylist and the save below both use the
				// expanded list.
				currentPlaylist = list;
				broadcast.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", list.id);
	
				broadcastManager.sendBroadcast(broadcast);
				
				if (saveAfterExpanding)
					savePlaylist(list, filename);
			} else {
				// A null result, for example when getResources returns null, ends as
				// ERROR_EXPANDING with the starting id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, startId);
			}
		} else if ("com.dornevel.Audio588035.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// SAVE always writes the shared static playlist, not one carried in the intent; a null
			// playlist gives ERROR_SAVING.
			Playlist playlist = currentPlaylist;

			String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");

			savePlaylist(playlist, filename);
		} else if ("com.dornevel.Audio588035.PlaylistManager.action.CANCEL".equals(action)) {
			// Nothing to do, handled before queuing
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here, before the intent is queued
		if (intent != null && "com.dornevel.Audio588035.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Runs on the main thread while the worker may be mid-job; the volatile flag and the
			// cancelled loader and expander states are what the worker checks.
			cancelled = true;
			if (loader != null)
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
        // The CANCEL intent is still queued by super, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
