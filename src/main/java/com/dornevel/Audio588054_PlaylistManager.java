/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread and
 * reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is... helpers. A load reads a file through a PlaylistLoader and checks its age. An expand
 * builds a new playlist from the static currentPlaylist plus string-array resources. A save writes
 * a playlist back through a loader. Cancel requests act in onStartCommand on the main thread.
 * Successful load and expand broadcasts replace currentPlaylist, which later expand and save
 * requests read.
 */
package com.dornevel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio588054_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.dornevel.Audio588054.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.dornevel.Audio588054.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.dornevel.Audio588054.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.dornevel.Audio588054.PlaylistManager.action.CANCEL";
    /**
     * 60*60*24*1000 is 86,400,000, which fits in an int before widening to long. It applies only
     * when a load intent lacks the max-age extra, and createLoadIntent always sets that extra.
     */
    private static final long DEFAULT_MAX_AGE = 60 * 60 * 24 * 1000; // One day in milliseconds

    private static final String PREFS_NAME = "com.dornevel.Audio588054.PlaylistManager";
    /**
     * setStatus stores the status enum's name under this key, and readStatus reads it back from
     * the same preferences file.
     */
    private static final String STATUS_KEY = "STATUS";

    private static final String EXTRA_FILENAME = "com.dornevel.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.dornevel.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.dornevel.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.dornevel.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.dornevel.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.dornevel.Audio588054.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.dornevel.Audio588054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.dornevel.Audio588054.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.dornevel.Audio588054.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.dornevel.Audio588054.PlaylistManager.broadcast.ERROR";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written on the main thread by onStartCommand and read by the worker thread; volatile makes
     * the write visible. Nothing resets it to false, so once set it stays true for this service
     * instance.
     */
    private volatile boolean cancelled;
    /**
     * These hold the loader or expander of the latest request, replaced by each load, save or
     * expand. onStartCommand and onDestroy reach them from the main thread to cancel work in
     * progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it is shared by every service instance and caller in the process.
     * setCurrentPlaylist sets it, and so do successful load and expand broadcasts.
     */
    private static Playlist currentPlaylist;

    /**
     * A max age of 0 disables the staleness check, because loadPlaylist tests it only when maxAge
     * > 0.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio588054_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // No maximum age

        return intent;
    }
    /**
     * Returns null when the load is cancelled, failed, stale, missing or errors. On cancel the
     * status is left as the caller set it; a failure without an exception is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        // Stays null unless the file loads, is not cancelled and passes the age check.
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the file's age is measured from when this request
                // started.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAge = now - playlistLoader.timestamp;

                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // fileAge exceeds maxAge, giving STALE and no playlist. A timestamp in the
                    // future gives a negative age, which is also STALE.
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent sends the
                        // loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException because FileNotFoundException is its
                // subclass.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }
    /**
     * A null playlist, or a null or empty filename, ends as ERROR_SAVING with an error broadcast.
     * Otherwise a loader wrapping the playlist replaces playlistLoader and writes the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // ACTION_SAVE already set SAVING, but the expand path calls this method directly after
            // EXPANDED, so it is set again here.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    public Audio588054_PlaylistManager() {
        super("Audio588054_PlaylistManager");
    }

    /**
     * commit() writes to disk synchronously on the worker thread, so the stored value is up to
     * date when this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeStatus(STATUS_KEY, status);
    }

    /**
     * This matches the start of the action and broadcast names, but not of the extra keys, which
     * use a shorter prefix.
     */
    public static String getPrefix() {
        return "com.dornevel.Audio588054.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast helpers use this manager, so it must be set before any intent is handled.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, in the order they
        // were queued.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);

                    // Cancellation is checked after loading. It counts as cancelled if the flag is
                    // set or the loader or expander reports cancelled, including an expander left
                    // from an earlier expand request. CANCELLED_LOADING then overwrites whatever
                    // status loadPlaylist set.
                    if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) &&
                                      (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // The broadcast carries the status loadPlaylist left, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local, so a concurrent setCurrentPlaylist cannot change the
                // source partway through expansion.
                final Playlist playlist = currentPlaylist;

                if (playlist != null) {
                    final String thisPlaylistID = playlist.id;
                    // Each id defaults to 0, which is never a valid resource id, so callers must
                    // supply all four array ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
                    );
                    Playlist expandedPlaylist = null;

                    // A cancel already received ends the request before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylistID);
                        return;
                    } else {
                        final Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(thisPlaylistID, playlist.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The folder, owner and modes are carried over by reference from the source playlist.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.ownerClassName = playlist.ownerClassName;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                // The four parallel arrays go to addTracks together, and build()
                                // produces the expanded playlist.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's cancel state is checked first, so a cancel that arrives
                    // during build() discards even a non-null result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the broadcast below
                        // carries the expanded one and makes it currentPlaylist.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            // The save follows the expanded broadcast, so receivers see EXPANDED
                            // before SAVING and SAVED.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, thisPlaylistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // currentPlaylist may be null, which savePlaylist reports as ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can act while the
        // worker is busy. The cancel intent is still passed to super and later reaches
        // onHandleIntent, which ignores it. stopSelf() without a start id asks the system to stop
        // the service.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                // The loader is cancelled by setting its state directly, while the expander has
                // its own cancel().
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled during shutdown.
        if (status != PlaylistStatus.SAVING &&
            playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isRunning() ||
             playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Stores name() so readStatus can rebuild the constant with valueOf.
     */
    private void writeStatus(String key, PlaylistStatus newStatus) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Static so any Context wrapper can read the status without a service instance. It returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Shared preferences outlast the service, so this reports the last status written, even if
     * that service instance is gone.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Besides broadcasting, this makes the loaded playlist the currentPlaylist. For a null
     * playlist it sends the action with no extras and leaves currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Like the loaded broadcast, this makes the expanded playlist current and adds its id only
     * when it is non-null.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (playlist != null) {
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers get the current status name, which tells why the playlist was not loaded.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included; the filename and playlist id are added only when
     * non-null, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * This is sent only after the loader's save returns without an IOException.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

}
