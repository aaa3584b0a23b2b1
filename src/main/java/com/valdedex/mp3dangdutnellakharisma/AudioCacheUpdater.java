/*
 * Records a finished download in a cache file on the IntentService's worker thread, running as a
 * foreground service. When the map for that file is registered, it is changed in place, so
 * in-memory readers and its status listener see the update. Otherwise the file is read or, when
 * absent, replaced by an empty map. In every case the result is written back.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the one loaded, and answers SAVED or ERROR with the
 * extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.KEY");
        String path = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.PATH");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored, because getFilePath joins it to
            // getDirectory(): a PATH ending in "/AudioCache/ab_x.mp3" stores "ab_x.mp3".
            map.setFilename(key, path.substring(path.lastIndexOf('/') + 1));
            map.setCached(key, true);
            // Status is set last, so a status listener already sees the new file name and cached
            // flag.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
            result = "SAVED";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra, KEY and PATH included, is copied to the reply, so a receiver knows
        // which download it concerns.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
