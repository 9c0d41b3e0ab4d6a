/*
 * Reads title, artist, album and year from an asset's byte range in the background and passes them
 * to a MetadataListener. The listener always gets an object, with null fields when reading failed.
 */
package com.mivorio.dev137436.app218347;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset.
 */
final class MetadataLoadTask extends TrackInfoTask<AssetFileDescriptor, MediaMetadata> {
    private final MetadataListener listener;

    MetadataLoadTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        MediaMetadata metadata = new MediaMetadata();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length pick the asset out of the larger file the descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            metadata.read(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
                // The task closes the descriptor, so the caller must not reuse it after starting
                // the task.
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(MediaMetadata metadata) {
        listener.onMetadata(metadata);
    }
}
