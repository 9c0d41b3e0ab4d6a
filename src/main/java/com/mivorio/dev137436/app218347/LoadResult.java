/*
 * Holds the values of one status page: counts, status and bitrate as package-visible ints that
 * start at 0 and are filled after construction, plus a song title fixed when the object is made.
 */
package com.mivorio.dev137436.app218347;

/**
 * The fields of a SHOUTcast v1 status page (/7.html).
 */
final class LoadResult {
    private static final LoadResult EMPTY = new LoadResult("");

    int currentListeners;
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private final String songTitle;

    LoadResult(String songTitle) {
        this.songTitle = songTitle;
    }

    /** The "no data" result, compared by identity. */
    static LoadResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
