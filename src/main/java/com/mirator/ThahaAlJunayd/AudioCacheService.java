/*
 * Runs an Android service that keeps the current audio cache map, downloads missing files through
 * FileDownloader, and saves, loads and merges maps through AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater. Work starts either from onStartCommand actions or from public methods that
 * bound clients call. Each helper reports back by local broadcast to one of four inner receivers.
 * These receivers update the map, the pending-download set and the foreground counter, then resend
 * the outcome as AudioCache events. A save or load whose name is already in flight is dropped
 * until its result broadcast clears that name, and a static registry lets maps outlive any one
 * service instance.
 */
package com.mirator.ThahaAlJunayd;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every public accessor below returns an empty value or does nothing when cache is null, which is
 * the case after onDestroy.
 */
public class AudioCacheService  extends Service implements CacheRequest {

    /**
     * Static, so it is shared by every instance and lives as long as the process. It maps a cache
     * filename to its map so that switchCache and mergeCache can adopt a map registered earlier.
     * It is created lazily by registerCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The map that all item calls act on; switchCache and mergeCache replace it, and onDestroy
     * sets it to null.
     */
    AudioCacheMap cache;

    /**
     * Name of the save in flight, or empty. startSaving refuses a second save under the same name
     * until a saver result broadcast clears it.
     */
    private String savingFilename;
    /**
     * Name of the load in flight, or empty. It has the same dedup role for startLoading and is
     * cleared by the loader receiver.
     */
    private String loadingFilename;
    /**
     * A filename to load once the running save ends; the saver receiver starts that load and then
     * empties this field.
     */
    private String queuedFilename = "";
    /**
     * Filename the current map belongs to. It is the default target of SAVE_CACHE and LOAD_CACHE
     * and is stamped on each download, so results can be matched back to this map.
     */
    String currentFilename = "";

    /**
     * Keys handed to the downloader and not yet released. The set is null whenever it is empty,
     * which is why isPendingDownload checks for null first.
     */
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private StatusListener statusListener;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. Both fields start at 0, so nothing
     * counts as unsaved until the first status change.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Number of foreground notifications raised by download. The service leaves the foreground
     * only when onDownloadFinished brings this back to zero.
     */
    private int activeDownloads;

