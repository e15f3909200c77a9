/*
 * Tests the download cache by picking items from the playlist rows' context menus, with tracks
 * served by a local HTTP server and the cache's local broadcasts recorded as short strings. Each
 * test writes a playlist, starts the screen, picks menu groups, then checks the recorded
 * broadcasts, the item states held by AudioCacheService, the files in its cache directory and the
 * saved index file. The server and the listener are set up fresh before each test. The last test
 * works on AudioCacheMap directly, covering eviction, merge, save and load.
 */
package com.mirator.ThahaAlJunayd;

import static com.mirator.ThahaAlJunayd.CacheItem.CacheState.CANCELLED;
import static com.mirator.ThahaAlJunayd.CacheItem.CacheState.DOWNLOADED;
import static com.mirator.ThahaAlJunayd.CacheItem.CacheState.DOWNLOADING;
import static com.mirator.ThahaAlJunayd.CacheItem.CacheState.ERROR;
import static com.mirator.ThahaAlJunayd.CacheItem.CacheState.NONE;
import static com.mirator.ThahaAlJunayd.CacheItem.CacheState.QUEUED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The download cache of web tracks and its index. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * Prefix shared by the cache's broadcast action names and extra keys; for example, X +
     * "extra.STATUS" names the status extra.
     */
    static final String X = "com.example.audioapp.";

    final Host host = new Host();
    List<String> heard;
    /**
     * A new server is created before each test and stopped after it, so the context paths of one
     * test never reach another.
     */
    HttpServer server;

    /** Records the cache's states, progress, deletes and non-empty error messages, once each. */
    @Before
    public void listen() throws IOException {
        server = Host.server();
        heard = host.listen(intent -> {
            String action = intent.getAction();
            String status = intent.getStringExtra(X + "extra.STATUS");
            String message = intent.getStringExtra(X + "extra.ERROR_MESSAGE");
            // A status extra wins; otherwise a non-error action is recorded by its last dotted
            // segment, such as "PROGRESS" or "DELETED"; an error is recorded by its message, or by
            // the file extra when there is no message.
            String entry = status != null ? status : !action.endsWith("ERROR")
                    ? action.substring(action.lastIndexOf('.') + 1)
                    : message != null ? message : intent.getStringExtra(X + "extra.FILE");
            // Returning null keeps the entry out of the list, so a progress stream of many
            // broadcasts is recorded as one "PROGRESS" and the order of first appearances can be
            // compared.
            return entry.isEmpty() || heard.contains(entry) ? null : entry;
        }, X + "AudioCache.broadcast.STATUS_CHANGE", X + "AudioCache.broadcast.DELETED",
                X + "AudioCache.broadcast.ERROR", X + "FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges such as the
        // slow download.
        server.stop(0);
    }

    AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    CacheItem.CacheState state(String uri) {
        return cache().getItem(uri).state;
    }

    String track(String path) {
        // Serves 5000 zero bytes as audio/mpeg and returns the full URL; that 5000 is the length
        // the downloaded file is later checked against.
        return Host.answer(server, path, 200, "audio/mpeg", new byte[5000]);
    }

    static AudioItem web(String uri) {
        return Host.item(uri, "Web", AudioItem.TrackType.WEB_AUDIO);
    }

    /** The cache groups that a row's context menu offers. */
    List<Integer> offered(int row) {
        List<Integer> groups = host.groups(row);
        // Keeps only the four cache groups, in menu order. The tests show 11 downloading and then
        // playing, 12 downloading, 13 stopping a download and 19 deleting from the cache.
        groups.retainAll(asList(11, 12, 13, 19));
        return groups;
    }

    int cachedFiles() {
        // Counts the entries in the cache directory, so zero means neither a finished nor a
        // partial file was left behind.
        return new File(cache().getCacheDirectory()).list().length;
    }

    @Test
    public void downloadCachesTheFileAndSavesTheIndex() throws IOException {
        String uri = track("/one.mp3");
        host.playlist(web(uri));
        host.start();
        // An uncached web track offers only the two download choices.
        assertEquals(asList(11, 12), offered(0));

        host.pick(0, 12);
        // Progress is taken out first, so the remaining list must hold exactly the three states,
        // in this order.
        assertTrue(heard.remove("PROGRESS"));
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), heard);
        File file = new File(cache().getFilePath(uri));
        assertEquals(cache().getCacheDirectory(), file.getParent());
        assertEquals(5000, file.length());
        File index = host.app.getFileStreamPath("audio_cache.dat");
        // Reads the saved index back with a capacity of 8 and no drop listener, which shows that
        // the download was written to disk and not only held in memory.
        assertTrue(AudioCacheMap.readFrom(index, 8, null).isCached(uri));
        assertEquals(asList(19), offered(0));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws IOException {
        String one = track("/one.mp3");
        String two = track("/two.mp3");
        host.playlist(web(one), web(two));
        host.start();
        AudioService audio = host.service(AudioService.class);

        host.pick(0, 11);
        assertTrue(cache().isCached(one));
        // Not streaming means the player is reading the cached file rather than the web URL.
        assertTrue(audio.isPlaying() && !audio.isStreaming());
        assertEquals(one, audio.getCurrentItem().uri);

        // The service holds no playlist now: the manager loads it before the track plays.
        audio.setPlaylist(null);
        host.pick(1, 11);
        assertTrue(audio.isPlaying() && !audio.isStreaming());
        assertEquals(two, audio.getCurrentItem().uri);
    }

    @Test
    public void stopDownloadCancelsTheRunningAndTheQueuedOne() throws IOException {
        server.createContext("/slow.mp3", exchange -> {
            // Announces 20000 bytes and sends one every 50 ms, which would take about 1000 s, so
            // the first download is still running while the second waits in the queue.
            exchange.sendResponseHeaders(200, 20000);
            for (int i = 0; i < 20000; i++) {
                exchange.getResponseBody().write(0);
                exchange.getResponseBody().flush();
                Host.sleep(50);
            }
            exchange.close();
        });
        String slow = "http://127.0.0.1:" + server.getAddress().getPort() + "/slow.mp3";
        String next = track("/next.mp3");
        host.playlist(web(slow), web(next));
        host.start();
        host.pick(0, 12);
        host.pick(1, 12);
        assertEquals(asList(DOWNLOADING, QUEUED), asList(state(slow), state(next)));
        NotificationManager manager = host.app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(R.id.audio_download_notification);
        // The notification's progress maximum comes from the announced length of 20000 bytes.
        assertEquals(20000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(asList(13), offered(0));
        assertEquals(asList(13), offered(1));

        // The queued download is cancelled before the running one, so both paths end in CANCELLED.
        host.pick(1, 13);
        host.pick(0, 13);
        // Cancelling the running download finishes on another thread, so the test polls for up to
        // ten seconds instead of settling once.
        host.until("cancelled", () -> state(slow) == CANCELLED && state(next) == CANCELLED);
        assertEquals(0, cachedFiles());
        assertEquals(asList(11, 12), offered(0));
    }

    @Test
    public void deleteFromCacheRemovesTheFileOrReportsWhyNot() throws IOException {
        String one = track("/one.mp3");
        String two = track("/two.mp3");
        host.playlist(web(one), web(two));
        host.start();
        host.pick(0, 12);
        host.pick(1, 12);
        File file = new File(cache().getFilePath(one));

        host.pick(0, 19);
        assertFalse(file.exists());
        assertFalse(cache().isCached(one));
        assertTrue(heard.contains("DELETED"));
        assertEquals(asList(11, 12), offered(0));

        File locked = new File(cache().getFilePath(two));
        // Swaps the cached file for a directory that holds an entry, so the delete fails; the
        // failure is reported with the file's path, and the entry stays cached.
        assertTrue(locked.delete() && new File(locked, "in use").mkdirs());
        host.pick(1, 19);
        assertTrue(heard.contains(host.app.getString(R.string.unable_to_delete_file, locked.getPath())));
        assertTrue(cache().isCached(two));

        // The service goes before the delete ends.
        assertTrue(new File(locked, "in use").delete() && locked.delete() && locked.createNewFile());
        // getCacheMap reads the map registered under the index name, so the check below still
        // works after the service is destroyed.
        cache().deleteCache(two);
        host.services.get(AudioCacheService.class).destroy();
        host.settle();
        assertFalse(locked.exists() || AudioCacheService.getCacheMap("audio_cache.dat").isCached(two));
    }

    /** Writes an index file as an earlier run left it, holding one downloaded track. */
    File index(String name, String uri) throws IOException {
        // A map with capacity 8 and no listener; mark(uri, true) flags the temp path as a cached
        // file, and the file is created so the entry survives a load.
        AudioCacheMap map = new AudioCacheMap(8, null);
        map.setPath(uri, map.newTempPath(uri));
        map.mark(uri, true);
        File file = new File(map.getFilePath(uri));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.writeTo(host.app.getFileStreamPath(name));
        return file;
    }

    @Test
    public void reopenedAppKnowsItsCachedTracksAndNoticesRemovedFiles() throws IOException {
        String one = "http://127.0.0.1:1/one.mp3";
        String two = "http://127.0.0.1:1/two.mp3";
        host.playlist(web(one), web(two));
        File file = index("audio_cache.dat", one);
        // A second index under the screen's own name; after start both rows offer only delete, and
        // this file no longer exists.
        index("Audio279108_cache.dat", two);

        host.start();
        assertEquals(asList(19), offered(0));
        assertEquals(asList(19), offered(1));
        assertFalse(host.app.getFileStreamPath("Audio279108_cache.dat").exists());

        assertTrue(file.delete());
        // On coming back, the cache notices that the first track's file is gone, while the second,
        // whose file is still there, stays cached.
        host.restart();
        assertFalse(cache().isCached(one));
        assertEquals(asList(11, 12), offered(0));
        assertEquals(asList(19), offered(1));
    }

    @Test
    public void failedDownloadsReportTheirErrorAndLeaveNoFile() throws IOException {
        // A 404 answer is reported by its status line, and an HTML body by the
        // unacceptable-content-type message.
        String missing = Host.answer(server, "/missing.mp3", 404, "text/plain", new byte[10]);
        String page = Host.answer(server, "/page.mp3", 200, "text/html", new byte[10]);
        server.createContext("/cut.mp3", exchange -> {
            // Announces 20000 bytes but sends only 10000 and then closes, so the download ends
            // short and fails.
            exchange.sendResponseHeaders(200, 20000);
            exchange.getResponseBody().write(new byte[10000]);
            exchange.close();
        });
        String cut = "http://127.0.0.1:" + server.getAddress().getPort() + "/cut.mp3";
        String later = track("/later.mp3");
        File local = host.app.getFileStreamPath("local.mp3");
        assertTrue(local.createNewFile());
        server.createContext("/moved.mp3", exchange -> {
            // Redirects to a file: URI; the download is not followed there and fails with the 302
            // status line.
            exchange.getResponseHeaders().set("Location", local.toURI().toString());
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        String moved = "http://127.0.0.1:" + server.getAddress().getPort() + "/moved.mp3";
        host.playlist(web(missing), web(page), web(cut), web(later), web(moved));
        host.start();
        host.pick(0, 12);
        host.pick(1, 12);
        host.pick(2, 12);
        host.pick(4, 12);
        assertTrue(heard.contains("HTTP 404 Not Found"));
        assertTrue(heard.contains(host.app.getString(R.string.error_unacceptable_content_type, "text/html")));
        assertTrue(heard.contains("HTTP 302 Temporary Redirect"));
        // Row 3 has not been picked yet; it is tried below, first offline and then online.
        assertEquals(asList(ERROR, ERROR, ERROR, ERROR), asList(state(missing), state(page), state(cut), state(moved)));
        assertEquals(0, cachedFiles());

        ConnectivityManager connectivity = host.app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the pick leaves the track in NONE and posts no download
        // notification.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        host.pick(3, 12);
        assertEquals(NONE, state(later));
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        host.pick(3, 12);
        File index = host.app.getFileStreamPath("audio_cache.dat");
        assertTrue(AudioCacheMap.readFrom(index, 8, null).isCached(later));
        // After a finished download, no download notification remains.
        assertEquals(null, shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void indexDropsItsOldestEntryMergesAndSurvivesSaveAndLoad() throws IOException {
        List<String> dropped = new ArrayList<>();
        // Capacity 2; the listener records each dropped key together with its deleted flag.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> dropped.add(key + " " + deleted));
        File oldest = new File(map.newTempPath("a"));
        assertTrue(oldest.getParentFile().mkdirs() && oldest.createNewFile());
        map.setPath("a", oldest.getPath());
        // Adding b and then c makes three entries, so the oldest, a, is dropped, and its file is
        // deleted, which gives "a true".
        map.mark("b", true);
        map.setState("c", QUEUED);
        host.settle();
        assertEquals(asList("a true"), dropped);
        assertFalse(oldest.exists() || map.hasItem("a"));

        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("c", "c.mp3");
        other.setSizeAndState("c", 42, DOWNLOADED);
        other.mark("c", true);
        other.mark("d", false);
        map = new AudioCacheMap(8, null);
        map.setState("c", QUEUED);
        // Merging over map's QUEUED entry for c brings in other's path, size 42, DOWNLOADED state
        // and cached flag, and adds d, which is not cached.
        map.merge(other);
        File file = host.app.getFileStreamPath("audio_cache.dat");
        map.writeTo(file);
        // The LOAD_CACHE action with a file name makes the service read that index, so the
        // service's own map then knows c as cached.
        host.app.startService(new Intent(X + "AudioCache.action.LOAD_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "extra.FILENAME", "audio_cache.dat"));
        host.settle();
        assertTrue(cache().isCached("c"));
        AudioCacheMap loaded = AudioCacheMap.readFrom(file, 8, null);
        CacheItem c = loaded.getItem("c");
        assertEquals(asList(true, "c.mp3", DOWNLOADED, 42), asList(c.cached, c.fileName, c.state, c.size));
        assertTrue(loaded.hasItem("d"));
        // EMPTY ignores marks, so it never gains an entry.
        AudioCacheMap.EMPTY.mark("e", true);
        assertFalse(AudioCacheMap.EMPTY.hasItem("e"));
    }
}
