/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD, EXPAND and
 * SAVE each move a status through setStatus, which keeps it in a field and in shared preferences,
 * and each ends with a local broadcast naming the result. A loaded or expanded playlist is kept in
 * the static currentPlaylist, which EXPAND and SAVE then read, so either needs a prior LOAD or
 * setCurrentPlaylist. CANCEL is acted on in onStartCommand on the main thread, which sets the
 * cancelled flag and marks the loader and expander so the worker sees it at its next check. Static
 * helpers read the stored status back for any caller with a context.
 */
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
 * A service that loads, expands or saves a playlist on a background thread according to Intents fed to it via startService().
 */
public class Audio587996_PlaylistManager extends IntentService {
	/**
	 * Written by the worker thread and marked cancelled from onStartCommand and onDestroy on the
	 * main thread, hence volatile; loadPlaylist and savePlaylist each replace it with their own
	 * loader.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent and never cleared in this class, so afterwards every LOAD ends as
	 * CANCELLED_LOADING and every EXPAND as CANCELLED_EXPANDING for the life of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Prefixed to every action and broadcast name; with its trailing dot removed it also names the
	 * shared preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.dornevel.Audio587996.PlaylistManager.";
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the status, used by onDestroy and the broadcasts; the static readers see
	 * only the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance, which IntentService stops once its queue is
	 * empty; EXPAND and SAVE work on whatever it holds.
	 */
	private static Playlist currentPlaylist;
	
