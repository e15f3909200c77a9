/*
 * Plays the tracks of a held Playlist through one MediaPlayer at a time. Start intents are routed
 * by onStartCommand to play, pause, stop, previous or next, and a bound client calls the getters,
 * seekTo and the mode setters directly. play() releases the old player, chooses a source (cached
 * download, URL, asset or local URI) and prepares asynchronously. The prepared, completion, error
 * and audio-focus listeners then drive the state, and setState copies it into the playlist and a
 * local broadcast. A play request for a playlist that is not yet held waits until the playlist
 * manager delivers it through onPlaylistLoaded or onPlaylistExpanded.
 */
package com.mirator.ThahaAlJunayd;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer. Started with the
 * actions below and bound by the audio screen; reports its state through
 * local broadcasts.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_START = "com.mirator.ThahaAlJunayd.audio.action.START";
    private static final String ACTION_PLAY = "com.mirator.ThahaAlJunayd.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.mirator.ThahaAlJunayd.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.mirator.ThahaAlJunayd.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.mirator.ThahaAlJunayd.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.mirator.ThahaAlJunayd.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.mirator.ThahaAlJunayd.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mirator.ThahaAlJunayd.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.mirator.ThahaAlJunayd.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mirator.ThahaAlJunayd.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.mirator.ThahaAlJunayd.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.mirator.ThahaAlJunayd.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.mirator.ThahaAlJunayd.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.mirator.ThahaAlJunayd.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.mirator.ThahaAlJunayd.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.mirator.ThahaAlJunayd.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mirator.ThahaAlJunayd.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.mirator.ThahaAlJunayd.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.mirator.ThahaAlJunayd.broadcast.ERROR";

    // The shared cache that holds downloaded tracks.
    private static final String CACHE_FILENAME = "audio_cache.dat";

    // The running service, handed the playlists loaded by the playlist manager.
    private static volatile AudioService runningInstance;

    /** Where the next play starts (ms); used once, then reset to 0. */
    public volatile int startPosition;

    private LocalBroadcastManager broadcastManager;
    private Handler mainHandler;

    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    /**
     * True while the last focus request was granted, so requestAudioFocus skips the system call.
     * It is cleared by abandonAudioFocus, and the focus listener sets it again on AUDIOFOCUS_GAIN.
     */
    private boolean hasAudioFocus;
    /**
     * Set only when a transient focus loss pauses playing audio. A Pause action, a successful
     * start and abandoning focus all clear it, so a pause the user asked for is not undone when
     * focus returns.
     */
    private boolean resumeOnFocusGain;
    private volatile boolean autoResume = true;

    private MediaPlayer player;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    /**
     * Index of the loaded track, or -1 when none is loaded. play() compares it with the requested
     * index to choose between resuming and reloading.
     */
    private int currentIndex = -1;
    private volatile boolean streaming;
    /**
     * Taken from the last intent that carries EXTRA_PLAYER_TYPE and sent back unchanged with every
     * state broadcast; an intent without the extra keeps the old value.
     */
    private int playerType;

    // A play request waiting for its playlist to be loaded.
    private String pendingPlaylistId;
    /**
     * Paired with pendingPlaylistId. -1 here asks for the playlist's current or next track once
     * the playlist arrives.
     */
    private int pendingTrackIndex = -1;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public final void onPrepared(MediaPlayer mp) {
            // Drops stale callbacks. A prepare that finishes after play() has switched players, or
            // after stop or an error released the player, must not start audio.
            if (mp != player || state != PlaybackState.Preparing) {
                // A player that was released or replaced meanwhile.
                return;
            }

            // The value is consumed before seeking, so it applies to this one prepare only. For
            // example, 90000 starts this track 90 seconds in, and the track after it starts at 0.
            int start = startPosition;
            startPosition = 0;
            if (start > 0) {
                mp.seekTo(start);
            }

            if (!startPlayer()) {
                // No audio focus: keep the track loaded and wait for Play.
                setState(PlaybackState.Paused);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public final void onCompletion(MediaPlayer mp) {
            if (mp != player) {
                return;
            }

            // The playlist applies the repeat and shuffle modes.
            Playlist list = playlist;
            // A negative index means the playlist has nothing to play next under its modes, so
            // playback stops and the service stops itself.
            int index = (list != null) ? list.next(Playlist.AdvanceReason.TRACK_ENDED) : -1;

            if (index >= 0) {
                play(index);
            } else {
                stopPlayback();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public final boolean onError(MediaPlayer mp, int what, int extra) {
            // Only the current player's error unloads the track and reports it; errors from a
            // player that was already replaced are ignored.
            if (mp == player) {
                handleError(currentItem);
            }
            // Handled: no completion callback follows.
            return true;
        }
    };

    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public final void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    hasAudioFocus = true;
                    // Resumes only a pause caused by a transient loss, only while autoResume
                    // allows it, and only if the player still exists. The flag is cleared either
                    // way, so each gain resumes playback at most once.
                    if (resumeOnFocusGain && autoResume &&
                            (state == PlaybackState.Paused) && (player != null)) {
                        player.start();
                        setState(PlaybackState.Playing);
                    }
                    resumeOnFocusGain = false;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // A loss that allows ducking is handled as a full transient pause, not as a volume
                // drop.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (state == PlaybackState.Playing) {
                        pausePlayer();
                        resumeOnFocusGain = true;
                    }
                    break;
                // A permanent loss pauses without setting resumeOnFocusGain and gives focus up, so
                // a later start must request focus again.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (state == PlaybackState.Playing) {
                        pausePlayer();
                    }
                    abandonAudioFocus();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        mainHandler = new Handler(Looper.getMainLooper());
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        NetworkPolicy.init(this);

        // Published only after the fields used by playPendingRequest's path have been set.
        runningInstance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A bind intent can also carry the player type, which later state broadcasts repeat.
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Make sure we can rebind to this service.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Restarts without an intent, and intents without an action, do nothing. START_NOT_STICKY
        // tells the system not to recreate the service after it is killed.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // Read before dispatching, so the state broadcasts this intent causes already carry the
        // new player type.
        readPlayerType(intent);

        if (ACTION_START.equals(action)) {
            // Only the player type is kept (read above).
        } else if (ACTION_PLAY.equals(action)) {
            handlePlayRequest(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Cleared even when not playing, so a track paused by a transient focus loss stays
            // paused when focus comes back.
            resumeOnFocusGain = false;
            if (state == PlaybackState.Playing) {
                pausePlayer();
            }
        } else if (ACTION_STOP.equals(action)) {
            stopPlayback();
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                // previous() and next() may return a negative index; step() ignores it unless the
                // service is stopped.
                step(list.previous());
            }
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = playlist;
            if (list != null) {
                step(list.next(Playlist.AdvanceReason.MANUAL));
            }
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        abandonAudioFocus();
        currentItem = null;
        currentIndex = -1;
        pendingPlaylistId = null;

        // Skips a duplicate Stopped broadcast when stopPlayback or handleError has already sent
        // one.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }

        if (runningInstance == this) {
            runningInstance = null;
        }

        super.onDestroy();
    }

    /** Hands a playlist loaded by the playlist manager to the running service. */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliverPlaylist(loaded);
    }

    /** Hands a playlist expanded by the playlist manager to the running service. */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliverPlaylist(expanded);
    }

    // Called on the playlist manager's worker thread; plays on the main thread.
    private static void deliverPlaylist(final Playlist loaded) {
        // The instance is captured here and compared again on the main thread. A playlist that
        // arrives after this service was destroyed, or replaced by a new instance, is dropped.
        final AudioService service = runningInstance;

        if (service == null || loaded == null) {
            return;
        }

        // Posted to the main thread because playPendingRequest touches pendingPlaylistId and the
        // player, which the rest of the service uses from main-thread callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                if (runningInstance == service) {
                    service.playPendingRequest(loaded);
                }
            }
        });
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the given playlist for playing and advancing. */
    public void setPlaylist(Playlist p) {
        // Copies the current state into the new playlist right away, so it does not show a stale
        // state until the next setState.
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    /** If false, playback does not resume by itself when audio focus returns. */
    public void setAutoResume(boolean b) {
        autoResume = b;
    }

    /** The item being played, or null when none. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True while the current source is a URL (not an asset or a downloaded file). */
    public boolean isStreaming() {
        return streaming && (state != PlaybackState.Stopped);
    }

    /** True from prepared until stopped. */
    public boolean isTrackLoaded() {
        // Preparing is left out because MediaPlayer's duration, position and seek calls are only
        // valid once the player is prepared.
        return (player != null) &&
                ((state == PlaybackState.Playing) || (state == PlaybackState.Paused));
    }

    /** The current item's title, its URI when it has no title, "" with no item. */
    public String getNowPlayingText() {
        AudioItem item = currentItem;

        if (item == null) {
            return "";
        }

        if (item.title != null && item.title.length() > 0) {
            return item.title;
        }

        return (item.uri != null) ? item.uri : "";
    }

    /** Duration of the loaded track in ms, -1 with no track. */
    public int getDuration() {
        if (!isTrackLoaded()) {
            return -1;
        }

        // Catches a player that has fallen into an error state between the check above and this
        // call.
        try {
            return player.getDuration();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /** Position in the loaded track in ms, -1 with no track. */
    public int getCurrentPosition() {
        if (!isTrackLoaded()) {
            return -1;
        }

        try {
            return player.getCurrentPosition();
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /** Seeks the loaded track and reports the new position. */
    public void seekTo(int ms) {
        if (!isTrackLoaded()) {
            return;
        }

        try {
            player.seekTo(ms);
        } catch (IllegalStateException e) {
            return;
        }

        // Stores the position with the playlist, the same way pausePlayer does.
        Playlist list = playlist;
        if (list != null) {
            list.position = ms;
        }

        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_SEEK_POSITION, ms);
        sendLocalBroadcast(intent);
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        // Without a playlist, or with an unset mode, SEQUENTIAL is reported.
        if (list != null && list.shuffleMode != null) {
            return list.shuffleMode;
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        // Without a playlist, or with an unset mode, OFF is reported.
        if (list != null && list.repeatMode != null) {
            return list.repeatMode;
        }
        return Playlist.RepeatMode.OFF;
    }

    /** Changes the repeat mode of the held playlist; applies at the next track end. */
    public void setRepeatMode(Playlist.RepeatMode m) {
        Playlist list = playlist;
        if (list != null && m != null) {
            list.repeatMode = m;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    private void readPlayerType(Intent intent) {
        // Checking hasExtra keeps the previous player type when the intent does not name one.
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
    }

    private void handlePlayRequest(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        Playlist list = playlist;

        // Suppose playlist "A" is held and "B" is requested: ("B", index) is parked and the load
        // intent is fired, and the loaded "B" later arrives at playPendingRequest. A null id, or
        // the id of the held playlist, plays at once on the held playlist.
        if (playlistId != null && (list == null || !playlistId.equals(list.id))) {
            // Another playlist: play once the playlist manager has loaded it.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;

            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    e.printStackTrace();
                    // Cleared so that a playlist delivered later for this id does not start
                    // playback on its own.
                    pendingPlaylistId = null;
                    pendingTrackIndex = -1;
                }
            }
            return;
        }

        // A direct request replaces one still waiting for its playlist.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        playRequested(index);
    }

    private void playPendingRequest(Playlist loaded) {
        // Any delivered playlist that does not match the parked request is ignored, and so is
        // every delivery made while no request is parked.
        if (pendingPlaylistId == null || !pendingPlaylistId.equals(loaded.id)) {
            return;
        }

        int index = pendingTrackIndex;
        // Cleared before playing, so a second delivery of the same playlist cannot start it again.
        pendingPlaylistId = null;
        pendingTrackIndex = -1;

        setPlaylist(loaded);
        playRequested(index);
    }

    // A negative index plays the playlist's current track, or its first one.
    private void playRequested(int index) {
        Playlist list = playlist;

        if (list == null || list.size() == 0) {
            return;
        }

        if (index < 0) {
            // With index -1 and a playlist whose current index is 3, track 3 plays. With no
            // current track, next(MANUAL) chooses the track, and isValidIndex below rejects a
            // negative result.
            index = list.getCurrentIndex();
            if (index < 0) {
                index = list.next(Playlist.AdvanceReason.MANUAL);
            }
        }

        if (list.isValidIndex(index)) {
            play(index);
        }
    }

    // Plays the track stepped to; with nothing playing, only the current track moves.
    private void step(int index) {
        if (state == PlaybackState.Stopped) {
            // Resends the unchanged Stopped state, so listeners get a broadcast to refresh from
            // after the playlist moved.
            setState(state);
        } else if (index >= 0) {
            play(index);
        }
    }

    private void play(int index) {
        Playlist list = playlist;

        if (list == null || !list.isValidIndex(index)) {
            return;
        }

        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }

        // Resume the paused track.
        if ((state == PlaybackState.Paused) && (player != null) &&
                (index == currentIndex) && AudioItem.isSameItem(item, currentItem)) {
            startPlayer();
            return;
        }

        // The old player is released before a new one is created, so at most one player exists and
        // callbacks from the old one fail the mp != player checks.
        releasePlayer();
        list.setCurrentIndex(index);
        list.position = 0;
        currentIndex = index;
        currentItem = item;

        MediaPlayer mp = new MediaPlayer();
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        // Assigned before prepareAsync, so onPrepared finds mp == player.
        player = mp;

        try {
            mp.setAudioAttributes(getAudioAttributes());
            setDataSource(mp, list, item);
            mp.prepareAsync();
        } catch (IOException | IllegalStateException | IllegalArgumentException |
                SecurityException e) {
            e.printStackTrace();
            // handleError unloads and reports the failure; the Preparing state and the
            // track-changed broadcast below are not sent.
            handleError(item);
            return;
        }

        // MediaPlayer delivers onPrepared through the creating thread's looper, which here is the
        // main thread, so it runs after this line and finds the state Preparing.
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText(getNowPlayingText());

        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendLocalBroadcast(intent);
    }

    // Chooses the source: a downloaded copy, the URL, or the bundled asset.
    private void setDataSource(MediaPlayer mp, Playlist list, AudioItem item)
            throws IOException {
        String uri = (item.uri != null) ? item.uri : "";
        streaming = false;

        // A cached copy wins over every other source, even for web links and live streams, and
        // such a track does not count as streaming.
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && uri.length() > 0 && map.isCached(uri)) {
            String path = map.getFilePath(uri);
            // A cache entry whose file is missing falls through to the normal source.
            if (path != null && path.length() > 0 && new File(path).exists()) {
                mp.setDataSource(path);
                return;
            }
        }

        // A LIVE_STREAM item streams its uri even when the uri has no http or https prefix.
        if (item.isWebLink() || (item.type != null && item.type.isLiveStream())) {
            streaming = true;
            mp.setDataSource(uri);
        } else if (item.isAsset()) {
            String folder = list.assetFolder;
            // A folder "album1" with uri "01.mp3" opens the asset "album1/01.mp3"; with no folder
            // the uri is the asset path itself.
            String assetPath = (folder != null && folder.length() > 0) ?
                    folder + "/" + uri : uri;

            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
            try {
                mp.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } finally {
                // MediaPlayer does not need the descriptor to stay open once setDataSource has
                // returned, so it is closed even when that call throws.
                descriptor.close();
            }
        } else {
            // A local file or content URI.
            mp.setDataSource(this, Uri.parse(uri));
        }
    }

    // Starts or resumes the prepared player; false without audio focus.
    private boolean startPlayer() {
        // Used both right after a prepare and to resume a paused track.
        if (player == null) {
            return false;
        }

        if (!requestAudioFocus()) {
            // The state is left as it is here; the prepared listener turns a refusal into Paused,
            // and a refused resume stays Paused.
            return false;
        }

        resumeOnFocusGain = false;
        player.start();
        setState(PlaybackState.Playing);
        return true;
    }

    private void pausePlayer() {
        if (player == null) {
            return;
        }

        player.pause();

        Playlist list = playlist;
        if (list != null) {
            // The position is saved after pausing, so it is the exact point where playback halted.
            list.position = player.getCurrentPosition();
        }

        setState(PlaybackState.Paused);
    }

    private void stopPlayback() {
        // The player and focus are released first, then Stopped and an empty title are broadcast,
        // and finally the service asks to stop.
        unload();

        setState(PlaybackState.Stopped);
        broadcastNowPlayingText("");

        // Keep running only while a client is bound.
        stopSelf();
    }

    // Lets go of the player and the current track; the next play starts at 0.
    private void unload() {
        releasePlayer();
        abandonAudioFocus();
        currentItem = null;
        currentIndex = -1;

        Playlist list = playlist;
        if (list != null) {
            // Resetting the playlist's position means the next play of any track starts from 0.
            list.position = 0;
        }
    }

    private void handleError(AudioItem item) {
        // The name is the title, or the uri when the title is empty, or "" with no item, the same
        // choice getNowPlayingText makes.
        String name = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                name = item.title;
            } else if (item.uri != null) {
                name = item.uri;
            }
        }

        unload();

        // Stopped first: the screen clears the title on Stopped, then shows the error.
        setState(PlaybackState.Stopped);

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The item's name is filled into the error_playing_track string resource.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing_track, name));
        sendLocalBroadcast(intent);

        stopSelf();
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        // Cleared before release, so any callback from this player that is still queued fails the
        // mp != player checks.
        player = null;
        streaming = false;

        if (mp != null) {
            try {
                // An exception thrown by release is only printed, so teardown goes on.
                mp.release();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    @SuppressWarnings("deprecation")
    private boolean requestAudioFocus() {
        if (hasAudioFocus) {
            return true;
        }

        if (audioManager == null) {
            // Nothing to ask: play anyway.
            return true;
        }

        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Built once and reused, so abandonAudioFocusRequest receives the same request object
            // that was granted.
            if (focusRequest == null) {
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(getAudioAttributes())
                        .setOnAudioFocusChangeListener(focusListener, mainHandler)
                        .build();
            }
            result = audioManager.requestAudioFocus(focusRequest);
        } else {
            // Before API 26, focus is requested with the listener and the music stream.
            result = audioManager.requestAudioFocus(focusListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        hasAudioFocus = (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        return hasAudioFocus;
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        // Focus ends here, so a pending auto-resume is always cancelled, even when no focus was
        // held.
        resumeOnFocusGain = false;

        if (!hasAudioFocus || audioManager == null) {
            hasAudioFocus = false;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            }
        } else {
            audioManager.abandonAudioFocus(focusListener);
        }

        hasAudioFocus = false;
    }

    // Every state change is reported with the player type.
    private void setState(PlaybackState newState) {
        // The service and the playlist are updated before the broadcast, so receivers that query
        // either one see the new state.
        state = newState;

        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendLocalBroadcast(intent);
    }

    private void broadcastNowPlayingText(String text) {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        sendLocalBroadcast(intent);
    }

    private void sendLocalBroadcast(Intent intent) {
        // Null only before onCreate; a broadcast sent at that point is dropped.
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(intent);
        }
    }
}
