/*
 * Drives the track information dialog that a row's group 6 menu item opens, on Robolectric with
 * Host.ManagedDialogs shadowing dialogs. Bundled and web tracks get their tags from
 * ShadowMediaMetadataRetriever. Live streams get a local HttpServer that serves a comma-separated
 * status page. Each check reads a view of the latest dialog through shown(), so the tests close
 * one dialog with close() before they pick again.
 */
package com.mirator.ThahaAlJunayd;

import static com.mirator.ThahaAlJunayd.AudioItem.TrackType.LIVE_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The track information dialog of a row's context menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.ManagedDialogs.class)
public class TrackInfoTest {

    /**
     * Expected Shoutcast text for the fields 12,1,30,100,9,128: current listeners 12, status 1
     * shown as online, peak 30, maximum 100, unique 9, bitrate 128.
     */
    static final String LINES = "The stream is online\nListeners: 12 (9 unique)\nPeak listeners: 30\n"
            + "Maximum listeners: 100\nBitrate: 128 kbps";

    final Host host = new Host();

    @Test
    public void bundledTrackShowsItsTags() throws IOException {
        // Tags go in as title, artist, album and year, matching the asserts below; the empty album
        // leaves album_text hidden.
        Host.tags(host.asset("track_01.wav"), "Dawn", "The Reciter", "", "2020");
        host.start();
        // pick(row, group) opens the item of that group on that row's context menu.
        host.pick(0, 6);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Dawn", shown(R.id.title_text));
        assertEquals("The Reciter", shown(R.id.artist_text));
        assertNull(shown(R.id.album_text));
        assertEquals("2020", shown(R.id.year_text));
        // The description is not among the tags set above, so it comes from the bundled playlist.
        assertEquals("The first bundled track", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void webTrackWithoutTitleShowsItsOwn() throws IOException {
        String uri = "http://127.0.0.1:9/talk.mp3";
        // The title tag is null, so the dialog is expected to fall back to the playlist name that
        // Host.item is given.
        Host.tags(DataSource.toDataSource(uri), null, "Speaker", "Talks", null);
        host.playlist(Host.item(uri, "Friday Talk", AudioItem.TrackType.WEB_AUDIO));
        host.start();
        host.pick(0, 6);

        assertEquals("Friday Talk", shown(R.id.title_text));
        assertEquals("Speaker", shown(R.id.artist_text));
        assertEquals("Talks", shown(R.id.album_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void unreadableTagsToastAndNoDialog() throws IOException {
        // Reading track_02's metadata throws, which must give a toast naming the track instead of
        // an information dialog.
        ShadowMediaMetadataRetriever.addException(host.asset("track_02.wav"), new IllegalArgumentException());
        host.start();
        host.pick(1, 6);

        assertEquals("Unable to get track information for Evening Reflection. The track could not be read.",
                ShadowToast.getTextOfLatestToast());
        // getLatestDialog is non-null here, so a dialog was created, but none is left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void liveStreamShowsListenersUntilServerStops() throws IOException {
        HttpServer server = Host.server();
        // The stream URL is this page's address with 7.html replaced, so the app must find /7.html
        // on the stream's host and port.
        String page = Host.answer(server, "/7.html", 200, "text/html", "12,1,30,100,9,128,Song A".getBytes());
        host.playlist(Host.item(page.replace("7.html", "live"), "Radio", LIVE_STREAM));
        host.start();
        host.pick(0, 6);

        // The song from the page's last field follows the playlist title after a blank line.
        assertEquals("Radio\n\nSong A", shown(R.id.title_text));
        assertEquals(LINES, shown(R.id.shoutcast_text));

        // With the server stopped, picking again still opens the dialog, now with the plain title
        // and no Shoutcast text.
        close();
        server.stop(0);
        host.pick(0, 6);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void badPageIsSkippedForThatStreamOnly() throws IOException {
        HttpServer server = Host.server();
        // A page with no comma fields fails to parse, so stream A shows no Shoutcast text.
        String page = Host.answer(server, "/7.html", 200, "text/html", "<html>Not found</html>".getBytes());
        host.playlist(Host.item(page.replace("7.html", "a"), "A", LIVE_STREAM),
                Host.item(page.replace("7.html", "b"), "B", LIVE_STREAM));
        host.start();
        host.pick(0, 6);
        assertNull(shown(R.id.shoutcast_text));
        close();

        server.removeContext("/7.html");
        // Serves a page that parses but has an empty song field.
        Host.answer(server, "/7.html", 200, "text/html", "12,1,30,100,9,128,".getBytes());
        host.rotate();
        host.pick(0, 6);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Even after a valid page and a rotation, stream A stays without Shoutcast text, so its
        // failed page is remembered across the recreated activity.
        assertNull(shown(R.id.shoutcast_text));
        close();

        // Stream B on the same server shows the status lines; its title stays B because the song
        // field is empty.
        host.pick(1, 6);
        assertEquals("B", shown(R.id.title_text));
        assertEquals(LINES, shown(R.id.shoutcast_text));
        server.stop(0);
    }

    @Test
    public void backingOutCancelsTheFetch() throws IOException {
        // A socket with backlog 1 that accepts nothing, so the fetch stays pending until the
        // socket closes.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.playlist(Host.item("http://127.0.0.1:" + silent.getLocalPort() + "/", "Radio", LIVE_STREAM));
            Audio279108 activity = host.start();
            // The item is selected by hand instead of pick() so the progress dialog can be backed
            // out of while the fetch is still pending.
            MenuItem info = host.menu(0).getVisibleItems().get(0);
            assertEquals(6, info.getGroupId());
            activity.onContextItemSelected(info);
            ShadowDialog.getLatestDialog().onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the socket closes, the cancelled fetch must not bring up an information dialog: the
        // latest dialog stays the hidden ProgressDialog.
        host.settle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void dialogSurvivesRotation() throws IOException {
        Host.tags(host.asset("track_03.wav"), "Night", "Imam", "Nights", "1999");
        host.start();
        host.pick(2, 6);
        host.rotate();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // After rotation the dialog is shown again, owned by the activity that host.controller now
        // holds.
        assertEquals(host.controller.get(), ShadowDialog.getLatestDialog().getOwnerActivity());
        assertEquals("Night", shown(R.id.title_text));
        assertEquals("Imam", shown(R.id.artist_text));
        assertEquals("1999", shown(R.id.year_text));
    }

    @Test
    public void statusPageParseRules() {
        // Markup is stripped and &amp; unescaped; commas after the sixth field stay in the song
        // title.
        ShoutcastInfo info = ShoutcastInfo.parse("<html><body>5,0,9,50,4,64,A, B &amp; C</body></html>");
        assertEquals("A, B & C", info.getSongTitle());
        // The second field is the server status; 0 here, where 1 reads as online in LINES.
        assertEquals(0, info.serverStatus);
        // Six fields with no song field give null.
        assertNull(ShoutcastInfo.parse("5,1,9,50,4,64"));
        // A negative field, here the maximum, gives null.
        assertNull(ShoutcastInfo.parse("5,1,9,-50,4,64,Song"));
        // A page whose body is empty gives null.
        assertNull(ShoutcastInfo.parse("<html><body></body></html>"));
    }

    /** The text of a view of the latest dialog, or null when it is hidden. */
    private static String shown(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view maps to null so tests can use assertNull for fields the dialog leaves out.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** Taps OK on the information dialog. */
    private static void close() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the dismissal and any work posted to the main looper before the test picks again.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