    /**
     * Size argument passed to each AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    public AudioCacheService() {
        super();
        // Java runs field initializers, including deleteListener below, before this constructor
        // body, so the listener is already set when the map is built.
        cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
    }

    /**
     * Reports deletions that the map performs on its own. Success becomes a DELETED broadcast;
     * failure becomes an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String key, String path, boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Installed on each map this service adopts. It stamps the change time first, so any state
     * change makes hasUnsavedChanges true and the next saveIfChanged writes the map. It then sends
     * STATUS_CHANGE with the enum name as text.
     */
    private CacheRequest.StatusListener broadcastStatusListener = new CacheRequest.StatusListener() {
        @Override
        public final void onStatusChanged(String key, final CacheItem.CacheState status) {
            markChanged();

            //Notify local listeners.
            Intent intent = new Intent();
            intent.setAction("com.example.audioapp.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.example.audioapp.extra.STATUS", status.name());
            intent.putExtra("com.example.audioapp.extra.FILE", key);

            localBroadcastManager.sendBroadcast(intent);

            //Notify external listeners.
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Returning true makes Android call onRebind instead of onBind when a client binds again after
     * every client has unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Make sure we can rebind to this service.
        return true;
    }

    /**
     * Returns a binder wrapping this instance, so bound clients call the public methods below on
     * it directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Order matters here. The broadcast manager must exist before any receiver is registered or
     * any status broadcast is sent, and the status listener is attached before the receivers can
     * deliver results that change item states.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. This silent, low-importance channel is the
        // "audio_cache" id that getNotificationBuilder uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel audioDownloadChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            audioDownloadChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            audioDownloadChannel.setShowBadge(false);
            audioDownloadChannel.enableLights(false);
            audioDownloadChannel.enableVibration(false);
            notificationManager.createNotificationChannel(audioDownloadChannel);
        }

        // The constructor has already built a map; this replaces it only when it is missing or is
        // the EMPTY sentinel.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
        }

        cache.statusListener = broadcastStatusListener;

        // The null checks mean each receiver is registered at most once per instance; onDestroy
        // unregisters it and nulls it again.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting from an empty name lets startSaving and startLoading accept any first
                // filename.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Returns START_NOT_STICKY for every action, so Android does not recreate the service after
     * killing it unless new start commands arrive. An action that matches no branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        int mode = START_NOT_STICKY;
        String action = intent.getAction();

        if (action.equals("com.example.audioapp.AudioCache.action.START")) {
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SAVE_CACHE")) {
            //Save the cache meta-information.
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // With no filename extra, the current map's name is used. If both are empty,
            // startSaving later ignores the request.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED skips the save when nothing has changed since the last confirmed
            // save. Without it, the save starts unless the same name is already saving.
            if (!intent.getBooleanExtra("com.example.audioapp.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(filename);
            }
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.LOAD_CACHE")) {
            //Load the cache meta-information.
            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // startLoading drops the request when the name is empty or is already loading.
            startLoading(filename);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DOWNLOAD")) {
            // The source URI doubles as the cache key for the whole download round trip.
            String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioapp.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.example.audioapp.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
            deleteCache(key);
        }

        return mode;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so no result broadcast reaches the service while it is
     * being torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is nulled, because startSaving needs the map. It also registers
        // the map under currentFilename in the static registry, which outlives this instance.
        saveIfChanged();
        // Detaching the listeners stops a map that is still held elsewhere, such as by the
        // registry, from calling back into this destroyed service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Every download reuses one notification id, so one notification stands for all active
     * downloads while the counter tracks how many must still finish.
     */
    private void showForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    private void markChanged() {
        lastChangeTime = System.currentTimeMillis();
    }

    /**
     * Starts AudioCacheUpdater as a foreground service with action SET_DOWNLOADED for the named
     * cache file, key and path. If any of the three is null or empty, it returns without doing
     * anything.
     */
    private void startUpdater(String filename, String key, String path, Intent intent) {
        if (filename == null || filename.isEmpty() ||
                key == null || key.isEmpty() ||
                path == null || path.isEmpty()) {
            return;
        }

        Intent updaterIntent = new Intent(
                "com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED",
                null,
                getApplicationContext(),
                AudioCacheUpdater.class);
        // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first; the
        // three puts below then override any keys with the same names.
        if (intent != null) {
            updaterIntent.putExtras(intent.getExtras());
        }

        updaterIntent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", filename);
        updaterIntent.putExtra("com.example.audioapp.extra.KEY", key);
        updaterIntent.putExtra("com.example.audioapp.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * A null map unregisters the name, and an empty or null name is ignored. Example: after
     * registerCacheMap("a.cache", m), getCacheMap("a.cache") returns m; after
     * registerCacheMap("a.cache", null), it returns null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    final void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * This and the two setters below do nothing once cache is null.
     */
    public final void setItemSize(String filename, int size) {
        if (cache != null) {
            cache.setSize(filename, size);
        }
    }

    public final void setItemSizeAndState(String filename, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndState(filename, size, state);
        }
    }

    public final void setItemState(String filename, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(filename, state);
        }
    }

    /**
     * Sent by both the downloader receiver and the updater receiver. When a key is handled by the
     * current map and also routed to the updater, listeners hear DOWNLOADED twice for it.
     */
    final void broadcastDownloaded(String key, String path) {
        //Notify listeners that the file was downloaded.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * If the name has no registered map, a fresh empty map is installed and registered, and the
     * loader is asked to fill it. Otherwise the registered map is adopted: the listeners move onto
     * it and, when merge is true, the outgoing map is merged into it. currentFilename follows in
     * both cases.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            cache.statusListener = broadcastStatusListener;
            registerCacheMap(filename, cache);
            startLoading(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.statusListener = broadcastStatusListener;
            // The identity check avoids merging a map into itself.
            if (merge && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFilename = filename;
    }

    /**
     * Returns true when the key is already pending, when its file is already on disk, or when a
     * download was started. Returns false for a null cache, an empty key, or when NetworkPolicy
     * refuses; in those cases the item state is left unchanged.
     */
    public final boolean download(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        //Check if we're already downloading this file.
        if (isPendingDownload(key)) {
            return true;
        }

        if (cache == null) {
            return false;
        }

        if (key == null || key.length() <= 0) {
            return false;
        }

        // With overwrite false, a cached key whose file still exists is set to READY and reported
        // as already in cache. An entry whose file has gone falls through to a new download.
        if (!overwrite) {
            if (cache.isCached(key)) {
                String filepath = cache.getFilePath(key);
                if (new File(filepath).exists()) {
                    cache.setState(key, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(key, filepath);
                    return true;
                }
            }
        }

        if (NetworkPolicy.isAllowed()) {
            //Mark it as queued for download.
            cache.setState(key, CacheItem.CacheState.QUEUED);

            //Create the folder if it doesn't exist yet.
            File outputFolder = new File(cache.getDirectory());
            // mkdirs returns false when the folder already exists; the result is not needed.
            outputFolder.mkdirs();

            //Now start the downloader to download it.
            String outputPath = cache.newTempPath(key);
            // The new temp path is stored on the item before getFilePath is read for TO_PATH
            // below.
            cache.setPath(key, outputPath);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
            intent.putExtra("com.example.audioapp.extra.TO_PATH", cache.getFilePath(key));
            intent.putExtra("com.example.audioapp.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.audioapp.extra.AUTOPLAY", autoplay);
            // The receiver reads this name back from the downloader's broadcasts and compares it
            // with currentFilename to tell whether the map was switched in the meantime.
            intent.putExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.example.audioapp.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            // The downloader is told not to overwrite even when this call's overwrite is true;
            // here overwrite only skips the already-cached check above.
            intent.putExtra("com.example.audioapp.extra.OVERWRITE", false);
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // A reply with MIME type text/html is listed as unacceptable.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            final Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // The notification goes up before startService, and the counter rises with it. Each
            // matching finish, cancel or error later calls onDownloadFinished to lower it.
            showForegroundNotification(notification);
            startService(intent);

            // From here on, a repeat call for this key returns true at the top without starting a
            // second download, until a result broadcast removes the key.
            addPendingDownload(key);

            return true;
        }

        return false;
    }

    public final boolean downloadFile(final String key) {
        return  download(key, false, false, null);
    }

    /**
     * Returns true for any cached key, even when its path is empty and nothing is deleted. Returns
     * false for a null cache, an empty key or a key that is not cached. The task's callback runs
     * later, so its broadcast arrives after this method returns.
     */
    public final boolean deleteCache(final String key) {
        if (cache == null) {
            return false;
        }

        if (key == null || key.length() <= 0) {
            return false;
        }

        if (cache.isCached(key)) {
            final String filepath = cache.getFilePath(key);
            if (filepath != null && filepath.length() > 0) {
                if (new File(filepath).exists()) {
                    //The service may be destroyed before the delete ends: mark the map it deletes from.
                    final AudioCacheMap deletedFrom = cache;
                    final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(boolean result) {
                            if (result) {
                                deletedFrom.mark(key, false);
                                deletedFrom.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, filepath);
                            }
                            else {
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, filepath));
                            }
                        }
                    });
                    task.execute(filepath);
                }
                else {
                    // When the file is already gone, the entry is cleared at once and no DELETED
                    // broadcast is sent.
                    cache.mark(key, false);
                    cache.setState(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final void markItem(String key, boolean marked) {
        if (cache != null) {
            cache.mark(key, marked);
        }
    }

    /**
     * After onDestroy, callers get CacheItem.empty() rather than null.
     */
    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String key) {
        if (cache != null) {
            return cache.hasItem(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(String key) {
        if (cache != null) {
            return cache.getTempPath(key);
        }
        return "";
    }

    /**
     * Returns null for an empty name, or when no map has been registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() <= 0) {
            return null;
        }

        if (cacheMaps == null) {
            return null;
        }

        return cacheMaps.get(filename);
    }

    /**
     * Registers the map under the name before the saver starts, so getCacheMap(filename) finds it.
     * A save for a name already in flight is dropped. ContextCompat.startForegroundService uses
     * startForegroundService on API 26 and above, and startService below that.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0 || cache == null) {
            return;
        }

        if (filename.equals(savingFilename)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, cache);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        savingFilename = filename;

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Folds a cache file loaded with MERGE_AND_DELETE into the current map, then deletes that
     * file. It returns false, changing nothing, for an empty name, for the current name, or for a
     * name with no registered map.
     */
    private boolean mergeCache(String filename) {
        if (filename == null || filename.length() <= 0) {
            return false;
        }

        if (filename.equals(currentFilename)) {
            return false;
        }

        AudioCacheMap newCache = getCacheMap(filename);
        if (newCache == null) {
            return false;
        }

        if (newCache != null) {
            // The loaded map takes over: it gets the listeners and the current entries, becomes
            // current, and is registered under the current name rather than its own.
            newCache.deleteListener = deleteListener;
            newCache.statusListener = broadcastStatusListener;
            if (newCache != cache && cache != null) {
                newCache.merge(cache);
            }
            cache = newCache;
            registerCacheMap(currentFilename, cache);
        }

        //Delete the passed cache.
        final String filepath = getFileStreamPath(filename).getAbsolutePath();
        File cacheFile = new File(filepath);
        if (cacheFile.exists()) {
            final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                @Override
                public final void onResult(boolean result) {
                    if (!result) {
                        broadcastErrorFor(filepath, getString(R.string.unable_to_delete_file, filepath));
                    }
                }
            });
            task.execute(filepath);
        }

        //Mark it as not found.
        AudioCacheService.markNotFound(this, filename);

        // Dropping this registry entry leaves the merged map reachable only under currentFilename.
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                cacheMaps.remove(filename);
            }
        }

        return true;
    }

    /**
     * The loader is started with plain startService, unlike the saver and updater, which are
     * started as foreground services.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (filename.equals(loadingFilename)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);

        // A queued name that matches is cleared, because its load is now under way.
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * Saves under currentFilename; startSaving ignores the request when that name is empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    private void markSaved() {
        lastSavedTime = System.currentTimeMillis();
    }

    /**
     * Example: a change at 5000 ms after a save confirmed at 4000 ms gives true; a later SAVED
     * broadcast handled at 6000 ms makes it false.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Built once and then reused; each caller sets its own content text on this shared builder.
     * The channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory("service")
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen (false);
        }
        return notificationBuilder;
    }

    private void broadcastAlreadyInCache(String key, String path) {
        //Notify listeners that the file is already in the cache. Don't download it again.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        //Notify listeners that the cache file was loaded.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        //Notify listeners that the cache file was cancelled.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastError() {
        //Notify listeners that the cache file encountered an error.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String key, String error) {
        //Notify listeners that the cache file encountered an error.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.example.audioapp.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        //Notify listeners that the file was deleted.
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FROM_URI", key);
        intent.putExtra("com.example.audioapp.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the flag that markNotFound writes. For example, "a.cache" is stored as the key
     * notfound_a.cache. Returns false for an empty name or an unset flag.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() <= 0) {
            return false;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
        if (preferences == null) {
            return false;
        }

        return preferences.getBoolean("notfound_" + filename, false);
    }

    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE);
        if (preferences == null) {
            return;
        }

        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) {
            return;
        }

        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * Keeps what follows the last slash, or the last backslash when there is no slash. Example:
     * "/data/files/track.mp3" gives "track.mp3", "track.mp3" comes back unchanged, and null gives
     * "".
     */
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }

        int start = path.lastIndexOf('/');
        if (start < 0) {
            start = path.lastIndexOf('\\');
        }
        if (start >= 0) {
            start++;
            path = path.substring(start);
        }
        return path;
    }

