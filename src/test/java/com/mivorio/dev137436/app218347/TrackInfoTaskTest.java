/*
 * Runs the three lookup tasks, StreamInfoTask, MetadataLoadTask and RemoteTrackInfoTask, directly.
 * They run against RadioServer on port 18000, started before and stopped after each test, and
 * against tags or exceptions registered on Robolectric's metadata retriever shadow. Each callback
 * appends one entry to calls, so a test asserts the exact order and content of every callback.
 * finish() must run before the assertions, because results arrive only after the background work
 * and then the main looper have both run.
 */
package com.mivorio.dev137436.app218347;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;
import radioserver.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * One entry per callback, in the order the main looper delivers them.
     */
    private final List<Object> calls = new ArrayList<>();
    private final StreamInfoTask.AudioLoadCallback streamListener = new StreamInfoTask.AudioLoadCallback() {
        @Override
        public void onLoaded(LoadResult result) {
            // Fields are joined in the order of the status page line, so RadioServer's own reply
            // reads back unchanged; a null result is kept as null.
            calls.add(result == null ? null : result.currentListeners + "," + result.status + "," + result.peakListeners
                    + "," + result.maxListeners + "," + result.uniqueListeners + "," + result.bitrate + "," + result.getSongTitle());
        }

        @Override
        public void onError(String url, int errorCode) {
            calls.add(url + " " + errorCode);
        }
    };
    /**
     * Null fields print as the word null, so a task that found no tags records
     * null|null|null|null.
     */
    private final MetadataListener tagListener = m -> calls.add(m.title + "|" + m.artist + "|" + m.album + "|" + m.year);

    @Before
    public void startServer() throws Exception {
        RadioServer.start(18000);
    }

    @After
    public void stopServer() {
        RadioServer.stop();
    }

    /** Waits for the tasks run so far, then delivers their results on the main thread. */
    private static void finish() throws Exception {
        // A no-op task queued behind all earlier ones. SERIAL_EXECUTOR runs tasks one at a time in
        // order, so when this one completes, their background work is done; otherwise get fails
        // after 30 seconds.
        FutureTask<Void> last = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(last);
        last.get(30, TimeUnit.SECONDS);
        // Runs the result deliveries that the finished tasks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoReadsTheLiveStatusPage() throws Exception {
        // Reading one byte means the server has already counted this listener, and the try keeps
        // the connection open until the lookup is delivered. That gives 1 current, peak and unique
        // listener, 32 max and 64 kbps.
        try (InputStream listening = new URL("http://localhost:18000/stream").openStream()) {
            listening.read();
            new StreamInfoTask(streamListener).execute("http://localhost:18000/stream");
            finish();
        }
        assertEquals(Arrays.asList("1,1,1,32,1,64," + RadioServer.TITLE), calls);
    }

    @Test
    public void failedStreamLookupReportsItsCodeThenNull() throws Exception {
        // Port 0 takes any free port; with no context yet, the server answers every path with 404.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        new StreamInfoTask(streamListener).execute(url);
        finish();
        // Added after the first lookup, so the second gets a 200 page that holds no status line.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body><h1>It works</h1></body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        new StreamInfoTask(streamListener).execute(url);
        finish();
        server.stop(0);
        // Each failure calls onError with its code and then onLoaded(null): -3 for the 404 run, -1
        // for the page without a status line.
        assertEquals(Arrays.asList(url + " -3", null, url + " -1", null), calls);
    }

    /**
     * An audio file as getAssets().openFd gives it (the app has no audio asset yet). Its close() is left out:
     * closing a descriptor under Robolectric on Java 17 needs --add-opens java.base/java.io (robolectric#7456).
     */
    private static AssetFileDescriptor openFd() throws Exception {
        // The path is relative to the working folder, so the tests must run from the project
        // folder.
        File file = new File("stubs/radio-server/files/track.wav");
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length()) {
            @Override
            public void close() {
            }
        };
    }

    @Test
    public void tagTasksDeliverTheRetrievedTagsOrNullFields() throws Exception {
        // Two descriptors of the same file, so the shadow can hold tags for one and an exception
        // for the other.
        AssetFileDescriptor asset = openFd(), unreadable = openFd();
        String url = "http://localhost:18000/files/track.wav";
        String badUrl = "http://localhost:18000/files/missing.wav";
        for (DataSource source : Arrays.asList(toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), toDataSource(url))) {
            addMetadata(source, METADATA_KEY_TITLE, "Tone");
            addMetadata(source, METADATA_KEY_ARTIST, "Radio Server");
            addMetadata(source, METADATA_KEY_ALBUM, "Tests");
            addMetadata(source, METADATA_KEY_YEAR, "2024");
        }
        addException(toDataSource(unreadable.getFileDescriptor(), unreadable.getStartOffset(), unreadable.getLength()), new IllegalArgumentException());
        addException(toDataSource(badUrl), new IllegalArgumentException());
        // All four tasks run on the serial executor in this order, which fixes the order of the
        // entries in calls.
        new MetadataLoadTask(tagListener).execute(asset);
        new MetadataLoadTask(tagListener).execute(unreadable);
        new RemoteTrackInfoTask(tagListener).execute(url);
        new RemoteTrackInfoTask(tagListener).execute(badUrl);
        finish();
        String tags = "Tone|Radio Server|Tests|2024", none = "null|null|null|null";
        assertEquals(Arrays.asList(tags, none, tags, none), calls);
    }

    @Test
    public void cancelledTasksCallNothingBack() throws Exception {
        // Each task is cancelled right after being queued, after which neither onLoaded nor
        // onError may be called.
        new StreamInfoTask(streamListener).execute("http://localhost:18000/stream").cancel(true);
        new RemoteTrackInfoTask(tagListener).execute("http://localhost:18000/files/track.wav").cancel(true);
        finish();
        assertTrue(calls.isEmpty());
    }
}