	public Audio587996_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio587996_PlaylistManager");
	}
	/**
	 * Creates a fully-formed intent to load the given playlist file, accepting a playlist of any age.
	 * @param context The source context.
	 * @param filename The file to load.
	 * @return The fully-formed intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context, Audio587996_PlaylistManager.class);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the age check in loadPlaylist; without this extra
		// onHandleIntent would fall back to one day (86400000 ms).
		intent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	/**
	 * Loads the playlist described by this method's parameters.
	 * @param filename The file to load the playlist from.
	 * @param maxAgeMillis If the playlist is older than this then it is ignored. 0 accepts playlists of any age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field before load runs, so onStartCommand or onDestroy can mark it
		// cancelled while loading is under way.
		this.playlistStore = new Playlist.PlaylistLoader();
		if (this.playlistStore != null) {
			// Collects a failure status that the finally block applies, so a silent failure and
			// both exceptions end in one setStatus call.
			PlaylistStatus bad = null;
			try {
				// Taken before the load, so the age compares the stored timestamp with the moment
				// loading began.
				long ts = System.currentTimeMillis();
				this.playlistStore.load(this, filename);
				// On cancel the status stays LOADING and null is returned; a failure without an
				// exception is ERROR_LOADING.
				if (this.playlistStore.hasFailed()) bad = PlaylistStatus.ERROR_LOADING;
				if (!this.playlistStore.isCancelled() && !this.playlistStore.hasFailed()) {
					long age = ts - this.playlistStore.timestamp;
					// With maxAgeMillis 86400000, a playlist stamped 90000000 ms before ts is
					// STALE, and a timestamp later than ts (negative age) is STALE too; with 0 the
					// check is skipped.
					if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = this.playlistStore.build(this);
						// AudioService hears of the playlist here, before onHandleIntent checks
						// for cancellation and stores it in currentPlaylist.
						setStatus(PlaylistStatus.FRESH); AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				bad = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace(); bad = PlaylistStatus.ERROR_LOADING;
			} finally {
				if (bad != null) setStatus(bad);
			}
		}
		// Null on cancel, stale, missing file or error; the caller tells these apart through the
		// status.
		return playlist;
	}
	/**
	 * Returns the last recorded status for the Audio587996 PlaylistManager.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		// The same preferences file that putStatusPref writes to.
		SharedPreferences statusPref = ctx.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		// An absent key gives UNKNOWN instead of a lookup of the default name.
		return statusPref == null || !statusPref.contains("STATUS")? defaultStatus: PlaylistStatus.valueOf(statusPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this instance, so it must be set before any intent is
		// handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// The loader is left alone while the status is SAVING, since during a save this field
		// holds the saving loader.
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isRunning() || this.playlistStore.isPending())) this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) this.playlistExpander.cancel();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onHandleIntent runs queued intents one by one and would reach
		// CANCEL only after the running work ends.
		if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			this.cancelled = true;
			if (this.playlistStore!= null) this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (this.playlistExpander != null) this.playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still queued by super and later reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String action = intent.getAction();
		if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
			// Load the playlist from the given file.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
			// One day is the default only when the extra is absent; createLoadIntent always sets
			// 0.
			long maxAgeMillis = intent.getLongExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			Playlist playlist = null;
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				playlist = loadPlaylist(filename, maxAgeMillis);
				// Any of these cancel signals, checked after loading, makes the result
				// CANCELLED_LOADING even when a playlist was built, and currentPlaylist is then
				// left unchanged.
				if (!this.cancelled && (this.playlistStore == null || !this.playlistStore.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The broadcast carries only the id; the playlist object itself is reached
						// through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
						broadcast.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						this.broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra("com.dornevel.PlaylistManager.extra.STATUS", this.status.name());
						broadcast.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
						this.broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING); broadcastError(filename, null);
				}
			}
		} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
			// Expand the current playlist as specified by intent parameters.
			setStatus(PlaylistStatus.EXPANDING);
			// Read once so the expansion works on one playlist even if setCurrentPlaylist changes
			// the static field meanwhile.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist != null) {
				String playlistId = oldPlaylist.id;
				// Each id must name a string array resource. The four arrays go to addTracks
				// together.
				int filesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
				// Needs SAVE_AFTER_EXPANDING true and a filename that is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				Playlist newPlaylist = null;
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, oldPlaylist.id); return;
				} else {
					Resources res = getResources();
					if (res != null) {
						// The new playlist keeps the old id and title, and also the folder,
						// owner class name, shuffle mode and repeat mode copied below.
						this.playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (this.playlistExpander != null) {
							// An id of 0, the default when an extra is absent, names no resource,
							// so getStringArray throws Resources.NotFoundException.
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes =	res.getStringArray(trackTypesResId);
							this.playlistExpander.folder = oldPlaylist.folder;
							this.playlistExpander.ownerClassName = oldPlaylist.ownerClassName;
							this.playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
							this.playlistExpander.repeatMode = oldPlaylist.repeatMode;
							newPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Checked after build, so a cancel arriving during addTracks outranks a built
				// playlist.
				if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING); broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the old playlist, before currentPlaylist is
						// switched to the new one.
						AudioService.onPlaylistExpanded(oldPlaylist);
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcast.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						this.broadcastManager.sendBroadcast(broadcast);
						// Runs after the EXPANDED broadcast, so the status moves on to SAVING and
						// then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, playlistId);
					}
				}
			} else {
				// No current playlist, so the error broadcast carries neither filename nor id.
				setStatus(PlaylistStatus.ERROR_EXPANDING); broadcastError(null, null);
			}
		} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
			// Save the playlist to the given file.
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds; a null one leads savePlaylist to ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
			// Will be handled by onStartCommand, just ignore now.
		}
	}
	private void savePlaylist(Playlist playlist, String filename)	{
		if (playlist == null || filename == null || "".equals(filename))	{
			setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
		}	else	{
			setStatus(PlaylistStatus.SAVING);
			// Kept in the field while the status is SAVING, which stops onDestroy from marking it
			// cancelled.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if (this.playlistStore != null) {
				try {
					this.playlistStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED); broadcastPlaylistSaved(filename);
				}
				catch (IOException e)	{
					e.printStackTrace(); setStatus(PlaylistStatus.ERROR_SAVING); broadcastError(filename, null);
				}
			}
		}
	}
	private void setStatus(PlaylistStatus newStatus) {
		// commit writes synchronously, so the stored status is in place before the broadcast that
		// follows each setStatus call.
		this.status = newStatus;
		// Also persist the status so that it can be read back later.
		putStatusPref("STATUS", newStatus);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
		this.broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Sets a shared preference value.
	 */	
	private void putStatusPref(String key, PlaylistStatus status) {
		SharedPreferences statusPref = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (statusPref != null) {
			SharedPreferences.Editor editor = statusPref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PREFIX + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before; each caller calls setStatus first so receivers see
		// the reason.
		broadcast.putExtra("com.dornevel.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) broadcast.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcast.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		this.broadcastManager.sendBroadcast(broadcast);
	}
	/**
	 * Gets the playlist currently managed by this PlaylistManager.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Sets the playlist to be managed by this PlaylistManager.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		// Reads the persisted status, so these helpers answer even after the service has stopped.
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx); 
		return status == PlaylistStatus.EXPANDING;
	}
	/**
	 * Returns the intent action prefix shared by all PlaylistManager actions.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
}
