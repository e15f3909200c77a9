/*
 * Robolectric tests for the rules of play order and sharing, and for how Playlist and AudioItem
 * compare. The screen tests drive the buttons and menu through Host and check toasts, indicator
 * tint or icon, checked menu items and the activated row. Reopening the screen must keep the
 * modes. The Playlist tests call setCurrentIndex, next, previous and shuffle directly, with repeat
 * and shuffle modes and shuffle orders set by hand.
 */
package com.mirator.ThahaAlJunayd;

import static com.mirator.ThahaAlJunayd.AudioItem.TrackType.AUDIO_FILE;
import static com.mirator.ThahaAlJunayd.AudioItem.TrackType.WEB_AUDIO;
import static com.mirator.ThahaAlJunayd.Playlist.AdvanceReason.MANUAL;
import static com.mirator.ThahaAlJunayd.Playlist.AdvanceReason.TRACK_ENDED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Parcel;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Shuffle, repeat, previous/next, share and the rules of Playlist and AudioItem. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    final Host host = new Host();

    @Test
    public void shuffleButtonAndMenuSetTheModeThatReopeningKeeps() {
        Audio279108 activity = host.start();
        // The lit play button's colour filter is the lit tint; at start the shuffle indicator does
        // not match it, so shuffle starts off.
        Object lit = ((ImageView) activity.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(lit, tint(activity, R.id.indicator_shuffle));

        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(lit, tint(activity, R.id.indicator_shuffle));
        assertTrue(host.checked(R.id.shuffle_mode_on));
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertNotEquals(lit, tint(activity, R.id.indicator_shuffle));
        assertTrue(host.checked(R.id.shuffle_mode_off));

        host.option(R.id.shuffle_mode_on);
        // Reopening must bring back the mode last chosen from the menu, not the one set by the
        // button.
        activity = host.reopen();
        assertEquals(lit, tint(activity, R.id.indicator_shuffle));
        assertTrue(host.checked(R.id.shuffle_mode_on));
    }

    @Test
    public void repeatButtonCyclesAndMenuSetsTheModeThatReopeningKeeps() {
        Audio279108 activity = host.start();
        // Each click on the repeat indicator moves the mode from off to one track, then all
        // tracks, then off. The arrays hold the toast, icon and checked item expected after clicks
        // one, two and three; all tracks and off share an icon.
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            host.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], repeatIcon(activity));
            assertTrue(host.checked(items[i]));
        }

        host.option(R.id.repeat_mode_single);
        activity = host.reopen();
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon(activity));
        assertTrue(host.checked(R.id.repeat_mode_single));
    }

    @Test
    public void nextAndPreviousMoveTheMarkedRowWrappingOnlyUnderRepeatAll() {
        host.start();
        // No row is marked until a track has been chosen.
        assertEquals(-1, marked());
        // With repeat off, next goes from nothing to 0, 1 and 2, then stays at 2; previous goes
        // back 1, 0 and stays at 0.
        for (int row : new int[] {0, 1, 2, 2}) {
            host.click(R.id.next);
            assertEquals(row, marked());
        }
        for (int row : new int[] {1, 0, 0}) {
            host.click(R.id.prev);
            assertEquals(row, marked());
        }

        host.option(R.id.repeat_mode_all);
        // Under repeat all, previous at row 0 wraps to row 2 and next at row 2 wraps to row 0. The
        // title still reads "No track" afterwards.
        host.click(R.id.prev);
        assertEquals(2, marked());
        host.click(R.id.next);
        assertEquals(0, marked());
        assertEquals("No track", host.text(R.id.track_title));
    }

    @Test
    public void shareSendsTheCurrentOrPressedTrackElseTheAppTitle() throws IOException {
        AudioItem tagged = Host.item("track_01.wav", "Morning Recitation", AUDIO_FILE);
        tagged.album = "Dawn";
        tagged.artist = "Thaha";
        tagged.year = "2019";
        AudioItem dated = Host.item("track_03.wav", "Night Prayer", AUDIO_FILE);
        dated.year = "2021";
        host.playlist(tagged, Host.item("http://127.0.0.1:9/live", "Live", WEB_AUDIO), dated);
        Audio279108 activity = host.start();

        // With no current track, the share text falls back to the app title. After next, the first
        // track shares its album, artist and year in parentheses.
        host.option(R.id.share);
        assertEquals("Listening to Thaha Al Junayd", sent(activity));
        host.click(R.id.next);
        host.option(R.id.share);
        assertEquals("Listening to Morning Recitation (Dawn, Thaha, 2019)", sent(activity));
        // Choice 4 on a pressed row shares that row: a web item adds its link, and an item with
        // only a year shows just the year.
        host.pick(1, 4);
        assertEquals("Listening to Live http://127.0.0.1:9/live", sent(activity));
        host.pick(2, 4);
        assertEquals("Listening to Night Prayer (2021)", sent(activity));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        host.start();
        host.option(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowRepeatAndShuffle() {
        // For each repeat mode, next at the last index and previous at the first wrap only under
        // ALL_TRACKS. Otherwise they return -1 and leave the index where it was.
        Playlist playlist = host.tracks(3);
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            playlist.repeatMode = mode;
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            playlist.setCurrentIndex(2);
            assertEquals(wraps ? 0 : -1, playlist.next(MANUAL));
            assertEquals(wraps ? 0 : 2, playlist.getCurrentIndex());
            playlist.setCurrentIndex(0);
            assertEquals(wraps ? 2 : -1, playlist.previous());
            assertEquals(wraps ? 2 : 0, playlist.getCurrentIndex());
        }

        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // When a track ends under ONE_TRACK, the same index 2 is returned; under OFF, the end of
        // the list gives -1.
        assertEquals(2, playlist.next(TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        assertEquals(-1, playlist.next(TRACK_ENDED));

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Current index 2 is first in the order 2, 0, 1, so next gives 0, then 1, then -1 at the
        // end of the order; previous from 1 gives 0.
        playlist.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(0, playlist.next(MANUAL));
        assertEquals(1, playlist.next(MANUAL));
        assertEquals(-1, playlist.next(MANUAL));
        assertEquals(0, playlist.previous());
    }

    @Test
    public void shuffleMakesNewPermutationsKeepingTheCurrentTrack() {
        // With index 4 current, each shuffle keeps 4 current and puts it first, so next visits the
        // other five exactly once. Over ten rounds at least two different orders must appear.
        Playlist playlist = host.tracks(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<List<Integer>> orders = new HashSet<>();
        for (int round = 0; round < 10; round++) {
            playlist.setCurrentIndex(4);
            playlist.shuffle();
            orders.add(playlist.shuffleOrder);
            assertEquals(4, playlist.getCurrentIndex());
            Set<Integer> visited = new HashSet<>();
            while (playlist.next(MANUAL) != -1) {
                visited.add(playlist.getCurrentIndex());
            }
            assertEquals(new HashSet<>(Arrays.asList(0, 1, 2, 3, 5)), visited);
        }
        assertTrue(orders.size() > 1);

        // An order with a duplicate and the wrong length is replaced, on the next call to next, by
        // a full permutation of all six indices.
        playlist.shuffleOrder = Arrays.asList(1, 1);
        playlist.next(MANUAL);
        assertEquals(6, new HashSet<>(playlist.shuffleOrder).size());
    }

    @Test
    public void itemsSurviveAParcelAndCompareByLinkAndPlaylistsById() {
        // The link has surrounding spaces and a trailing slash. The item equals its parcelled
        // copy, and isSameItem matches it against the bare link whatever the title and type, but
        // not against a different link.
        AudioItem item = Host.item(" http://127.0.0.1/a.mp3/ ", "A", WEB_AUDIO);
        item.description = "B";
        item.album = "C";
        item.artist = "D";
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(item, AudioItem.CREATOR.createFromParcel(parcel));
        parcel.recycle();

        assertTrue(AudioItem.isSameItem(item, Host.item("http://127.0.0.1/a.mp3", "", null)));
        assertFalse(AudioItem.isSameItem(item, Host.item("http://127.0.0.1/b.mp3", "A", null)));
        assertSame(AudioItem.empty(), AudioItem.empty());

        Playlist playlist = host.tracks(2);
        // Playlists match by id, not by items: the two-track and one-track playlists from Host
        // count as the same.
        assertTrue(playlist.isSamePlaylist(host.tracks(1)));
        Playlist other = host.tracks(2);
        other.id = "other";
        assertFalse(playlist.isSamePlaylist(other));
        assertFalse(playlist.isSamePlaylist(null));
    }

    /**
     * Colour filters are compared with equals against the play button's filter.
     */
    private static Object tint(Audio279108 activity, int id) {
        return ((ImageView) activity.findViewById(id)).getColorFilter();
    }

    private static int repeatIcon(Audio279108 activity) {
        ImageView icon = activity.findViewById(R.id.indicator_repeat);
        // Resource id the indicator's drawable was created from, for comparing icons.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * Index of the first activated row, or -1 when no row is activated.
     */
    private int marked() {
        for (int row = 0; row < host.rows().getChildCount(); row++) {
            if (host.rows().getChildAt(row).isActivated()) {
                return row;
            }
        }
        return -1;
    }

    /**
     * The next started activity must be a send intent; its text extra is returned.
     */
    private static String sent(Audio279108 activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
