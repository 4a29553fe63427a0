/*
 * Tests setting a playlist item as a ringtone, notification or alarm sound from the context menu.
 * The menu group picks the kind (1 ringtone, 2 notification, 3 alarm), and the item id picks the
 * playlist row. setUp mounts external storage and grants write-settings and external-storage
 * permissions, so the cases can check that the asset is copied into the folder for its kind and
 * then becomes the default. The other cases check that a missing write-settings grant, a live
 * stream or a device without a phone radio stops the action before any service starts.
 */
package com.mivorio.dev675887.app760143;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private Host host;
    private Audio276029 activity;

    @Before
    public void start() throws Exception {
        host = new Host();
        host.startServer();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = host.launch().get();
    }

    @After
    public void stop() {
        host.stopServer();
    }

    /**
     * The item id is the playlist row and the group id is the kind, and onContextItemSelected must
     * report the item as handled.
     */
    private void select(int group, int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    // Groups 1, 2, 3 on an asset row: the copy of the asset becomes the default of that kind.
    @Test
    public void setsEachKindOfSound() throws Exception {
        // Each triple is {menu group, RingtoneManager type, playlist row}. For example, {2,
        // TYPE_NOTIFICATION, 1} expects a Notifications folder holding a byte-for-byte copy of
        // track2.wav.
        int[][] cases = {{1, TYPE_RINGTONE, 0}, {2, TYPE_NOTIFICATION, 1}, {3, TYPE_ALARM, 0}};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        for (int i = 0; i < cases.length; i++) {
            int type = cases[i][1];
            // Each default starts unset, so the wait below can tell when the background work has
            // set it.
            assertNull(sound(type));
            select(cases[i][0], cases[i][2]);
            assertTrue(host.pumpUntil(() -> sound(type) != null, 20000));
            String path;
            // The default's URI points at a media-store row whose _data column holds the copied
            // file's path.
            try (Cursor row = host.app.getContentResolver().query(sound(type), new String[] {"_data"}, null, null, null)) {
                assertTrue(row.moveToFirst());
                path = row.getString(0);
            }
            assertEquals(folders[i], new File(path).getParentFile().getName());
            // The asset file number is the row plus one.
            assertArrayEquals(Files.readAllBytes(new File(Host.ASSETS, "track" + (cases[i][2] + 1) + ".wav").toPath()),
                    Files.readAllBytes(new File(path).toPath()));
        }
    }

    // Without the write-settings grant the explanation dialog comes first and nothing is set.
    @Test
    public void asksForWriteSettingsFirst() {
        // MODE_ERRORED on the write-settings op denies the grant even though setUp granted the
        // permission.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        select(1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No service is started, so nothing gets copied or set while the dialog waits.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    // A live stream is refused for any kind; without a phone radio only the ringtone is refused.
    @Test
    public void refusesLiveStreamAndRingtoneWithoutPhone() {
        // Row 3 is the live stream. It is refused with a toast naming the kind asked for, here the
        // notification sound.
        select(2, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // With no phone radio, only the ringtone is refused: the notification from the same asset
        // row is still set, and the ringtone default stays null.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        select(2, 0);
        assertTrue(host.pumpUntil(() -> sound(TYPE_NOTIFICATION) != null, 20000));
        assertNull(sound(TYPE_RINGTONE));
    }
}
