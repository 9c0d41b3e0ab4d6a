/*
 * Foreground worker that writes an in-memory cache to disk. It looks up the map registered with
 * AudioCacheService under the intent's file name, writes it with AudioCacheMap.save into the file
 * of that name, and reports SAVED or ERROR as a local broadcast carrying the file name.
 * AudioCacheUpdater reuses its notification builder.
 */
package com.mivorio.dev137436.app218347;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map registered under a file name to that file in the app's files directory. Started
 * with startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218347.extra.FILENAME";
    private static final String BROADCAST = "com.mivorio.dev137436.app218347.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the saver and the updater, on the channel AudioCacheService creates.
     */
    static Notification getNotification(Context context) {
        // On Android 8 and later, the channel id must name an existing channel, or the foreground
        // notification cannot be posted.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, before the work is queued, so the service calls
        // startForeground promptly as startForegroundService requires.
        startForeground(R.id.audio_cache_notification, getNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result = "SAVED";
        try {
            // Any failure here, including a null result from getCache, lands in the catch below
            // and is reported as ERROR.
            AudioCacheService.getCache(filename).save(getFileStreamPath(filename));
        } catch (Exception e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
