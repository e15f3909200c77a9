/*
 * Drives AudioService from the audio screen with Robolectric's media player, where every source
 * plays for Host.DURATION (90000 ms) unless a test sets other media info. Each test starts the
 * screen, taps rows, buttons or menu items, lets time pass on the main looper's clock, then checks
 * the service's state and position along with the views. The service instance checked is the same
 * one that Host binds to the screen. Tests that need other tracks or failures write their own
 * playlist, exceptions or media info before starting.
 */
package com.mirator.ThahaAlJunayd;

import static com.mirator.ThahaAlJunayd.AudioItem.TrackType.AUDIO_FILE;
import static com.mirator.ThahaAlJunayd.AudioItem.TrackType.LIVE_STREAM;
import static com.mirator.ThahaAlJunayd.AudioService.PlaybackState.Paused;
import static com.mirator.ThahaAlJunayd.AudioService.PlaybackState.Playing;
import static com.mirator.ThahaAlJunayd.AudioService.PlaybackState.Stopped;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Playback through AudioService, driven from the audio screen. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Prefix of the service's broadcast actions; it is 36 characters long, which is why
     * substring(36) below leaves only the action's last part.
     */
    static final String B = "com.mirator.ThahaAlJunayd.broadcast.";

    final Host host = new Host();
    /**
     * Host makes a single instance per service class, so this is the same instance that the screen
     * binds to and that started intents reach.
     */
    final AudioService service = host.service(AudioService.class);

    @Test
    public void tappingATrackPlaysIt() {
        host.start();
        List<String> heard = host.listen(intent -> {
            String state = intent.getStringExtra("com.mirator.ThahaAlJunayd.extra.STATE");
            // Gives, for example, "STATE_CHANGED Playing", or just "TRACK_CHANGED" when there is
            // no state extra.
            return intent.getAction().substring(36) + (state == null ? "" : " " + state);
        }, B + "STATE_CHANGED", B + "NOW_PLAYING_TEXT_CHANGED", B + "TRACK_CHANGED");
        host.tap(0);

        // Preparing comes first, then the text and track changes, and Playing comes last.
        assertEquals(Arrays.asList("STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "STATE_CHANGED Playing"), heard);
        assertEquals(Playing, service.getState());
        assertEquals("Morning Recitation", host.text(R.id.track_title));
        // 90000 ms is shown as 1:30.
        assertEquals("1:30", host.text(R.id.time_total));
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));
        // After 5500 ms the clock shows whole seconds, 0:05, and the bar's progress in
        // milliseconds divides to 5.
        host.pass(5500);
        assertEquals("0:05", host.text(R.id.time_current));
        SeekBar bar = (SeekBar) host.controller.get().findViewById(R.id.seekbar);
        assertEquals(5, bar.getProgress() / 1000);
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        host.start();
        host.tap(0);
        host.pass(10000);
        host.click(R.id.pause);

        assertEquals(Paused, service.getState());
        assertTrue(host.shown(R.id.play));
        // While paused, the current time is hidden after 500 ms and shown again after another 500
        // ms.
        host.pass(500);
        assertFalse(host.shown(R.id.time_current));
        host.pass(500);
        assertTrue(host.shown(R.id.time_current));
        host.click(R.id.play);
        assertEquals(Playing, service.getState());
        // Resuming keeps the 10000 ms reached before the pause.
        assertEquals(10, service.getCurrentPosition() / 1000);
        assertEquals("0:10", host.text(R.id.time_current));
        assertTrue(host.shown(R.id.pause));
    }

    @Test
    public void stopButtonAndMenuStopPlayback() {
        host.start();
        host.tap(1);
        host.pass(10000);
        host.click(R.id.stop);

        assertEquals(Stopped, service.getState());
        // Stop resets the time and the bar to zero and clears the track title.
        assertEquals("0:00", host.text(R.id.time_current));
        SeekBar bar = (SeekBar) host.controller.get().findViewById(R.id.seekbar);
        assertEquals(0, bar.getProgress());
        assertEquals("No track", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
        // Play after stop starts the last track again, from the beginning.
        host.click(R.id.play);
        assertEquals("Evening Reflection", host.text(R.id.track_title));
        assertEquals(0, service.getCurrentPosition() / 1000);
        host.option(R.id.stop);
        assertEquals(Stopped, service.getState());
        assertTrue(host.shown(R.id.play));
    }

    @Test
    public void nextAndPreviousPlayTheOtherTrack() {
        host.start();
        host.tap(0);
        host.click(R.id.next);

        assertEquals("Evening Reflection", host.text(R.id.track_title));
        assertEquals(Playing, service.getState());
        host.click(R.id.prev);
        assertEquals("Morning Recitation", host.text(R.id.track_title));
        assertEquals("Morning Recitation", service.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        host.start();
        host.tap(0);
        SeekBar bar = (SeekBar) host.controller.get().findViewById(R.id.seekbar);
        // The listener is called as if the user had dragged the bar, with fromUser true, so the
        // service seeks to 45000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 45000, true);
        host.settle();

        assertEquals(45000, service.getCurrentPosition());
        assertEquals("0:45", host.text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        host.start();
        host.tap(2);
        host.option(R.id.repeat_mode_single);
        // Passing 91000 ms runs past the 90000 ms track, so single repeat restarts Night Prayer,
        // and less than 5 s of it has played.
        host.pass(91000);

        assertEquals("Night Prayer", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() < 5000);
        host.option(R.id.repeat_mode_all);
        // With repeat all, the end of the last row's track wraps to the first row.
        host.pass(90000);
        assertEquals("Morning Recitation", host.text(R.id.track_title));
        host.tap(2);
        host.option(R.id.repeat_mode_off);
        // With repeat off, the end of the track stops playback and clears the title.
        host.pass(91000);
        assertEquals(Stopped, service.getState());
        assertEquals("No track", host.text(R.id.track_title));
    }

    @Test
    public void unplayableTracksShowTheError() throws IOException {
        host.playlist(Host.item("missing.wav", "Lost", AUDIO_FILE),
                Host.item("track_02.wav", "Rejected", AUDIO_FILE),
                Host.item("track_03.wav", "Broken", AUDIO_FILE));
        // track_02 fails when its source is set, and track_03 plays until an error scheduled 1000
        // ms in; missing.wav has no asset at all.
        ShadowMediaPlayer.addException(host.asset("track_02.wav"), new IOException("unsupported"));
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(Host.DURATION, 0);
        broken.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(host.asset("track_03.wav"), broken);
        host.start();

        host.tap(0);
        assertEquals("Unable to play Lost", host.text(R.id.track_title));
        host.tap(1);
        assertEquals("Unable to play Rejected", host.text(R.id.track_title));
        host.tap(2);
        // The broken track starts normally, and its error only shows after time passes.
        assertEquals(Playing, service.getState());
        host.pass(2000);
        assertEquals("Unable to play Broken", host.text(R.id.track_title));
        assertEquals(Stopped, service.getState());
        assertTrue(host.shown(R.id.play));
    }

    @Test
    public void rowMenuPlaysRestartsPausesAndStops() throws IOException {
        host.playlist(Host.item("track_01.wav", "Morning Recitation", AUDIO_FILE),
                Host.item("http://127.0.0.1:9/radio", "Radio", LIVE_STREAM));
        host.start();

        // A file row offers 14 to play it, while the stream row offers 15 instead.
        assertEquals(Arrays.asList(6, 14, 1, 2, 3, 4), host.groups(0));
        assertTrue(host.groups(1).contains(15));
        assertFalse(host.groups(1).contains(14));
        host.pick(0, 14);
        assertEquals(Playing, service.getState());
        // Once a track plays, its row adds 16, 17 and 18, which pause, stop and restart it, but
        // the other row does not get 16.
        assertTrue(host.groups(0).containsAll(Arrays.asList(16, 17, 18)));
        assertFalse(host.groups(1).contains(16));
        host.pass(10000);
        host.pick(0, 18);
        assertEquals(0, service.getCurrentPosition());
        assertEquals("0:00", host.text(R.id.time_current));
        host.pick(0, 16);
        assertEquals(Paused, service.getState());
        host.pick(0, 17);
        assertEquals(Stopped, service.getState());
        assertFalse(host.groups(0).contains(16));
        host.pick(1, 15);
        assertEquals("Radio", host.text(R.id.track_title));
        assertTrue(service.isStreaming());
    }

    @Test
    public void reopeningTheScreenShowsTheTrackAndResumesIt() {
        host.start();
        host.tap(1);
        host.pass(20000);
        // Leaving and returning keeps the track, its 20 s position and its playing state, as the
        // views show.
        host.restart();

        assertEquals("Evening Reflection", host.text(R.id.track_title));
        assertEquals("0:20", host.text(R.id.time_current));
        assertEquals("1:30", host.text(R.id.time_total));
        assertTrue(host.shown(R.id.pause));
        host.click(R.id.pause);
        host.restart();
        assertEquals("Evening Reflection", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.play));
        host.click(R.id.play);
        assertEquals(Playing, service.getState());
        assertEquals(20, service.getCurrentPosition() / 1000);
    }

    @Test
    public void serviceStateRules() throws IOException {
        // A track with no title is shown by its file name.
        host.playlist(Host.item("track_01.wav", null, AUDIO_FILE));
        host.start();

        // Before any track loads, duration and position are -1 and the now-playing text is empty.
        assertEquals(-1, service.getDuration());
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("", service.getNowPlayingText());
        host.tap(0);
        assertEquals("track_01.wav", host.text(R.id.track_title));
        assertTrue(service.isTrackLoaded());
        assertFalse(service.isStreaming());
        assertEquals(Host.DURATION, service.getDuration());
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf(audio).getLastAudioFocusRequest().listener;
        // A brief focus loss followed by a gain leaves playback paused rather than resumed.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(Paused, service.getState());
        host.click(R.id.stop);
        assertFalse(service.isTrackLoaded());
        assertEquals(-1, service.getDuration());
        // A start position set before the play action is used once: playback begins at 30 s and
        // the field is then reset to 0.
        service.startPosition = 30000;
        host.app.startService(new Intent(service.getPlayAction(), null, host.app,
                AudioService.class));
        host.settle();
        assertEquals(30, service.getCurrentPosition() / 1000);
        assertEquals(0, service.startPosition);
    }
}
