/*
 * Keeps a static application context and answers storage and network questions from it;
 * AudioCacheMap also reads that context to find its cache directory.
 */
package com.mivorio.dev137436.app218347;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Storage and network checks without a Context argument. They read the application context that
 * MivorioApplication gives to init; without it, every check answers true.
 */
public class ConnectivityUtils {
    static Context context;

    static void init(Context ctx) {
        // The application context is stored instead of the caller's, so the static field keeps no
        // activity alive.
        context = ctx.getApplicationContext();
    }

    /**
     * True when the cached files on external storage can be used.
     */
    public static boolean isStorageReady() {
        // Only the mounted state counts, so read-only media is reported as not ready.
        return context == null || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when downloads may start.
     */
    public static boolean isConnected() {
        if (context == null) {
            return true;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // False when the connectivity manager is unavailable or there is no active, connected
        // network.
        return info != null && info.isConnected();
    }
}
