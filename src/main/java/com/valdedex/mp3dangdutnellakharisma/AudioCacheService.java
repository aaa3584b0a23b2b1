/*
 * Keeps a static registry of download-state maps keyed by cache file name, and runs downloads,
 * deletions, loads and saves of those maps by starting helper services and reacting to their local
 * broadcasts. Calls through the binder or onStartCommand act on one current map, named by
 * currentFile; its status listener stamps lastChangeTime and rebroadcasts each change, and saves
 * happen when that stamp is newer than lastSaveTime. Downloads go to FileDownloader tagged with
 * currentFile, so FileDownloaderReceiver can tell its own results from those of other cache files,
 * which it passes to AudioCacheUpdater. A foreground notification is shown when a download starts
 * and removed when activeDownloads falls back to zero, at which point the current map is saved if
 * it changed. savingFile and loadingFile stop a second saver or loader from being started for a
 * name that is still in progress.
 */
package com.valdedex.mp3dangdutnellakharisma;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Set in onCreate, and every broadcast helper and both listeners send through it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Name the current map is registered and saved under; empty until switchCache sets it. Each
     * download request carries it so that replies can be matched back (ownFile in
     * FileDownloaderReceiver).
     */
    String currentFile = "";
    /**
     * Static, so it outlives a single service instance and is the only way a saver, given just a
     * file name, can reach a map. A ConcurrentHashMap accepts no null keys or values, which is why
     * putCache removes an entry instead of storing a null map.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * savingFile holds the name a saver was started for and is empty or null when none is running;
     * a save for the same name is ignored until SAVED, CANCELLED or ERROR arrives. queuedFile
     * names a file to load once that save ends.
     */
    private String savingFile, queuedFile = "";
    /**
     * Name a loader was started for, or empty; loadCache refuses to start a second loader for this
     * name until a loader reply clears it.
     */
    private String loadingFile;
    /**
     * Both hold System.currentTimeMillis values. Example: a change at 1000 and a confirmed save at
     * 1500 leave the map clean; a further change at 2000 makes isDirty true again.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Optional; when set, it is told of each status change after the local broadcast has gone out.
     */
    private StatusListener listener;
    /**
     * URLs whose download was requested or reported as running and whose final result has not yet
     * come back. Created on first use and set back to null once emptied, so null and empty both
     * mean nothing pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Obtained in onCreate; used to post progress updates under the same id that startForeground
     * uses.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented only by downloadAudio and decremented by each final result for a pending key;
     * the handlers clamp it at zero, so extra decrements from downloads this instance did not
     * start cannot drive it negative.
     */
    private int activeDownloads;

    /**
     * A non-null receiver means it is registered with broadcaster; onCreate registers only null
     * ones and onDestroy unregisters and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    
    /**
     * A null or empty name is ignored. A null map removes the entry. The registry is created on
     * the first call, so getCache returns null for every name until something has been put.
     */
    public static void putCache(String filename, AudioCacheMap newcache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null)
                caches = new ConcurrentHashMap<>();
            if (caches != null) {
                if (newcache != null)
                    caches.put(filename, newcache);
                else
                    caches.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any put has created the registry, and for a
     * name that was never registered or was removed.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap cache = null;
        if (filename != null && filename.length() > 0) {
            if (caches != null)
                cache = caches.get(filename);
        }
        return cache;
    }

    /**
     * The path of a URL's downloaded copy in the shared cache, or null when there is none on disk.
     */
    static String getCachedCopy(String url) {
        // Reads only the map registered under the shared name, not the current map, so a URL
        // cached in a different cache file is not found here.
        AudioCacheMap shared = getCache("audio_cache.dat");
        if (shared != null && shared.isCached(url)) {
            String path = shared.getFilePath(url);
            // A URL still marked cached whose file has been removed yields null, the same as one
            // never downloaded.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * filename must not be null; an empty name returns false without touching preferences. The
     * flag is the one written by markNotFound under the key "notfound_" plus the name, defaulting
     * to false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null)
                notFound = sharedPref.getBoolean("notfound_" + filename, false);
        }
        return notFound;
    }

    /**
     * Unlike isNotFound this tolerates a null name. This class never clears the flag once written.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply stores the change in memory at once and writes it to disk in the
                    // background, so a following isNotFound sees true immediately.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Strictly greater: a change stamped in the same millisecond as the last confirmed save counts
     * as saved.
     */
    private boolean isDirty() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Called whenever activeDownloads returns to zero and from onDestroy; it always saves under
     * currentFile, so a nothing-changed map or an empty currentFile starts no saver.
     */
    private void saveIfChanged() {
        if (isDirty()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is still running. The saver
     * is started in the foreground, which from Android 8.0 on requires it to call startForeground
     * shortly after it starts.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver gets only the file name, so the map must be registered under that name
            // before the saver starts looking it up.
            AudioCacheService.putCache(filename,map);
            intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME", filename);
            // Set before the start so that an immediate second request for the same name is
            // already rejected.
            savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Saves the current map under any name, not only currentFile. Example: with currentFile "a",
     * saveCache("b") also registers the current map under "b" before the saver runs.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Detaches this service's listeners from the map registered under filename. The map stays
     * registered for the saver that reads it.
     */
    final void closeCache(String filename) {
        AudioCacheMap closed = AudioCacheService.getCache(filename);
        if (closed != null) {
            closed.statusListener = null;
            closed.deleteListener = null;
        }
    }

    /**
     * This and the two setters below are no-ops once onDestroy has set cache to null.
     */
    public final void setItemStatus(String key, CacheItem.CacheStatus stat) {
        if (cache != null) {
            cache.setStatus(key, stat);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null) {
            cache.setCached(key, flag);
        }
    }

    /**
     * Returns whether the entry was marked cached when called, not whether the file was removed:
     * the removal runs in a FileDeleteTask and its outcome arrives later as a DELETED or ERROR
     * broadcast. Returns false without doing anything when storage is unavailable.
     */
    public final boolean deleteAudio(String uri) {
        boolean previouslyCached = false;
        // Copied into a final local so the delete callback can capture it.
        final String key = uri;
        final String path;

        if (cache != null && key != null && key.length() > 0 && StorageChecker.isAvailable()) {
            if (cache.isCached(key)) {
                previouslyCached = true;
                path = cache.getFilePath(key);

                if (path != null && path.length() > 0) {
                    File destFile = new File(path);

                    if (destFile.exists()) {
                        // The callback reads the cache field when the task completes, so it acts
                        // on whichever map is current at that moment.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onComplete(boolean success) {
                                if (success) {
                                    cache.setCached(key, false);
                                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once and no DELETED
                        // broadcast is sent.
                        cache.setCached(key, false);
                        cache.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return previouslyCached;
    }

    /**
     * Plain download: no overwrite, no autoplay, no PendingIntent.
     */
    public final boolean download(String uri) {
        return downloadAudio(uri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when a cached copy exists on disk (signalled
     * by ALREADY_IN_CACHE instead of a download), or when a download was started. Returns false
     * for a null map, an empty URL, or unavailable storage.
     */
    public final boolean downloadAudio(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean willDownload = false;
        final String key = uri;

        // Checked first, so a repeated request for a URL in flight neither starts a second
        // downloader nor raises activeDownloads.
        if (isPending(uri))
            return true;

        if (cache != null && key != null && key.length() > 0) {
            boolean previouslyCached = false;

            // overwrite only skips this check; a URL marked cached whose file has gone also falls
            // through to a fresh download.
            if (!overwrite && cache.isCached(key)) {
                String path = cache.getFilePath(key);
                File destFile = new File(path);
                if (destFile.exists()) {
                    previouslyCached = true;
                    cache.setStatus(key, CacheItem.CacheStatus.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI", key);
                    broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH", path);
                    broadcaster.sendBroadcast(broadcast);
                    willDownload = true;
                }
            }
            if (!previouslyCached) {
                if (StorageChecker.isAvailable()) {
                    Notification notification = getNotificationBuilder().setContentText("").build();
                    // Counted before startForeground; each final result for this key later lowers
                    // it, and the notification is removed only when the count is back to zero.
                    activeDownloads++;
                    // Uses the same notification id as the progress updates, so those replace
                    // this notification.
                    startForeground(R.id.audio_download_notification, notification);
                    cache.setStatus(key, CacheItem.CacheStatus.QUEUED);
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    // The new file name is stored before getFilePath is read for TO_PATH, so the
                    // path sent to the downloader uses that name.
                    String filename = cache.generateFilename(key);
                    cache.setFilename(key, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI", key);
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH", cache.getFilePath(key));
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY", autoplay);
                    // Lets FileDownloaderReceiver compare the result's cache file with the one
                    // current when it arrives; if the cache was switched in between, the result is
                    // handed to AudioCacheUpdater.
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null)
                        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY_INTENT", autoplayIntent);
                    // Sent as false whatever the overwrite argument was; that argument only
                    // decided whether to skip the cached-copy check above.
                    intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.OVERWRITE", false);

                    ArrayList<String> unacceptable = new ArrayList<>();
                    unacceptable.add("text/html");
                    intent.putStringArrayListExtra("com.valdedex.mp3dangdutnellakharisma.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

                    // A plain start is enough here because this service has just called
                    // startForeground itself.
                    startService(intent);

                    willDownload = true;
                    // Recorded only after the downloader was started; the DOWNLOADING broadcast
                    // adds the same key again, which the set ignores.
                    addPendingDownload(key);
                }
            }
        }
        return willDownload;
    }

    /**
     * Refuses a name whose loader is still running. The loader reports back through LOADED,
     * FILE_NOT_FOUND, CANCELLED or ERROR; on LOADED for the current file, switchCache picks up
     * whatever map is then registered under the name.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);

            // A load started directly also satisfies a load that was queued behind a save, so the
            // save handler won't start it a second time.
            if (filename.equals(queuedFile))
                queuedFile = "";
        }
    }

    /**
     * With no map registered under the name, a new empty map becomes current and is registered
     * before the loader starts, so calls made before LOADED already work on it. With a registered
     * map, listeners are attached and, if merge is set, the previous current map's entries are
     * merged into it. The previous map keeps its listeners unless closeCache is called for it.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap existingCache = AudioCacheService.getCache(filename);
        if (existingCache == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            AudioCacheService.putCache(filename, cache);
            loadCache(filename);
        } else {
            existingCache.deleteListener = cacheListener;
            existingCache.statusListener = statusListener;
            // Merging a map into itself is skipped when the registered map already is the current
            // one.
            if (merge) {
                if (cache != null && existingCache != cache)
                    existingCache.merge(cache);
            }
            cache = existingCache;
        }
        // Set last; LOADED compares its file name with this field, so a switch to another name
        // before the loader replies makes that reply ignored.
        currentFile = filename;
    }

    /**
     * This getter and the three below give neutral values when no map is set: false, false, an
     * empty string and CacheItem.empty().
     */
    public final boolean hasEntry(String uri) {
        if (cache != null)
            return cache.hasEntry(uri);
        else
            return false;
    }

    public final boolean isCached(String uri) {
        if (cache != null)
            return cache.isCached(uri);
        else
            return false;
    }

    public final String getFilePath(String key) {
        if (cache != null)
            return cache.getFilePath(key);
        return "";
    }

    public final CacheItem getItem(String key) {
        if (cache != null)
            return cache.getItem(key);
        else
            return CacheItem.empty();
    }

    /**
     * cacheListener is declared above cache because field initializers run in textual order. If
     * cache were moved above this field, its map would be built with a null delete listener.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean success) {
            // Turns the map's delete outcome into the same DELETED or ERROR broadcasts that
            // deleteAudio sends.
            if (success)
                broadcastDeleted(key,path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built before statusListener exists, so this map starts without a status listener. onCreate
     * attaches it.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);

    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheStatus status) {
            // Every change reported here marks the map dirty, so the next saveIfChanged writes it.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status is sent as the enum constant's name; receivers must turn it back with
            // CacheStatus.valueOf.
            broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.STATUS", status.name());
            broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILE", key);
            broadcaster.sendBroadcast(broadcast);

            if (listener != null)
                listener.onStatusChanged(key,status);
        }
    };

    /**
     * Built once and reused: callers only change content text and progress, so the progress set by
     * the last PROGRESS update stays on the builder until another update replaces it. The channel
     * id matches the channel onCreate creates on Android 8.0 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE);
            notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true);
            notificationBuilder.setOngoing(true).setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind (Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again
        // after all had unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must come before the receivers below, which are all registered with this manager.
        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0; the low importance and the disabled lights,
        // vibration and badge keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing or placeholder map; statusListener is then attached here because the
        // field initializer of cache ran before statusListener existed.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        cache.statusListener = statusListener;

        // Each of the four receivers is registered only if not already, which keeps a second
        // onCreate from registering duplicates.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedex.mp3dangdutnellakharisma.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // Clears the save guard whenever the receiver is registered, so no save appears to
                // be in progress for this instance.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        // The updater reports downloads that FileDownloaderReceiver handed off for other cache
        // files.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.valdedex.mp3dangdutnellakharisma.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.valdedex.mp3dangdutnellakharisma.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save, so the saver's reply never reaches this
     * instance and lastSaveTime is not updated. saveIfChanged reads currentFile and cache, so it
     * must run before cache is cleared.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // After this, setters do nothing and getters fall back to their defaults.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        // Neither the intent nor its action is checked for null, so every start request must carry
        // an action.
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond getting the service created and started.
        if (action.equals("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.START")) {

        } else if (action.equals("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");
            // A missing name falls back to currentFile; if both are empty, startSaver rejects the
            // empty name and nothing is saved.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0)
                    filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.ONLY_IF_CHANGED",false);
            // Without ONLY_IF_CHANGED the save runs even when nothing changed.
            if (!onlyIfChanged || isDirty())
                saveCache(filename);
        } else if (action.equals("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");
            // Same fallback as the save action; an empty result is rejected in loadCache.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;
            loadCache(filename);
        } else if (action.equals("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY", false);
            // The PendingIntent is passed through to the downloader unchanged and may be null.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY_INTENT");
            downloadAudio(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.valdedex.mp3dangdutnellakharisma.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI");
            deleteAudio(uri);
        }

        // START_NOT_STICKY: if the system kills the service it is not recreated unless start
        // requests are still waiting to be delivered.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Set semantics: adding a URL that is already present changes nothing, so downloadAudio and
     * the DOWNLOADING handler can both add it.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    final boolean isPending(String url) {
        // Null-safe in both directions: a null set or a null URL means not pending.
        return (pendingDownloads != null && url != null && pendingDownloads.contains(url));
    }

    /**
     * Sends an empty FILE extra and no message, so receivers cannot link it to an item.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILE", "");
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Same action as broadcastError, with the item key and a readable message attached.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILE", key);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Carries the cache file name under FILENAME, not an item key under FILE, so listeners tell
     * cancelled saves and loads apart from item events.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * from is the item's URL key and to its local file path; broadcastDeleted uses the same
     * extras.
     */
    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI", from);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH", to);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI", from);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH", to);
        broadcaster.sendBroadcast(broadcast);
    }


    /**
     * Acts only on replies whose file name equals savingFile; replies for any other name are
     * ignored. All three outcomes clear savingFile and start the load queued behind the save, but
     * only SAVED advances lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the confirmation arrives, so isDirty compares change times
                    // against the moment the save was reported done.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcast);

                    savingFile = "";

                    // A load deferred until this save finished is started now; queuedFile is
                    // cleared afterwards, so it runs once.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");

                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);

                    savingFile = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");

                // Reported through broadcastError, so listeners receive no file name for a failed
                // save.
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();

                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader. A LOADED reply either makes the loaded file the
     * current map or, in merge-and-delete mode, folds it into the current map and retires the
     * file; FILE_NOT_FOUND and ERROR replies in merge-and-delete mode send no broadcast.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");

                if (filename != null && filename.length() > 0) {
                    // In this mode the loaded file is absorbed into the current cache: its entries
                    // end up under currentFile, its file is deleted and it is flagged as not
                    // found.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.MERGE_AND_DELETE",false);

                    if (mergeAndDelete) {
                        // A name equal to currentFile is never merged into itself or deleted here.
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap existingCache = AudioCacheService.getCache(filename);
                            if (existingCache != null) {
                                existingCache.deleteListener = cacheListener;
                                existingCache.statusListener = statusListener;
                                // The current map's entries are merged into the loaded map, and
                                // that loaded map becomes the current one.
                                if (existingCache != cache && cache != null)
                                    existingCache.merge(cache);
                                cache = existingCache;
                                // The map is registered under currentFile before the source name
                                // is removed below. That way the merged map stays reachable from
                                // the registry.
                                AudioCacheService.putCache(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File destFile = getFileStreamPath(filename);
                                final String path = destFile.getAbsolutePath();
                                if (destFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            // the merged cache file is simply dropped; the result is not needed
                                        }
                                    });
                                    task.execute(path);
                                }

                                // Flagging the name lets later isNotFound checks report it as
                                // gone.
                                markNotFound(AudioCacheService.this,filename);
                                if (caches != null && filename.length() > 0)
                                    caches.remove(filename);

                                // The merged map differs from what is saved under currentFile, so
                                // it is marked dirty for the next save.
                                lastChangeTime = System.currentTimeMillis();

                                // Reports the absorbed file's name, not currentFile.
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load result is applied only if its file is still current. If the cache
                        // was switched meanwhile, the result is ignored and only the guard cleared.
                        if (filename.equals(currentFile)) {
                            // With filename equal to currentFile, switchCache takes the map
                            // registered under it and merges the map used during loading into it.
                            switchCache(filename, true);

                            if (filename.equals(queuedFile))
                                queuedFile = "";

                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            // Cleared only after the switch, so a loadCache call made during it
                            // for the same name is still refused.
                            loadingFile = "";
                        } else if (filename.equals(loadingFile)) {
                            loadingFile = "";
                        }
                    }
                }
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");

                // A cancellation for a name other than loadingFile is ignored.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);

                    loadingFile = "";
                }
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.MERGE_AND_DELETE",false);

                // A missing merge source only gets flagged; no error is broadcast and loadingFile
                // is left as it is.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this,filename);
                } else {
                    // Unlike the merge mode, a missing file here is not flagged as not found, so
                    // it can be loaded again later.
                    if (filename != null && filename.equals(loadingFile)) {

                        broadcastError();

                        loadingFile = "";
                    }
                }
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.MERGE_AND_DELETE",false);

                // Errors while loading a merge source are ignored entirely.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFile)) {

                        broadcastError();

                        loadingFile = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads for cache files other than
     * the current one. SAVED fires any autoplay intent and reports DOWNLOADED; SAVED, CANCELLED
     * and ERROR each close out a pending key the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.KEY");

                if (key != null && key.length() > 0) {
                    String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // A cancelled PendingIntent is dropped silently.
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY_INTENT");
                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The key may no longer be pending when the downloader receiver already closed
                    // it because the current map also had the entry; then only DOWNLOADED is
                    // broadcast.
                    boolean pendingDownload = isPending(key);

                    if (pendingDownload) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, filename);

                        // Clamped because DOWNLOADING can mark keys pending that downloadAudio
                        // never counted. Reaching zero saves the current map if dirty and drops
                        // the foreground state, removing the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, filename);
                    }
                }
                return;
            }

            // A cancelled update removes the pending key silently: no CANCELLED broadcast is sent.
            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean pendingDownload = isPending(key);
                    if (pendingDownload) {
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
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.KEY");

                if (key != null && key.length() > 0) {
                    // Same bookkeeping as for a cancelled update, also without a broadcast.
                    boolean pendingDownload = isPending(key);
                    if (pendingDownload) {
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

    /**
     * Handles FileDownloader progress and results. Each event is applied to the current map when
     * it belongs to currentFile or when that map has the key; a DOWNLOADED result for another
     * cache file is also handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUDIO_CACHE_FILENAME");
            // True when the download was requested while the same cache file was current. Example:
            // a download started under "a" and finished after a switch to "b" gives ownFile false,
            // and it is applied here only if "b" also has that key.
            boolean ownFile = (filename != null && filename.equals(currentFile));

            if ("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // Marks the key pending even if this instance did not start it;
                    // activeDownloads is not raised here, and the clamp in the final handlers
                    // absorbs the extra decrement.
                    if (ownFile || cache.hasEntry(key)) {
                        String path = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH");
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                        addPendingDownload(key);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI", key);
                        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            }

            if ("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (ownFile || cache.hasEntry(key)) {
                        String path = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH");

                        // The cached flag is set before the status change, so status listeners
                        // already see the item as cached.
                        cache.setCached(key, true);
                        cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUTOPLAY_INTENT");
                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // ownFile counts as pending even if the key is missing from the set, so
                        // the counter still drops for a download started before the set was
                        // created again.
                        boolean pendingDownload = (ownFile || isPending(key));
                        if (pendingDownload) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                        }

                        // Sent whether or not the download was pending, so every completed
                        // download reaching this branch is announced.
                        broadcastDownloaded(key, path);

                        if (pendingDownload) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    if (!ownFile) {
                        // the download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH");
                        // The hand-off needs all three values; without any of them the other cache
                        // file is not updated.
                        if (filename != null && !filename.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updater = new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                // Every extra of the downloader's broadcast, such as AUTOPLAY and
                                // TIMESTAMP, is copied before the three explicit values are
                                // written over it.
                                updater.putExtras(extras);
                            }
                            updater.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUDIO_CACHE_FILENAME", filename);
                            updater.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.KEY", key);
                            updater.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.PATH", path);
                            // Started in the foreground, so on Android 8.0 and later the updater
                            // must call startForeground shortly after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
                return;
            }

            // Progress only updates the notification; it neither changes the map nor broadcasts.
            if ("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (ownFile || cache.hasEntry(key)) {
                        long bytes = intent.getLongExtra("com.valdedex.mp3dangdutnellakharisma.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.valdedex.mp3dangdutnellakharisma.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.TO_PATH");
                        String name = "";
                        if (path != null) {
                            // Takes the part after the last '/', or after the last '\\' if there
                            // is no '/'. Example: "/data/files/song.mp3" gives "song.mp3"; a path
                            // with neither separator is shown whole.
                            int index = path.lastIndexOf('/');
                            if (index < 0)
                                index = path.lastIndexOf('\\');
                            if (index >= 0)
                                name = path.substring(index + 1);
                            else
                                name = path;
                        }
                        // Posted under the id startForeground used, so it replaces the foreground
                        // notification. Both byte counts are cast to int, and both default to 0
                        // when the extras are missing.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) bytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (ownFile || cache.hasEntry(key)) {
                        // The status alone tells listeners about the cancellation; no separate
                        // CANCELLED broadcast is sent for items.
                        cache.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        // Same close-out as for a completed download, without the DOWNLOADED
                        // broadcast.
                        boolean pendingDownload = (ownFile || isPending(key));
                        if (pendingDownload) {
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
                return;
            }

            if ("com.valdedex.mp3dangdutnellakharisma.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    if (ownFile || cache.hasEntry(key)) {
                        // Set before the error broadcast, so listeners reading the item see ERROR.
                        cache.setStatus(key, CacheItem.CacheStatus.ERROR);

                        String errmsg = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.ERROR_MESSAGE");
                        // A message from the downloader is passed on with the item key; with no
                        // message only broadcastError goes out, which carries an empty FILE.
                        if (errmsg != null && errmsg.length() > 0){
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.valdedex.mp3dangdutnellakharisma.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.ERROR_MESSAGE", errmsg);
                            broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILE", key);
                            broadcaster.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }

                        // Failed downloads close out like the others, so a single failure still
                        // lets the count reach zero and the notification go away.
                        boolean pendingDownload = (ownFile || isPending(key));
                        if (pendingDownload) {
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
                return;
            }
        }
    }

}
