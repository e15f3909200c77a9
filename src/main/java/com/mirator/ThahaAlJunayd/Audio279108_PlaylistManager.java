/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one request intent at a
 * time, and reports each step both as a status stored in SharedPreferences and as local
 * broadcasts. onHandleIntent dispatches LOAD to loadPlaylist, runs EXPAND inline through a
 * PlaylistExpander, and sends SAVE to savePlaylist. The playlist produced by a load or an
 * expansion is kept in a static field that outlives the service instance, so EXPAND and SAVE work
 * on whatever an earlier LOAD or EXPAND left there. CANCEL is handled in onStartCommand on the
 * main thread, setting flags that the worker checks after each step. The status field is assigned
 * only through setStatus, which also writes the preference that the static isX helpers read.
 */
package com.mirator.ThahaAlJunayd;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mirator.ThahaAlJunayd.Playlist.PlaylistExpander;
import com.mirator.ThahaAlJunayd.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.mirator.ThahaAlJunayd.Playlist.PlaylistFile;
import com.mirator.ThahaAlJunayd.Playlist.PlaylistFile.PlaylistFileState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio279108_PlaylistManager extends IntentService {

    /**
     * Shared by all service instances and read by other components through getLoadedPlaylist. It
     * is written by broadcastPlaylistLoaded, broadcastPlaylistExpanded and setLoadedPlaylist, and
     * read as the input to EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    private static final String ACTION_PREFIX = "com.mirator.ThahaAlJunayd.Audio279108.PlaylistManager.";

    /**
     * The prefix without its trailing dot names the SharedPreferences file, so
     * "...PlaylistManager." becomes "...PlaylistManager".
     */
    private static final String PREFS_KEY = ACTION_PREFIX.substring(0,
            ACTION_PREFIX.length() - 1);

    private static final String PREF_KEY_STATUS = "STATUS";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    /**
     * Mirrors the stored preference; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_KEY_STATUS, so it must be set before those messages are built.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy, on the
     * main thread, may mark it cancelled.
     */
    private volatile PlaylistFile playlistFile;

    private volatile PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL intent and never cleared, so once it is set, every later request
     * handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    static final String EXTRA_KEY_FILENAME =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.FILENAME";

    static final String EXTRA_KEY_STATUS =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.STATUS";

    static final String EXTRA_KEY_MAX_AGE_MILLISECS =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static final String EXTRA_KEY_PLAYLIST_ID =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.PLAYLIST_ID";

    static final String EXTRA_KEY_FILES_RES_ID =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.FILES_RES_ID";

    static final String EXTRA_KEY_TITLES_RES_ID =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.TITLES_RES_ID";

    static final String EXTRA_KEY_DESCRIPTIONS_RES_ID =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    static final String EXTRA_KEY_TRACK_TYPES_RES_ID =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String EXTRA_KEY_SAVE_AFTER_EXPANDING =
            "com.mirator.ThahaAlJunayd.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted. An
     * intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio279108_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio279108_PlaylistManager() {
        super("Audio279108_PlaylistManager");
    }

    /**
     * Returns the loaded playlist, or null on cancellation, load failure, stale file, missing file
     * or I/O error; each case except cancellation also sets its own status. The time is taken
     * before load, so the age is measured from when the request started. Example: with a max age
     * of 86400000 and a file saved 90000000 ms before that moment, the age exceeds the limit, the
     * status becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(final String filename,
                                  final long maxAgeMillisecs) {
        Playlist result = null;
        this.playlistFile = new PlaylistFile();
        if (this.playlistFile == null) {
            return result;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.playlistFile.load(this, filename);
            // A cancelled load returns without a status change; onHandleIntent sees the cancelled
            // file afterwards and sets CANCELLED_LOADING.
            if (this.playlistFile.isCancelled() ||
                    (this.playlistFile.state == PlaylistFileState.FAILED)) {
                if (this.playlistFile.state == PlaylistFileState.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return result;
            }
            long fileAgeMillisecs = currentTimeMillis -
                    this.playlistFile.savedTimeMillis;
            // A negative age, meaning the saved time lies after the current time, also counts as
            // stale, but only when a positive limit was given.
            if (maxAgeMillisecs > 0L &&
                    (fileAgeMillisecs < 0L ||
                            fileAgeMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            } else {
                // On success, AudioService is told about the playlist here, before
                // broadcastPlaylistLoaded stores it in the static field and notifies receivers.
                result = new Playlist(this.playlistFile, this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Lets other components see the worker's progress without binding to the service. The result
     * is UNKNOWN when nothing has been stored yet. valueOf throws for a stored string that names
     * no constant, but writeStatusPref only ever stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper
                .getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
        if (sharedPreferences != null &&
                sharedPreferences.contains(PREF_KEY_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString
                    (PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio279108_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast
     * that carries the filename, possibly null. Otherwise the playlist is wrapped in a
     * PlaylistFile and written, ending in SAVED with a saved broadcast, or ERROR_SAVING with an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        if (playlistToSave == null || filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new PlaylistFile(playlistToSave);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Field and preference are updated together so that the broadcast extras and readStatus agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatusPref(PREF_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously, so a readStatus made right after setStatus returns sees the new
     * value. This blocks the calling thread, which is the worker thread for every status change.
     */
    private void writeStatusPref(String prefKey, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFS_KEY,
                MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the failure status first.
     * Filename and playlist id are added only when non-null, so receivers must allow either to be
     * absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);

        // Add other data as Intent extras
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_KEY_STATUS,
                status.name());
        if (filename != null) {
            messageIntent
                    .putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_KEY_PLAYLIST_ID,
                    playlistId);
        }

        // Broadcast the Intent.
        this.broadcastManager.sendBroadcast(messageIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers depend on the stored preference, so they report the last status written even
     * after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none of them can run before onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file that is still loading or saving is marked cancelled, unless the service status is
        // SAVING, in which case a save in progress is left to finish. An expander that is still
        // adding or building is cancelled too. The work running on the worker thread sees these
        // flags and reports cancellation.
        if (status != PlaylistStatus.SAVING && this.playlistFile != null &&
                (this.playlistFile.state == PlaylistFileState.LOADING ||
                        this.playlistFile.state == PlaylistFileState.SAVING)) {
            // We're in LOADING OR SAVING state, so cancel loading/saving.
            this.playlistFile.state = PlaylistFileState.CANCELLED;
        }
        if (this.playlistExpander != null &&
                (this.playlistExpander.state == PlaylistExpanderState.ADDING ||
                        this.playlistExpander.state == PlaylistExpanderState.BUILDING)) {
            // Expanding is still in progress, so cancel expanding.
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override   // Called on the worker thread for each startService call.
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent
                        .getStringExtra(EXTRA_KEY_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_KEY_MAX_AGE_MILLISECS,
                        86400000L);
                Playlist loadedPlaylist = null;
                // An empty or missing filename is rejected before any file access, with
                // ERROR_LOADING.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is detected three ways: the flag set by CANCEL, a file marked
                    // cancelled, or an expander cancelled earlier in this instance. Any of them
                    // overrides a successful load.
                    if (this.cancelled || (this.playlistFile != null &&
                            this.playlistFile.isCancelled()) ||
                            (this.playlistExpander != null &&
                                    this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // The not-loaded broadcast carries the status set by loadPlaylist (STALE,
                        // NOT_FOUND or ERROR_LOADING) so receivers can tell why no playlist
                        // arrived.
                        Intent messageIntent = new Intent();
                        messageIntent
                                .setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        messageIntent.putExtra(EXTRA_KEY_STATUS,
                                status.name());
                        messageIntent.putExtra(EXTRA_KEY_FILENAME,
                                filename);
                        this.broadcastManager.sendBroadcast(messageIntent);
                    } else {
                        broadcastPlaylistLoaded(filename, loadedPlaylist);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the static playlist left by an earlier load or expansion;
                // when none exists, the else branch at the end reports ERROR_EXPANDING with
                // neither filename nor id.
                Playlist playlist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                String initialPlaylistId = null;
                // The four resource ids default to 0 when absent; the sender must supply real
                // string-array ids, since all four are passed to getStringArray.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                String filename = null;
                boolean saveAfterExpanding = false;
                if (playlist != null) {
                    initialPlaylistId = playlist.id;
                    // Retrieve Extra info about the resources to be expanded into tracks.
                    filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID,
                            0);
                    descriptionsResId = intent.getIntExtra(
                            EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(
                            EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // A null filename passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING after a successful expansion.
                    if (!"".equals(filename) && intent.getBooleanExtra(
                            EXTRA_KEY_SAVE_AFTER_EXPANDING, false)) {
                        saveAfterExpanding = true;
                    }
                    // Cancellation is checked before any resources are read, so a CANCEL received
                    // during an earlier request skips the expansion work.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        // Expand the resource arrays into tracks, starting
                        // from the state of the loaded playlist.
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander is seeded with the loaded playlist's id, name, items,
                            // asset folder, current track, position and options, so the built
                            // playlist keeps the playback state while addTracks appends the
                            // resource entries.
                            this.playlistExpander =
                                    new PlaylistExpander(playlist.id,
                                            playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(
                                        filesResId);
                                String[] titles = resources.getStringArray(
                                        titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(
                                                descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                        trackTypesResId);
                                this.playlistExpander.tracks =
                                        playlist.items;
                                this.playlistExpander.assetFolder =
                                        playlist.assetFolder;
                                this.playlistExpander.currentTrack =
                                        playlist.currentTrack;
                                this.playlistExpander.position =
                                        playlist.position;
                                this.playlistExpander.options =
                                        playlist.options;
                                expandedPlaylist = this.playlistExpander.addTracks(
                                        files, titles, descriptions,
                                        trackTypes)
                                        .build();
                            }
                        }
                    }
                    // The cancel check comes first, so a cancelled expander reports
                    // CANCELLED_EXPANDING even if build returned a playlist. A null result gives
                    // ERROR_EXPANDING. Otherwise AudioService is notified, the broadcast replaces
                    // the static playlist, and the expanded playlist is saved when that was
                    // requested.
                    if (this.playlistExpander != null &&
                            this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, initialPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes the static playlist, which may come from an earlier load or
                // expansion; savePlaylist sets SAVING again before writing.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent
                        .getStringExtra(EXTRA_KEY_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here: cancelling is handled in
                // onStartCommand, which sets the cancelled flag and ends
                // with a call to stopSelf.
            }
        }
    }

    /**
     * This runs on the main thread before the intent joins the worker's queue, so CANCEL reaches a
     * request already running in onHandleIntent. The CANCEL intent is still passed to super and
     * later reaches the empty branch there.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                this.cancelled = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = PlaylistFileState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId); // Call onHandleIntent
    }

    /**
     * The static playlist is replaced before the broadcast is sent, so a receiver that calls
     * getLoadedPlaylist gets the expanded playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
            // Broadcast the Intent.
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * As with expansion, the static field is set before sending, so receivers of PLAYLIST_LOADED
     * can fetch the playlist whose id the intent carries.
     */
    private void broadcastPlaylistLoaded(final String filename,
                                         Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_KEY_FILENAME,
                    filename);
            intent.putExtra(EXTRA_KEY_PLAYLIST_ID,
                    playlist.id);
            // Broadcast the Intent.
            this.broadcastManager.sendBroadcast(intent);
        }
    }
}
