/*
 * Persists one registered cache map on the IntentService's worker thread, running as a foreground
 * service while it does. write() is shared with AudioCacheUpdater, which also saves maps that are
 * not registered.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the audio cache map registered under FILENAME to that private file and answers SAVED,
 * or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it enters the foreground at once.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    static void write(Context context, String filename, AudioCacheMap map) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier contents instead of appending, and try-with-resources
        // closes the stream on success and on failure alike.
        try (OutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            output.write(map.toJson().getBytes(StandardCharsets.UTF_8));
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");
        // A null map means nothing is registered under this name; the file is then left untouched
        // and ERROR is sent.
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            } catch (IOException | JSONException e) {
                // Failures are only logged, and the broadcast below still goes out, carrying
                // ERROR.
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name travels back, so a receiver tells apart the saves of different cache
        // files by it.
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
