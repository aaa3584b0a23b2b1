/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome as a local broadcast carrying the file name, playlist id or status. Every step records
 * its progress with setStatus, both in a field and in SharedPreferences, so the static
 * is/readStatus helpers can answer without a running service instance. The static currentPlaylist
 * links the requests: a successful LOAD stores it, EXPAND reads it and replaces it with the
 * expanded result, and SAVE writes whatever it holds. CANCEL is caught in onStartCommand on the
 * calling thread, so it can flag the file handler and expander while the worker is still busy.
 */
package com.valdedex.mp3dangdutnellakharisma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Currently this class manages only one playlist at a time.
 *
 *
 * An IntentService subclass for handling asynchronous loading, saving and 
 * expanding of playlists.
 *
 * Helper methods are the {playlist}factory methods:
 * {@link #createLoadIntent(Context, String)}.
 *
 **/
public class Audio580435_PlaylistManager extends IntentService {
    /**
     * Exposes the prefix that the action and broadcast names are built from, so receivers can
     * compose the same strings.
     */
    public static String getPrefsPrefix() {return PREFS_PREFIX;}
    /**
     * Ends with a dot, so appending "action.LOAD" or "broadcast.ERROR" gives a dotted name.
     */
    private static final String PREFS_PREFIX = "com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.";
    /**
     * SharedPreferences file shared by setStatus (writer) and readStatus (reader); the status in
     * it outlives the service instance.
     */
    private static final String PREFS_NAME   = "com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager";
    /**
     * Holds the PlaylistStatus enum name, parsed back with valueOf in readStatus.
     */
    private static final String PREF_STATUS  = "STATUS";

    // IntentService actions handled:
    private static final String ACTION_LOAD
            = PREFS_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND
            = PREFS_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE
            = PREFS_PREFIX + "action.SAVE";
    /**
     * Never processed by onHandleIntent; onStartCommand acts on it before it is queued.
     */
    private static final String ACTION_CANCEL
            = PREFS_PREFIX + "action.CANCEL";

    // String array resources used to expand the loaded playlist.
    public static final String EXTRA_FILES_RES_ID
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.FILES_RES_ID";
    /**
     * The four resource extras are read with a default of 0 in EXPAND, and each must name a string
     * array for getStringArray to return one.
     */
    public static final String EXTRA_TITLES_RES_ID
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * A name in the app's private file storage: SAVE opens it with openFileOutput, and EXPAND uses
     * it only when saving after expanding.
     */
    public static final String EXTRA_FILENAME
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.FILENAME";
    /**
     * Sent with LOADED and EXPANDED results, and with error broadcasts raised during expansion.
     */
    public static final String EXTRA_PLAYLIST_ID
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * A value of 0 or less turns off the age check in loadPlaylist; if the extra is absent,
     * onHandleIntent uses one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // This argument gets set if an expanded playlist
    // is to be saved after expanding (ie without having to
    // send a subsequent request over via SAVE Intent).
    public static final String EXTRA_SAVE_AFTER_EXPANDING
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the enum name of the status at send time, so NOT_LOADED and ERROR receivers can tell
     * why a request failed.
     */
    public static final String EXTRA_STATUS
            = "com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.STATUS";

    // Broadcasts to indicate completion (whether succeeded or not)
    // of one of the ACTIONS_* items handled by PlaylistManager.
    // ACTION_LOAD      -> BROADCAST_PLAYLIST_LOADED / BROADCAST_PLAYLIST_NOT_LOADED
    // ACTION_SAVE      -> BROADCAST_PLAYLIST_SAVED  / BROADCAST_ERROR
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = PREFS_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED
            = PREFS_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = PREFS_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED
            = PREFS_PREFIX + "broadcast.PLAYLIST_SAVED";
    /**
     * Used for load failures (empty name, cancel), expand failures (no playlist, cancel, no
     * result) and save failures; EXTRA_STATUS tells them apart.
     */
    public static final String BROADCAST_ERROR
            = PREFS_PREFIX + "broadcast.ERROR";


    /**
     * Static because an IntentService instance is destroyed once its queue drains, yet a later
     * EXPAND or SAVE, or getCurrentPlaylist, still needs the loaded playlist.
     */
    private static Playlist currentPlaylist;

    // Methods returning Intents for action requests:

    // Syntax is 'create{action}Intent'.
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service; the caller must hand it to startService for the
        // load to run.
        Intent loadIntent
                = new Intent(ACTION_LOAD,
                             null,
                             context,
                             Audio580435_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        // With a max age of 0, loadPlaylist takes the maxAgeInMillisecs <= 0 branch, so a file of
        // any age is accepted.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Methods for returning status info.
     **/
    static Playlist getCurrentPlaylist() {
        // Null until a LOAD succeeds or setCurrentPlaylist is called.
        return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) {
            currentPlaylist = playlist; }

    /**
     * Like the two checks below, this reads the persisted status rather than the instance field,
     * so it works from any component even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Returns UNKNOWN when no status has been written yet; otherwise it returns the last enum name
     * stored by setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences mySharedPrefs
               = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (mySharedPrefs != null) {
            if (mySharedPrefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                             mySharedPrefs.getString(PREF_STATUS,
                                                     PlaylistStatus.UNKNOWN.name())); } }
        return status;
    }


    /**
     * Local broadcasts reach only receivers registered in this app's process.
     */
    private LocalBroadcastManager broadcaster; // Simplifies comm within this app

    // reads and writes the playlist file
    private volatile Playlist.FileHandler playlistFile;

    // builds the full playlist from the string array resources
    private volatile Playlist.PlaylistExpander playlistExpander;

    // Current status of managed playlist:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Whether a CANCEL request was received.
    private volatile boolean cancelled;

    /**
     * The name is given to the worker thread that runs onHandleIntent.
     */
    public Audio580435_PlaylistManager() { super("Audio580435_PlaylistManager"); }

    /**
     * A null playlist or a null or empty name fails at once with ERROR_SAVING; otherwise the
     * playlist is written through a FileHandler, and SAVED or ERROR_SAVING is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

        } else {
            setStatus(PlaylistStatus.SAVING);
            DataOutputStream output = null;
            playlistFile = new Playlist.FileHandler (playlist);
            if (this.playlistFile == null) {
                return; }
            try {
                // The SAVING state lets onStartCommand and onDestroy see that a write is in
                // progress.
                playlistFile.state = Playlist.FileHandler.State.SAVING;

                try {
                    output = new DataOutputStream(
                            new BufferedOutputStream(openFileOutput(filename,
                                                                    Context.MODE_PRIVATE)));
                    playlistFile.save(output);
                    playlistFile.state = Playlist.FileHandler.State.DONE;

                } catch (IOException e) {
                    playlistFile.state = Playlist.FileHandler.State.FAILED;
                    // Rethrown so the outer catch reports ERROR_SAVING instead of falling through
                    // to the SAVED broadcast.
                    throw e;
                } finally {
                    // The nested finally closes the stream even when flush throws; an IOException
                    // from flush or close also reaches the outer catch.
                    if (output != null) {
                        try {
                            output.flush();
                        } finally {
                            output.close();
                        }
                    }
                }
                // Reached only when save, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent); // returns true/false depending on if any broadcast receivers exist
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Returns null for a missing file, a read error, a cancelled or failed load, or a stale file;
     * on each of these paths the status left behind explains the result to the caller.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.FileHandler();
        if (this.playlistFile == null) {
            return playlist; }
        try {
            // Taken before reading, so the age is measured from the moment the request started.
            long timeNow = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // On cancel or FAILED the playlist stays null and the status is not changed here, so
            // it remains LOADING.
            if (!playlistFile.isCancelled()
                    && playlistFile.state != Playlist.FileHandler.State.FAILED) {

                // Example: a timestamp of 1,000 read at 5,000 gives an age of 4,000, well under
                // the one-day default of 86,400,000. A timestamp in the future gives a negative
                // age, which counts as stale unless the check is off.
                long loadedAge = timeNow - playlistFile.timestamp;
                if (maxAgeInMillisecs <= 0
                    || (loadedAge >= 0 && loadedAge <= maxAgeInMillisecs)) {
                    playlist = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is given the playlist before onHandleIntent stores it in
                    // currentPlaylist.
                    AudioService.onPlaylistLoaded(playlist);

                } else {
                    // A stale file yields null, so onHandleIntent sends NOT_LOADED with status
                    // STALE.
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }

        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Updates the field first, because broadcastError and the NOT_LOADED broadcast read it. commit
     * writes synchronously, so readStatus on another thread sees the new value as soon as this
     * returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit(); } } // no need to use '.apply()' on separate thread, this is already a separate thread...
    }

    /**
     * Reads the status field, so callers set the failure status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS,
                        status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME,
                            filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID,
                            playlistId);
        }
        broadcaster.sendBroadcast(intent); // returns true/false depending on if any broadcast receivers exist
    }
    // service lifecycle methods:

    @Override
    public void onCreate() {
        super.onCreate();

        // Every send path runs in onHandleIntent, which runs after onCreate, so broadcaster is set
        // by the time any broadcast is sent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an in-progress load as cancelled, but not while the service status is SAVING. An
     * expander that is still STARTED or EXPANDING is cancelled.
     */
    @Override
    public void onDestroy() {
        // set states to CANCELLED
        if (this.status != PlaylistStatus.SAVING
                && playlistFile != null
                && (playlistFile.state == Playlist.FileHandler.State.LOADING
                    || playlistFile.state == Playlist.FileHandler.State.SAVING)) {

            playlistFile.state = Playlist.FileHandler.State.CANCELLED; }
        if (playlistExpander != null
                && (playlistExpander.state == Playlist.PlaylistExpander.State.STARTED
                    || playlistExpander.state == Playlist.PlaylistExpander.State.EXPANDING)) {

            playlistExpander.cancel(); }
        super.onDestroy();
    }

    // handler of load/expand/save/cancel requests
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on one worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0 for the max age, so this one-day default applies
                // only to intents built some other way.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // if EXTRA_MAX_AGE_MILLISECS was not defined,
                // consider default max to be 1 day.
                Playlist newPlaylist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even if a playlist was read.
                    if (cancelled || (this.playlistFile != null && this.playlistFile.isCancelled())
                                  || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or
                        // LOADING when the handler failed without an exception.
                        broadcast.putExtra(EXTRA_STATUS,
                                         status.name());
                        broadcast.putExtra(EXTRA_FILENAME,
                                         filename);
                        broadcaster.sendBroadcast(broadcast);
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success; a failed load keeps the
                        // previous playlist.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME,
                                         filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                         newPlaylist.playlistId);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a local snapshot of the static, which is replaced only at the end.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = loadedPlaylist.playlistId;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving needs both the flag and a non-empty name. A missing (null) name still
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    final boolean save =
                            (!"".equals(filename)
                             && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    Playlist expandedPlaylist = null;
                    // Set by an earlier CANCEL handled in onStartCommand; the flag stays set for
                    // the life of this service instance.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.playlistId);
                    } else if (loadedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander
                                    = new Playlist.PlaylistExpander (loadedPlaylist.playlistId,
                                                              loadedPlaylist.playlistName);
                            if (playlistExpander != null) {
                                // Copies the loaded playlist's folders and tag so the expanded
                                // playlist keeps the same locations.
                                playlistExpander.path = loadedPlaylist.audioFolder;
                                playlistExpander.imageDir = loadedPlaylist.imageDir;
                                playlistExpander.mediaDir = loadedPlaylist.mediaDir;
                                playlistExpander.tag      = loadedPlaylist.tag;
                                expandedPlaylist =
                                        playlistExpander.expand(
                                                res.getStringArray(filesResId),
                                                res.getStringArray(titlesResId),
                                                res.getStringArray(descriptionsResId),
                                                res.getStringArray(trackTypesResId))
                                                         .build();
                            }
                        }
                    }
                    // The expander's cancel state is checked before a null result, so a cancelled
                    // expansion reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (playlistExpander != null
                            && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        // Order: status EXPANDED, then AudioService, then the broadcast, then the
                        // optional save, which moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED); // done
                        // AudioService is told about the expanded playlist, so a PLAY waiting
                        // for it gets the expanded track list.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Later SAVE requests now write the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                             expandedPlaylist.playlistId);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Reports SAVING as soon as the request is handled; savePlaylist sets it again
                // unless its arguments are rejected.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL reaches the volatile fields
     * while the worker is still busy. stopSelf asks the service to stop, which leads to onDestroy;
     * the CANCEL intent is still passed to super and is ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every time may come in with a CANCEL instruction
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true;
            if (playlistFile != null)   playlistFile.state = Playlist.FileHandler.State.CANCELLED;
            if (playlistExpander != null)  playlistExpander.cancel();
            stopSelf();
        }
        // the following automatically calls onHandleIntent():
        return super.onStartCommand(intent, flags, startId);
    }

}
