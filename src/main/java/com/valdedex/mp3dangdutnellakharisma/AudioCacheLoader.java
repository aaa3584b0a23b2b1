/*
 * Handles each request on the IntentService's worker thread, one at a time, so parsing a large
 * cache file never blocks the caller; read() is also called directly by AudioCacheUpdater.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the audio cache file FILENAME, registers its map under that name and answers LOADED,
 * FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // Throws FileNotFoundException when the file is absent, JSONException on malformed text,
        // and IllegalArgumentException from fromJson on an unknown status name.
        return AudioCacheMap.fromJson(Playlist.FileHandler.readText(context, filename));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME");
        String result;
        try {
            // putCache runs only after a successful parse, so on any failure the map already
            // registered under this name, if any, is left as it was.
            AudioCacheService.putCache(filename, read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // This clause must come before the IOException clause, because FileNotFoundException
            // is an IOException and would otherwise be caught there.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.valdedex.mp3dangdutnellakharisma.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.FILENAME", filename);
        broadcast.putExtra("com.valdedex.mp3dangdutnellakharisma.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.valdedex.mp3dangdutnellakharisma.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
