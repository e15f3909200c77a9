package com.mirator.ThahaAlJunayd;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.mirator.ThahaAlJunayd.AudioItem.TrackType.AUDIO_FILE;
import static com.mirator.ThahaAlJunayd.AudioItem.TrackType.LIVE_STREAM;
import static com.mirator.ThahaAlJunayd.AudioItem.TrackType.WEB_AUDIO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore.Audio.Media;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Setting a track as the ringtone, notification or alarm sound from a row's menu (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    static final String SERVICE = "com.mirator.ThahaAlJunayd.SetRingtoneService.";
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    final Host host = new Host();
    final List<Intent> heard = new ArrayList<>();

    @Before
    public void grantAndListen() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    @Test
    public void setsABundledTrackAsEachKindOfSound() throws IOException {
        host.start();
        int[] types = {TYPE_ALARM, TYPE_NOTIFICATION, TYPE_RINGTONE};
        String[] folders = {"Alarms", "Notifications", "Ringtones"};
        for (int i = 0; i < 3; i++) {
            host.pick(i, 3 - i);
            String name = "track_0" + (i + 1) + ".wav";
            assertSet(types[i], folders[i], name, bytes("Audio279108/playlist_0/" + name));
            assertEquals(SERVICE + "RINGTONE_SET", heard.get(i).getAction());
        }
    }

    @Test
    public void asksForTheWriteSettingsPermission() throws IOException {
        writeSettings(AppOpsManager.MODE_ERRORED);
        Audio279108 activity = host.start();
        host.pick(0, 3);
        assertEquals(activity.getString(R.string.write_settings_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_NEGATIVE);
        host.pick(0, 3);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        host.settle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        host.pick(0, 3);
        answer(AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals("package:com.mirator.ThahaAlJunayd", screen.intent.getDataString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        host.settle();
        assertSet(TYPE_ALARM, "Alarms", "track_01.wav", bytes("Audio279108/playlist_0/track_01.wav"));
        assertEquals(1, heard.size());
    }

    @Test
    public void asksForTheStoragePermission() throws IOException {
        shadowOf(host.app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        Audio279108 activity = host.start();
        host.pick(0, 2);
        assertEquals(activity.getString(R.string.file_save_permission_request),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        permit(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(heard.isEmpty());
        shadowOf(host.app.getPackageManager())
                .setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        host.pick(0, 2);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        permit(activity, PackageManager.PERMISSION_GRANTED);
        assertSet(TYPE_NOTIFICATION, "Notifications", "track_01.wav",
                bytes("Audio279108/playlist_0/track_01.wav"));
    }

    @Test
    public void refusesWhatCannotBeSet() throws IOException {
        host.playlist(Host.item("http://127.0.0.1:9/radio", "Radio", LIVE_STREAM),
                Host.item("track_01.wav", "Morning Recitation", AUDIO_FILE));
        host.start();
        host.pick(0, 3);
        assertEquals("Unable to set a live stream as the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.pick(1, 2);
        assertEquals("Unable to set the notification sound: there is no external storage",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MenuItem ringtone = host.menu(1).getVisibleItems().get(host.groups(1).indexOf(1));
        shadowOf(host.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.controller.get().onContextItemSelected(ringtone);
        host.settle();
        assertEquals("Unable to set a ringtone on a device without a phone",
                ShadowToast.getTextOfLatestToast());
        assertFalse(host.groups(1).contains(1));
        assertTrue(heard.isEmpty());
    }

    @Test
    public void copiesAWebTrackAndReportsFailures() throws IOException {
        HttpServer server = Host.server();
        byte[] body = {'I', 'D', '3', 4, 0, 0};
        String talk = Host.answer(server, "/talk.mp3", 200, "audio/mpeg", body);
        String gone = Host.answer(server, "/gone.mp3", 404, "text/plain", new byte[0]);
        host.playlist(Host.item(talk, "Talk", WEB_AUDIO), Host.item(gone, "Gone", WEB_AUDIO),
                Host.item("missing.wav", "Lost", AUDIO_FILE));
        host.start();
        host.pick(0, 1);
        assertSet(TYPE_RINGTONE, "Ringtones", "talk.mp3", body);
        host.pick(2, 3);
        assertEquals(SERVICE + "ERROR", heard.get(1).getAction());
        assertEquals("The track Audio279108/playlist_0/missing.wav was not found",
                heard.get(1).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        host.pick(1, 2);
        assertEquals("Unable to download " + gone, heard.get(2).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, TYPE_NOTIFICATION));
        try (Cursor all = host.app.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(1, all.getCount());
        }
        server.stop(0);
    }

    /** The default sound of this type is the track's copy in that public folder, with that name. */
    private void assertSet(int type, String folder, String name, byte[] body) throws IOException {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(name, row.getString(row.getColumnIndexOrThrow(Media.DISPLAY_NAME)));
            File file = new File(row.getString(row.getColumnIndexOrThrow(Media.DATA)));
            assertEquals(folder, file.getParentFile().getName());
            assertArrayEquals(body, Files.readAllBytes(file.toPath()));
            // The flags, weighed as RingtoneManager's type bits: this type's alone.
            assertEquals(type, row.getInt(row.getColumnIndexOrThrow(Media.IS_RINGTONE))
                    + 2 * row.getInt(row.getColumnIndexOrThrow(Media.IS_NOTIFICATION))
                    + 4 * row.getInt(row.getColumnIndexOrThrow(Media.IS_ALARM)));
        }
    }

    private byte[] bytes(String asset) throws IOException {
        try (InputStream in = host.app.getAssets().open(asset)) {
            return in.readAllBytes();
        }
    }

    private void writeSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The system's permission screen answers the request for the storage permission. */
    private void permit(Activity activity, int result) {
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = asked.getStringArrayExtra(NAMES);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, names);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra(NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result}));
        host.settle();
    }

    private void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        host.settle();
    }
}
