/*
 * Downloads files over HTTP one request at a time on the IntentService worker thread, writing each
 * to a given path or, when the path is a directory, to a file name guessed from the URL. Each
 * download holds a Wi-Fi lock and reports through local broadcasts that copy the request's extras:
 * DOWNLOADING, then repeated PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Cancel requests are
 * read in onStartCommand on the main thread. That method flags the running download through the
 * volatile fields and the progress listener, and records the URI so that downloads of it already
 * in the queue are skipped.
 */
package com.mivorio.dev137436.app218347;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A background download service.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancels the running download for the URI given in EXTRA_FROM_URI, or any running
     * download when no URI is given.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app218347" + ".FileDownloader.action.CANCEL";
    // BEGIN: Intent extras
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app218347" + ".extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev137436.app218347" + ".extra.TO_PATH";
    /** Used by cancel requests so that a download started after the request is not cancelled. */
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev137436.app218347" + ".extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app218347" + ".extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev137436.app218347" + ".extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev137436.app218347" + ".extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Message describing why a download failed.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev137436.app218347" + ".extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev137436.app218347" + ".extra.PROGRESS_BYTES";
    /**
     * Total number of bytes, sent with the progress broadcasts.
     */
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev137436.app218347" + ".extra.TOTAL_BYTES";
    // END: Intent extras
    // BEGIN: Broadcast actions
    private static final String ACTION_DOWNLOADING = "com.mivorio.dev137436.app218347" + ".FileDownloader.broadcast.DOWNLOADING";
    /**
     * Indicates that the file has been downloaded.
     */
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app218347" + ".FileDownloader.broadcast.DOWNLOADED";
    /**
     * Indicates that the download was cancelled.
     */
    private static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev137436.app218347" + ".FileDownloader.broadcast.CANCELLED";
    /**
     * Indicates that an error occurred during download.
     */
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev137436.app218347" + ".FileDownloader.broadcast.ERROR";
    /**
     * Indicates how many bytes have been downloaded so far.
     */
    private static final String ACTION_BROADCAST_PROGRESS = "com.mivorio.dev137436.app218347" + ".FileDownloader.broadcast.PROGRESS";
    // END: Broadcast actions
    private volatile boolean cancelled;
    // URIs whose CANCEL intent is still queued; downloads of them queued before it are skipped.
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    LocalBroadcastManager broadcastManager;
    // For checking timestamps of cancellation versus start of download.
    private volatile long timestamp;
    private volatile String fromUri;
    DownloadProgressListener progressListener;

    public FileDownloader() {
        // Names the worker thread on which onHandleIntent runs each queued intent in turn.
        super("FileDownloader");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override public void onDestroy() {
        // Flagging both the service and the listener lets a download that is still running see the
        // cancellation when the service is destroyed.
        cancelled = true;

        if (progressListener != null) {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The IntentService queue is first in, first out, so by the time this cancel intent is
            // dequeued every download of the URI queued before it has been skipped. Removing the
            // URI lets later requests for it run. A cancel intent never starts a download itself.
            cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A missing timestamp reads as 0, which makes any cancel request with a matching URI apply
        // to this download.
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Optional params, with defaults
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // A missing URI or path produces a single ERROR broadcast and nothing else.
        if ((fromUri == null) || (toPath == null)) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // A URI still in the set had a cancel request arrive after this intent was queued, so the
        // download is skipped and only CANCELLED is sent.
        cancelled = cancelledUris.contains(fromUri);
        File toFile = cancelled ? null : downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // The flag is checked again after the download because onStartCommand may set it while
        // downloadFile runs. A cancelled download broadcasts CANCELLED even if a file was
        // returned. A null file here means ERROR was already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
        }
    }

    /**
     * Returns the downloaded file, or null if the download failed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite, Intent originalIntent) {

        if ((fromUri == null) || (toPath == null)) {
            return null;
        }

        File toFile = new File(toPath);

        // When the path is an existing directory, the file name is guessed from the URL alone,
        // since no Content-Disposition or MIME type is passed.
        if (toFile.isDirectory()) {
            // Store based on the remote filename.
            String filename = URLUtil.guessFileName(fromUri, null, null);

            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            toFile = new File(toFile, filename);
        }

        // Update to reflect any changes we made above.
        toPath = toFile.getAbsolutePath();
        // With overwrite off, an existing file is returned untouched, so the caller broadcasts
        // DOWNLOADED without any network access.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Acme-FileDownloader");

        try {
            // Keep Wi-Fi awake while downloading.
            if (wifiLock != null) {
                // With reference counting off, the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);

                try {
                    // A failure to acquire is only logged, and the download goes ahead without the
                    // lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException uoe) {
                    uoe.printStackTrace();
                }
            }

            broadcastDownloading(fromUri, toPath, originalIntent);
            // Kept in a field so onStartCommand and onDestroy can set its cancelled flag. It gets
            // its own copy of the request intent for building progress broadcasts.
            progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
            // Synchronously download the file.
            downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, progressListener);
            return toFile;
        } catch (IOException ioe) {
            // Any IOException, including the unacceptable content type below, becomes an ERROR
            // broadcast carrying its message, and null is returned.
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), originalIntent);
        } finally {
            // Released whether the download succeeded or failed.
            if ((wifiLock != null) && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            // Receivers get all of the caller's extras back. The URI and the resolved absolute
            // path are written afterwards, so they replace the caller's values.
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
            DownloadProgressListener progressListener) throws IOException {
        if (fromUri == null) {
            throw new IllegalArgumentException("spec cannot be null");
        }

        // Opened through HttpHelper with the optional Accept header.
        HttpURLConnection connection = HttpHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);

        // If no connection is returned, nothing is written and no exception is thrown, so the
        // caller still reports the target file as downloaded.
        if (connection != null) {
            if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                connection.disconnect();
                // FileNotFoundException is an IOException, so the caller reports this as an ERROR
                // broadcast.
                throw new FileNotFoundException("Unacceptable content-type.");
            }

            HttpHelper.downloadToFile(connection, new File(toPath), progressListener);
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        // A cancellation carries no destination path.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        // The message may be null when the exception had none.
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    // Needed so we can listen to the download progress.
    final class DownloadProgressListener implements HttpHelper.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called.
         */
        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand and onDestroy, and read on the worker thread
         * in onProgress.
         */
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Five percent of the total size, but at least 2 MB.
         */
        @Override public final int getBufferSize() {
            // Example: with a 100 MB total (104857600 bytes), five percent is 5242880, which is
            // above the floor, so it is used. With 10 MB it is 524288, so 2097152 is used instead.
            // The floor also applies before setTotalBytes is called, while totalBytes is still 0.
            return Math.max((int) (totalBytes * .05), 2097152);
        }

        /**
         * Broadcasts the progress unless cancelled and reports whether the download was cancelled.
         */
        @Override public final boolean onProgress(long progressBytes) {
            // After cancellation no further PROGRESS broadcasts are sent.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }

            return cancelled;
        }

        @Override public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if ((action != null) && action.equals(ACTION_CANCEL)) {
                // A missing URI cancels whatever is running; otherwise the URI has to match.
                String canceledFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing timestamp reads as 0.
                long canceledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Ensure that this would be valid for the download we are currently
                // running.
                boolean validForThisDownload =
                        ((canceledTimestamp == 0) || (this.timestamp == 0)) ||
                                (canceledTimestamp >= this.timestamp);

                // Example: a running download stamped 1000 is cancelled by a request stamped 1000
                // or later, but not by one stamped 900. If either stamp is 0, the timestamp check
                // passes.
                if ((canceledFromUri == null) ||
                        ((canceledFromUri.length() > 0) && (canceledFromUri.equals(this.fromUri)) && validForThisDownload)
                        ) {
                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                }
                if (canceledFromUri != null) {
                    // Every cancel that names a URI is recorded, whether or not it matched the
                    // running download. Queued downloads of that URI are then skipped until this
                    // cancel intent reaches onHandleIntent.
                    cancelledUris.add(canceledFromUri);
                }
            }
        }

        // Passing the intent on queues it for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }
}
