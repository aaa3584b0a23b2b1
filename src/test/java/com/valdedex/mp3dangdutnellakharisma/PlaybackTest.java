/*
 * Drives AudioService from the player screen through row taps, buttons, options, context items and
 * raw started intents, with Host making every media source four seconds long. play(millis) moves
 * the paused main looper's clock forward and then settles, so timer updates and track ends happen
 * on demand; each 4100 ms step passes one track's end. The asset playlist's rows are, in order,
 * Steady Tone, Rising Tone and Spoken Sample, as the asserted titles show.
 */
package com.valdedex.mp3dangdutnellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Playback through AudioService, each track playing for four seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    final Host host;
    Audio580435 activity;
    AudioService service;

    /**
     * Host is built before anything launches, so singletons are reset and services wired afresh
     * for each test.
     */
    public PlaybackTest() throws Exception {
        host = new Host(4000);
        service = host.service(AudioService.class);
    }

    void launch(Intent intent) {
        activity = host.start(Audio580435.class, intent).get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    void tapRow(int row) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performClick();
        host.settle();
    }

    void play(long millis) {
        // Runs delayed main-thread work that falls due within millis, then settles what it
        // started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.settle();
    }

    void context(int group, int row) {
        // The item's group picks the action and its id the row it acts on.
        activity.onContextItemSelected(new MenuBuilder(activity).add(group, row, 0, ""));
        host.settle();
    }

    void option(int id) {
        // A bare item with group 0 and the given id, as the options menu would pass.
        activity.onOptionsItemSelected(new MenuBuilder(activity).add(0, id, 0, ""));
        host.settle();
    }

    @Test
    public void tappingARowPlaysItAndTheTimesCountUp() {
        launch(new Intent());
        // A 4000 ms track gives a total of 0:04 and a seek bar max of 4000; after 2100 ms the
        // elapsed time shows 0:02.
        tapRow(0);
        assertTrue(service.isPlaying());
        assertEquals("Steady Tone", text(R.id.track_title));
        assertEquals(4000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:04", text(R.id.time_total));
        play(2100);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResets() {
        launch(new Intent());
        tapRow(1);
        play(1100);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(visible(R.id.play) && !visible(R.id.pause));
        // 600 ms after pausing, the elapsed time is asserted invisible, which is its blink while
        // paused.
        play(600);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(visible(R.id.pause) && !visible(R.id.play));
        assertTrue(visible(R.id.time_current));
        assertEquals("Rising Tone", text(R.id.track_title));
        // Stop puts the elapsed text back to 0:00 and the bar to 0.
        option(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void nextAndPreviousChangeTheTrackAndDraggingTheBarSeeks() {
        launch(new Intent());
        tapRow(0);
        click(R.id.next);
        assertEquals("Rising Tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        click(R.id.prev);
        assertEquals("Steady Tone", text(R.id.track_title));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Called as a drag would call it, with fromUser true; 3000 ms then shows as 0:03.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
        host.settle();
        assertEquals(3000, service.getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));
    }

    @Test
    public void aTracksEndAdvancesAsTheRepeatAndShuffleModesSay() {
        launch(new Intent());
        tapRow(1);
        // With repeat off, Rising Tone's end moves on to Spoken Sample, and the last row's end
        // stops playback.
        play(4100);
        assertEquals("Spoken Sample", text(R.id.track_title));
        play(4100);
        assertTrue(service.isStopped());

        // One click sets repeat one track, so row 2 plays again; the second click sets repeat all,
        // so the last row's end wraps to row 0.
        click(R.id.indicator_repeat);
        tapRow(2);
        play(4100);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        click(R.id.indicator_repeat);
        play(4100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertEquals("Steady Tone", text(R.id.track_title));

        // With shuffle on, play follows shuffleOrder: starting at its first entry, a track's end
        // moves to its second.
        click(R.id.indicator_shuffle);
        java.util.List<Integer> order = service.getPlaylist().shuffleOrder;
        tapRow(order.get(0));
        play(4100);
        assertEquals(order.get(1).intValue(), service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void contextMenuPlaysPausesStopsAndRewindsOnlyThePlayingTrack() {
        launch(new Intent());
        context(14, 2);
        assertEquals("Spoken Sample", text(R.id.track_title));
        // Items aimed at row 1 while row 2 plays leave playback alone; the same groups on the
        // playing row rewind, pause and stop it.
        context(16, 1);
        context(17, 1);
        assertTrue(service.isPlaying());
        play(2100);
        context(18, 2);
        assertTrue(service.getCurrentPosition() < 100);
        context(16, 2);
        assertTrue(service.isPaused());
        context(15, 0);
        assertEquals("Steady Tone", text(R.id.track_title));
        context(17, 0);
        assertTrue(service.isStopped());
    }

    void launchWithRemoteAndMissingTracks() throws Exception {
        // Replaces the playlist with an asset, a remote URL and an asset name the screen cannot
        // open.
        PlaylistManagerTest.save(host.app, 0, new String[]{"track_1.mp3", "http://127.0.0.1:9/remote.mp3", "missing.mp3"},
                new String[]{"Steady Tone", "Remote Song", "Missing"}, new String[]{"ASSET", "FILE", "ASSET"});
        launch(new Intent());
    }

    String share() {
        option(R.id.share);
        // The share option starts an activity whose EXTRA_TEXT carries the message.
        return shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void shareNamesThePlayingTrackWithTheUrlOfARemoteOne() throws Exception {
        launchWithRemoteAndMissingTracks();
        tapRow(0);
        // A local track shares only its title, while a remote one adds its URL.
        assertEquals("Listening to Steady Tone", share());
        tapRow(1);
        assertTrue(service.isStreaming());
        assertEquals("Listening to Remote Song http://127.0.0.1:9/remote.mp3", share());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsItsError() throws Exception {
        launchWithRemoteAndMissingTracks();
        tapRow(2);
        // The failure replaces the title text and leaves the service stopped.
        assertEquals("Unable to play Missing", text(R.id.track_title));
        assertTrue(service.isStopped());
    }

    @Test
    public void anAutoPlayTrackInTheLaunchIntentPlaysOnceReady() {
        // AutoPlayTrack 1 makes the second row play once the screen and service are ready.
        launch(new Intent().putExtra("AutoPlayTrack", 1));
        assertTrue(service.isPlaying());
        assertEquals("Rising Tone", text(R.id.track_title));
    }

    @Test
    public void aPlayForAPlaylistTheServiceDoesNotHoldWaitsForItsLoadOrExpansion() throws Exception {
        // Saves a two-track playlist the service does not yet hold.
        PlaylistManagerTest.save(host.app, 0, new String[]{"track_1.mp3", "track_2.mp3"},
                new String[]{"Steady Tone", "Rising Tone"}, new String[]{"ASSET", "ASSET"});
        String extra = "com.valdedex.mp3dangdutnellakharisma.extra.";
        // The play intent carries a PendingIntent for the manager's load; when it is fired, Host
        // delivers it as a start, and index 1 plays after the load.
        Intent load = Audio580435_PlaylistManager.createLoadIntent(host.app, PlaylistManagerTest.FILE);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 1)
                .putExtra(extra + "PLAYLIST_ID", Audio580435.class.getName())
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals("Rising Tone", service.getNowPlayingText());

        // One that waits for a playlist the manager expands plays from the expanded list.
        service.setPlaylist(null);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(extra + "TRACK_INDEX", 2).putExtra(extra + "PLAYLIST_ID", Audio580435.class.getName()));
        Playlist.PlaylistExpander unexpanded = new Playlist.PlaylistExpander(Audio580435.class.getName(), null);
        unexpanded.path = "Audio580435/playlist_1019987_612866_580435";
        Audio580435_PlaylistManager.setCurrentPlaylist(unexpanded.build());
        // EXPAND receives the resource arrays of files, titles, descriptions and track types to
        // build the list from.
        host.app.startService(new Intent(PlaylistManagerTest.PREFIX + "action.EXPAND", null, host.app, Audio580435_PlaylistManager.class)
                .putExtra(Audio580435_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio580435_track_files)
                .putExtra(Audio580435_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio580435_track_titles)
                .putExtra(Audio580435_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio580435_track_descriptions)
                .putExtra(Audio580435_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio580435_track_types));
        host.settle();
        assertEquals("Spoken Sample", service.getNowPlayingText());
    }
}
