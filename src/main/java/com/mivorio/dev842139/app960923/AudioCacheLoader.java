/*
 * Loads a cache index file on the IntentService worker thread. It resolves FILENAME in the app's
 * private files, reads it into a fresh AudioCacheMap of the service's default size, and registers
 * that map with AudioCacheService. It then sends a local broadcast whose action ends in the
 * result.
 */
package com.mivorio.dev842139.app960923;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the index file FILENAME into a new cache map and registers it under that name. Reports
 * LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA = "com.mivorio.dev842139.app960923.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "LOADED";
        // A missing file is reported as such, and no empty map is registered for it.
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        }
        else {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                map.readFrom(file);
                // The map is registered only after a full read. A line without four fields or with
                // an unknown state name throws, so no half-read map is registered.
                AudioCacheService.putCacheMap(fileName, map);
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent i = new Intent("com.mivorio.dev842139.app960923.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA + "FILENAME", fileName);
        i.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
