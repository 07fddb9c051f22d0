/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. LOAD reads a file through a PlaylistLoader and
 * checks its age. EXPAND builds a larger playlist from the last one plus four resource string
 * arrays, and SAVE writes the last playlist through a loader. The last playlist is kept in a
 * static field so later EXPAND and SAVE requests and other classes can reach it. Each status
 * change is committed to shared preferences, and a CANCEL request is acted on in onStartCommand,
 * ahead of the queued work.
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

public class Audio588005_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * broadcastError reports whatever value it holds when called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
     * the rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND replace it on
     * success, and EXPAND and SAVE read it as their input.
     */
    private static Playlist lastPlaylist;
    /**
     * Holds the loader of the current load or save so onStartCommand and onDestroy, on the main
     * thread, can mark it cancelled while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander expander;

    public Audio588005_PlaylistManager() {
        super("Audio588005_PlaylistManager");
    }

    /**
     * Builds a LOAD request whose maximum age of 0 turns off the staleness check in loadPlaylist,
     * which applies only to positive limits. The 86,400,000 ms default in onHandleIntent is used
     * only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.dornevel.Audio588005.PlaylistManager.action.LOAD", null, context,
                Audio588005_PlaylistManager.class);
        intent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; any other running or pending load is marked
        // cancelled so the worker sees it and reports CANCELLED_LOADING.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null) {
                if (storage.isRunning() || storage.isPending()) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, including while an expanded playlist is
        // about to be saved.
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, so requests are handled strictly in arrival order and
        // never overlap one another.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.dornevel.Audio588005.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
                final long maxAgeMillisecs = intent.getLongExtra("com.dornevel.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading, so a playlist that finished just as
                    // CANCEL arrived is discarded rather than broadcast or stored.
                    if (cancelled || ((storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dornevel.Audio588005.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before broadcasting so a receiver that calls getLastPlaylist
                            // sees this playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        } else {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.dornevel.Audio588005.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    // A null or empty filename fails before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.dornevel.Audio588005.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // This local copy shadows the static field, so the static is written further down
                // through the class name.
                final Playlist lastPlaylist = getLastPlaylist();
                if (lastPlaylist != null) {
                    final String playlistId = lastPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    final int filesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.dornevel.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.dornevel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A CANCEL received before expansion starts ends the request here, with no
                    // expander created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lastPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the volatile field before the slow work so
                            // onStartCommand and onDestroy can cancel it mid-build.
                            expander = new Playlist.PlaylistExpander(lastPlaylist.id, lastPlaylist.title);
                            if (expander != null) {
                                final String[] filesArray = resources.getStringArray(filesResId);
                                final String[] titlesArray = resources.getStringArray(titlesResId);
                                final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The seed's folder, owner and modes are handed to the expander before the new
                                // arrays are added and built.
                                expander.folder = lastPlaylist.folder;
                                expander.ownerClassName = lastPlaylist.ownerClassName;
                                expander.shuffleMode = lastPlaylist.shuffleMode;
                                expander.repeatMode = lastPlaylist.repeatMode;
                                expandedPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation wins over a result, so a playlist built just before a cancel is
                    // neither stored nor broadcast.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the seed playlist, since the static field is
                        // replaced only on the following lines.
                        AudioService.onPlaylistExpanded(lastPlaylist);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.dornevel.Audio588005.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio588005_PlaylistManager.lastPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                        // Saving runs after the EXPANDED broadcast; savePlaylist moves the status
                        // to SAVING and then SAVED or ERROR_SAVING and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.dornevel.Audio588005.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.dornevel.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist the last successful LOAD or EXPAND stored, or reports
                // ERROR_SAVING when there is none or no filename.
                savePlaylist(getLastPlaylist(), filename);
            } else if ("com.dornevel.Audio588005.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    // Used to handle cancel intents
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Service callbacks run on the main thread while onHandleIntent runs on the worker, so a
        // CANCEL here takes effect during earlier work instead of waiting in the queue. The intent
        // still goes to super and is queued, where onHandleIntent ignores it.
        if (intent != null && "com.dornevel.Audio588005.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist ret = null;
        // Published through the volatile field before loading starts so a cancel can reach it
        // during the load.
        storage = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader loader = storage;
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null with the status still LOADING; onHandleIntent then
                // sets CANCELLED_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // A failure without an exception is an error; a cancel leaves the status.
                    if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long ageMillisecs = now - loader.timestamp;
                    // A negative age (timestamp after now) also counts as stale. Example: limit
                    // 86,400,000 and loaded 90,000,000 ms ago gives STALE.
                    if (maxAgeMillisecs > 0
                            && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a load that is neither failed, cancelled nor stale is built, marked
                    // FRESH and handed to AudioService.
                    ret = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(ret);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to be reachable; it maps to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return ret;
    }

    /**
     * Reads the status last committed by setStatus, falling back to UNKNOWN when none was stored.
     * valueOf needs the stored text to be an exact constant name, which saveStatus keeps by
     * writing name().
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.dornevel.Audio588005.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                ret = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return ret;
    }

    /**
     * Matches the start of the action strings used here but not of the extra keys, which begin
     * with com.dornevel.PlaylistManager.extra.
     */
    public static String getActionPrefix() {
        return "com.dornevel.Audio588005.PlaylistManager.";
    }

    /**
     * Writes the static playlist that later EXPAND and SAVE requests use as input.
     */
    static void setLastPlaylist(Playlist playlist) {
        Audio588005_PlaylistManager.lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Starts as true so both invalid input and a thrown IOException reach the ERROR_SAVING
        // report below.
        boolean error = true;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the previous loader; while the status is SAVING, onDestroy leaves this one
            // alone, though a CANCEL in onStartCommand still marks it cancelled.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                error = false;
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so later broadcasts read the new value, then it is persisted for
     * readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dornevel.Audio588005.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the stored status is current before the worker moves to its
     * next step.
     */
    private void saveStatus(String prop, PlaylistStatus propValue) {
        final SharedPreferences sharedPreferences = getSharedPreferences("com.dornevel.Audio588005.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prop, propValue.name());
                editor.commit();
            }
        }
    }

    /**
     * These three checks read the persisted status, so they work from any component whether or not
     * the service is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return  (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Callers set the status first, since it is sent as the STATUS extra; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.dornevel.Audio588005.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.dornevel.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }
}
