/*
 * Robolectric tests for setting a playlist track as the ringtone, notification or alarm sound from
 * a row's context menu. host.pick(row, n) with n equal to 1, 2 or 3 asks for a ringtone,
 * notification or alarm sound. heard records the service's RINGTONE_SET and ERROR broadcasts. The
 * tests cover the write-settings and storage permission flows, the tracks that are refused, and
 * copying a web track. assertSet then reads the new default back through the content resolver and
 * checks its folder, its bytes and its flag column.
 */
package com.mirator.ThahaAlJunayd;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowToast.getTextOfLatestToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** A track as ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    /**
     * Prefix of the ringtone service's broadcast actions and extras.
     */
    static final String SERVICE = "com.mirator.ThahaAlJunayd.SetRingtoneService.";

    final Host host = new Host();
    final List<Intent> heard =
            host.listen(intent -> intent, SERVICE + "RINGTONE_SET", SERVICE + "ERROR");

    @Before
    public void listen() {
        // Storage is granted before each test; asksForStorage denies it again for its own case.
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void setsEachKindOfSound() throws IOException {
        host.start();
        for (int i = 0; i < 3; i++) {
            host.pick(i, i + 1);
            // Type 1 << i is 1, 2 or 4 for ringtone, notification and alarm, and row i holds
            // bundled track i + 1.
            assertSet(1 << i, "track_0" + (i + 1) + ".wav", null);
            assertEquals(SERVICE + "RINGTONE_SET", heard.get(i).getAction());
        }
    }

    @Test
    public void asksToWriteSettings() throws IOException {
        // With write settings denied, choosing the alarm shows the request dialog, and cancelling
        // starts nothing. Accepting opens the system screen for this package, and returning once
        // the mode is allowed sets the alarm.
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio279108 activity = host.start();
        host.pick(0, 3);
        assertEquals(activity.getString(R.string.write_settings_permission_request), host.dialog(AlertDialog.BUTTON_NEGATIVE));
        assertNull(shadowOf(activity).getNextStartedActivity());
        host.pick(0, 3);
        host.dialog(AlertDialog.BUTTON_POSITIVE);
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.getAction());
        assertEquals("package:com.mirator.ThahaAlJunayd", screen.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, null);
        host.settle();
        assertSet(TYPE_ALARM, "track_01.wav", null);
    }

    @Test
    public void asksForStorage() throws IOException {
        // The first denial ends with no broadcast. Once a rationale is due, a dialog comes before
        // the second request, and granting then sets the notification sound.
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        Audio279108 activity = host.start();
        host.pick(0, 2);
        permit(activity, -1);
        assertTrue(heard.isEmpty());
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        host.pick(0, 2);
        assertEquals(activity.getString(R.string.file_save_permission_request), host.dialog(AlertDialog.BUTTON_POSITIVE));
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        permit(activity, 0);
        assertSet(TYPE_NOTIFICATION, "track_01.wav", null);
    }

    @Test
    public void refusesWhatCannotBeSet() throws IOException {
        host.playlist(Host.item("http://127.0.0.1:9/", "Radio", AudioItem.TrackType.LIVE_STREAM),
                Host.item("track_01.wav", "Track", AudioItem.TrackType.AUDIO_FILE));
        host.start();
        host.pick(0, 3);
        assertEquals("Unable to set a live stream as the alarm sound", getTextOfLatestToast());
        // A removed storage state makes the notification request fail with the no-storage toast.
        ShadowEnvironment.setExternalStorageState("removed");
        host.pick(1, 2);
        assertEquals("Unable to set the notification sound: there is no external storage", getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState("mounted");
        // The ringtone item is taken from the row's menu before the phone type changes and then
        // selected directly, so the check runs when the item is chosen. Afterwards group 1 is gone
        // from the row's menu.
        MenuItem ringtone = host.menu(1).getVisibleItems().get(host.groups(1).indexOf(1));
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.controller.get().onContextItemSelected(ringtone);
        host.settle();
        assertEquals("Unable to set a ringtone on a device without a phone", getTextOfLatestToast());
        assertFalse(host.groups(1).contains(1));
    }

    @Test
    public void copiesAWebTrackAndReportsFailure() throws IOException {
        // A local server serves the web track, whose copied bytes must equal the body. The missing
        // asset yields an error naming its path under the playlist folder, and no alarm default is
        // set.
        HttpServer server = Host.server();
        byte[] body = "talk".getBytes();
        String talk = Host.answer(server, "/talk.mp3", 200, "audio/mpeg", body);
        host.playlist(Host.item(talk, "Talk", AudioItem.TrackType.WEB_AUDIO),
                Host.item("missing.wav", "Lost", AudioItem.TrackType.AUDIO_FILE));
        host.start();
        host.pick(0, 1);
        assertSet(TYPE_RINGTONE, "talk.mp3", body);
        host.pick(1, 3);
        assertEquals("The track Audio279108/playlist_0/missing.wav was not found",
                heard.get(1).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        server.stop(0);
    }

    /** The type's (1, 2, 4) default: the track copied to its folder (body null: bundled). */
    private void assertSet(int type, String name, byte[] body) throws IOException {
        // The type's only set bit indexes the folder names and flag columns; for example,
        // TYPE_ALARM 4 gives bit 2, the Alarms folder and IS_ALARM at column 2 + 2.
        int bit = Integer.numberOfTrailingZeros(type);
        String[] columns = {Media.DISPLAY_NAME, Media.DATA, Media.IS_RINGTONE, Media.IS_NOTIFICATION, Media.IS_ALARM};
        Cursor row = host.app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(host.app, type), columns, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(name, row.getString(0));
        File file = new File(row.getString(1));
        assertEquals(new String[] {"Ringtones", "Notifications", "Alarms"}[bit], file.getParentFile().getName());
        // A bundled track must match its asset bytes.
        body = body != null ? body : host.app.getAssets().open("Audio279108/playlist_0/" + name).readAllBytes();
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));
        assertEquals(1, row.getInt(2 + bit));
    }

    private void writeSettings(int mode) {
        // Sets the app-op mode for writing settings for this app's uid and package.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The system answers the storage request: 0 granted, -1 denied. */
    private void permit(Activity activity, int result) {
        // The permission request arrives as an activity started for result, carrying the names
        // extra. The results extra is attached to that same intent before it is returned.
        String extra = "android.content.pm.extra.REQUEST_PERMISSIONS_";
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WRITE_EXTERNAL_STORAGE, asked.getStringArrayExtra(extra + "NAMES")[0]);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, asked.putExtra(extra + "RESULTS", new int[] {result}));
        host.settle();
    }
}
