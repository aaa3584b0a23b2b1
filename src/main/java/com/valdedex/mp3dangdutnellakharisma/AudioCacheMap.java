/*
 * Keeps per-URL download records in a ConcurrentHashMap, creating a record on the first write and
 * answering reads of unknown URLs with an empty item. Only setStatus notifies a listener. merge
 * replaces records whole and deletes the files they supersede. toJson and fromJson turn the whole
 * map into one JSON object keyed by URL and back; that object is the format the loader, saver and
 * updater services share.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one CacheItem per URL, the downloaded copies in getDirectory() on external
 * storage. Each status change goes to statusListener.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Both listeners are volatile and copied to a local before use, so one set to null from
     * another thread between the check and the call cannot cause a NullPointerException.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> entries = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Every setter goes through here, so a write for an unknown URL adds a record, while the
     * getters never do.
     */
    private CacheItem entry(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            entries.put(key, item);
        }
        return item;
    }

    public boolean hasEntry(String key) {
        return key != null && entries.containsKey(key);
    }

    /**
     * CacheItem.empty() for a URL without a record.
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? entries.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheStatus getStatus(String key) {
        return getItem(key).status;
    }

    /**
     * The record changes before the listener runs, so getStatus called inside onStatusChanged
     * already returns the new value.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        entry(key).status = status;
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /**
     * setProgress, setCached and setFilename change the record silently; no listener hears of
     * them.
     */
    public void setProgress(String key, int progress) {
        entry(key).progress = progress;
    }

    public void setCached(String key, boolean cached) {
        entry(key).flagged = cached;
    }

    public boolean isCached(String key) {
        return getItem(key).flagged;
    }

    public void setFilename(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    /**
     * The path of the URL's copy, "" when it has no file name.
     */
    public String getFilePath(String key) {
        String fileName = getItem(key).fileName;
        return fileName != null && fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * The URL's last path segment, made safe for a file name, behind the URL's hash:
     * "http://host/a/song.mp3" gives a name such as "1f2e3d4c_song.mp3".
     */
    public String generateFilename(String key) {
        // Characters other than letters, digits, '.', '_' and '-' become '_', so "a b?.mp3" ends
        // in "a_b_.mp3". The hex hash, which has no minus sign even for a negative hashCode, keeps
        // two URLs with the same last segment apart. A null key throws.
        String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(key.hashCode()) + "_" + name;
    }

    /**
     * Takes in every record of the other map. Where this map held another downloaded copy for the
     * same URL, that copy is dropped: its file is deleted and deleteListener told.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.entries.entrySet()) {
            String key = entry.getKey();
            // The old path is read before put, because afterwards getFilePath would see the
            // incoming record.
            String oldPath = getFilePath(key);
            // The incoming CacheItem object itself is stored, so both maps then share it and a
            // later setter on either one changes it for both.
            CacheItem old = entries.put(key, entry.getValue());
            // A differing new name includes null, so a record merged in without a file name still
            // drops the old file; an equal name keeps the file.
            if (old != null && old.fileName != null && !old.fileName.equals(entry.getValue().fileName)) {
                File file = new File(oldPath);
                if (file.exists()) {
                    boolean success = file.delete();
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, oldPath, success);
                    }
                }
            }
        }
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            CacheItem item = entry.getValue();
            // JSONObject.put with a null fileName leaves that key out, which is why fromJson reads
            // it with optString and a null fallback.
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("flagged", item.flagged)
                    .put("fileName", item.fileName).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = map.entry(key);
            // valueOf throws IllegalArgumentException for a name that is not a CacheStatus, and
            // getString, getBoolean and getInt throw JSONException when a field is missing.
            item.status = CacheItem.CacheStatus.valueOf(record.getString("status"));
            item.flagged = record.getBoolean("flagged");
            item.fileName = record.optString("fileName", null);
            item.progress = record.getInt("progress");
        }
        return map;
    }
}
