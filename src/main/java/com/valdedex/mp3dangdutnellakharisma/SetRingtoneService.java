/*
 * Handles each request on the IntentService worker. It picks the shared folder from the ringtone
 * type, registers a MediaStore row with the title and type flag, copies the track's bytes into
 * that row's file, and then sets the default. From API 29 the media store creates and opens the
 * file; on earlier versions the file is written directly and its path is stored in the row. One
 * broadcast always ends the request, and it is ERROR unless every step succeeded.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared ringtones, notifications or alarms folder, adds it to
 * MediaStore with the matching flag and makes it the default sound of that RingtoneManager
 * type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.valdedex.mp3dangdutnellakharisma.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra means TYPE_RINGTONE, and any type other than alarm or notification
        // also goes to the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS :
                type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // Starts as ERROR and is replaced only after the default is set, so any exception still
        // reports ERROR.
        Intent result = new Intent(PREFIX + "ERROR");
        try {
            // The last path segment; a URL with no '/' gives lastIndexOf -1, so the whole string
            // becomes the name.
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            OutputStream output;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store places the file in the folder and writes it through its uri.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                output = getContentResolver().openOutputStream(uri);
            } else {
                // Here the file is opened first, and the row is then inserted with its DATA path.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                output = new FileOutputStream(file);
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            try (InputStream input = open(item, folder); OutputStream copy = output) {
                byte[] buffer = new byte[16384];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    copy.write(buffer, 0, n);
                }
            }
            // Throws SecurityException, a RuntimeException, when the app may not write system
            // settings; it is caught and reported as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            // The type goes back with RINGTONE_SET so receivers know which default changed.
            result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset from the audio folder, a remote file's downloaded copy, or its URL.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset names are relative to the audio folder when one is given, so folder "audio"
            // and url "a.mp3" open "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        String cachedPath = AudioCacheService.getCachedCopy(item.url);
        // A null cached path means there is no local copy, so the URL is streamed instead.
        return cachedPath != null ? new FileInputStream(cachedPath) : new URL(item.url).openStream();
    }
}
