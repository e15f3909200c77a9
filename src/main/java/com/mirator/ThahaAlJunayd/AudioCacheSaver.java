/*
 * Saves a registered cache map to its file. onStartCommand puts the service in the foreground with
 * a notification before each request is queued. onHandleIntent looks up the map registered with
 * AudioCacheService under the FILENAME extra, writes it to that name in the app's private files,
 * and leaves the foreground in a finally block. The result goes out as a local SAVED or ERROR
 * broadcast carrying the file name; a null intent ends quietly with no broadcast.
 */
package com.mirator.ThahaAlJunayd;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache map to its file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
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

            String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
            // If no map is registered under this name there is nothing to save, and this is
            // reported as ERROR.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                broadcast("ERROR", filename);
                return;
            }

            try {
                map.writeTo(getFileStreamPath(filename));
                broadcast("SAVED", filename);
            } catch (IOException | IllegalArgumentException e) {
                broadcast("ERROR", filename);
            }
        } finally {
            // stopForeground(true) also removes the notification, and it runs on every exit path,
            // including the early returns.
            stopForeground(true);
        }
    }

    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    private void broadcast(String name, String filename) {
        Intent intent = new Intent();
        intent.setAction("com.example.audioapp.AudioCacheSaver.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
