/*
 * Starts the Audio279108 screen through Host and checks its title, the empty now-playing text, the
 * three bundled track titles in order and the first row's context menu groups.
 */
package com.mirator.ThahaAlJunayd;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen opens with its playlist. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    final Host host = new Host();

    @Test
    public void opensListingTheBundledTracks() {
        Audio279108 activity = host.start();

        assertEquals("Audio", activity.getTitle().toString());
        assertEquals("No track", host.text(R.id.track_title));
        assertEquals(Arrays.asList("Morning Recitation", "Evening Reflection", "Night Prayer"),
                host.titles());
        // Group ids of row 0's menu items in order; 6 is the track information group that
        // TrackInfoTest picks.
        assertEquals(Arrays.asList(6, 14, 1, 2, 3, 4), host.groups(0));
    }
}