    /**
     * The set is created on first use; adding a key that is already present leaves a single entry.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Goes back to null when it empties, the same state as before any download.
     */
    private void removePendingDownload(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Counts one download off. At zero, clamped there if calls outnumber notifications, it saves
     * pending changes and leaves the foreground, removing the notification. Example: two downloads
     * raise the count to 2; the first finish leaves 1 and the notification stays.
     */
    private void onDownloadFinished() {
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Handles the downloader's five results for keys that were queued under the current name or
     * that the current map holds. A DOWNLOADED result for another cache file is passed on to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
            // False when the map was switched after the download was queued, or when the extra is
            // missing. Such results are handled here only if the current map holds the key.
            boolean isCurrentCache = (filename != null && filename.equals(currentFilename));

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        //Update the state to downloading.
                        cache.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPendingDownload(key);

                        //Notify listeners that the file is downloading.
                        Intent eventIntent = new Intent();
                        eventIntent.setAction("com.example.audioapp.AudioCache.broadcast.DOWNLOADING");
                        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        eventIntent.putExtra("com.example.audioapp.extra.FROM_URI", key);
                        eventIntent.putExtra("com.example.audioapp.extra.TO_PATH", path);

                        localBroadcastManager.sendBroadcast(eventIntent);
                    }
                }
            }

            if ("com.example.audioapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");

                        //Mark the file as downloaded.
                        cache.mark(key, true);
                        cache.setState(key, CacheItem.CacheState.DOWNLOADED);

                        //Default autoplay behavior is not to autoplay the item.
                        if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                // A PendingIntent that has been cancelled is ignored, so autoplay
                                // is skipped without an error broadcast.
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    //Do nothing.
                                }
                            }
                        }

                        // Must be read before removePendingDownload, which would make
                        // isPendingDownload false. It decides whether this result lowers the
                        // foreground counter.
                        boolean mustRelease = (isCurrentCache || isPendingDownload(key));

                        removePendingDownload(key);

                        //Notify any listeners that the file has been downloaded.
                        broadcastDownloaded(key, path);

                        if (mustRelease) {
                            onDownloadFinished();
                        }
                    }

                    // Runs even when the block above has handled the key, so a download queued
                    // under another name is also passed to the updater for that file; startUpdater
                    // drops a null name.
                    if (!isCurrentCache) {
                        //If there's a non-current cache.
                        final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        startUpdater(filename, key, path, intent);
                    }
                }
                return;
            }

            if ("com.example.audioapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        // Missing sizes default to 0. Both values are cast to int for the
                        // notification progress bar.
                        final long progressBytes = intent.getLongExtra("com.example.audioapp.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.example.audioapp.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.example.audioapp.extra.TO_PATH");
                        final String msg = (path != null) ? getFileName(path) : "";

                        //Notify the user via the foreground service notification about the progress.
                        final Notification notification = getNotificationBuilder()
                                .setContentText(msg)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Posting with the id used by startForeground updates the same foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.example.audioapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        cache.setState(key, CacheItem.CacheState.CANCELLED);

                        // The counter is lowered only for downloads this service counted, which
                        // keeps it in step with showForegroundNotification.
                        if (isCurrentCache || isPendingDownload(key)) {
                            removePendingDownload(key);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }

            if ("com.example.audioapp.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cache.hasItem(key)) {
                        cache.setState(key, CacheItem.CacheState.ERROR);

                        // A message from the downloader is forwarded with the key; otherwise
                        // listeners get the plain ERROR with an empty FILE extra.
                        String errorMessage = intent.getStringExtra("com.example.audioapp.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent eventIntent = new Intent();
                            eventIntent.setAction("com.example.audioapp.AudioCache.broadcast.ERROR");
                            eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            eventIntent.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
                            eventIntent.putExtra("com.example.audioapp.extra.FILE", key);

                            localBroadcastManager.sendBroadcast(eventIntent);
                        }
                        else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPendingDownload(key)) {
                            removePendingDownload(key);
                            onDownloadFinished();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Acts on a result only for the name held in savingFilename, so results for any other name are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                // Only SAVED stamps the save time. After a cancel or an error the changes still
                // count as unsaved, and the next saveIfChanged tries again.
                markSaved();

                //Notify any listeners that the cache file has been saved.
                Intent eventIntent = new Intent();
                eventIntent.setAction("com.example.audioapp.AudioCache.broadcast.SAVED");
                eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
                eventIntent.putExtra("com.example.audioapp.extra.FILENAME", filename);

                localBroadcastManager.sendBroadcast(eventIntent);

                // Clearing the name lets the next save of the same file through startSaving.
                savingFilename = "";

                // A load queued behind the save starts now, once the save has ended.
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoading(queuedFilename);
                    queuedFilename = "";
                }

                return;
            }

            if ("com.example.audioapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastCancelled(filename);

                savingFilename = "";

                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoading(queuedFilename);
                    queuedFilename = "";
                }

                return;
            }

            if ("com.example.audioapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || !filename.equals(savingFilename)) {
                    return;
                }

                broadcastError();

                savingFilename = "";

                if (queuedFilename != null && queuedFilename.length() > 0) {
                    startLoading(queuedFilename);
                    queuedFilename = "";
                }

                return;
            }
        }
    }

    /**
     * Results for loads tagged MERGE_AND_DELETE are merged into the current map; any other result
     * counts only when it is for the name in loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }

                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    if (mergeCache(filename)) {
                        // Marking the merged entries as changed makes them unsaved, so the next
                        // save writes them to the current file.
                        markChanged();

                        //Notify any listeners that the cache file has been loaded.
                        broadcastLoaded(filename);
                    }
                }
                else if (filename.equals(loadingFilename)) {
                    // merge true carries the outgoing map's entries into the loaded one.
                    switchCache(filename, true);

                    if (filename.equals(queuedFilename)) {
                        queuedFilename = "";
                    }

                    markChanged();

                    //Notify any listeners that the cache file has been loaded.
                    broadcastLoaded(filename);

                    // Cleared only after the switch, so another load of this name cannot start
                    // during it.
                    loadingFilename = "";
                }

                return;
            }

            if ("com.example.audioapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFilename)) {
                    return;
                }

                broadcastCancelled(filename);
                loadingFilename = "";

                return;
            }

            if ("com.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                // For a merge source, the missing file is recorded so isNotFound returns true, and
                // no broadcast is sent.
                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }

            if ("com.example.audioapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");

                if (intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false)) {
                    //Do nothing.
                }
                else {
                    if (filename == null || !filename.equals(loadingFilename)) {
                        return;
                    }

                    broadcastError();
                    loadingFilename = "";
                }
                return;
            }
        }
    }

    /**
     * Completes downloads that were passed to the updater for a cache file other than the current
     * one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }

                final String path = intent.getStringExtra("com.example.audioapp.extra.PATH");

                //Default autoplay behavior is not to autoplay the item.
                if (intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            //Do nothing.
                        }
                    }
                }

                // Listeners hear DOWNLOADED in both cases, but only a key that is still pending
                // releases a foreground slot. A key the downloader receiver already released is
                // therefore not counted twice.
                if (isPendingDownload(key)) {
                    removePendingDownload(key);

                    //Notify any listeners that the file has been downloaded.
                    broadcastDownloaded(key, path);

                    onDownloadFinished();
                }
                else {
                    //Notify any listeners that the file has been downloaded.
                    broadcastDownloaded(key, path);
                }
                return;
            }

            // Cancel and error send no broadcast; they only release a pending key.
            if ("com.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
                return;
            }

            if ("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        removePendingDownload(key);
                        onDownloadFinished();
                    }
                }
                return;
            }
        }
    }
}
