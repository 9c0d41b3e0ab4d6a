/*
 * Plain mutable record with public fields, written by AudioCacheMap and serialized by its save and
 * load. A new item starts in NONE, unpinned, with no file name and size 0.
 */
package com.mivorio.dev137436.app218347;

/**
 * One entry of an AudioCacheMap: the state of a remote file and the name of its copy in the cache
 * directory.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    /**
     * Finished downloads are pinned, so their file is kept.
     */
    public boolean cached;
    /**
     * A bare file name, resolved against the cache directory by AudioCacheMap.getPath.
     */
    public String fileName;
    public int size;

    public static CacheItem empty() {
        // Always a new instance, so changing it affects no map.
        return new CacheItem();
    }
}
