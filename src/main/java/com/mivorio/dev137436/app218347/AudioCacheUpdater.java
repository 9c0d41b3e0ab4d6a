/*
 * Records a finished download in a named cache file from the background. It takes the map
 * registered for that name or, if there is none, builds one from the file on disk, then stores the
 * download's file name, pins it, marks it DOWNLOADED and writes the file back. It runs in the
 * foreground like AudioCacheSaver and replies with SAVED or ERROR.
 */
package com.mivorio.dev137436.app218347;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Marks a finished download as DOWNLOADED in a cache file other than the current one, then saves
 * that file. Its SAVED broadcast carries the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev137436.app218347.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.KEY");
        String result = "SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                // A map built here is never registered, so the change reaches only the file; a
                // missing file starts an empty map.
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.load(file);
                }
            }
            // Only the file name of PATH is kept, and it is resolved later against the cache
            // directory.
            cache.setPath(key, intent.getStringExtra("com.mivorio.dev137436.app218347.extra.PATH"));
            cache.setPinned(key, true);
            // On a registered map this may notify its statusListener; a freshly built map has
            // none.
            cache.setState(key, CacheItem.CacheState.DOWNLOADED);
            cache.save(file);
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras, such as the key and path, are copied so the receiver knows which
        // download was recorded.
        reply.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
