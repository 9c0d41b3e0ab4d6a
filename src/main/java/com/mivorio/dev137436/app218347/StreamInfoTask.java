/*
 * Takes a stream URL on a background thread and fetches the server's status page. It parses the
 * comma list in the page body into a LoadResult, or returns null with errorCode set. onPostExecute
 * then reports on the main thread. It calls onError before onLoaded(null) only when the listener
 * also implements AudioLoadCallback.
 */
package com.mivorio.dev137436.app218347;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of the server a stream URL points at.
 */
final class StreamInfoTask extends TrackInfoTask<String, LoadResult> {
    interface Listener {
        /** result is null when the lookup failed. */
        void onLoaded(LoadResult result);
    }

    interface AudioLoadCallback extends Listener {
        /** Called before onLoaded(null): -1 not a 7.html data line, -2 I/O failure, -3 HTTP status other than 200. */
        void onError(String url, int errorCode);
    }

    /**
     * Greedy and DOTALL, so group 1 spans from the first body tag to the last closing tag, across
     * line breaks.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Listener listener;
    /**
     * Both are written in doInBackground and read in onPostExecute; errorCode stays 0 on success,
     * when onError is not called.
     */
    private String url;
    private int errorCode;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected LoadResult doInBackground(String... params) {
        url = params[0];
        try {
            // v1 servers send the status page only to a browser, the audio stream otherwise
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            try {
                // A connect or read taking over 10 s throws a timeout, which is an IOException and
                // so gives -2.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                // Any status other than 200 ends with -3; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = -3;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream page = new ByteArrayOutputStream();
                // The size check comes before each 4096-byte read, so up to 16384 + 4095 = 20479
                // bytes may be kept.
                byte[] buffer = new byte[4096];
                // a status page is small; a server that streams instead is not read on
                for (int n; page.size() < 16384 && (n = in.read(buffer)) != -1; ) {
                    page.write(buffer, 0, n);
                }
                // Split with limit 7, commas stay inside the song title, e.g. "5,1,9,100,4,128,A,
                // B" gives the title "A, B"; a page with no body gives an empty array.
                Matcher body = BODY.matcher(page.toString("UTF-8"));
                // currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
                String[] fields = body.find() ? body.group(1).split(",", 7) : new String[0];
                // Six fields are enough; the title is then empty.
                if (fields.length < 6) {
                    errorCode = -1;
                    return null;
                }
                LoadResult result = new LoadResult(fields.length > 6 ? fields[6] : "");
                // A non-numeric field, even one with spaces around it, throws
                // NumberFormatException, which is caught below as -1.
                result.currentListeners = Integer.parseInt(fields[0]);
                result.status = Integer.parseInt(fields[1]);
                result.peakListeners = Integer.parseInt(fields[2]);
                result.maxListeners = Integer.parseInt(fields[3]);
                result.uniqueListeners = Integer.parseInt(fields[4]);
                result.bitrate = Integer.parseInt(fields[5]);
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            errorCode = -1;
        } catch (IOException e) {
            errorCode = -2;
        }
        return null;
    }

    @Override
    protected void onPostExecute(LoadResult result) {
        if (result == null && listener instanceof AudioLoadCallback) {
            ((AudioLoadCallback) listener).onError(url, errorCode);
        }
        listener.onLoaded(result);
    }
}
