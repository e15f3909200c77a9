/*
 * Keeps the cache index in an insertion-ordered LinkedHashMap guarded by the object's own lock.
 * Whenever an entry is added, the oldest entries are evicted to keep the map at maxSize. Mutators
 * collect evicted entries and changed states inside the synchronized block. After the lock is
 * released, they start one FileDeleteTask per evicted file and call the status listener, so no
 * listener or file work runs under the lock. writeTo and readFrom store the entries as a JSON
 * array, and newTempPath derives unique names for new files in the cache folder.
 */
package com.mirator.ThahaAlJunayd;

import android.net.Uri;
import android.os.Environment;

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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The index of the audio cache: track URI -> cache item, in insertion order,
 * holding at most a fixed number of entries.
 */
public class AudioCacheMap {

    /**
     * A shared read-only instance: every mutator returns at once on it, so it stays empty.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    interface DeleteListener {
        void onDeleted(String key, String path, boolean result);
    }

    /**
     * Both listeners are volatile and are read once into a local before use, so they can be
     * swapped from any thread while callbacks run outside the lock.
     */
    public volatile CacheRequest.StatusListener statusListener;
    public volatile DeleteListener deleteListener;

    //Longest base name a new cache file gets (before the suffix and extension).
    private static final int MAX_BASE_NAME_LENGTH = 64;

    //Longest file name extension that is kept as such.
    private static final int MAX_EXTENSION_LENGTH = 10;

    //Makes the names of new cache files unique within this process.
    private static final AtomicInteger tempCounter = new AtomicInteger();

    /**
     * Iteration follows insertion order, and putItem relies on this to find the oldest entries.
     * Putting a new value for an existing key keeps that key's position.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private final int maxSize;
    private final boolean readOnly;

    AudioCacheMap(int size, DeleteListener l) {
        // A size of zero or below still gives a cap of one, and putItem never evicts the key it is
        // adding, so a new entry always survives its own put.
        maxSize = Math.max(1, size);
        readOnly = false;
        deleteListener = l;
    }

    private AudioCacheMap() {
        //The shared empty map: it never takes in an entry.
        maxSize = 0;
        readOnly = true;
    }

    synchronized boolean hasItem(String key) {
        if (key == null || key.length() <= 0) {
            return false;
        }
        return items.containsKey(key);
    }

    synchronized CacheItem getItem(String key) {
        if (key == null || key.length() <= 0) {
            // A missing key gives CacheItem.empty() rather than null, so callers need no null
            // check.
            return CacheItem.empty();
        }

        CacheItem item = items.get(key);
        if (item == null) {
            return CacheItem.empty();
        }

        //Hand out a copy, the callers read it off the main thread.
        return copyOf(item);
    }

    /**
     * A missing key counts as not cached.
     */
    synchronized boolean isCached(String key) {
        if (key == null || key.length() <= 0) {
            return false;
        }

        CacheItem item = items.get(key);
        return (item != null && item.cached);
    }

    /**
     * A missing item, or an item whose state was never set, reads as NONE.
     */
    synchronized CacheItem.CacheState getState(String key) {
        if (key == null || key.length() <= 0) {
            return CacheItem.CacheState.NONE;
        }

        CacheItem item = items.get(key);
        if (item == null || item.state == null) {
            return CacheItem.CacheState.NONE;
        }
        return item.state;
    }

    /**
     * Creates the item if needed and sets its cached flag. When the item is new or its flag
     * flipped, the listener gets the item's current state. notifyStatus drops a null state, so an
     * item with no state yet reports nothing.
     */
    void mark(String key, boolean cached) {
        if (readOnly || key == null || key.length() <= 0) {
            return;
        }

        CacheItem.CacheState changedState = null;
        // These lists are filled under the lock when a new item pushes the map past its cap; they
        // are used only after the lock is released.
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            // This has to be checked before obtainItem, which would create the entry.
            boolean created = !items.containsKey(key);
            CacheItem item = obtainItem(key, evictedKeys, evicted);
            if (created || item.cached != cached) {
                item.cached = cached;
                changedState = item.state;
            }
        }

