/*
 * Runs load, expand and save requests one at a time on an IntentService worker thread and reports
 * each outcome as a local broadcast whose action starts with the action prefix. Every status
 * change goes through setStatus, which writes it to shared preferences so the static checks can
 * read it from any context without a service instance. A load fills the static currentPlaylist, an
 * expand builds a new playlist from that one plus string-array resources, and a save writes
 * currentPlaylist to a file. A cancel request is caught in onStartCommand on the calling thread
 * and flags the running loader or expander, which the worker checks after each step.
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
 * Background service that loads saved playlists from storage, expands them and saves them.
 */
public class Audio588037_PlaylistManager extends IntentService {
    /**
     * Holds the playlist most recently loaded or expanded by the manager.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Task used for loading or saving a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Task that does playlist expansion.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the last value written by setStatus; broadcastError and the not-loaded broadcast
     * copy it into their status extra, and onDestroy reads it to leave a running save alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set from onStartCommand when a cancel arrives and read by the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio588037_PlaylistManager.getActionPrefix() + "action.LOAD",
        		null, context, Audio588037_PlaylistManager.class);
        intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the saved file is accepted
        // however old it is; a LOAD intent without this extra gets the one-day default in
        // onHandleIntent instead.
        intent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);  
        return intent;
    }

    /**
     * Load the playlist from the given file
     * @param filename the playlist file to read from
     * @param maxAgeInMilliSecs reject the saved playlist if older than this (no limit if not positive)
     * @return the playlist if a good one was read, else null 
     */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;
	  	loader = new Playlist.PlaylistLoader();
	    if (loader != null) {
		    try {
		   	  // The time is taken before the load, so the age check measures from the moment
		   	  // loading began.
		   	  long now = System.currentTimeMillis();
		      loader.load(this, filename);
               // A cancel returns without changing the status, so the caller reports whatever status
               // was set before the load began; a failure without an exception is ERROR_LOADING.
               if (loader.hasFailed()) {
                   setStatus(PlaylistStatus.ERROR_LOADING);
               }
               if (loader.isCancelled() || loader.hasFailed()) {
	   	         return null;
	           }

	            // A negative difference means the saved timestamp lies in the future and is also
	            // treated as stale; with a limit of 86,400,000 ms, a file saved 90,000,000 ms ago
	            // gives diff 90,000,000, which exceeds it and returns null with STALE.
	            long diff = now-loader.timestamp;
	           if (maxAgeInMilliSecs > 0 && (diff < 0 || diff > maxAgeInMilliSecs)) {
	   	           setStatus(PlaylistStatus.STALE);
	   	           return null;
	            }
	
			    // Only this path returns a non-null playlist, and AudioService is told of it
			    // before onHandleIntent broadcasts PLAYLIST_LOADED.
			    playlist = loader.build(this);
			    setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
		    } catch (FileNotFoundException fnfe) {
			    // FileNotFoundException extends IOException, so this catch has to stay ahead of
			    // the general one or a missing file would be reported as ERROR_LOADING.
			    setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
		    }
	    }
	    
