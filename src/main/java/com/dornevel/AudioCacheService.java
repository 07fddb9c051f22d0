/*
 * Keeps an in-memory map of downloaded audio items tied to a named cache file, and drives the
 * separate downloader, saver, loader and updater services with intents whose results come back as
 * local broadcasts. Each result is checked against shared state before it is applied:
 * currentFileName, savingFileName, loadingFileName, the pendingDownloads set and the
 * activeDownloads count. Every download that starts raises the count and the foreground
 * notification. When the count falls back to zero, the map is saved if it changed and the
 * notification is dropped. Clients learn of each outcome through broadcasts named under
 * BROADCAST_PREFIX, and can call the public methods directly through the binder.
 */
package com.dornevel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.dornevel.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bound and started service that owns the current cache map and turns downloader, saver and
 * loader results into its own client broadcasts.
 */
@SuppressWarnings({"rawtypes"})
public class AudioCacheService extends Service implements CacheController {

    // Handles results of AudioCacheSaver. A result counts only when its filename equals
    // savingFileName, so the result of an earlier save that a newer one replaced is dropped. Each
    // outcome clears savingFileName, which lets startSaver save that file again, and then starts
    // any waiting load in pendingFileName.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dornevel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only SAVED moves lastSaveTime forward, to when that save started, so a
                    // change made while it ran still counts. After a cancel or an error,
                    // hasChanges stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    // Clients are told before savingFileName is cleared, so a save started from a
                    // listener of this broadcast is still compared against the finished name.
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        // loadFile clears pendingFileName itself when it starts that load. This
                        // line also clears it when loadFile skipped the name because that file was
                        // already loading.
                        pendingFileName = "";
                    }
                }
            } else if ("com.dornevel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.dornevel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // The generic error carries an empty FILE extra, so listeners cannot tell
                    // which save failed.
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    // Handles results of AudioCacheLoader for two kinds of request, told apart by the
    // MERGE_AND_DELETE extra. deleteCacheFile sends merge requests, whose loaded file is folded
    // into the current map and then removed from disk. loadFile and applyCacheFile send plain
    // requests, which count only for the current file.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dornevel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dornevel.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge of the current file into itself is skipped, since the delete
                        // below would remove the file the map is saved to.
                        if (!filename.equals(currentFileName)) {
                            // The loaded map is looked up in the registry under the loaded file's
                            // name. If none is found, the result is dropped without any broadcast.
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteCallback;
                                loadedCache.statusListener = statusListener;
                                if (loadedCache != cacheMap && cacheMap != null) {
                                    loadedCache.mergeFrom(cacheMap);
                                }
                                // The loaded map, now holding both sets of items, replaces the
                                // current one and is registered under the current file name. The
                                // next save therefore writes both sets there.
                                cacheMap = loadedCache;
                                registerCache(currentFileName, cacheMap);

                                // Delete the merged cache file
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The outcome of the delete is ignored; the registry entry and
                                    // the not-found flag below are updated whether or not the file
                                    // goes.
                                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {

                                        }
                                    });
                                    deleter.execute(path);
                                }

                                // Flagging the name makes later deleteCacheFile calls for it do
                                // nothing, even if the delete above fails.
                                markNotFound(AudioCacheService.this, filename);
                                cacheRegistry.remove(filename);

                                // Stamping a change makes hasChanges true, so the next
                                // saveIfChanged writes the merged map to the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFileName)) {
                        // This reuses the map registered under this name and merges the in-memory
                        // map into it when the two differ. If no map is registered, the in-memory
                        // map is registered. Its loadFile call is then ignored, because loadingFileName
                        // still equals this name until it is cleared below.
                        applyCacheFile(filename, true);

                        // A load finished for the current file satisfies any wait for that same
                        // name.
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // A plain LOADED for a file that is no longer current reaches none of
                        // these branches and changes no state.
                        loadingFileName = "";
                    }
                }
            } else if ("com.dornevel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.dornevel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dornevel.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is flagged instead of reported, so
                // deleteCacheFile will not try it again. markNotFound ignores a null or empty
                // name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.dornevel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dornevel.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are dropped without a broadcast. Plain errors count
                // only for the file being loaded.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
    // downloads that belong to a file other than the current one. The active-download count drops
    // only for keys still in pendingDownloads, so a result whose key was already removed changes
    // no counts.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dornevel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dornevel.extra.KEY");
                if (key != null && key.length() > 0) {
                   String path = intent.getStringExtra("com.dornevel.extra.PATH");

                    // The autoplay extras arrive here because the forwarding request copied all
                    // extras of the original downloader broadcast. A cancelled PendingIntent is
                    // ignored.
                    boolean autoplay = intent.getBooleanExtra("com.dornevel.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.dornevel.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped when it empties; isPending and addPending both
                            // accept a null set.
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        // The clamp keeps the count at zero if more results arrive than downloads
                        // were started. At zero, changes are saved and stopForeground(true)
                        // removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        // A key that is not pending still reaches clients, but the count is left
                        // alone.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.dornevel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dornevel.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.dornevel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dornevel.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles FileDownloader progress and results. A broadcast is acted on if the download was
    // started for the current file, or if the current map already holds the key. A finished
    // download of another file is also forwarded to AudioCacheUpdater, so that file records it.
    // Each finished, cancelled or failed download that counts lowers activeDownloads once.
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // downloadFile attaches the file name that was current when the download started,
            // which may differ from the current one by the time the result arrives.
            String cacheFileName = intent.getStringExtra("com.dornevel.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            String key;

            // Whether the download was started for the current cache file
            if (cacheFileName != null && cacheFileName.equals(currentFileName)) {
                isCurrentCache = true;
            }

            if ("com.dornevel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                key = intent.getStringExtra("com.dornevel.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.dornevel.extra.TO_PATH");

                        cacheMap.setItemState(key, CacheState.DOWNLOADING);

                        // The key is added again in case this download was not started through
                        // downloadFile. The set ignores a repeat.
                        addPending(key);

                        broadcastDownloading(key, path);
                    }
                }
            }
            // This chain starts a new if, but only one action name can match, so at most one
            // branch runs.
            if ("com.dornevel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                key = intent.getStringExtra("com.dornevel.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        String path = intent.getStringExtra("com.dornevel.extra.TO_PATH");

                        // The flag is set before the state, so anything that reacts to the
                        // DOWNLOADED state already sees the item marked.
                        cacheMap.setItemFlag(key, true);
                        cacheMap.setItemState(key, CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.dornevel.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pi = intent.getParcelableExtra("com.dornevel.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ignored) {}
                            }
                        }
                        boolean wasPending = isPending(key);
                        // wasPending is read before the key is removed just below. A download
                        // started for the current file counts even if its key is not pending; one
                        // for another file counts only while pending.
                        boolean decrementCount = isCurrentCache || wasPending;

                        // Remove from pending BEFORE broadcast
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above also handled the key through the
                    // current map. Forwarding needs a non-empty cache file name, key and path.
                    if (!isCurrentCache) {
                        String path = intent.getStringExtra("com.dornevel.extra.TO_PATH");
                        if (cacheFileName != null && !cacheFileName.isEmpty()
                                && key != null && !key.isEmpty()
                                && path != null && !path.isEmpty()
                        ) {
                            Intent iService = new Intent("com.dornevel.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All original extras are copied first, and then the file name, key
                            // and path are written under the names the updater reads.
                            iService.putExtras(intent.getExtras());
                            iService.putExtra("com.dornevel.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            iService.putExtra("com.dornevel.extra.KEY", key);
                            iService.putExtra("com.dornevel.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, iService);
                        }
                    }
                }
            } else if ("com.dornevel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                key = intent.getStringExtra("com.dornevel.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        long progressBytes = intent.getLongExtra("com.dornevel.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dornevel.extra.TOTAL_BYTES", 0);

                        String filename = intent.getStringExtra("com.dornevel.extra.TO_PATH");
                        String notificationText = "";
                        if (filename != null) {
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            // Only the last path segment is shown, with a backslash as the
                            // fallback separator. For example, "/files/audio_cache/track.mp3"
                            // shows "track.mp3", and "track.mp3" with no separator shows as it is.
                            notificationText = pos >= 0 ? filename.substring(pos + 1) : filename;
                        }

                        // The shared builder keeps the text and progress set here until the next
                        // call sets them again.
                        Notification notification = createNotificationBuilder()
                            .setContentText(notificationText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        // Using the foreground notification's id updates that notification in
                        // place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dornevel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                key = intent.getStringExtra("com.dornevel.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        cacheMap.setItemState(key, CacheState.CANCELLED);
                        boolean wasPending = isPending(key);
                        // Pending removal happens only inside this branch, which is always reached
                        // when the key was pending.
                        boolean decrementCount = isCurrentCache || wasPending;
                        if (decrementCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dornevel.FileDownloader.broadcast.ERROR".equals(action)) {
                key = intent.getStringExtra("com.dornevel.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.hasItem(key)) {
                        cacheMap.setItemState(key, CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.dornevel.extra.ERROR_MESSAGE");
                        // A message from the downloader goes out under the FILE extra. Without
                        // one, the generic error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent iBroadcast = new Intent();
                            iBroadcast.setAction(Broadcast.ERROR);
                            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            iBroadcast.putExtra("com.dornevel.extra.FILE", errorMessage);
                            AudioCacheService.this.localBroadcastManager.sendBroadcast(iBroadcast);
                        } else {
                            broadcastError();
                        }

                        boolean wasPending = isPending(key);
                        boolean decrementCount = isCurrentCache || wasPending;
                        if (decrementCount) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Package-wide access to the capacity given to each new AudioCacheMap.
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    // Every call raises activeDownloads by one, and each raise must be matched by one count-down
    // in a receiver, or the notification stays up. Repeated calls with the same id update the one
    // notification.
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    // The running service, where AudioService looks up a track's download in the current map
    static AudioCacheService instance;

    // Cache maps registered by file name
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    // Ignores a null or empty name. A null map removes the entry for that name instead of storing
    // it.
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) cacheRegistry.put(filename, cache);
            else cacheRegistry.remove(filename);
        }
    }

    // Returns null for a null or empty name, when nothing was ever registered, or when the name
    // has no entry.
    public static AudioCacheMap getCache(String filename) {
        return (filename != null && filename.length() > 0 && cacheRegistry != null) ? cacheRegistry.get(filename) : null;
    }

    // Persists a per-file flag in the private "AudioCacheService" preferences under "notfound_"
    // plus the name, for example "notfound_old.cache". apply writes it in the background. No
    // method of this class removes the flag.
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    // False for a null or empty name or when the flag was never set.
    private static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences settings = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (settings != null) {
                result = settings.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    // Starts AudioCacheSaver for a file unless that same file is already being saved, so repeated
    // calls during one save start nothing. A different name starts a new save and replaces
    // savingFileName, and the earlier save's result is then ignored. The map is registered under
    // the name before the saver starts, and the start time is kept for the SAVED handler.
    private void startSaver(String filename, AudioCacheMap currentCache) {
        if (filename != null && filename.length() > 0) {
            if (currentCache != null && !filename.equals(savingFileName)) {
                Intent iSaver = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                registerCache(filename, currentCache);
                iSaver.putExtra("com.dornevel.extra.FILENAME", filename);

                this.savingFileName = filename;
                this.saveStartTime = System.currentTimeMillis();

                // Started as a foreground service, so it must post its own notification promptly
                // on Android 8 and later.
                ContextCompat.startForegroundService(this, iSaver);
            }
        }
    }

    // This makes filename the current cache file. An already registered map is reused with its
    // listeners reattached, and the previous map is merged into it only when mergeCurrent is set.
    // Otherwise the current map when mergeCurrent is set, else an empty one, is registered and a
    // load is requested; the loaded map takes its items in when it arrives.
    private void applyCacheFile(String filename, boolean mergeCurrent) {
        AudioCacheMap loadedCache = getCache(filename);
        if (loadedCache == null) {
            // Create a new map because it is not cached yet
            if (!mergeCurrent || cacheMap == null) cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = this.statusListener;
            registerCache(filename, cacheMap);

            // The load is requested before currentFileName changes below, and its result only
            // counts once the name is current. A LOADED broadcast is only delivered on a later
            // pass of the main thread, after this method has returned.
            loadFile(filename);
        } else {
            // Reuse the already registered map
            loadedCache.deleteListener = deleteCallback;
            loadedCache.statusListener = this.statusListener;
            if (mergeCurrent && cacheMap != null && loadedCache != cacheMap) {
                loadedCache.mergeFrom(cacheMap);
            }

            cacheMap = loadedCache;
        }
        currentFileName = filename;
    }

    // Saves the current map to the current file only when a change is newer than the last finished
    // save. An empty currentFileName makes startSaver do nothing.
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cacheMap);
        }
    }

    // An empty name means no cache file has been chosen yet.
    private String currentFileName = "";
    // Both start as null and are set to "" when their receivers are registered in onCreate.
    private String savingFileName;
    private String loadingFileName;
    private String pendingFileName = "";
    @SuppressWarnings({"unused"})
    private long lastSaveTime;
    // Times in milliseconds. Status changes, loads and merges update lastChangeTime, and a
    // successful save moves lastSaveTime to saveStartTime.
    private long saveStartTime;
    private long lastChangeTime;

    @SuppressWarnings({"unused"})
    public void setCacheFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (!filename.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        saveCurrent();
                    } else {
                        applyCacheFile(filename, true);
                        return;
                    }
                } else {
                    return;
                }
            }
            // Reached after saving the old file, or when there is no map at all. The old map is
            // not merged in.
            applyCacheFile(filename, false);
        }
    }

    // Asks the loader for the file with MERGE_AND_DELETE set. AudioCacheLoaderReceiver then merges
    // it into the current map and deletes it. Names flagged as not found and the current file are
    // skipped, and a null name throws.
    @SuppressWarnings({"unused"})
    public void deleteCacheFile(String filename) {
        // Loads the file to merge it into the current cache, then deletes it
        if (filename.length() > 0 && !isNotFound(this, filename) && !filename.equals(currentFileName)) {
            Intent iLoader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            iLoader.putExtra("com.dornevel.extra.FILENAME", filename);
            iLoader.putExtra("com.dornevel.extra.MERGE_AND_DELETE", true);
            startService(iLoader);
        }
    }

    // Saves even when nothing changed, since startSaver does not look at hasChanges.
    private void saveCurrent() {
        registerCache(currentFileName, cacheMap);
        saveCache(currentFileName);
    }

    // A save clears this only by moving lastSaveTime to the moment it started. For example, if a
    // change happens at 1000, a save starts at 1200 and another change happens at 1300, SAVED sets
    // lastSaveTime to 1200 and 1300 > 1200 keeps this true.
    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
    // The number of started downloads that still hold the foreground notification. It never goes
    // below zero.
    private int activeDownloads;
	// Builds one builder lazily and reuses it for every download notification, so any text or
	// progress set on it carries over into later builds.
	private NotificationCompat.Builder createNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
		return notificationBuilder;
	}

    // Saves the current map under the given name, which may differ from the current file when
    // SAVE_CACHE names another file.
    private void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    public static final String CHANNEL_ID = "audio_cache";

    // Source URIs of downloads this service is waiting on. It is null rather than empty when none
    // are waiting.
    private Set<String> pendingDownloads;

    private void addPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    // Requests a load unless that same file is already loading. loadingFileName is set before the
    // request, so a second call for the file during the load does nothing. A null or empty name is
    // ignored.
    void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent iLoader = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            iLoader.putExtra("com.dornevel.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(iLoader);
            if (filename.equals(pendingFileName)) pendingFileName = "";
        }
    }

    // Prefix of every action this service broadcasts to its clients.
    public static final String BROADCAST_PREFIX = "com.dornevel.AudioCache.broadcast.";



    // Like every broadcast below, this goes through LocalBroadcastManager, so only receivers in
    // this process get it.
    void broadcastLoaded(String filename) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.LOADED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    void broadcastCancelled(String filename) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.CANCELLED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    void broadcastDownloaded(String key, String path) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.DOWNLOADED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.FROM_URI", key);
        iBroadcast.putExtra("com.dornevel.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    // Sent both by deleteFile and when the map reports a file it deleted itself.
    void broadcastDeleted(String key, String path) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.DELETED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.FROM_URI", key);
        iBroadcast.putExtra("com.dornevel.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    private void broadcastDownloading(String key, String path) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.DOWNLOADING);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.FROM_URI", key);
        iBroadcast.putExtra("com.dornevel.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    private void broadcastSaved(String filename) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.SAVED);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    // Tells clients that a download request was answered from a saved file that still exists.
    private void broadcastAlreadyInCache(String key, String path) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.ALREADY_IN_CACHE);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.FROM_URI", key);
        iBroadcast.putExtra("com.dornevel.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    // The error has an empty FILE extra, so receivers cannot tell which item or file it concerns.
    void broadcastError() {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.ERROR);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.FILE", "");
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    // Carries the key under FILE and the text under ERROR_MESSAGE, whereas the downloader error
    // path puts its text under FILE.
    void broadcastErrorMessage(String key, String errorMessage) {
        Intent iBroadcast = new Intent();
        iBroadcast.setAction(Broadcast.ERROR);
        iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        iBroadcast.putExtra("com.dornevel.extra.ERROR_MESSAGE", errorMessage);
        iBroadcast.putExtra("com.dornevel.extra.FILE", key);
        localBroadcastManager.sendBroadcast(iBroadcast);
    }

    // This and the setters below do nothing when there is no map, as after onDestroy.
    public void setItemSizeAndState(String key, int size, CacheState state) {
        if (cacheMap != null) cacheMap.setItemSizeAndState(key, size, state);
    }

    public void setItemSize(String key, int size) {
        if (cacheMap != null) cacheMap.setItemSize(key, size);
    }

    public void setItemState(String key, CacheState state) {
        if (cacheMap != null) cacheMap.setItemState(key, state);
    }

    public void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setItemFlag(key, flag);
    }

    // Downloads without overwrite or autoplay.
    public boolean startDownload(String from) {
        return download(from, false, false, null);
    }

    // Like [startDownload], with overwrite and autoplay options.
    @SuppressWarnings({"unused"})
    public boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A key already pending reports success without a second request.
        if (isPending(from)) return true;

        if (cacheMap != null && from != null && from.length() > 0) {
            // A saved item counts as cached only if its file still exists. If the file is gone,
            // the code falls through and downloads it again.
            if (!overwrite && cacheMap.isSaved(from)) {
                // Path of the cached file
                String path = cacheMap.getItemPath(from);
                File file = new File(path);
                if (file.exists()) {

                    cacheMap.setItemState(from, CacheState.READY);
                    broadcastAlreadyInCache(from, path);

                    // Already in cache
                    return true;
                }
            }
        } else {
            // Fails for a null or empty source, or when there is no map.
            return false;
        }

        return downloadFile(from, autoplay, autoplayIntent);
    }

    @SuppressWarnings({"unused"})
    public String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }

    // Queues one download for the current file. It succeeds only when caching is enabled, a map
    // exists and the source is non-empty. The foreground count is raised and the key is made
    // pending, so each started download is matched by one count-down in FileDownloaderReceiver.
    private boolean downloadFile(String from, boolean autoplay, PendingIntent autoplayIntent) {
        if (CacheSettings.isCacheEnabled() && cacheMap != null && from != null && from.length() > 0) {
            // Raised only for a download that starts: FileDownloaderReceiver counts each one down.
            Notification notification = createNotificationBuilder()
                .setContentText("")
                .build();
            showForegroundNotification(notification);
            cacheMap.setItemState(from, CacheState.QUEUED);

            // Make cacheDirectory before creating temp file in it.
            File cacheDirFile = new File(cacheMap.getCacheDirectory());
            // The result of mkdirs is not checked. It returns false when the directory already
            // exists.
            cacheDirFile.mkdirs();

            // Download into a temp path first.
            String tempPath = cacheMap.getTempPath(from);
            // The item path is set to the temp path before the request reads it back below, so the
            // map and the downloader agree on the target.
            cacheMap.setItemPath(from, tempPath);

            Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            downloadIntent.putExtra("com.dornevel.extra.FROM_URI", from);
            downloadIntent.putExtra("com.dornevel.extra.TO_PATH", cacheMap.getItemPath(from));
            downloadIntent.putExtra("com.dornevel.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.dornevel.extra.AUTOPLAY", autoplay);
            // The receivers compare this with currentFileName to decide which file the finished
            // download belongs to.
            downloadIntent.putExtra("com.dornevel.extra.AUDIO_CACHE_FILENAME", currentFileName);
            downloadIntent.putExtra("com.dornevel.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                downloadIntent.putExtra("com.dornevel.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is always asked not to overwrite. The overwrite argument of download
            // only decides whether a saved copy is skipped.
            downloadIntent.putExtra("com.dornevel.extra.OVERWRITE", false);

            // Reject HTML responses.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
            unacceptableMimeTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("com.dornevel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(downloadIntent);

            // Track the download for the foreground notification count.
            addPending(from);
            return true;
        }
        return false;
    }

    // Read once in onCreate and kept in notificationManager.
    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Registers the downloader receiver once; the null check makes repeat calls do nothing.
    private void setupDownloader() {
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dornevel.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dornevel.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dornevel.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dornevel.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dornevel.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }
    }

    private void setupSaver() {
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dornevel.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dornevel.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dornevel.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Starting from "" rather than null lets the equality checks in the receiver and
            // startSaver compare against a real name.
            savingFileName = "";
        }
    }

    private void setupLoader() {
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dornevel.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dornevel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dornevel.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dornevel.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            // Same as in setupSaver, for the name of the file being loaded.
            loadingFileName = "";
        }
    }

    private void setupUpdater() {
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dornevel.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dornevel.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dornevel.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    // Sends a cancel only for items that are queued or downloading. The downloader's CANCELLED
    // broadcast then does the count-down and state change.
    @SuppressWarnings({"unused"})
    public void cancelDownload(String from) {
        if (cacheMap != null && from != null && from.length() > 0) {
            CacheState cacheState = cacheMap.getItemState(from);
            if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
                Intent downloadIntent = new Intent("com.dornevel.FileDownloader.action.CANCEL", null, AudioCacheService.this.getApplicationContext(), FileDownloader.class);
                downloadIntent.putExtra("com.dornevel.extra.FROM_URI", from);
                downloadIntent.putExtra("com.dornevel.extra.TIMESTAMP", System.currentTimeMillis());
                downloadIntent.putExtra("com.dornevel.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(downloadIntent);
            }
        }
    }

    // False for a null key or when nothing is pending.
    boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    // Removes the downloaded file of a saved item and marks it not downloaded. It returns true
    // once the item is known saved, even when its path is empty or the delete later fails, and
    // false otherwise. A file that is already missing is unmarked at once with no DELETED
    // broadcast. An existing file is deleted in the background, and the callback reports the
    // outcome.
    @SuppressWarnings({"unused"})
    public boolean deleteFile(String from) {
        if (cacheMap != null && from != null && from.length() > 0 && CacheSettings.isCacheEnabled() && cacheMap.isSaved(from)) {
            String path = cacheMap.getItemPath(from);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The map is kept here, since onDestroy may clear cacheMap before the file is
                    // gone.
                    final AudioCacheMap map = cacheMap;
                    AsyncFileDeleter deleter = new AsyncFileDeleter(new AsyncFileDeleter.FileDeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            if (deleted) {
                                map.setItemFlag(from, false);
                                map.setItemState(from, CacheState.READY);
                                broadcastDeleted(from, path);
                            } else {
                                broadcastErrorMessage(from, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    deleter.execute(path);
                } else {
                    cacheMap.setItemFlag(from, false);
                    cacheMap.setItemState(from, CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    // With no map, an empty item is returned rather than null.
    @SuppressWarnings({"unused"})
    public CacheItem getCacheItem(String key) {
        return cacheMap != null ? cacheMap.getCacheItem(key) : CacheItem.empty();
    }

    @SuppressWarnings({"unused"})
    public boolean hasItem(String key) {
        return cacheMap != null && cacheMap.hasItem(key);
    }

    @SuppressWarnings({"unused"})
    public boolean isSaved(String key) {
        return cacheMap != null && cacheMap.isSaved(key);
    }

    @SuppressWarnings({"unused"})
    public String getItemPath(String key) {
        return cacheMap != null ? cacheMap.getItemPath(key) : "";
    }

    @SuppressWarnings({"unused"})
    public String getItemAlias(String key) {
        return cacheMap != null ? cacheMap.getItemAlias(key) : "";
    }

    // Actions handled by onStartCommand. START and SET_ITEM do nothing there.
    public static class Action {
        public static final String
            START = "com.dornevel.AudioCache.action.START",
            DOWNLOAD = "com.dornevel.AudioCache.action.DOWNLOAD",
            DELETE = "com.dornevel.AudioCache.action.DELETE",
            LOAD_CACHE = "com.dornevel.AudioCache.action.LOAD_CACHE",
            SAVE_CACHE = "com.dornevel.AudioCache.action.SAVE_CACHE",
            SET_ITEM = "com.dornevel.AudioCache.action.SET_ITEM"
        ;
    }

    // Actions that clients register for to follow downloads, deletions, loads, saves, errors and
    // status changes.
    public static class Broadcast {
        public static final String
            DOWNLOADED = BROADCAST_PREFIX + "DOWNLOADED",
            DOWNLOADING = BROADCAST_PREFIX + "DOWNLOADING",
            DELETED = BROADCAST_PREFIX + "DELETED",
            ALREADY_IN_CACHE = BROADCAST_PREFIX + "ALREADY_IN_CACHE",
            LOADED = BROADCAST_PREFIX + "LOADED",
            CANCELLED = BROADCAST_PREFIX + "CANCELLED",
            SAVED = BROADCAST_PREFIX + "SAVED",
            ERROR = BROADCAST_PREFIX + "ERROR",
            STATUS_CHANGE = BROADCAST_PREFIX + "STATUS_CHANGE"
        ;
    }

    // Each is null when not registered, which the setup methods and onDestroy check.
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // Capacity passed to every AudioCacheMap this service creates.
    private static final int DEFAULT_CACHE_SIZE = 1024;

    // Called by the map with the outcome of a file deletion it performs, and turned into a DELETED
    // or error broadcast.
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    @SuppressWarnings({"rawtypes"})
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);

    // Each status change stamps lastChangeTime, which is what makes hasChanges and saveIfChanged
    // write the map. The change is then broadcast with the state's enum name, and passed on to the
    // listener if one is set.
    private CacheController.CacheStatusListener statusListener = new CacheController.CacheStatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent iBroadcast = new Intent();
            iBroadcast.setAction(Broadcast.STATUS_CHANGE);
            iBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            iBroadcast.putExtra("com.dornevel.extra.STATUS", status.name());
            iBroadcast.putExtra("com.dornevel.extra.FILE", key);
            localBroadcastManager.sendBroadcast(iBroadcast);
            if (listener != null) listener.onStatusChanged(key, status);
        }
    };

    private CacheStatusListener listener;

    // Set in onCreate, before any receiver is registered with it or any broadcast is sent.
    LocalBroadcastManager localBroadcastManager;

	@Override
	public IBinder onBind(Intent iService) {
		// Returns a new binder on each bind, through which clients reach this instance.
		return new LocalBinder<AudioCacheService>(this);
	}

    @Override
	public void onCreate() {
		super.onCreate();

		// instance and the broadcast manager are set first, because the setup calls below register
		// receivers with the manager.
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = getNotificationManager();
        // Notification channel for API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            // Low importance keeps the download notification silent. The channel is needed for any
            // notification on Android 8 and later.
            NotificationChannel notificationChannel = new NotificationChannel(AudioCacheService.CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The static cache directory is set before any map is asked for paths.
        AudioCacheMap.cacheDirectory = new File(getFilesDir(), "audio_cache").getPath();
        // Create cacheMap...
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        cacheMap.statusListener = this.statusListener;
        // Create AudioCacheService.FileDownloaderReceiver
        setupDownloader();
        // Create AudioCacheService.AudioCacheSaverReceiver
        setupSaver();
        // Create AudioCacheService.AudioCacheLoaderReceiver
        setupLoader();
        // Create AudioCacheService.AudioCacheUpdaterReceiver
        setupUpdater();
	}

    // Unregisters the receivers first so no result arrives during shutdown, then saves, then
    // detaches the map. Clearing savingFileName before saveIfChanged means an unfinished save of
    // the current file does not block this final save. The save must run while cacheMap is still
    // set.
    @Override
	public void onDestroy() {
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
	        localBroadcastManager.unregisterReceiver(updaterReceiver);
	        updaterReceiver = null;
        }

        saveIfChanged();

        // Detach listeners from the cache map
        if (cacheMap != null) {
            // The map may stay in the static registry, so its listeners are removed to stop it
            // calling into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        if (instance == this) instance = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		// Adds nothing to the default handling.
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the action without a null check, so every start intent must carry one of the
        // Action names.
        String action = intent.getAction();
		if (action.equals(Action.START)) {
            // Nothing to do
        } else if (action.equals(Action.SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
            // A SAVE_CACHE without a file name saves the current file. With ONLY_IF_CHANGED set,
            // it saves only when hasChanges is true. If the name is still empty, startSaver does
            // nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean ifChanged = intent.getBooleanExtra("com.dornevel.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || hasChanges()) saveCache(filename);
        } else if (action.equals(Action.LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.dornevel.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // A load of a file other than the current one is requested, but its LOADED result
            // changes nothing, since only the current file's result is applied.
            loadFile(filename);
        } else if (action.equals(Action.SET_ITEM)) {
            // Nothing to do
        } else if (action.equals(Action.DOWNLOAD)) {
            String from = intent.getStringExtra("com.dornevel.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dornevel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dornevel.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dornevel.extra.AUTOPLAY_INTENT");
			download(from, overwrite, autoplay, autoplayIntent);
		} else if (action.equals(Action.DELETE)) {
            String from = intent.getStringExtra("com.dornevel.extra.FROM_URI");
			deleteFile(from);
		}
		// The system does not recreate the service after killing it unless a new start request
		// arrives.
		return START_NOT_STICKY;
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Adds nothing beyond the default; the service keeps running when the task is removed.
        super.onTaskRemoved(rootIntent);
    }

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

}