        // File deletion and notification run only after the lock has been released.
        deleteFiles(evictedKeys, evicted);
        notifyStatus(key, changedState);
    }

    void setState(String key, CacheItem.CacheState state) {
        update(key, null, state);
    }

    synchronized void setSize(String key, int size) {
        if (readOnly || key == null || key.length() <= 0) {
            return;
        }

        //Only items the cache already knows get a size.
        CacheItem item = items.get(key);
        if (item != null) {
            item.size = size;
        }
    }

    void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        update(key, size, state);
    }

    // Sets the state (and the size, when given) of the key's item, made when missing.
    private void update(String key, Integer size, CacheItem.CacheState state) {
        // A null state is ignored entirely, so this path never clears a state or creates an item
        // without one.
        if (readOnly || key == null || key.length() <= 0 || state == null) {
            return;
        }

        boolean changed;
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            boolean created = !items.containsKey(key);
            CacheItem item = obtainItem(key, evictedKeys, evicted);
            // Only a new entry or a different state triggers a notification; a change to the size
            // alone stays silent. Example: setSizeAndState(k, 500, DOWNLOADED) on an item that is
            // already DOWNLOADED updates its size and sends nothing.
            changed = (created || item.state != state);
            if (size != null) {
                item.size = size;
            }
            item.state = state;
        }

        deleteFiles(evictedKeys, evicted);
        if (changed) {
            notifyStatus(key, state);
        }
    }

    /**
     * Only the last path segment is stored, so the file must live in getDirectory(). A null path,
     * or one that ends in a separator, clears the file name.
     */
    void setPath(String key, String path) {
        if (readOnly || key == null || key.length() <= 0) {
            return;
        }

        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            CacheItem item = obtainItem(key, evictedKeys, evicted);
            String fileName = getLastSegment(path);
            item.fileName = (fileName.length() > 0) ? fileName : null;
        }

        deleteFiles(evictedKeys, evicted);
    }

    /**
     * Every stored file name is resolved against this folder on external storage.
     */
    String getDirectory() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.mirator.ThahaAlJunayd/files/audio_cache";
    }

    /**
     * Accepts either a key or a bare file name. A known key maps to its stored file, or to an
     * empty string when it has none. Anything else is taken as a file name in the cache folder;
     * for example, an unknown "song.mp3" gives the directory plus "/song.mp3".
     */
    synchronized String getFilePath(String keyOrFileName) {
        if (keyOrFileName == null || keyOrFileName.length() <= 0) {
            return "";
        }

        CacheItem item = items.get(keyOrFileName);
        if (item == null) {
            //Not a key: it's the name of a file in the cache folder.
            return getDirectory() + "/" + keyOrFileName;
        }

        if (item.fileName == null || item.fileName.length() <= 0) {
            return "";
        }
        return getDirectory() + "/" + item.fileName;
    }

    /**
     * The in-progress file sits next to the final one with a .part suffix; an empty path stays
     * empty.
     */
    String getTempPath(String key) {
        String path = getFilePath(key);
        if (path.length() <= 0) {
            return "";
        }
        return path + ".part";
    }

    synchronized String newTempPath(String key) {
        String name = getLastSegment(stripQuery(key));
        name = sanitize(Uri.decode(name));
        if (name.length() <= 0) {
            name = "audio";
        }

        //Split off the extension, it stays at the end of the new name.
        String base = name;
        String extension = "";
        int dot = name.lastIndexOf('.');
        // A dot at index 0 is not treated as the start of an extension. The length limit counts
        // the dot itself, so .mp3 counts as 4, and a longer tail stays part of the base.
        if (dot > 0 && name.length() - dot <= MAX_EXTENSION_LENGTH) {
            base = name.substring(0, dot);
            extension = name.substring(dot);
        }
        // Only the base is cut to 64 characters, so truncation never removes the extension.
        if (base.length() > MAX_BASE_NAME_LENGTH) {
            base = base.substring(0, MAX_BASE_NAME_LENGTH);
        }

        String directory = getDirectory();
        // The counter changes on every pass. A clash with a known file name, an existing file or
        // that file's .part twin simply moves on to the next candidate.
        while (true) {
            String fileName = base + "_" + Long.toString(System.currentTimeMillis(), 36)
                    + Integer.toString(tempCounter.incrementAndGet(), 36) + extension;
            String path = directory + "/" + fileName;
            if (!isFileNameUsed(fileName) &&
                    !new File(path).exists() &&
                    !new File(path + ".part").exists()) {
                return path;
            }
        }
    }

    /**
     * Unknown keys from the other map are appended here, which may evict the oldest entries. A
     * known key takes the other map's item only when that item is cached and this one isn't; all
     * other known keys are left as they are. Each added or replaced key is then reported with the
     * other item's state.
     */
    void merge(AudioCacheMap other) {
        if (readOnly || other == null || other == this) {
            return;
        }

        //Copy the other map's entries first, so the two locks are never held together.
        List<String> otherKeys = new ArrayList<String>();
        List<CacheItem> otherItems = new ArrayList<CacheItem>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                otherKeys.add(entry.getKey());
                otherItems.add(copyOf(entry.getValue()));
            }
        }

        // These are collected under the lock and reported after it, in the other map's order.
        List<String> changedKeys = new ArrayList<String>();
        List<CacheItem.CacheState> changedStates = new ArrayList<CacheItem.CacheState>();
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        synchronized (this) {
            for (int i = 0; i < otherKeys.size(); i++) {
                String key = otherKeys.get(i);
                CacheItem otherItem = otherItems.get(i);
                CacheItem item = items.get(key);
                if (item == null) {
                    putItem(key, otherItem, evictedKeys, evicted);
                }
                else if (otherItem.cached && !item.cached) {
                    //Keep the place of the entry, take the other's content.
                    items.put(key, otherItem);
                }
                else {
                    continue;
                }
                changedKeys.add(key);
                changedStates.add(otherItem.state);
            }
        }

        deleteFiles(evictedKeys, evicted);
        for (int i = 0; i < changedKeys.size(); i++) {
            notifyStatus(changedKeys.get(i), changedStates.get(i));
        }
    }

    /**
     * Writes the entries as objects with key, cached, fileName, state and size, in map order, so
     * that readFrom restores the same order. A missing file name is written as an empty string,
     * and a missing state as NONE.
     */
    void writeTo(File file) throws IOException {
        if (file == null) {
            throw new FileNotFoundException();
        }

        //Take a snapshot, the file is written outside the lock.
        JSONArray array = new JSONArray();
        synchronized (this) {
            try {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject object = new JSONObject();
                    object.put("key", entry.getKey());
                    object.put("cached", item.cached);
                    object.put("fileName", (item.fileName != null) ? item.fileName : "");
                    object.put("state", (item.state != null) ? item.state.name() : CacheItem.CacheState.NONE.name());
                    object.put("size", item.size);
                    array.put(object);
                }
            } catch (JSONException e) {
                throw new IOException(e.getMessage(), e);
            }
        }

        // The parent folder is created so the temporary file can be opened. If creating it fails,
        // that shows up as the stream failing to open.
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }

        //Write a temporary file first, then put it in place.
        File tempFile = new File(file.getPath() + ".tmp");
        try {
            OutputStream out = new FileOutputStream(tempFile);
            try {
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // A partly written temp file is removed, and the target file is not touched.
            tempFile.delete();
            throw e;
        }

        // renameTo may refuse to replace an existing file. In that case the target is deleted and
        // the rename is tried once more. If the second attempt also fails, the temp file is
        // removed and the target has already been deleted.
        if (!tempFile.renameTo(file)) {
            file.delete();
            if (!tempFile.renameTo(file)) {
                tempFile.delete();
                throw new IOException("Unable to rename " + tempFile + " to " + file);
            }
        }
    }

    /**
     * Reads the whole file as UTF-8 and parses it as a JSON array; malformed JSON becomes an
     * IOException. Elements that aren't objects, or that have an empty key, are skipped, and
     * unknown state names become NONE. Entries go through putItem in file order: a repeated key
     * replaces the earlier item but keeps its position, and extra entries evict the earliest.
     * Example: size 2 with keys a, b, c leaves b and c, and a's file is deleted.
     */
    static AudioCacheMap readFrom(File file, int size, DeleteListener l) throws IOException {
        if (file == null || !file.isFile()) {
            throw new FileNotFoundException((file != null) ? file.getPath() : "");
        }

        String text;
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }

        AudioCacheMap map = new AudioCacheMap(size, l);
        List<CacheItem> evicted = new ArrayList<CacheItem>();
        List<String> evictedKeys = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(text);
            // The lock is taken only because putItem requires it; the new map is not shared yet.
            synchronized (map) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.optJSONObject(i);
                    if (object == null) {
                        continue;
                    }

                    String key = object.optString("key", "");
                    if (key.length() <= 0) {
                        continue;
                    }

                    CacheItem item = new CacheItem();
                    item.cached = object.optBoolean("cached", false);
                    String fileName = object.optString("fileName", "");
                    item.fileName = (fileName.length() > 0) ? fileName : null;
                    item.state = parseState(object.optString("state", ""));
                    item.size = object.optInt("size", 0);
                    map.putItem(key, item, evictedKeys, evicted);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }

        map.deleteFiles(evictedKeys, evicted);
        return map;
    }

    //Must hold the lock. The item for key, created when absent.
    private CacheItem obtainItem(String key, List<String> evictedKeys, List<CacheItem> evicted) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            putItem(key, item, evictedKeys, evicted);
        }
        return item;
    }

    //Must hold the lock. Adds an entry, dropping the oldest ones past the cap.
    private void putItem(String key, CacheItem item, List<String> evictedKeys, List<CacheItem> evicted) {
        items.put(key, item);

        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Walks from the oldest entry and removes entries until the cap is met, skipping the key
        // being added. Example: maxSize 2 holding a and b; putting c removes a.
        while (items.size() > maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> oldest = iterator.next();
            if (oldest.getKey().equals(key)) {
                continue;
            }
            evictedKeys.add(oldest.getKey());
            evicted.add(oldest.getValue());
            iterator.remove();
        }
    }

    //Called outside the lock: deletes the files of dropped entries.
    private void deleteFiles(List<String> evictedKeys, List<CacheItem> evicted) {
        // Entries without a file name have nothing to delete. Each file is deleted by its own
        // task, and the listener, if one is set when the task finishes, gets the key, the full
        // path and the result.
        for (int i = 0; i < evicted.size(); i++) {
            final String key = evictedKeys.get(i);
            CacheItem item = evicted.get(i);
            if (item.fileName == null || item.fileName.length() <= 0) {
                continue;
            }

            final String path = getDirectory() + "/" + item.fileName;
            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onResult(boolean result) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, path, result);
                    }
                }
            });
            task.execute(path);
        }
    }

    //Called outside the lock.
    private void notifyStatus(String key, CacheItem.CacheState state) {
        // A null state means there is nothing to report, as when mark meets an item whose state
        // was never set.
        if (state == null) {
            return;
        }

        CacheRequest.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    //Must hold the lock.
    private boolean isFileNameUsed(String fileName) {
        // Names are compared ignoring case, so a name that differs from a used one only by case
        // also counts as taken.
        for (CacheItem item : items.values()) {
            if (item.fileName != null && item.fileName.equalsIgnoreCase(fileName)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copyOf(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        // A null state is copied as NONE, so every copy handed out carries a state.
        copy.state = (item.state != null) ? item.state : CacheItem.CacheState.NONE;
        copy.size = item.size;
        return copy;
    }

    private static CacheItem.CacheState parseState(String name) {
        try {
            // An unknown name, including an empty one, makes valueOf throw, so it reads as NONE.
            return CacheItem.CacheState.valueOf(name);
        } catch (IllegalArgumentException e) {
            return CacheItem.CacheState.NONE;
        }
    }

    private static String getLastSegment(String path) {
        if (path == null) {
            return "";
        }

        // Takes the text after the last slash or backslash, so both separator styles work. A path
        // that ends in a separator gives an empty string.
        int start = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        if (start >= 0) {
            path = path.substring(start + 1);
        }
        return path;
    }

    private static String stripQuery(String uri) {
        if (uri == null) {
            return "";
        }

        int end = uri.indexOf('?');
        int fragment = uri.indexOf('#');
        // Cuts at whichever of ? or # comes first. Example: a.mp3#t?x becomes a.mp3.
        if (fragment >= 0 && (end < 0 || fragment < end)) {
            end = fragment;
        }
        if (end >= 0) {
            uri = uri.substring(0, end);
        }
        return uri;
    }

    //Replaces the characters that aren't safe in a file name.
    private static String sanitize(String name) {
        if (name == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Example: "My Song!.mp3" becomes "My_Song_.mp3".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
                    c == '.' || c == '-' || c == '_') {
                builder.append(c);
            }
            else {
                builder.append('_');
            }
        }

        //No hidden files.
        int start = 0;
        // "..x" becomes "x". A name made only of dots becomes empty, and newTempPath then falls
        // back to "audio".
        while (start < builder.length() && builder.charAt(start) == '.') {
            start++;
        }
        return builder.substring(start);
    }
}
