/*
 * Plain holder for four text tags, filled by read from an already prepared retriever.
 */
package com.mivorio.dev137436.app218347;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track; a field is null where the tag is missing or could not be read.
 */
final class MediaMetadata {
    String title;
    String artist;
    String album;
    String year;

    /**
     * Needs a retriever whose data source is already set; each call overwrites all four fields,
     * including any earlier values.
     */
    void read(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
