/*
 * Contract between AudioCacheService and its bound clients: choosing and merging cache files,
 * per-URI size and state updates, download control, and lookups of records and paths by URI. The
 * record methods mirror those of AudioCacheMap.
 */
package com.mivorio.dev137436.app218347;

import android.app.PendingIntent;

/**
 * What a bound AudioCacheService offers its clients.
 */
public interface CacheBinding {
    /**
     * AudioCacheMap calls it outside its lock, and only when a key's state actually changes.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    String getCacheDirectory();

    void setCurrentCache(String fileName);

    void loadAndMerge(String filename);

    void setSize(String fromUri, int size);

    void setSizeAndState(String fromUri, int size, CacheItem.CacheState state);

    void setState(String fromUri, CacheItem.CacheState state);

    boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent);

    boolean download(String fromUri);

    void cancelDownload(String fromUri);

    boolean deleteCache(String fileUri);

    CacheItem getCacheItem(String fromUri);

    boolean isCached(String fileUri);

    boolean isReady(String fileUri);

    String getCachePath(String key);

    String getCacheKey(String uri);

    void setPinned(String fromUri, boolean pinned);
}