	    return playlist;
	}
	
    /**
     * Read (saved in shared preferences) playlist status (if any)
     * @param context the context wrapper through which the playlist manager status can be obtained
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
	  	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	  	// The preferences file name is the action prefix with its trailing dot cut off, the same
	  	// name saveStatus writes to.
	  	SharedPreferences settings = context.getSharedPreferences(Audio588037_PlaylistManager.getActionPrefix().substring(0, Audio588037_PlaylistManager.getActionPrefix().length() -1), Context.MODE_PRIVATE);
	  	if (settings != null && settings.contains("STATUS")) {
	  		// PlaylistStatus.valueOf throws IllegalArgumentException if the stored string is not a
	  		// constant name, so only names written by saveStatus may appear under this key.
	  		status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	  	}
	    return status;
	}

    /**
     * Prefix used for this manager's intent actions and broadcasts.
     * @return the prefix
     */
    public static String getActionPrefix() {
    	return "com.dornevel.Audio588037.PlaylistManager.";
    }

	/**
	 * currentPlaylist is static, so it outlives the service instance and is shared by every
	 * request and by the static getter.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once with ERROR_SAVING;
		// broadcastError leaves out the filename extra when it is null.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// The save task replaces the loader field so a cancel from onStartCommand can reach it;
		// onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
	    if (loader != null) {
		    try {
			    loader.save(this, filename);
			    setStatus(PlaylistStatus.SAVED);
			    broadcastPlaylistSaved(filename);
		    } catch (IOException e) {
			    e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_SAVING);
			    broadcastError(filename, null);
		    }
	    }
	}

	/**
	 * Every status change is written through to shared preferences, which is what readStatus and
	 * the static checks see.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio588037_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
	  	// Save status in shared preferences
	  	SharedPreferences settings = getSharedPreferences(Audio588037_PlaylistManager.getActionPrefix().substring(0, Audio588037_PlaylistManager.getActionPrefix().length() -1), Context.MODE_PRIVATE);
	  	if (settings != null) {
	  		SharedPreferences.Editor editor = settings.edit();
	  		if (editor != null) {
	            // Written with commit, which blocks until the value is stored, so a receiver of
	            // the broadcast that follows reads the new status.
	            editor.putString(key, status.name());
	  		    // Commit the edits!
	            editor.commit();
	  		}
	  	}
	}

    /**
     * Set in onCreate; every broadcast method uses it, so none may run before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Audio588037_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is whatever setStatus stored last, so callers must set the status
		// before calling this.
		intent.putExtra("com.dornevel.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
        	intent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any ContextWrapper without a
	 * running instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio588037_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super("Audio588037_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// Marks the loader cancelled by assigning its state directly; a loader running while the
    	// status is SAVING is excluded from this.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;            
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
			if ((Audio588037_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
			    final String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
			    // Without this extra the age limit defaults to 24*60*60*1000 = 86,400,000 ms, one
			    // day.
			    final long maxAgeInMilliSecs = intent.getLongExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 24*60L*60L*1000L); 
			    if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);

					// The cancelled flag or a cancelled task, set from onStartCommand while the
					// load ran, turns the result into CANCELLED_LOADING whatever loadPlaylist
					// returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
				    }

					// A null result carries the status loadPlaylist left behind, such as
					// NOT_FOUND, STALE or ERROR_LOADING, in the status extra.
					if (playlist == null) {
					  	final Intent doneIntent = new Intent();
					  	doneIntent.setAction(Audio588037_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					  	doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  	doneIntent.putExtra("com.dornevel.PlaylistManager.extra.STATUS", status.name());
					  	doneIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
					  	localBroadcastManager.sendBroadcast(doneIntent);
					} else {
					  	final Intent doneIntent = new Intent();
					  	doneIntent.setAction(Audio588037_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					  	doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
					  	// The playlist is made current before the broadcast goes out, so a
					  	// receiver calling getCurrentPlaylist gets this one.
					  	setCurrentPlaylist(playlist);
					  	doneIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
					  	doneIntent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					  	localBroadcastManager.sendBroadcast(doneIntent);
					}
			    } else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
			    }
			} else if ((Audio588037_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Read once, so every later step uses the same source playlist.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
	                final String playlistId = sourcePlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing; the four ids go to
                    // getStringArray and the arrays reach addTracks in the order files, titles,
                    // descriptions, track types.
                    final int filesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveAsFilename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
                    // The save needs both the flag and a filename other than ""; a null filename
                    // passes this test and savePlaylist then reports ERROR_SAVING.
                    boolean saveExpandedPlaylist = !"".equals(saveAsFilename) && intent.getBooleanExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
                    } else {
                    final Resources resources = getResources();
                    if (resources != null) {
	                    this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	                    if (this.expander != null) {
	                    	final String[] files = resources.getStringArray(filesResId);
	                    	final String[] titles = resources.getStringArray(titlesResId);
	                    	final String[] descriptions = resources.getStringArray(descriptionsResId);
	                    	final String[] trackTypes = resources.getStringArray(trackTypesResId);

	                    	// Local copy of the volatile field, so the addTracks call uses the same
	                    	// expander that was set up above.
	                    	final Playlist.PlaylistExpander expander = this.expander;
	                    	expander.folder = sourcePlaylist.folder;
	                    	expander.ownerClassName = sourcePlaylist.ownerClassName;
	                    	expander.shuffleMode = sourcePlaylist.shuffleMode;
	                    	expander.repeatMode = sourcePlaylist.repeatMode;
	                        playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	                    }
                    }
                    }
                    
                    // This tests the expander field, which onStartCommand can cancel while
                    // addTracks is running.
                    if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
	                }

                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the source playlist, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        final Intent doneIntent = new Intent();
                        doneIntent.setAction(Audio588037_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        doneIntent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(doneIntent);
                        // The save runs only after PLAYLIST_EXPANDED has gone out and reports on
                        // its own with PLAYLIST_SAVED or an error broadcast.
                        if (saveExpandedPlaylist) {
                            savePlaylist(playlist, saveAsFilename);
                        }
                    } else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
                   	}
		        } else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
                }
			} else if ((Audio588037_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
			    final String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current, so a LOAD or EXPAND must have set one first
                // or the save fails with ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
			} else if ((Audio588037_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
		    }
		}
	}

    /*
     * (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
    	// so a cancel is acted on here rather than waiting its turn in the queue.
    	if (intent != null && (Audio588037_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;            
            }
            
            if (expander != null) {
                expander.cancel();
            }
    		
    		stopSelf();
    	}
    	
    	// The cancel intent is still passed to super and queued; when it reaches onHandleIntent
    	// its branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
