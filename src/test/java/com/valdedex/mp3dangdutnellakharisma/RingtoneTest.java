/*
 * Sets a playlist track as the default ringtone, notification or alarm sound through the screen's
 * context menu. It checks the media store row, the default sound URI and each refusal. Setup
 * mounts external storage, reports a GSM phone and saves a fresh playlist of one asset track and
 * one stream, so the activity shows those two rows. Tests switch the write-settings app op and the
 * storage permission to steer the activity down the allowed, asked-for or refused paths. Context
 * menu groups 1, 2 and 3 pick ringtone, notification and alarm, and the item id picks the row.
 */
package com.valdedex.mp3dangdutnellakharisma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

/**
 * Setting a track as the ringtone, notification or alarm sound.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    Host host;
    Audio580435 activity;

    @Before
    public void setUp() throws Exception {
        host = new Host(4000);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Gives the device a phone radio; the refusal test later removes it to block ringtones.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Age 0 keeps the saved list fresh, so it is loaded; the stream address is only used to
        // check that streams are refused.
        PlaylistManagerTest.save(host.app, 0, new String[]{"track_1.mp3", "http://127.0.0.1:9/live"},
                new String[]{"Steady Tone", "Radio"}, new String[]{"ASSET", "STREAM"});
        activity = host.start(Audio580435.class, new Intent()).get();
    }

    /**
     * Sets this app's write-settings app op to allowed or to error, which is how the tests grant
     * or withhold permission to change system settings.
     */
    void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    void context(int group, int row) {
        // Builds a bare menu item whose group id picks the sound type and whose item id picks the
        // playlist row, then hands it to the activity as a context menu choice.
        activity.onContextItemSelected(new MenuBuilder(activity).add(group, row, 0, ""));
        host.settle();
    }

    @Test
    public void eachTypeBecomesTheDefaultAndPointsAtTheCopiedFile() throws Exception {
        canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            // Group i + 1 with row 0 sets the asset track as sound type i.
            context(i + 1, 0);
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            // The default URI must lead to a media store row for the copy, so the row and the file
            // content are both read through it.
            try (Cursor row = host.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.RELATIVE_PATH,
                    MediaStore.MediaColumns.DISPLAY_NAME, flags[i]}, null, null, null);
                 InputStream copy = host.app.getContentResolver().openInputStream(sound)) {
                assertTrue(row.moveToFirst());
                // The relative path must begin in the folder that matches the type, such as the
                // ringtones folder for a ringtone.
                assertTrue(row.getString(0).startsWith(folders[i]));
                assertEquals("track_1.mp3", row.getString(1));
                assertEquals(1, row.getInt(2));
                // The whole track is expected to be copied: 16300 bytes.
                assertEquals(16300, copy.readAllBytes().length);
            }
        }
    }

    @Test
    public void theSettingsScreenIsAskedForAndADeclinedStoragePermissionSetsNothing() {
        // Without write-settings access, choosing the notification sound shows a dialog whose
        // positive button opens the system screen for that access.
        canWrite(false);
        context(2, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        canWrite(true);
        // Coming back from settings with access granted leads to a storage permission request with
        // request code 2.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        // Denying storage must leave no notification sound set.
        activity.onRequestPermissionsResult(2, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // After a second return from settings, the last recorded request must still equal the
        // earlier one.
        assertEquals(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void aStreamARingtoneWithoutAPhoneRadioAndMissingStorageAreRefused() {
        canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 1 is the stream, and group 3 asks for it as alarm sound.
        context(3, 1);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Once the phone type is NONE, a ringtone is refused even though every permission is
        // granted.
        context(1, 0);
        assertEquals("This device has no phone radio for a ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, the notification request is refused and no default notification
        // sound is set.
        context(2, 0);
        assertEquals("Unable to set the notification sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }
}
