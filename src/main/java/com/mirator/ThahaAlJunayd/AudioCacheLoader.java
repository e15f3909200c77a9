/*
 * Loads a saved cache map in the background. onHandleIntent reads the file named by the FILENAME
 * extra from the app's private files and registers the map with AudioCacheService under that name.
 * It reports the outcome as a local broadcast: LOADED, FILE_NOT_FOUND or ERROR. Each broadcast
 * echoes the file name and the merge-and-delete flag, which this class only passes through for the
 * receiver to act on.
 */
package com.mirator.ThahaAlJunayd;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache map from its file in the app's files folder and registers it.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String filename = intent.getStringExtra("com.example.audioapp.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioapp.extra.MERGE_AND_DELETE", false);
        // A null or empty name can't address a file, so it is reported as ERROR; the flag still
        // travels with it.
        if (filename == null || filename.length() <= 0) {
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }

        AudioCacheMap map;
        try {
            // The map read here has no delete listener. Files dropped because the file holds more
            // entries than the default size are still deleted, but no one is told.
            map = AudioCacheMap.readFrom(getFileStreamPath(filename), AudioCacheService.getDefaultCacheSize(), null);
        } catch (FileNotFoundException e) {
            broadcast("FILE_NOT_FOUND", filename, mergeAndDelete);
            return;
        } catch (IOException | IllegalArgumentException e) {
            broadcast("ERROR", filename, mergeAndDelete);
            return;
        }

        AudioCacheService.registerCacheMap(filename, map);
        broadcast("LOADED", filename, mergeAndDelete);
    }

    private void broadcast(String name, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent();
        // The action is a fixed prefix plus the outcome name, so a receiver can register for each
        // outcome separately.
        intent.setAction("com.example.audioapp.AudioCacheLoader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioapp.extra.FILENAME", filename);
        intent.putExtra("com.example.audioapp.extra.MERGE_AND_DELETE", mergeAndDelete);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
