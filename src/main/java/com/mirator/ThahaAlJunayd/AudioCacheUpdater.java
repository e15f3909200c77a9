/*
 * Records a finished download in a cache file. For the SET_DOWNLOADED action, it uses the map
 * registered for the AUDIO_CACHE_FILENAME extra, else reads the map from that file, else starts an
 * empty one. It marks the KEY as cached, stores the PATH, sets DOWNLOADED, and writes the map back
 * to the file. Like the saver, it runs each request in the foreground and leaves it in a finally
 * block. Success is broadcast locally as SAVED with the key, the path and the autoplay extras; a
 * failure is broadcast as ERROR with the key.
 */
package com.mirator.ThahaAlJunayd;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a downloaded file in a cache file that isn't the current one, and saves it.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Started with startForegroundService: go to the foreground before anything else.
        startForeground(R.id.audio_download_notification, buildNotification());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (intent == null) {
                return;
            }

            // Other actions are ignored, but they still pass through the foreground start and
            // stop.
            if ("com.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
                setDownloaded(intent);
            }
        } finally {
            stopForeground(true);
        }
    }

    private void setDownloaded(Intent intent) {
        final String filename = intent.getStringExtra("com.example.audioapp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.example.audioapp.extra.KEY");
        final String path = intent.getStringExtra("com.example.audioapp.extra.PATH");
        // The key may be null here, in which case the error broadcast carries a null key. A null
        // path is allowed; setPath then stores no file name.
        if (filename == null || filename.length() <= 0 || key == null || key.length() <= 0) {
            broadcastError(key);
            return;
        }

        try {
            File file = getFileStreamPath(filename);

            //The registered map, else the one in the file, else a new one.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    // A missing or unreadable file, including malformed JSON, starts a fresh map.
                    // The file is then overwritten instead of blocking the update.
                    map = AudioCacheMap.readFrom(file, AudioCacheService.getDefaultCacheSize(), null);
                } catch (IOException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }

            // mark creates the item if needed and sets it as cached. setPath stores the file name
            // before the write, so the saved entry points at the file. setState reports DOWNLOADED
            // to a registered map's status listener whenever the state actually changes.
            map.mark(key, true);
            map.setPath(key, path);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            // When the map is the registered one, these changes also update the live map other
            // callers hold, and the file is rewritten from its whole contents.
            map.writeTo(file);
        } catch (IOException | IllegalArgumentException e) {
            broadcastError(key);
            return;
        }

        Intent eventIntent = new Intent();
        eventIntent.setAction("com.example.audioapp.AudioCacheUpdater.broadcast.SAVED");
        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
        eventIntent.putExtra("com.example.audioapp.extra.KEY", key);
        eventIntent.putExtra("com.example.audioapp.extra.PATH", path);
        // The autoplay flag, and the PendingIntent when one is present, are passed through
        // unchanged for the receiver.
        eventIntent.putExtra("com.example.audioapp.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.audioapp.extra.AUTOPLAY", false));
        PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.audioapp.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            eventIntent.putExtra("com.example.audioapp.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent);
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    private void broadcastError(String key) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCacheUpdater.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.KEY", key);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
