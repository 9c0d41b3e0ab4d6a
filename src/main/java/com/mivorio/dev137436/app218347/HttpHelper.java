/*
 * Opens checked GET connections and streams their bodies to disk. A caller opens a connection with
 * openConnection, which has already sent the request and rejected non-2xx replies. The caller may
 * then test the content type with hasUnacceptableContentType. Finally it hands the same connection
 * to downloadToFile, which always disconnects it. ProgressListener supplies the buffer size,
 * learns the expected length and can stop the copy.
 */
package com.mivorio.dev137436.app218347;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for FileDownloader.
 */
public class HttpHelper {
    public interface ProgressListener {
        int getBufferSize();

        /**
         * Returns true to stop the transfer.
         */
        boolean onProgress(long bytesSoFar);

        void setTotalBytes(long total);
    }

    /**
     * Opens a GET connection and throws unless the reply is 2xx.
     */
    public static HttpURLConnection openConnection(String url, String accept, String userAgent, int connectMs, int readMs)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectMs);
        connection.setReadTimeout(readMs);
        if (accept != null) {
            connection.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // getResponseCode sends the request, so the timeouts and headers above must be set first;
        // a reply such as 304 or 404 ends up in the throw below.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
        }
        return connection;
    }

    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        // Parameters are dropped before matching, so 'text/html; charset=UTF-8' becomes
        // 'text/html', then compared ignoring case; a reply with no type is never rejected.
        type = type.split(";")[0].trim();
        for (String t : types) {
            if (t.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes the reply to the file, reporting progress after every read into a buffer of the
     * listener's size. The file appears only when the transfer is complete: one stopped by the
     * listener, or one that fails, leaves no file behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener) throws IOException {
        // getContentLength gives -1 when the server sends no length, so the listener has to accept
        // that value.
        listener.setTotalBytes(connection.getContentLength());
        boolean done = false;
        // Bytes go to a sibling file, song.mp3 being written as song.mp3.part, and it is renamed
        // only once the loop reaches end of stream.
        File part = new File(file.getPath() + ".part");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[listener.getBufferSize()];
            long bytes = 0;
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                bytes += n;
                if (listener.onProgress(bytes)) {
                    return;
                }
            }
            done = true;
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            connection.disconnect();
            // Runs on every exit: an early return from onProgress or an exception leaves done
            // false, and a failed rename also removes the partial file.
            if (!done || !part.renameTo(file)) {
                part.delete();
            }
        }
    }
}
