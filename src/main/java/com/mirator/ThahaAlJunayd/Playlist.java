/*
 * Holds an ordered track list with its play state and walks it: next() and previous() go through
 * step(), which follows either the natural index order or a stored shuffle permutation, and the
 * repeat mode decides whether the ends wrap. Three nested helpers create or persist playlists:
 * PlaylistBuilder copies preset fields, PlaylistExpander turns parallel string arrays into tracks
 * and reads their tags, and PlaylistFile writes and reads JSON in the app's files directory. The
 * expander reads asset tags through a static application context, which the Playlist and builder
 * constructors store, so asset tags are read only after one of them has run. Expander and file
 * each keep a state that stays CANCELLED once set.
 */
package com.mirator.ThahaAlJunayd;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of audio tracks with its play state (current track,
 * shuffle and repeat modes).
 */
public class Playlist {

    /**
     * SHUFFLE makes step() walk shuffleOrder; SEQUENTIAL walks the indices 0..n-1 in order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK replays only when next() is told the track ended; ALL_TRACKS lets step() wrap past
     * either end; otherwise stepping past an end returns -1.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Only TRACK_ENDED lets ONE_TRACK replay the current track; MANUAL always moves on.
     */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * parseSourceType maps any unknown name to this value, but a null name stays null.
     */
    public enum SourceType { AUTOMATIC }

    // Used by shuffle(); created lazily by ensureInitialized().
    private static Random random;

    // The expanders read the bundled assets' tags through it; the manager
    // hands the expander no context.
    private static volatile Context appContext;

    public String id;

    public String name;

    public String title;

    public String assetFolder;

    public SourceType source;

    public long timestamp;

    /**
     * size() treats a null list as empty, so the index helpers never touch a null list.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * In SHUFFLE mode this must be a permutation of 0..size()-1; playOrder() rebuilds it when it
     * is null, has the wrong length or repeats or skips an index, so an order left stale by
     * changed items is repaired on the next step.
     */
    public List<Integer> shuffleOrder;

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    public RepeatMode repeatMode = RepeatMode.OFF;

    /**
     * Neither written by toJson nor copied by the PlaylistFile constructor, so a playlist read
     * from a file starts Stopped.
     */
    public AudioService.PlaybackState playerState =
            AudioService.PlaybackState.Stopped;

    /**
     * -1 means no track is chosen; readers go through getCurrentIndex(), which also turns an
     * out-of-range value into -1.
     */
    public int currentTrack = -1;

    /**
     * Carried unchanged through the copy constructor, the expander and the JSON file; nothing here
     * interprets position or options.
     */
    public int position;

    public int options;

    /**
     * Used by the builders and load(); every field keeps its declared default until they fill it.
     */
    private Playlist() {
    }

    // Copies everything the file read.
    public Playlist(PlaylistFile file, Context context) {
        // The context is kept even when the file holds nothing, so later tag reads by an expander
        // can use it.
        keepAppContext(context);
        Playlist data = (file != null) ? file.playlist : null;
        // With no file or nothing loaded, the playlist keeps its defaults: no id, an empty track
        // list and no current track.
        if (data == null) {
            return;
        }
        id = data.id;
        name = data.name;
        title = data.title;
        assetFolder = data.assetFolder;
        source = data.source;
        timestamp = data.timestamp;
        if (data.items != null) {
            // A new list, so adding or removing tracks on one playlist does not change the other;
            // the AudioItem objects themselves are shared.
            items = new ArrayList<AudioItem>(data.items);
        }
        shuffleOrder = (data.shuffleOrder != null) ?
                new ArrayList<Integer>(data.shuffleOrder) : null;
        shuffleMode = (data.shuffleMode != null) ?
                data.shuffleMode : ShuffleMode.SEQUENTIAL;
        repeatMode = (data.repeatMode != null) ?
                data.repeatMode : RepeatMode.OFF;
        // Checked against the items copied just above, so this must come after the item copy.
        currentTrack = isValidIndex(data.currentTrack) ? data.currentTrack : -1;
        position = data.position;
        options = data.options;
    }

    /**
     * Synchronized so two threads cannot both see null and create two generators.
     */
    static synchronized void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * The context is ignored; the answer depends only on NetworkPolicy.isNetworkAvailable().
     */
    static boolean isExpandable(Context context) {
        return NetworkPolicy.isNetworkAvailable();
    }

