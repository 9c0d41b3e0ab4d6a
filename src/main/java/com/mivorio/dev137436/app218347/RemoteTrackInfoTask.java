/*
 * Reads a track's tags with a MediaMetadataRetriever off the main thread, then hands them to the
 * listener on the main thread through onPostExecute.
 */
package com.mivorio.dev137436.app218347;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a stream, from its URL or path.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, MediaMetadata> {
    private final MetadataListener listener;

    RemoteTrackInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(String... params) {
        String uri = params[0];
        MediaMetadata metadata = new MediaMetadata();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Web URLs go through the overload that takes request headers, given an empty map
            // here; anything else is treated as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            metadata.read(retriever);
        } catch (RuntimeException e) {
            // A RuntimeException from the steps above is only printed, and the MediaMetadata
            // created before the try is still returned, so the listener gets a non-null object on
            // failure too.
            e.printStackTrace();
        } finally {
            try {
                // In the finally block, so the retriever is released after success and failure
                // alike.
                retriever.release();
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
