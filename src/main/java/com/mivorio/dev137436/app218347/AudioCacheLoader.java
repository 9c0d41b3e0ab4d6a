/*
 * Background loader for one cache file per intent. The file is parsed into a fresh AudioCacheMap
 * sized by AudioCacheService.getDefaultCacheSize and handed to AudioCacheService.registerCache.
 * The outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR,
 * with the file name and merge flag echoed back.
 */
package com.mivorio.dev137436.app218347;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads a cache file from the app's files directory into a new map and registers that map under
 * the file name before it broadcasts LOADED.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218347.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app218347.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "LOADED";
        try {
            AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            cache.load(getFileStreamPath(filename));
            // Registering before the broadcast lets a receiver of LOADED fetch the map by file
            // name at once.
            AudioCacheService.registerCache(filename, cache);
        } catch (FileNotFoundException e) {
            // FileNotFoundException is caught before the general case, so a missing file is
            // reported apart from read and parse errors.
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The flag is only passed through; this service never merges or deletes anything itself.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
