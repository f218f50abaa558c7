/*
 * Sets a track as ringtone, notification or alarm sound from its context menu and checks the
 * system setting, MediaStore row and broadcasts. open() mounts external storage and starts with
 * write-settings access denied. The first choice must therefore pass the explanation dialog, the
 * system settings screen and the storage permission request. setSound() walks that whole path and
 * grants each step. assertSound() follows the setting's URI to its MediaStore row, and soundsSet()
 * counts RINGTONE_SET broadcasts.
 */
package com.garvevo.chtrasschilat;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetSoundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio154567 screen;

    @Before
    public void open() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        Host.bindServices();
        screen = Robolectric.buildActivity(Audio154567.class).setup().get();
        Host.run();
    }

    /** What the person decides on the system's "modify system settings" screen. */
    private void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Long-presses the row and picks the item with that label from its context menu. */
    private void choose(int row, int label) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Laying out at 480 by 2000 gives the list room for the rows used here, so each has a view
        // holder to long-press.
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        int i = 0;
        // Menu items are matched by label text, so their position in the menu does not matter.
        while (!menu.getListView().getItemAtPosition(i).toString().equals(app.getString(label))) {
            i++;
        }
        shadowOf(menu).clickOnItem(i);
    }

    private void answerWriteSettingsDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Host.idle();
    }

    /** Chooses the item, accepts the write-settings dialog and grants both requests. */
    private void setSound(int row, int label, int requestCode) {
        choose(row, label);
        answerWriteSettingsDialog(DialogInterface.BUTTON_POSITIVE);
        IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The app op is allowed before RESULT_OK is delivered, as after the person's choice on
        // that screen.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // In these tests, request code 1 belongs to the ringtone choice and 2 to the notification
        // sound.
        assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(requestCode, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        Host.run();
    }

    /** The default sound setting points at a MediaStore row flagged for it, whose file is the track's copy in the folder. */
    private void assertSound(String setting, String flag, String folder, String name) {
        try (Cursor row = app.getContentResolver().query(Uri.parse(Settings.System.getString(app.getContentResolver(), setting)), new String[] {"_data", flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            assertEquals(folder, file.getParentFile().getName());
            // The file must be named after the track, such as tone_a, and exceed 10000 bytes, and
            // the row's flag column must be 1.
            assertTrue(file.getName().startsWith(name) && file.length() > 10000);
            assertEquals(1, row.getInt(1));
        }
    }

    private long soundsSet() {
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> i.getAction().equals("com.garvevo.chtrasschilat.SetRingtoneService.RINGTONE_SET")).count();
    }

    @Test
    public void ringtoneFromFirstAssetTrack() {
        setSound(0, R.string.audio_context_menu_ringtone, 1);
        assertSound(Settings.System.RINGTONE, "is_ringtone", "Ringtones", "tone_a");
        assertEquals(1, soundsSet());
    }

    @Test
    public void notificationAndAlarmFromSecondAssetTrack() {
        setSound(1, R.string.audio_context_menu_notification_sound, 2);
        // Both grants are already in place, so the alarm choice needs no dialog and completes
        // after Host.run.
        choose(1, R.string.audio_context_menu_alarm_sound);
        Host.run();
        assertSound(Settings.System.NOTIFICATION_SOUND, "is_notification", "Notifications", "tone_b");
        assertSound(Settings.System.ALARM_ALERT, "is_alarm", "Alarms", "tone_b");
        assertEquals(2, soundsSet());
    }

    @Test
    public void declinedDialogSetsNothingAndLiveStreamIsRefused() {
        choose(0, R.string.audio_context_menu_ringtone);
        answerWriteSettingsDialog(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(screen).getNextStartedActivityForResult());
        // Declining leaves no settings screen launched and resets both pending fields to -1.
        assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingRequestCode"));
        assertEquals(-1, (int) ReflectionHelpers.getField(screen, "pendingPosition"));

        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 3 is the live stream: even with every grant in place it is refused with a toast, and
        // no ringtone setting or broadcast appears.
        choose(3, R.string.audio_context_menu_ringtone);
        Host.run();
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        assertEquals(0, soundsSet());
    }
}
