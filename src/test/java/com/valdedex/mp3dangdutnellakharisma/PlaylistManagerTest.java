/*
 * Drives the playlist manager service through the real activity and through direct intents. It
 * checks the broadcasts the service sends, the rows the screen shows, the saved file and the
 * stored status. JUnit makes a fresh instance per test, so the constructor builds a new Host and
 * registers a receiver that turns every manager broadcast into a short string in broadcasts.
 * Helpers write a playlist file of a chosen age before launch, read back the visible row titles,
 * and send manager actions straight to the service. Tests clear broadcasts before the step they
 * check, so index 0 is that step's first broadcast.
 */
package com.valdedex.mp3dangdutnellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The dynamic playlist: loaded, expanded, saved and refreshed through the playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcast and action names are both built on this prefix, and the receiver strips it again
     * when recording.
     */
    static final String PREFIX = "com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager.";
    static final String FILE = "Audio580435_playlist.json";
    /**
     * One day in milliseconds, the age limit the tests place saved playlists on either side of.
     */
    static final long DAY = 86400000L;

    final Host host;
    /**
     * Filled by the receiver's callback with entries such as "PLAYLIST_NOT_LOADED NOT_FOUND", or
     * just "PLAYLIST_SAVED" when the broadcast has no status extra.
     */
    final List<String> broadcasts = new ArrayList<>();

    public PlaylistManagerTest() throws Exception {
        host = new Host(4000);
        IntentFilter filter = new IntentFilter();
        // Every category an intent carries must be in the filter, so without this a broadcast sent
        // with the default category would not reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.STATUS");
                // Cuts the prefix plus the ten characters of "broadcast.", so an action ending in
                // "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND is stored as
                // "PLAYLIST_NOT_LOADED NOT_FOUND".
                broadcasts.add(intent.getAction().substring(PREFIX.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Saves a playlist of one track with the given title and age. */
    void savePlaylist(String title, long ageMillis) throws Exception {
        save(host.app, ageMillis, new String[]{"track_1.mp3"}, new String[]{title}, new String[]{"ASSET"});
    }

    /** Saves the screen's playlist with the given items, as the manager would. */
    static void save(Context context, long ageMillis, String[] files, String[] titles, String[] types) throws Exception {
        // The description array is all nulls and the playlist has no name; only the parallel
        // arrays of files, titles and types carry content, one entry per track.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(Audio580435.class.getName(), null)
                .expand(files, titles, new String[files.length], types);
        builder.path = "Audio580435/playlist_1019987_612866_580435";
        // Dating the playlist ageMillis back from now lets a test make it fresh or stale, or, with
        // a negative age, set in the future.
        builder.timestamp = System.currentTimeMillis() - ageMillis;
        // Overwrites the same file the manager reads on launch, in the app's files directory.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE)))) {
            new Playlist.FileHandler(builder.build()).save(out);
        }
    }

    /**
     * Reads only the children the RecyclerView has laid out, so the result is the visible row
     * titles in screen order, not every adapter item.
     */
    static List<String> rows(Audio580435 activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return rows;
    }

    PlaylistStatus status() {
        return Audio580435_PlaylistManager.readStatus(host.app);
    }

    Audio580435 launch() throws Exception {
        return (Audio580435) host.launch().get();
    }

    void send(String action, String filename) {
        // An explicit intent naming the service class; the action string alone picks the work, and
        // the filename extra is passed unchanged, including null or empty.
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio580435_PlaylistManager.class);
        intent.putExtra("com.valdedex.mp3dangdutnellakharisma.PlaylistManager.extra.FILENAME", filename);
        host.app.startService(intent);
    }

    @Test
    public void theFirstStartExpandsTheArraysAndSavesThePlaylist() throws Exception {
        Audio580435 activity = launch();
        // With no saved file, the first launch reports NOT_FOUND, then builds the playlist from
        // the built-in arrays and writes it, in exactly this order.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 3));
        assertEquals(Arrays.asList("Steady Tone", "Rising Tone", "Spoken Sample"), rows(activity));
        Playlist.FileHandler saved = new Playlist.FileHandler();
        saved.load(host.app, FILE);
        // Reading the written file back must give the same three tracks the screen lists.
        assertEquals(3, new Playlist(saved, host.app).size());
        assertEquals(PlaylistStatus.SAVED, status());
    }

    @Test
    public void aPlaylistSavedWithinADayIsLoadedAndAnOlderFutureOrDamagedOneExpandedAgain() throws Exception {
        // One hour old, inside the one-day limit, so the saved one-track list is loaded instead of
        // the built-in three.
        savePlaylist("Saved Track", DAY / 24);
        Audio580435 activity = launch();
        assertEquals("PLAYLIST_LOADED", broadcasts.get(0));
        assertEquals(Arrays.asList("Saved Track"), rows(activity));

        // A playlist two days old and one dated a day in the future are both reported STALE and
        // replaced by the three expanded tracks.
        for (long age : new long[]{2 * DAY, -DAY}) {
            savePlaylist("Saved Track", age);
            broadcasts.clear();
            activity = launch();
            assertEquals("PLAYLIST_NOT_LOADED STALE", broadcasts.get(0));
            assertEquals(3, rows(activity).size());
        }
        // Truncates the file to zero bytes, which must be reported as a load error and again fall
        // back to expanding.
        new FileOutputStream(new File(host.app.getFilesDir(), FILE)).close();
        broadcasts.clear();
        activity = launch();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", broadcasts.get(0));
        assertEquals(3, rows(activity).size());
    }

    @Test
    public void refreshShowsItsSpinnerUntilTheExpandedListIsSaved() throws Exception {
        savePlaylist("Saved Track", DAY / 24);
        Audio580435 activity = launch();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        broadcasts.clear();
        // The spinner is the refresh item's action view: it must be present while the refresh
        // works and gone once the expanded list is saved.
        activity.onOptionsItemSelected(refresh);
        assertNotNull(refresh.getActionView());
        host.settle();
        assertNull(refresh.getActionView());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.subList(0, 2));
        assertEquals(3, rows(activity).size());
        assertTrue(new File(host.app.getFilesDir(), FILE).length() > 0);
    }

    @Test
    public void cancelsAndEmptyFileNamesEndInTheirErrors() throws Exception {
        // The single CANCEL sent ahead of LOAD is expected to cancel both this load and the later
        // EXPAND, so the service is destroyed and created again below before the next checks.
        send("CANCEL", null);
        send("LOAD", FILE);
        host.settle();
        // Gives the service a one-track current playlist before EXPAND is sent.
        Audio580435_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist(1, Playlist.RepeatMode.OFF));
        send("EXPAND", FILE);
        host.settle();
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), broadcasts.subList(0, 2));

        host.service(Audio580435_PlaylistManager.class).onDestroy();
        host.service(Audio580435_PlaylistManager.class).onCreate();
        broadcasts.clear();
        // Empty file names must fail both loading and saving, and broadcasts must then hold only
        // these two errors.
        send("LOAD", "");
        send("SAVE", "");
        host.settle();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), broadcasts);
    }

    @Test
    public void aRestartExpandsAgainAfterExpandingAndReloadsAfterSaving() throws Exception {
        ActivityController<?> controller = host.launch();
        // Stores EXPANDED as the persisted status, as if the last run ended after expanding but
        // before saving; the restart must then expand again.
        host.app.getSharedPreferences("com.valdedex.mp3dangdutnellakharisma.Audio580435.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDED").commit();
        broadcasts.clear();
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertTrue(broadcasts.contains("PLAYLIST_EXPANDED"));

        // Stopping the screen is expected to leave the status at SAVED, so the next restart loads
        // the file and then saves once more.
        controller.pause().stop();
        host.settle();
        assertEquals(PlaylistStatus.SAVED, status());
        broadcasts.clear();
        controller.restart().start().resume();
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), broadcasts);
    }
}
