/*
 * Robolectric tests for the playlist manager service and the screen that drives it. Each test sets
 * up the saved playlist file, starts the screen through Host and checks three things: the
 * broadcasts recorded in heard, the titles shown, and the file saved afterwards. The listener
 * turns each broadcast into a string made of its action name after the prefix, its status extra,
 * and a spinning marker when the refresh spinner is showing at that moment. So every expected
 * string records both the event and the spinner state. The usual order is a load result, then an
 * expansion, then a save.
 */
package com.mirator.ThahaAlJunayd;

import static com.mirator.ThahaAlJunayd.Audio279108_PlaylistManager.BROADCAST_PREFIX;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

/** The playlist manager loads, expands and saves the screen's playlist. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Name of the playlist file in the app's files directory; tests write it, garble it or block
     * it with a directory.
     */
    static final String FILE = "Audio279108_playlist.json";
    /**
     * Titles shown after the bundled arrays are expanded, in array order.
     */
    static final List<String> BUNDLED =
            asList("Morning Recitation", "Evening Reflection", "Night Prayer");
    static final List<String> KEPT = asList("Kept A", "Kept B");
    /**
     * Saved-playlist JSON cut off just before the value of saved, so each test appends a
     * millisecond time and the closing brace and so chooses the file's age. currentTrack 1 marks
     * the second row. The tests expect the saved modes to come back as SEQUENTIAL and OFF rather
     * than the SHUFFLE and ALL_TRACKS written here.
     */
    static final String KEPT_FILE = "{'id':'com.mirator.ThahaAlJunayd.Audio279108',"
            + "'shuffleMode':'SHUFFLE','repeatMode':'ALL_TRACKS','currentTrack':1,'items':["
            + "{'uri':'track_02.wav','title':'Kept A'},{'uri':'track_03.wav','title':'Kept B'}],'saved':";
    /**
     * A fresh expansion is heard while the spinner still runs, then the save; by then the spinner
     * is gone.
     */
    static final List<String> EXPANDED_AND_SAVED =
            asList("PLAYLIST_EXPANDED spinning", "PLAYLIST_SAVED");

    final Host host = new Host();
    /**
     * JUnit creates a new instance for each test, so heard starts empty every time and is fed by
     * the five actions passed here.
     */
    final List<String> heard = host.listen(intent -> {
        String status = intent.getStringExtra(Audio279108_PlaylistManager.EXTRA_KEY_STATUS);
        // For example, the prefix plus PLAYLIST_NOT_LOADED with status NOT_FOUND and no spinner
        // becomes "PLAYLIST_NOT_LOADED NOT_FOUND".
        return intent.getAction().substring(BROADCAST_PREFIX.length())
                + (status != null ? " " + status : "") + (spinning() ? " spinning" : "");
    }, BROADCAST_PREFIX + "ERROR", BROADCAST_PREFIX + "PLAYLIST_LOADED",
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED", BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
            BROADCAST_PREFIX + "PLAYLIST_SAVED");

    /**
     * True only once the screen exists and its refresh item holds an action view, which these
     * tests treat as the spinner.
     */
    boolean spinning() {
        return host.controller != null && host.menuItem(R.id.refresh).getActionView() != null;
    }

    @Test
    public void firstOpenExpandsTheArraysWithTheirTagsAndSaves() throws Exception {
        // The first asset's tags must reach both its row details and the saved file; the second
        // item has no tags, so its artist is saved as an empty string.
        Host.tags(host.asset("track_01.wav"), "Morning", "Reciter", "Dawn", "2001");
        host.start();

        // No file exists yet, so loading reports NOT_FOUND before the arrays are expanded.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", heard.remove(0));
        assertEquals(EXPANDED_AND_SAVED, heard);
        assertFalse(spinning());
        assertEquals(BUNDLED, host.titles());
        TextView details = host.rows().getChildAt(0).findViewById(R.id.item_details);
        assertEquals("Reciter, Dawn, 2001", details.getText().toString());
        assertEquals(BUNDLED.size(), host.saved().size());
        assertEquals("Dawn", host.saved().getItem(0).album);
        assertEquals("", host.saved().getItem(1).artist);
    }

    @Test
    public void nextOpenShowsTheFreshFileWithItsCurrentTrackInTheUsersModes() throws Exception {
        // Saved 3,600,000 ms (one hour) ago, which is within a day, so the file's items are shown
        // instead of the arrays and the file is saved again.
        host.playlistText(KEPT_FILE + (System.currentTimeMillis() - 3600000L) + "}");
        host.start();

        assertEquals(asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), heard);
        assertEquals(KEPT, host.titles());
        assertTrue(host.rows().getChildAt(1).isActivated());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.saved().shuffleMode);
        assertEquals(Playlist.RepeatMode.OFF, host.saved().repeatMode);
    }

    @Test
    public void fileOlderThanADayOrFromTheFutureIsExpandedAgainOnOpenAndRestart() throws Exception {
        // 86,460,000 ms is one day plus one minute, just past the limit, so the file is reported
        // STALE.
        host.playlistText(KEPT_FILE + (System.currentTimeMillis() - 86460000L) + "}");
        host.start();
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.remove(0));
        assertEquals(EXPANDED_AND_SAVED, heard);
        assertEquals(BUNDLED, host.titles());

        // Stopping and then restarting the same controller shows that the age is checked again on
        // restart, not only when the screen is first created.
        host.controller.pause().stop();
        host.settle();
        // A saved time one minute in the future is rejected as STALE too.
        host.playlistText(KEPT_FILE + (System.currentTimeMillis() + 60000L) + "}");
        heard.clear();
        host.controller.restart().start().resume();
        host.settle();
        assertEquals("PLAYLIST_NOT_LOADED STALE", heard.remove(0));
        assertEquals(EXPANDED_AND_SAVED, heard);
        assertEquals(BUNDLED, host.titles());
    }

    @Test
    public void refreshSpinsExpandsAgainAndSaves() throws Exception {
        // A file saved just now loads, so the refresh below is the only expansion in this test.
        host.playlistText(KEPT_FILE + System.currentTimeMillis() + "}");
        host.start();
        heard.clear();

        host.option(R.id.refresh);

        assertEquals(EXPANDED_AND_SAVED, heard);
        assertFalse(spinning());
        assertEquals(BUNDLED, host.titles());
        assertEquals(BUNDLED.size(), host.saved().size());
    }

    @Test
    public void expandingHandsTheExpandedPlaylistToTheAudioServiceWaitingForIt() {
        // The audio service is started with a play action for this screen's playlist before any
        // playlist has been expanded. Expanding then hands it the very same object (assertSame),
        // and it starts playing.
        AudioService audio = host.service(AudioService.class);
        host.app.startService(new Intent(audio.getPlayAction(), null, host.app, AudioService.class)
                .putExtra("com.mirator.ThahaAlJunayd.extra.PLAYLIST_ID", Audio279108.class.getName()));
        Playlist loaded = host.tracks(0);
        // Folder the bundled track files are read from during expansion.
        loaded.assetFolder = "Audio279108/playlist_0";
        Audio279108_PlaylistManager.setLoadedPlaylist(loaded);
        host.app.startService(new Intent(Audio279108_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, host.app, Audio279108_PlaylistManager.class)
                .putExtra(Audio279108_PlaylistManager.EXTRA_KEY_FILES_RES_ID, R.array.Audio279108_track_files)
                .putExtra(Audio279108_PlaylistManager.EXTRA_KEY_TITLES_RES_ID, R.array.Audio279108_track_titles)
                .putExtra(Audio279108_PlaylistManager.EXTRA_KEY_DESCRIPTIONS_RES_ID,
                        R.array.Audio279108_track_descriptions)
                .putExtra(Audio279108_PlaylistManager.EXTRA_KEY_TRACK_TYPES_RES_ID, R.array.Audio279108_track_types));
        host.settle();

        // Only the expansion is heard and no save follows, because the expansion was started
        // directly and not by the screen.
        assertEquals(asList("PLAYLIST_EXPANDED"), heard);
        assertSame(Audio279108_PlaylistManager.getLoadedPlaylist(), audio.getPlaylist());
        assertTrue(audio.isPlaying());
    }

    @Test
    public void leavingTheScreenSavesTheCurrentTrack() throws Exception {
        host.start();
        // Clicking the third row makes index 2 current; stopping the screen must save that index.
        host.rows().getChildAt(2).performClick();
        host.settle();
        heard.clear();

        host.controller.pause().stop();
        host.settle();

        assertEquals(asList("PLAYLIST_SAVED"), heard);
        assertEquals(2, host.saved().currentTrack);
    }

    @Test
    public void offlineTheArraysShowWithoutManagerOrRefresh() {
        // With no active network the arrays are shown directly: no broadcast, no refresh item and
        // no file are expected.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.start();

        assertEquals(BUNDLED, host.titles());
        assertTrue(heard.isEmpty());
        assertNull(host.menuItem(R.id.refresh));
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
    }

    @Test
    public void garbledFileGivesErrorLoadingAndTheArraysAreExpanded() throws Exception {
        // Truncated JSON fails to parse and gives ERROR_LOADING; the arrays are then expanded as
        // if no file existed.
        host.playlistText("{'id':'x','items':[{'uri'");
        host.start();

        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", heard.remove(0));
        assertEquals(EXPANDED_AND_SAVED, heard);
        assertEquals(BUNDLED, host.titles());
    }

    @Test
    public void failedSaveAndExpandingWithoutPlaylistAreErrors() {
        // A directory where the file should be makes the save fail with ERROR_SAVING, while the
        // expanded titles still show.
        new File(host.app.getFilesDir(), FILE + "/in-the-way").mkdirs();
        host.start();
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED spinning",
                "ERROR ERROR_SAVING"), heard);
        assertEquals(BUNDLED, host.titles());

        heard.clear();
        // The loaded playlist is cleared after the click but before tasks settle, so the expansion
        // has nothing to work on. It reports ERROR_EXPANDING while spinning, then the spinner
        // stops and the titles are unchanged.
        shadowOf(host.controller.get()).clickMenuItem(R.id.refresh);
        Audio279108_PlaylistManager.setLoadedPlaylist(null);
        host.settle();
        assertEquals(asList("ERROR ERROR_EXPANDING spinning"), heard);
        assertFalse(spinning());
        assertEquals(BUNDLED, host.titles());
    }

    @Test
    public void cancelStopsTheExpansionInProgress() throws Exception {
        host.playlistText(KEPT_FILE + System.currentTimeMillis() + "}");
        host.start();
        heard.clear();
        Semaphore gate = new Semaphore(0);
        // Every asset descriptor read blocks on the gate, which holds the expansion partway
        // through so the cancel arrives while it is running.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            gate.acquireUninterruptibly();
            return "asset:" + offset;
        });

        shadowOf(host.controller.get()).clickMenuItem(R.id.refresh);
        // Cancel only after the expanding thread is blocked on the gate, so the cancel cannot land
        // before or after the work.
        host.until("expanding", gate::hasQueuedThreads);
        host.app.startService(new Intent(Audio279108_PlaylistManager.getActionPrefix()
                + "action.CANCEL", null, host.app, Audio279108_PlaylistManager.class));
        Audio279108_PlaylistManager manager = host.service(Audio279108_PlaylistManager.class);
        host.until("cancelled", () -> shadowOf(manager).isStoppedBySelf());
        // One permit per bundled track lets every blocked read finish after the manager has
        // stopped itself.
        gate.release(BUNDLED.size());
        host.settle();

        // Only the cancellation error is heard, with no expansion or save, and the kept file's
        // titles stay on screen.
        assertTrue(heard.get(0).startsWith("ERROR CANCELLED_EXPANDING"));
        assertEquals(1, heard.size());
        assertEquals(KEPT, host.titles());
    }

    @Test
    public void fileRoundTripRebuildsAnEqualPlaylist() throws Exception {
        // Sets every field the file stores, saves and reloads it, then compares the fields one by
        // one so that any field the file drops shows up in the failure.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(host.app);
        builder.id = "id";
        builder.path = "Audio279108/playlist_0";
        builder.timestamp = 42L;
        builder.sourceType = Playlist.SourceType.AUTOMATIC;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        AudioItem web = Host.item("http://127.0.0.1/a.mp3", "Web", AudioItem.TrackType.WEB_AUDIO);
        web.artist = "A";
        web.year = "1999";
        builder.items = asList(Host.item("track_01.wav", "One", AudioItem.TrackType.AUDIO_FILE), web);
        Playlist p = builder.build();
        p.currentTrack = 1;
        p.position = 5000;
        p.options = 3;
        p.shuffleOrder = asList(1, 0);
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(p).save(host.app, FILE);
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(host.app, FILE);
        Playlist q = new Playlist(file, host.app);

        // The save time is stamped during save, so it lies between before and now.
        assertTrue(file.savedTimeMillis >= before && file.savedTimeMillis <= System.currentTimeMillis());
        assertEquals(asList(p.id, p.name, p.title, p.source, p.assetFolder, p.timestamp, p.shuffleMode,
                p.repeatMode, p.currentTrack, p.position, p.options, p.shuffleOrder, p.items),
                asList(q.id, q.name, q.title, q.source, q.assetFolder, q.timestamp, q.shuffleMode,
                q.repeatMode, q.currentTrack, q.position, q.options, q.shuffleOrder, q.items));
    }
}
