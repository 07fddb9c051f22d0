/*
 * Runs playlist loading, expansion from resource string arrays, and saving one intent at a time on
 * the IntentService worker thread, and reports each outcome as a local broadcast. Every step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so the
 * static query methods can read progress without a service instance. The loaded or expanded
 * playlist lives in a static field, so expand and save work on whatever an earlier load or
 * setCurrentPlaylist left there. Cancel intents are caught in onStartCommand on the main thread,
 * which raises flags and cancels the active loader or expander that the worker thread checks after
 * each step.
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
 * An {@link IntentService} subclass for loading, saving and expanding playlists in a background thread and reporting on progress via
 * broadcasts.
 */
public class Audio588002_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names use this prefix, and getActionPrefix returns it. Extras use the
     * shorter EXTRA_PREFIX, so receivers must read extras with those keys and not with PREFIX.
     */
    private static final String PREFIX = "com.dornevel.Audio588002.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.dornevel.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * 86,400,000 ms is 24 hours. It applies only when a load intent carries no max-age extra;
     * createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    private static final String PREFS_NAME = "com.dornevel.Audio588002.PlaylistManager";
    /**
     * The status is stored under this key as the enum constant's name, and getStatus turns it back
     * with valueOf.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a single intent and service instance and is what getCurrentPlaylist,
     * ACTION_EXPAND and ACTION_SAVE read. A successful load or expansion replaces it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written on the worker thread and read by onDestroy on the main thread. broadcastError and
     * the not-loaded broadcast copy its name into EXTRA_STATUS, so it must be set before they run.
     */
    private volatile PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    /**
     * Set only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in fields rather than locals so onStartCommand and onDestroy can reach the loader or
     * expander the worker thread is using and cancel it.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio588002_PlaylistManager() {
        super("Audio588002_PlaylistManager");
    }

    /**
     * Remembers the new status and stores it in the shared preferences.
     */
    private void setStatus(PlaylistStatus value) {
        // The field is updated first for in-process readers. The preference write makes the same
        // value visible to the static getStatus, isExpanding and related checks.
        currentStatus = value;
        storeStatus(KEY_STATUS, value);
    }

    private void storeStatus(String key, PlaylistStatus value) {
        // commit() writes synchronously, which is acceptable here because setStatus is only called
        // from the worker thread paths.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        if (settings != null) {
            editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the stored PlaylistManager status.
     *
     * @return one of the constant {@link PlaylistStatus} values or UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);

        // If no status was ever stored, UNKNOWN is returned. valueOf throws
        // IllegalArgumentException if the stored string is not a constant name.
        if (settings != null && settings.contains(KEY_STATUS)) {
            String statusName = settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * Creates an intent that loads the playlist stored in the given file, whatever its age.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio588002_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, path);
        // 0 disables the staleness test, because loadPlaylist only applies a positive limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Loads the playlist from the given file.
     *
     * @param maxAgeMillis
     *            if positive, a stored playlist older than this is not used.
     * @return the playlist, or null if it is missing, stale, unreadable or the loading was cancelled.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the load,
                // not its end.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, path);
                // A cancelled load leaves the status as the caller set it and returns null; a
                // failed one without an exception is ERROR_LOADING.
                if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // A future timestamp (negative age) also counts as stale. Example with the
                    // default limit: timestamp 1,000 and now 86,402,000 give an age of 86,401,000,
                    // which is above 86,400,000, so the status is STALE and null is returned.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is built only when fresh, and AudioService is told before
                        // this method returns. onHandleIntent, not this method, stores it as
                        // currentPlaylist.
                        playlist = playlistLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Lets other components build intent filters for this service's broadcasts from the same
     * prefix.
     */
    public static String getActionPrefix() {
        return PREFIX;
    }

    /**
     * Sets the current playlist.
     * <p>
     * Call {@link #getCurrentPlaylist()} to get the current playlist.
     *
     * @param newPlaylist
     *            the new current playlist.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips saving and falls through to
        // ERROR_SAVING plus an error broadcast carrying the filename as given.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field, but onDestroy does not mark it cancelled while
            // the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached after an IOException during save or after invalid arguments. Both cases give the
        // same status and broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String name) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn the cause from the status name, so callers set the specific error status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, currentStatus.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * @return true while the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @return true while the stored status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before any intent is handled, since every broadcast method sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader busy saving is left running on destroy. A pending or running load is marked
        // cancelled, and so is an active expander.
        if (currentStatus != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means the 24-hour default, while createLoadIntent sends 0 for no
                // limit.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                    return;
                } else {
                    playlist = loadPlaylist(filePath, maxAgeMillis);
                    // Any cancel signal overrides the status that loadPlaylist set and sends an
                    // error broadcast instead of a loaded or not-loaded one. The expander check
                    // includes one left over from an earlier expand intent.
                    if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                        return;
                    }
                }
                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast is sent, so a receiver calling
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing was loaded, for example STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, currentStatus.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once, so later changes to currentPlaylist do not affect this expansion.
                // If none was loaded or set, the result is ERROR_EXPANDING.
                final Playlist playlistPreExpansion = currentPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (playlistPreExpansion == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    playlistId = playlistPreExpansion.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filePath = intent.getStringExtra(EXTRA_FILENAME);
                    // A null path still passes this test, because "".equals(null) is false. With
                    // the flag set, savePlaylist then rejects the null and reports ERROR_SAVING
                    // after EXPANDED.
                    final boolean saveAfterExpanding = !"".equals(filePath)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Checked once before building; a cancel during building is caught by the
                    // expander check below.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistPreExpansion.id);
                        return;
                    } else {
                        if (playlistPreExpansion != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                String[] files;
                                String[] titles;
                                String[] descriptions;
                                String[] trackTypes;
                                // The expander takes id and title. Folder, owner class name, shuffle mode and
                                // repeat mode are copied next, and tracks come only from the resource
                                // arrays.
                                playlistExpander = new Playlist.PlaylistExpander(playlistPreExpansion.id, playlistPreExpansion.title);
                                if (playlistExpander != null) {
                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descriptions = resources.getStringArray(descriptionsResId);
                                    trackTypes = resources.getStringArray(trackTypesResId);

                                    playlistExpander.folder = playlistPreExpansion.folder;
                                    playlistExpander.ownerClassName = playlistPreExpansion.ownerClassName;
                                    playlistExpander.shuffleMode = playlistPreExpansion.shuffleMode;
                                    playlistExpander.repeatMode = playlistPreExpansion.repeatMode;
                                    playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion. The
                        // expanded one goes into currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlistPreExpansion);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        // Saving runs synchronously on the same worker thread after the expanded
                        // broadcast, so SAVED or ERROR_SAVING then replaces EXPANDED as the stored
                        // status.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filePath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when this intent is reached in the queue.
                // If none, savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, even while
        // onHandleIntent is busy. That is why cancelling works here and not in the queued handler.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stops the service without waiting for queued intents; onDestroy() then cancels
                // any running loader or expander.
                stopSelf();
            }
        }
        // The intent is still queued by the superclass, including a cancel, which onHandleIntent
        // then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
