/*
 * Runs playlist jobs on a background worker thread. Each LOAD, EXPAND or SAVE intent is handled in
 * turn by onHandleIntent, which records progress as a PlaylistStatus, both in a field and in
 * private shared preferences, and reports the outcome through local broadcasts. Loading reads a
 * file through a PlaylistLoader and keeps the result as the static current playlist. Expanding
 * builds a new playlist from the current one plus tracks read from string-array resources, and can
 * then save it; saving writes the current playlist through a loader. A CANCEL intent is handled in
 * onStartCommand on the main thread, where it sets a flag, marks the loader and expander cancelled
 * and stops the service, while other components read the stored status through the static query
 * methods.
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

public class Audio588023_PlaylistManager extends IntentService {

    /**
     * Private preferences file that holds the last status; getStatus reads the same file, so the
     * status outlives this service instance.
     */
    private static final String PREF_NAME = "com.dornevel.Audio588023.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and caller; it is replaced after a successful load
     * or expand and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Last value passed to setStatus; the broadcasts also read it, so an error broadcast carries
     * whatever status was set just before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing
     * resets it, so it stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Loader of the most recent load or save, kept in a field so onStartCommand and onDestroy can
     * mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Expander of the most recent expand, kept so a cancel from another thread can reach it.
     */
    private volatile Playlist.PlaylistExpander expander;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio588023_PlaylistManager() {
        super("Audio588023_PlaylistManager");
    }

    /**
     * The max age of 0 turns off the staleness check in loadPlaylist; an intent without this extra
     * would instead get the one-day default (86400000 ms) in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent("com.dornevel.Audio588023.PlaylistManager.action.LOAD",
                null, context, Audio588023_PlaylistManager.class);
        i.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    /**
     * Returns the built playlist, or null when the file is missing, the load fails, is cancelled
     * or is stale. Each of these outcomes except a cancel sets its own status; a cancel leaves
     * LOADING. A maxAge of 0 or less accepts a file of any age. On success it sets FRESH and
     * notifies AudioService before returning.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Taken before load() so the age is measured from when the load began, not from
                // when it ended.
                final long timeStarted = System.currentTimeMillis();

                fileLoader.load(this, filename);

                // A failure without an exception is an error; a cancel leaves the status.
                if (fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()) {
                    // Example: a start time of 10,000,000 and a timestamp of 9,000,000 give an age
                    // of 1,000,000 ms, which is fresh under a maxAge of 86,400,000. A negative age
                    // counts as stale whenever maxAge is above 0.
                    final long fileAge = timeStarted - fileLoader.timestamp;

                    // Time since this file was was last modified and time this method is being run is
                    // greater than max time in millisecs of last modification set as criterion for
                    // considering playlist fresh
                    if (maxAge > 0 && (fileAge < 0L || fileAge > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileLoader.build(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and Java rejects a catch that an earlier one
                // already covers.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Every status change in this class goes through here, so the field and the stored copy that
     * getStatus reads stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_KEY_STATUS, status);
    }

    /**
     * Stores the enum constant's name. commit() writes synchronously, so the value is stored
     * before the worker moves on.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();

            if (e != null) {
                e.putString(key, status.name());
                e.commit();
            }
        }
    }

    /**
     * Works without a service instance and returns UNKNOWN when nothing has been stored yet. The
     * stored text must be the name of a PlaylistStatus constant, as saveStatus writes it, or
     * valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREF_KEY_STATUS)) {
                String s = prefs.getString(PREF_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }

        return result;
    }

    /**
     * These checks go by the stored status alone, so if the process ends mid-job they keep
     * reporting that job until a later setStatus.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE jobs work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Common prefix of this class's action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.dornevel.Audio588023.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created once here for every broadcast method; LocalBroadcastManager delivers only to
        // receivers in this app's process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled; an expander still running is cancelled in every case.
        if (this.status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isRunning() || fileLoader.isPending()) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dornevel.Audio588023.PlaylistManager.action.LOAD".equals(action)) {
                // Set before the extras are read, so status queries see the job at once.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the intent carries no max-age extra;
                // createLoadIntent always puts 0.
                final long maxAgeMillis = intent.getLongExtra(
                        "com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // An absent or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // A cancel seen by the service flag, the loader or the expander turns the
                    // outcome into CANCELLED_LOADING, even when a playlist was built.
                    if (!cancelled && (fileLoader == null || !fileLoader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The current playlist is replaced only when the load was not
                            // cancelled and produced a playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // The status sent here is the one loadPlaylist left: STALE, NOT_FOUND
                            // or ERROR_LOADING.
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(
                                    "com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dornevel.Audio588023.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once, so a later change to the static field does not affect this job.
                final Playlist playlist = currentPlaylist;
                final String id;

                String postExpandFilename = null;
                boolean savePlaylistAfterExpanding = false;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    id = playlist.id;

                    // Each of these ids goes to getStringArray, so each must name a string-array
                    // resource.
                    final int fileRes = intent.getIntExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", 0),
                            titleRes = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", 0),
                            descRes = intent.getIntExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0),
                            trackTypeRes = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    postExpandFilename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
                    // A save needs the flag and a filename that is not empty. A null filename
                    // passes this test, but savePlaylist then reports ERROR_SAVING.
                    savePlaylistAfterExpanding = !"".equals(postExpandFilename)
                            && intent.getBooleanExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (!cancelled) {
                        if (playlist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // Stored in the field before addTracks runs, so a CANCEL that
                                // arrives during expansion can reach it.
                                expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

                                if (expander != null) {
                                    final String[] files = resources.getStringArray(
                                            fileRes),
                                            titles = resources.getStringArray(titleRes),
                                            descriptions = resources.getStringArray(descRes),
                                            trackTypes = resources.getStringArray(trackTypeRes);

                                    // The expanded playlist inherits the folder, owner class name,
                                    // shuffle mode and repeat mode of the current one.
                                    expander.folder = playlist.folder;
                                    expander.ownerClassName = playlist.ownerClassName;
                                    expander.shuffleMode = playlist.shuffleMode;
                                    expander.repeatMode = playlist.repeatMode;

                                    expandedPlaylist = expander.addTracks(files,
                                                    titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        // The flag was already set before the expander was created; the error
                        // broadcast names the current playlist's id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                } else {
                    // Without a current playlist there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // A cancel is checked first, so a playlist built by a cancelled expander is
                // dropped and the current playlist is kept.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the snapshot taken at the start of this job;
                        // currentPlaylist is switched to the expanded playlist only afterwards.
                        AudioService.onPlaylistExpanded(playlist);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = expandedPlaylist;

                        broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        // The save runs after the EXPANDED broadcast, so receivers get EXPANDED
                        // before SAVED or ERROR.
                        if (savePlaylistAfterExpanding) {
                            savePlaylist(expandedPlaylist, postExpandFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }

            } else if ("com.dornevel.Audio588023.PlaylistManager.action.SAVE".equals(action)) {
                // Writes whatever playlist is current when this intent is processed, not when it
                // was sent.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME"));
            } else if ("com.dornevel.Audio588023.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Reports a finished save, with the filename that was written.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.dornevel.Audio588023.PlaylistManager.broadcast.PLAYLIST_SAVED");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends one error broadcast for all actions. The status extra tells which failure happened,
     * and the filename and id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction("com.dornevel.Audio588023.PlaylistManager.broadcast.ERROR");

        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dornevel.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            intent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Only a successful save returns early. Invalid input or an IOException falls through to
     * ERROR_SAVING and an error broadcast. The new loader replaces the field, so a later CANCEL
     * marks this save's loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            fileLoader = new Playlist.PlaylistLoader(playlist);

            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dornevel.Audio588023.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
