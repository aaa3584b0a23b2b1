/*
 * Launches the player screen as a launcher would, through Host.launch, and checks its list,
 * control tints, stored modes, long-press menu, sharing and row selection without starting
 * playback. Tints are read from each ImageView's PorterDuffColorFilter and compared with ACCENT
 * for on and OFF for off. Shuffle and repeat are read back from the screen's shared preferences
 * under PLAYLIST_MODE and REPEAT_MODE.
 */
package com.valdedex.mp3dangdutnellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen's jobs without playback, through the app as the launcher starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Expected tint colours for an indicator that is on (ACCENT) and off (OFF).
     */
    static final int ACCENT = 0xFFD84315;
    static final int OFF = 0xFF9E9E9E;

    final Host host;
    ActivityController<? extends android.app.Activity> controller;
    Audio580435 activity;

    public PlayerScreenTest() throws Exception {
        host = new Host(4000);
    }

    void launch() throws Exception {
        controller = host.launch();
        activity = (Audio580435) controller.get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int tint(int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    String mode(String key) {
        // Reading the stored value shows that the mode was saved, not only shown on screen.
        return activity.getSharedPreferences("com.valdedex.mp3dangdutnellakharisma.AudioActivity", Context.MODE_PRIVATE)
                .getString(key, null);
    }

    Menu optionsMenu() {
        // The shadow gives the menu the activity created; onPrepareOptionsMenu runs again so the
        // check states are current.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    void select(int id) {
        activity.onOptionsItemSelected(optionsMenu().findItem(id));
        host.settle();
    }

    RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    /** Long-presses a row and returns the context menu dialog it opens. */
    AlertDialog longPress(int row) {
        // The long press opens the context menu as an AlertDialog; settle lets it appear before it
        // is fetched.
        list().getChildAt(row).performLongClick();
        host.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static List<String> titles(AlertDialog menu) {
        List<String> titles = new ArrayList<>();
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Each adapter item is a MenuItem, so its title is the visible label.
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    String sharedText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        // Fails unless the next started activity is an ACTION_SEND.
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    int highlightedRow() {
        // Measure and layout make the RecyclerView bind its rows; the highlighted row is the first
        // whose ColorDrawable colour is nonzero, or -1 if none is.
        list().measure(0, 0);
        list().layout(0, 0, 320, 400);
        for (int i = 0; i < list().getChildCount(); i++) {
            if (list().getChildAt(i).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) list().getChildAt(i).getBackground()).getColor() != 0) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void opensFromTheLauncherWithItsTracksAndIdleControls() throws Exception {
        launch();
        assertEquals("Songs", activity.getTitle().toString());
        // The launcher's list holds three rows.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Rising Tone", ((TextView) list().getChildAt(1).findViewById(R.id.title)).getText().toString());
        assertEquals("No track selected", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        // While idle, play is tinted on and both indicators off.
        assertEquals(ACCENT, tint(R.id.play));
        assertEquals(OFF, tint(R.id.indicator_shuffle));
        assertEquals(OFF, tint(R.id.indicator_repeat));
    }

    @Test
    public void shuffleAndRepeatAreToggledStoredAndReadBackOnTheNextStart() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(ACCENT, tint(R.id.indicator_shuffle));
        assertEquals("SHUFFLE", mode("PLAYLIST_MODE"));
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", mode("PLAYLIST_MODE"));
        assertEquals(OFF, tint(R.id.indicator_shuffle));

        // Each repeat click moves one step, through one track, all tracks, then off; both on steps
        // tint the indicator.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        String[] modes = {"ONE_TRACK", "ALL_TRACKS", "OFF"};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], mode("REPEAT_MODE"));
            assertEquals(i < 2 ? ACCENT : OFF, tint(R.id.indicator_repeat));
        }
        // Set through the menu before the restart, so the next launch must read repeat all and
        // shuffle on from storage.
        select(R.id.repeat_mode_all);
        select(R.id.shuffle_mode_on);

        controller.pause().stop().destroy();
        launch();
        assertEquals(ACCENT, tint(R.id.indicator_repeat));
        assertEquals(ACCENT, tint(R.id.indicator_shuffle));
        assertTrue(optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void aLongPressOpensTheTrackMenuAndShareDescribesTheTrack() throws Exception {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone type the ringtone item is absent; a GSM phone adds Set as ringtone.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        launch();
        AlertDialog menu = longPress(0);
        assertEquals(Arrays.asList("Track information", "Set as notification sound", "Set as alarm sound", "Share"),
                titles(menu));
        menu.dismiss();
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        menu = longPress(1);
        assertEquals(Arrays.asList("Track information", "Set as ringtone", "Set as notification sound",
                "Set as alarm sound", "Share"), titles(menu));
        // Position 4 on the five-item menu is Share.
        menu.getListView().performItemClick(null, 4, 4);
        assertEquals("Listening to Rising Tone", sharedText());

        // With no track selected, sharing names Music Player; once next selects row 0, it names
        // that row's track.
        select(R.id.share);
        assertEquals("Listening to Music Player", sharedText());
        click(R.id.next);
        select(R.id.share);
        assertEquals("Listening to Steady Tone", sharedText());
    }

    @Test
    public void prevAndNextMoveTheSelectedRowWithoutPlaying() throws Exception {
        launch();
        assertEquals(-1, highlightedRow());
        // From no selection, next goes to 0 then 1, prev goes back to 0, and prev again wraps to
        // the last row, 2.
        int[] expected = {0, 1, 0, 2};
        int[] buttons = {R.id.next, R.id.next, R.id.prev, R.id.prev};
        for (int i = 0; i < 4; i++) {
            click(buttons[i]);
            assertEquals(expected[i], highlightedRow());
        }
        // Moving the selection never starts playback.
        assertTrue(host.service(AudioService.class).isStopped());
        select(R.id.goto_current_track);
        // With nothing playing, going to the current track only shows a toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }
}