    /**
     * The application context lives as long as the process, unlike an activity, so the static
     * field keeps no activity alive; the given context is used only when it returns none.
     */
    private static void keepAppContext(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = (app != null) ? app : context;
        }
    }

    int size() {
        return (items != null) ? items.size() : 0;
    }

    /**
     * Every index is invalid on an empty list: isValidIndex(0) is false when size() is 0.
     */
    boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int getCurrentIndex() {
        return isValidIndex(currentTrack) ? currentTrack : -1;
    }

    // Accepts only a valid index or -1.
    void setCurrentIndex(int index) {
        // Any other value is ignored and the current track stays as it was.
        if (index == -1 || isValidIndex(index)) {
            currentTrack = index;
        }
    }

    AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    /**
     * Playlists without an id never count as the same, not even one compared with itself.
     */
    boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    // A new random order of all tracks; the current track comes first.
    void shuffle() {
        ensureInitialized();
        int size = size();
        List<Integer> order = new ArrayList<Integer>(size);
        for (int index = 0; index < size; index++) {
            order.add(index);
        }
        // Collections.shuffle gives a random permutation; the current index is then moved to the
        // front, so shuffling during play keeps the playing track first. With 4 tracks, current 2
        // and a shuffle of [3, 2, 0, 1], the order becomes [2, 3, 0, 1].
        Collections.shuffle(order, random);
        int current = getCurrentIndex();
        if (current != -1) {
            // Integer.valueOf makes this remove(Object), which removes the value; remove(int)
            // would remove the element at that position instead.
            order.remove(Integer.valueOf(current));
            order.add(0, current);
        }
        shuffleOrder = order;
    }

    // Moves to the next track; returns its index or -1 (nothing to play).
    int next(AdvanceReason reason) {
        int current = getCurrentIndex();
        // The current track replays only when it ended on its own under ONE_TRACK; a manual skip
        // under ONE_TRACK moves on as in OFF.
        if (current != -1 && reason == AdvanceReason.TRACK_ENDED &&
                repeatMode == RepeatMode.ONE_TRACK) {
            return current;
        }
        return step(1);
    }

    // Moves to the previous track (manual step); returns its index or -1.
    int previous() {
        return step(-1);
    }

    // Moves one track along the play order, wrapping round only under ALL_TRACKS; returns its index or -1.
    private int step(int direction) {
        List<Integer> order = playOrder();
        int size = order.size();
        // An empty playlist has nothing to move to and currentTrack stays unchanged.
        if (size == 0) {
            return -1;
        }
        int current = getCurrentIndex();
        // With no current track, both directions, previous() included, start at the first entry of
        // the play order.
        if (current == -1) {
            currentTrack = order.get(0);
            return currentTrack;
        }
        // The current index is valid and the order holds every index once, so indexOf always finds
        // it here.
        int orderIndex = order.indexOf(current) + direction;
        // Going past either end gives -1 and keeps the current track unless ALL_TRACKS is set.
        if (orderIndex < 0 || orderIndex >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            // Because direction is 1 or -1, orderIndex is -1 or size here, and adding size before
            // the modulo maps both into range. With order [2, 0, 1] and current 1 at position 2,
            // stepping forward gives 3, which wraps to 0, so track 2 plays next; stepping back
            // from track 2 gives -1, which wraps to 2, so track 1 plays.
            orderIndex = (orderIndex + size) % size;
        }
        currentTrack = order.get(orderIndex);
        return currentTrack;
    }

    // The shuffle order in SHUFFLE mode (made anew when unusable), else 0..n-1.
    private List<Integer> playOrder() {
        int size = size();
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != size ||
                    !isPermutation(shuffleOrder, size)) {
                // shuffle() also puts the current track first, so a repaired order carries on from
                // the playing track.
                shuffle();
            }
            return shuffleOrder;
        }
        // Built anew on each call, so the sequential order always matches the current item count.
        List<Integer> order = new ArrayList<Integer>(size);
        for (int index = 0; index < size; index++) {
            order.add(index);
        }
        return order;
    }

    private static boolean isPermutation(List<Integer> order, int size) {
        // Rejects nulls, out-of-range values and repeats; since the caller has already checked
        // that the list has size entries, no repeats means each index appears exactly once.
        boolean[] seen = new boolean[size];
        for (Integer value : order) {
            if (value == null || value < 0 || value >= size || seen[value]) {
                return false;
            }
            seen[value] = true;
        }
        return true;
    }

    /**
     * valueOf throws NullPointerException for null and IllegalArgumentException for an unknown
     * name, so a missing or unknown field reads as SEQUENTIAL.
     */
    private static ShuffleMode parseShuffleMode(String value) {
        try {
            return ShuffleMode.valueOf(value);
        } catch (RuntimeException e) {
            return ShuffleMode.SEQUENTIAL;
        }
    }

    /**
     * A missing or unknown repeat mode reads as OFF in the same way.
     */
    private static RepeatMode parseRepeatMode(String value) {
        try {
            return RepeatMode.valueOf(value);
        } catch (RuntimeException e) {
            return RepeatMode.OFF;
        }
    }

    /**
     * Unlike the modes, a missing source stays null and only an unknown name becomes AUTOMATIC.
     */
    private static SourceType parseSourceType(String value) {
        if (value == null) {
            return null;
        }
        try {
            return SourceType.valueOf(value);
        } catch (RuntimeException e) {
            return SourceType.AUTOMATIC;
        }
    }

    // An unknown type name falls back on the kind of the URI.
    private static AudioItem.TrackType parseTrackType(String value, String uri) {
        if (value != null) {
            try {
                // The name is trimmed first, but its case must match the constant exactly.
                return AudioItem.TrackType.valueOf(value.trim());
            } catch (IllegalArgumentException e) {
                // Fall through.
            }
        }
        // This item is built only to ask whether the URI is a web link and is then dropped.
        AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
        builder.uri = uri;
        return builder.build().isWebLink() ?
                AudioItem.TrackType.WEB_AUDIO : AudioItem.TrackType.AUDIO_FILE;
    }

    /**
     * Builds a playlist from the bundled resources.
     */
    public static final class PlaylistBuilder {

        /**
         * build() neither reads nor sets state.
         */
        public enum BuildState { STARTED, FINISHED, CANCELLED }

        public String path;

        public BuildState state;

        public List<AudioItem> items;

        public long timestamp;

        public SourceType sourceType;

        public ShuffleMode shuffleMode;

        public RepeatMode repeatMode;

        public String id;

        public PlaylistBuilder(Context context) {
            // Keeps the application context for later tag reads by expanders.
            keepAppContext(context);
        }

        /**
         * name and title both take the id; currentTrack starts at -1, and position and options
         * stay 0. The item list is copied, so later changes to the builder's list do not reach the
         * playlist.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = id;
            playlist.title = id;
            playlist.assetFolder = path;
            playlist.source = sourceType;
            playlist.timestamp = timestamp;
            playlist.shuffleMode = (shuffleMode != null) ?
                    shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = (repeatMode != null) ?
                    repeatMode : RepeatMode.OFF;
            playlist.items = (items != null) ?
                    new ArrayList<AudioItem>(items) : new ArrayList<AudioItem>();
            playlist.currentTrack = -1;
            return playlist;
        }
    }

    /**
     * Expands resource arrays into tracks, reading each file's tags.
     */
    public static final class PlaylistExpander {

        /**
         * addTracks sets ADDING, and build sets BUILDING and then FINISHED; once CANCELLED,
         * setState changes nothing.
         */
        public enum PlaylistExpanderState { ADDING, BUILDING, FINISHED, CANCELLED }

        private final String id;

        private final String name;

        public List<AudioItem> tracks;

        public int currentTrack = -1;

        public int position;

        public int options;

        public String assetFolder;

        public volatile PlaylistExpanderState state;

        /**
         * Kept beside state so isCancelled() stays true even if state is written directly through
         * the public field.
         */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Synchronized with setState, so a cancel cannot be overwritten between setState's check
         * and its write.
         */
        public synchronized void cancel() {
            cancelled = true;
            state = PlaylistExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled || state == PlaylistExpanderState.CANCELLED;
        }

        // A cancelled expander keeps its CANCELLED state.
        private synchronized void setState(PlaylistExpanderState newState) {
            if (!isCancelled()) {
                state = newState;
            }
        }

        /**
         * Can be called several times; each call appends to the same list, which the first call
         * creates.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles,
                                          String[] descriptions, String[] types) {
            setState(PlaylistExpanderState.ADDING);
            if (tracks == null) {
                tracks = new ArrayList<AudioItem>();
            }
            // The arrays are parallel, and entries past the shortest one are ignored: 5 files and
            // 4 titles add 4 tracks, and a null array adds none.
            int count = Math.min(Math.min(length(files), length(titles)),
                    Math.min(length(descriptions), length(types)));
            // Cancellation is checked before each track, so a cancel stops after the tag read that
            // is running; the tracks added so far stay.
            for (int index = 0; index < count && !isCancelled(); index++) {
                AudioItem.AudioItemBuilder builder =
                        new AudioItem.AudioItemBuilder();
                builder.uri = files[index];
                builder.title = titles[index];
                builder.description = descriptions[index];
                builder.type = parseTrackType(types[index], files[index]);
                AudioItem item = builder.build();
                // Live streams get no tag read.
                if (!item.type.isLiveStream()) {
                    readTags(item);
                }
                tracks.add(item);
            }
            return this;
        }

        public Playlist build() {
            setState(PlaylistExpanderState.BUILDING);
            // A cancel before this point makes build return null and leaves the state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.assetFolder = assetFolder;
            // The playlist takes the expander's own list, not a copy, so a later addTracks on this
            // expander also adds to the playlist.
            playlist.items = (tracks != null) ?
                    tracks : new ArrayList<AudioItem>();
            // Checked against the new playlist's items, so a currentTrack set on the expander
            // beyond the track count becomes -1.
            playlist.currentTrack = playlist.isValidIndex(currentTrack) ?
                    currentTrack : -1;
            playlist.position = position;
            playlist.options = options;
            playlist.source = SourceType.AUTOMATIC;
            playlist.timestamp = System.currentTimeMillis();
            setState(PlaylistExpanderState.FINISHED);
            // A cancel that arrives while the playlist is being filled still wins: setState keeps
            // CANCELLED and null is returned.
            return isCancelled() ? null : playlist;
        }

        // Fills artist, album and year; any failure leaves them "".
        private void readTags(AudioItem item) {
            MediaMetadataRetriever retriever = null;
            AssetFileDescriptor fd = null;
            try {
                retriever = new MediaMetadataRetriever();
                if (item.isAsset()) {
                    // Without a stored application context, asset tags cannot be opened, and the
                    // item's tags are left untouched.
                    Context context = appContext;
                    if (context == null) {
                        return;
                    }
                    // The asset folder is prefixed when set: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    String assetPath = (assetFolder != null &&
                            assetFolder.length() > 0) ?
                            assetFolder + "/" + item.uri : item.uri;
                    fd = context.getAssets().openFd(assetPath);
                    // An asset descriptor can point into a larger file, so the start offset and
                    // length are passed along with the descriptor.
                    retriever.setDataSource(fd.getFileDescriptor(),
                            fd.getStartOffset(), fd.getLength());
                } else if (item.isWebLink()) {
                    // Reading a web link's tags goes over the network on the calling thread.
                    retriever.setDataSource(item.uri.trim(),
                            new HashMap<String, String>());
                } else {
                    // Items that are neither assets nor web links get no tag read.
                    return;
                }
                item.artist = tag(retriever,
                        MediaMetadataRetriever.METADATA_KEY_ARTIST);
                item.album = tag(retriever,
                        MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.year = tag(retriever,
                        MediaMetadataRetriever.METADATA_KEY_YEAR);
            } catch (Exception e) {
                // Clears any tag set before the failure, so an item never keeps a mix of read and
                // missing tags.
                item.artist = "";
                item.album = "";
                item.year = "";
            } finally {
                // The retriever is null if its constructor threw; both resources are freed on
                // every path, including the early returns.
                if (retriever != null) {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        // Ignore.
                    }
                }
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException e) {
                        // Ignore.
                    }
                }
            }
        }

        private static String tag(MediaMetadataRetriever retriever, int key) {
            String value = retriever.extractMetadata(key);
            return (value != null) ? value.trim() : "";
        }

        private static int length(String[] array) {
            return (array != null) ? array.length : 0;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory.
     */
    public static final class PlaylistFile {

        public enum PlaylistFileState { LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * A save writes to filename plus this suffix first, then renames the result over the
         * target.
         */
        private static final String TEMP_SUFFIX = ".tmp";

        /**
         * Once CANCELLED, moveTo keeps it so, and save or load stops at its next check.
         */
        public volatile PlaylistFileState state;

        public long savedTimeMillis;

        // The playlist to save, or the one that load() read.
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        // Moves to a new state unless cancelled; returns false when cancelled.
        private synchronized boolean moveTo(PlaylistFileState newState) {
            // Synchronized, so the check and the write cannot interleave with another moveTo.
            if (isCancelled()) {
                return false;
            }
            state = newState;
            return true;
        }

        public void save(Context context, String filename) throws IOException {
            if (!moveTo(PlaylistFileState.SAVING)) {
                return;
            }
            // Bad arguments set FAILED before throwing, so callers can read the outcome from state
            // as well as from the exception.
            if (context == null || filename == null || filename.length() == 0 ||
                    playlist == null) {
                moveTo(PlaylistFileState.FAILED);
                throw new IOException("Nothing to save to " + filename);
            }
            long now = System.currentTimeMillis();
            String text;
            try {
                text = toJson(playlist, now).toString();
            } catch (JSONException e) {
                moveTo(PlaylistFileState.FAILED);
                throw new IOException("Cannot write playlist " + filename, e);
            }
            // A cancel during serialization stops the save before any file is touched.
            if (isCancelled()) {
                return;
            }
            File target = new File(context.getFilesDir(), filename);
            // The temp file sits in the same directory as the target, so the rename stays within
            // one file system.
            File temp = new File(context.getFilesDir(), filename + TEMP_SUFFIX);
            try {
                writeFile(temp, text);
                // Writing the temp file first means a failure while writing leaves the old target
                // file as it was.
                if (!temp.renameTo(target)) {
                    // Some file systems do not replace on rename.
                    if (!target.delete() || !temp.renameTo(target)) {
                        throw new IOException("Cannot rename " + temp +
                                " to " + target);
                    }
                }
            } catch (IOException e) {
                // Removes the partial temp file before the error goes up to the caller.
                temp.delete();
                moveTo(PlaylistFileState.FAILED);
                throw e;
            }
            // Matches the "saved" value written into the file.
            savedTimeMillis = now;
            moveTo(PlaylistFileState.SAVED);
        }

        public void load(Context context, String filename) throws IOException {
            if (!moveTo(PlaylistFileState.LOADING)) {
                return;
            }
            if (context == null || filename == null || filename.length() == 0) {
                moveTo(PlaylistFileState.FAILED);
                throw new IOException("No playlist file " + filename);
            }
            File file = new File(context.getFilesDir(), filename);
            // False for a directory as well as for a missing file.
            if (!file.isFile()) {
                moveTo(PlaylistFileState.FAILED);
                throw new FileNotFoundException(file.getPath());
            }
            String text;
            try {
                text = readFile(file);
            } catch (IOException e) {
                moveTo(PlaylistFileState.FAILED);
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            // The result goes into a fresh playlist and replaces the field only after a full,
            // uncancelled read, so a failed or cancelled load keeps the previous playlist.
            Playlist read = new Playlist();
            long saved;
            try {
                saved = fromJson(new JSONObject(text), read);
            } catch (JSONException e) {
                moveTo(PlaylistFileState.FAILED);
                throw new IOException("Bad playlist file " + filename, e);
            }
            if (isCancelled()) {
                return;
            }
            playlist = read;
            savedTimeMillis = saved;
            moveTo(PlaylistFileState.LOADED);
        }

        private static JSONObject toJson(Playlist playlist, long saved)
                throws JSONException {
            // JSONObject.put with a null value stores nothing, so null fields such as id or
            // assetFolder are left out of the file, and optString reads them back as null.
            JSONObject json = new JSONObject();
            json.put("saved", saved);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("title", playlist.title);
            if (playlist.source != null) {
                json.put("source", playlist.source.name());
            }
            json.put("assetFolder", playlist.assetFolder);
            json.put("timestamp", playlist.timestamp);
            if (playlist.shuffleMode != null) {
                json.put("shuffleMode", playlist.shuffleMode.name());
            }
            if (playlist.repeatMode != null) {
                json.put("repeatMode", playlist.repeatMode.name());
            }
            json.put("currentTrack", playlist.currentTrack);
            json.put("position", playlist.position);
            json.put("options", playlist.options);
            if (playlist.shuffleOrder != null) {
                JSONArray order = new JSONArray();
                for (Integer index : playlist.shuffleOrder) {
                    // A null entry is written as -1, which isPermutation rejects, so a fresh
                    // shuffle order is made on the next step after loading.
                    order.put((index != null) ? index.intValue() : -1);
                }
                json.put("shuffleOrder", order);
            }
            JSONArray items = new JSONArray();
            if (playlist.items != null) {
                for (AudioItem item : playlist.items) {
                    // Null items are skipped, so the file may hold fewer tracks than the list.
                    if (item == null) {
                        continue;
                    }
                    JSONObject entry = new JSONObject();
                    entry.put("uri", item.uri);
                    entry.put("title", item.title);
                    entry.put("description", item.description);
                    entry.put("album", item.album);
                    entry.put("artist", item.artist);
                    entry.put("year", item.year);
                    if (item.type != null) {
                        entry.put("type", item.type.name());
                    }
                    items.put(entry);
                }
            }
            json.put("items", items);
            return json;
        }

        // Fills the playlist; returns the saved time. id and items are required.
        private static long fromJson(JSONObject json, Playlist playlist)
                throws JSONException {
            // id and items are read with get methods, which throw JSONException when they are
            // missing; load turns that into an IOException and sets FAILED.
            playlist.id = json.getString("id");
            JSONArray items = json.getJSONArray("items");
            playlist.name = optString(json, "name");
            playlist.title = optString(json, "title");
            playlist.source = parseSourceType(optString(json, "source"));
            playlist.assetFolder = optString(json, "assetFolder");
            playlist.timestamp = json.optLong("timestamp", 0L);
            playlist.shuffleMode = parseShuffleMode(optString(json, "shuffleMode"));
            playlist.repeatMode = parseRepeatMode(optString(json, "repeatMode"));
            playlist.position = json.optInt("position", 0);
            playlist.options = json.optInt("options", 0);
            List<AudioItem> list = new ArrayList<AudioItem>(items.length());
            for (int index = 0; index < items.length(); index++) {
                JSONObject entry = items.getJSONObject(index);
                AudioItem.AudioItemBuilder builder =
                        new AudioItem.AudioItemBuilder();
                builder.uri = optString(entry, "uri");
                builder.title = optString(entry, "title");
                builder.description = optString(entry, "description");
                builder.album = optString(entry, "album");
                builder.artist = optString(entry, "artist");
                builder.year = optString(entry, "year");
                builder.type = parseTrackType(optString(entry, "type"),
                        builder.uri);
                list.add(builder.build());
            }
            playlist.items = list;
            // Checked only after the items are set, since validity depends on their count.
            int current = json.optInt("currentTrack", -1);
            playlist.currentTrack = playlist.isValidIndex(current) ? current : -1;
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                List<Integer> shuffleOrder = new ArrayList<Integer>(order.length());
                for (int index = 0; index < order.length(); index++) {
                    // getInt throws JSONException for an entry that is not a number, which fails
                    // the whole load.
                    shuffleOrder.add(order.getInt(index));
                }
                playlist.shuffleOrder = shuffleOrder;
            } else {
                playlist.shuffleOrder = null;
            }
            // A file without "saved" reports 0.
            return json.optLong("saved", 0L);
        }

        // A string field, or null when absent.
        private static String optString(JSONObject json, String key) {
            // Checking has and isNull first makes a missing key or a JSON null give null rather
            // than optString's fallback text.
            return (json.has(key) && !json.isNull(key)) ?
                    json.optString(key) : null;
        }

        private static void writeFile(File file, String text) throws IOException {
            OutputStream out = new FileOutputStream(file);
            try {
                // Written as UTF-8, the same charset readFile decodes with.
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                out.close();
            }
        }

        private static String readFile(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // The whole file is read into memory before decoding, so a multi-byte character
                // split between two chunks is still decoded whole.
                byte[] chunk = new byte[8192];
                int count;
                while ((count = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, count);
                }
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }
    }
}
