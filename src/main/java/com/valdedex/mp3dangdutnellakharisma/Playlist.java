/*
 * Keeps a track list together with its play modes and current index, and walks it in play order
 * through next() and previous(). A PlaylistExpander builds one from four parallel arrays. A
 * FileHandler saves one as JSON and loads it back into a PlaylistExpander, from which the
 * FileHandler constructor builds the Playlist. Under SHUFFLE, shuffleOrder maps a play position to
 * an item index; it is made once at construction, and isShuffled() only uses it while its length
 * still matches size().
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * An ordered list of tracks with its shuffle and repeat modes and the current index. Items are
 * read from audioFolder under the app's assets, or from their URLs.
 */
public class Playlist {

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum RefreshMode {AUTOMATIC}

    /**
     * MANUAL is a user's next or previous; COMPLETED is a track that played to its end.
     */
    public enum AdvanceReason {MANUAL, COMPLETED}

    public String playlistId;
    public String playlistName;
    public String audioFolder;
    public String imageDir;
    public String mediaDir;
    public String tag;
    public String source;
    public long timestamp;
    public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<AudioItem> items;
    public ArrayList<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no track is chosen yet; next() from -1 lands on the first track in play order.
     */
    private int currentIndex = -1;

    /**
     * The builder's item list is taken as the same object, not copied, so later changes to
     * builder.items show here.
     */
    private Playlist(PlaylistExpander builder) {
        playlistId = builder.playlistId;
        playlistName = builder.playlistName;
        audioFolder = builder.path;
        imageDir = builder.imageDir;
        mediaDir = builder.mediaDir;
        tag = builder.tag;
        timestamp = builder.timestamp;
        refreshMode = builder.refreshMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        items = builder.items;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            shuffle();
        }
    }

    /**
     * The playlist that a FileHandler has loaded.
     */
    public Playlist(FileHandler file, Context context) {
        // Requires load() to have run: file.loaded is only set once the JSON has been parsed.
        this(file.loaded);
        // source records the absolute path of the private file the playlist came from.
        source = context.getFileStreamPath(file.filename).getAbsolutePath();
    }

    /**
     * Can we expand a playlist and save it? Only where the app's private files folder can be
     * written.
     */
    public static boolean isExpandable(Context context) {
        File dir = context.getFilesDir();
        return dir != null && dir.canWrite();
    }

    public static boolean isLoggingEnabled() {
        return false;
    }

    public void shuffle() {
        // Fills 0..size()-1 and then permutes it, so position p plays item shuffleOrder.get(p);
        // for 3 items the order might become [2, 0, 1].
        shuffleOrder = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null rather than throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists are the same when their ids match, two null ids included.
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    private boolean isShuffled() {
        // If the items changed length since the last shuffle(), or no order exists, the order is
        // ignored and play falls back to sequential.
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ended repeats
     * under ONE_TRACK; past the last track the order starts again under ALL_TRACKS or for a user's
     * MANUAL next, and otherwise -1 is returned and the index stays.
     */
    public int next(AdvanceReason reason) {
        if (size() == 0) {
            return -1;
        }
        // Only an automatic advance repeats the track; a MANUAL next under ONE_TRACK moves on as
        // usual.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return currentIndex;
        }
        // Turns the current index into its play position, then steps one. With order [2, 0, 1] and
        // current 0, indexOf gives 1, so the position is 2. With current -1, indexOf returns -1
        // and the position becomes 0.
        int position = (isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) + 1;
        if (position >= size()) {
            // E.g. 3 items, sequential, current 2, COMPLETED with repeat OFF: position 3 is past
            // the end, so -1 comes back and the index stays 2.
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        // Maps the position back to an item; in the shuffled example above, shuffleOrder.get(2)
        // makes item 1 current.
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order, from the first to the last, and returns its
     * index.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        // From the first position, or from -1, the position is negative and wraps to size() - 1,
        // the last in play order.
        int position = (isShuffled() ? shuffleOrder.indexOf(currentIndex) : currentIndex) - 1;
        if (position < 0) {
            position = size() - 1;
        }
        currentIndex = isShuffled() ? shuffleOrder.get(position) : position;
        return currentIndex;
    }

    /**
     * Builds a playlist, expanding its items from the four track arrays, and can be cancelled
     * between items.
     */
    public static class PlaylistExpander {
        public enum State {STARTED, EXPANDING, CANCELLED, DONE}

        /**
         * Volatile so that a cancel() from another thread is seen by the expand loop between
         * items.
         */
        public volatile State state = State.STARTED;
        public String playlistId;
        public String playlistName;
        public String path;
        public String imageDir;
        public String mediaDir;
        public String tag;
        public long timestamp;
        public RefreshMode refreshMode = RefreshMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ArrayList<AudioItem> items;

        /**
         * The context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        /**
         * One item per file; the four arrays must be of one length, or no items are made. The
         * types are AudioItem.Type names.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.EXPANDING;
            // Cleared first, so mismatched array lengths leave items null while state still ends
            // DONE.
            items = null;
            if (files.length == titles.length && files.length == descriptions.length && files.length == types.length) {
                items = new ArrayList<>(files.length);
                // A cancel stops the loop early, leaving the items made so far and state
                // CANCELLED.
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    AudioItem.Builder builder = new AudioItem.Builder();
                    builder.url = files[i];
                    builder.title = titles[i];
                    builder.description = descriptions[i];
                    // valueOf throws IllegalArgumentException for a name that is not an
                    // AudioItem.Type.
                    builder.type = AudioItem.Type.valueOf(types[i]);
                    items.add(builder.build());
                }
            }
            // Set whether or not any items were made.
            timestamp = System.currentTimeMillis();
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
            return this;
        }

        public Playlist build() {
            // Copies the builder's fields as they stand now; under SHUFFLE the new playlist
            // shuffles its items.
            return new Playlist(this);
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Saves a playlist as JSON and loads it back. A missing file is a FileNotFoundException, a
     * damaged one an IOException.
     */
    public static class FileHandler {
        public enum State {LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so another thread may set it to CANCELLED while load() is running.
         */
        public volatile State state;
        public long timestamp;
        private Playlist playlist;
        private PlaylistExpander loaded;
        private String filename;

        public FileHandler() {
        }

        /**
         * Used for saving; the no-argument constructor is for load().
         */
        public FileHandler(Playlist playlist) {
            this.playlist = playlist;
            this.timestamp = playlist.timestamp;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void save(DataOutputStream output) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // Android's JSONObject.put drops the key when the value is null, so null fields
                // are left out of the file and come back as null through optString(key, null) in
                // load().
                json.put("id", playlist.playlistId);
                json.put("name", playlist.playlistName);
                json.put("audioFolder", playlist.audioFolder);
                json.put("imageDir", playlist.imageDir);
                json.put("mediaDir", playlist.mediaDir);
                json.put("tag", playlist.tag);
                json.put("timestamp", playlist.timestamp);
                json.put("refreshMode", playlist.refreshMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray items = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    AudioItem item = playlist.getItem(i);
                    items.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("album", item.album)
                            .put("artist", item.artist).put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                // Raw UTF-8 bytes with no length prefix, so the file holds only the JSON text.
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                // Wrapped so that callers deal with one exception type.
                throw new IOException(e);
            }
        }

        /**
         * The whole of one of the app's private files; FileNotFoundException when it is missing.
         */
        static String readText(Context context, String filename) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput opens a file in the app's private files folder.
            try (InputStream input = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = input.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // Decoded once after all the bytes are in, so a multi-byte character split across two
            // reads stays whole.
            return bytes.toString("UTF-8");
        }

        public void load(Context context, String filename) throws IOException {
            state = State.LOADING;
            this.filename = filename;
            String text = readText(context, filename);
            try {
                JSONObject json = new JSONObject(text);
                // Missing optional keys become null; timestamp, the three modes and items are
                // required, and getLong, getString or getJSONArray throws JSONException when one
                // is absent.
                PlaylistExpander builder = new PlaylistExpander(json.optString("id", null), json.optString("name", null));
                builder.path = json.optString("audioFolder", null);
                builder.imageDir = json.optString("imageDir", null);
                builder.mediaDir = json.optString("mediaDir", null);
                builder.tag = json.optString("tag", null);
                // The timestamp is also kept on the handler itself.
                builder.timestamp = timestamp = json.getLong("timestamp");
                builder.refreshMode = RefreshMode.valueOf(json.getString("refreshMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                builder.items = new ArrayList<>(items.length());
                // A cancel stops reading items and keeps the ones already built.
                for (int i = 0; i < items.length() && state != State.CANCELLED; i++) {
                    JSONObject item = items.getJSONObject(i);
                    AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.url = item.optString("url", null);
                    itemBuilder.title = item.optString("title", null);
                    itemBuilder.description = item.optString("description", null);
                    itemBuilder.album = item.optString("album", null);
                    itemBuilder.artist = item.optString("artist", null);
                    itemBuilder.year = item.optString("year", null);
                    itemBuilder.type = AudioItem.Type.valueOf(item.getString("type"));
                    builder.items.add(itemBuilder.build());
                }
                loaded = builder;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
            // A cancel during load keeps state CANCELLED rather than DONE.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }
    }
}
