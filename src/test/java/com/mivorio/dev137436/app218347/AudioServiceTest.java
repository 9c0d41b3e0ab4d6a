/*
 * Drives AudioService through its start-command intents and checks the order of the state and
 * now-playing broadcasts it sends, with ShadowMediaPlayer given fixed durations for each source.
 * setUp records every local broadcast as one string in events, creates the service from a START
 * intent and takes its instance out of the binder, then builds the four-track playlist from the
 * page's resource arrays. Tests call play or send, which start a command and then advance the main
 * looper 100 ms, so that preparation and its broadcasts have run before anything is asserted; play
 * always hands over the playlist first.
 */
package com.mivorio.dev137436.app218347;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Ends with a dot, so action, extra and class names are built by appending a suffix to it.
     */
    private static final String PKG = "com.mivorio.dev137436.app218347.";
    private static final String PAGE = PKG + "Radio22273";
    private static final String STREAM = "http://localhost:18000/stream";
    private static final String FILE = "http://localhost:18000/files/track.wav";

    /**
     * Each entry is the STATE extra, else the NOW_PLAYING_TEXT extra, else "ERROR"; so "[Live
     * stream, Preparing, Playing]" reads as one text change followed by two state changes.
     */
    private final List<String> events = new ArrayList<String>();
    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Raised on every send so that each command carries its own start id.
     */
    private int startId;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // MediaInfo takes a duration and a preparation delay in ms: the stream plays 60 s after a
        // 100 ms preparation, and the other sources end after 1 s, which the completion test
        // relies on.
        ShadowMediaPlayer.addMediaInfo(toDataSource("http://localhost:18000/stations.m3u"), new MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(toDataSource(STREAM), new MediaInfo(60000, 100));
        ShadowMediaPlayer.addMediaInfo(toDataSource(FILE), new MediaInfo(1000, 0));
        // the asset is opened as a file descriptor
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset";
            }
        });
        ShadowMediaPlayer.addMediaInfo(toDataSource("asset"), new MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "ERROR"})
            filter.addAction(PKG + "broadcast." + action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String value = intent.getStringExtra(PKG + "extra.STATE");
                if (value == null)
                    value = intent.getStringExtra(PKG + "extra.NOW_PLAYING_TEXT");
                // Any broadcast carrying neither extra is recorded as ERROR.
                if (value == null)
                    value = "ERROR";
                events.add(value);
            }
        }, filter);

        // the page binds with START, then hands over its playlist
        Intent start = new Intent(PKG + "audio.action.START", null, app, AudioService.class);
        start.putExtra(PKG + "extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // Takes the service instance from the binder's serviceReference, as a bound page would, so
        // the test can call its methods directly.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();

        // built as the page builds a fixed list
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Radio22273/radio_playlist_0";
        builder.addTracks(app, R.array.Radio22273_track_files, R.array.Radio22273_track_titles,
                R.array.Radio22273_track_descriptions, R.array.Radio22273_track_types);
        builder.ownerClassName = PAGE;
        // The test for page arrays expects folder to be "Radio22273", the part of name before the
        // slash.
        playlist = builder.build();
    }

    /**
     * Actions that take no track are sent with index -1; the 100 ms idle covers the stream's 100
     * ms preparation delay.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra(PKG + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    /**
     * The page arrays hold, in order, a playlist entry, a live stream, a downloadable file and an
     * asset.
     */
    @Test
    public void pageArraysBuildAnExpandablePlaylist() {
        assertTrue(Playlist.isExpandable(app, R.array.Radio22273_track_types, R.array.Radio22273_track_files));
        assertEquals(4, playlist.size());
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(0).type);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertTrue(playlist.getItem(2).isDownloadable() && !playlist.getItem(2).type.isLiveStream());
        assertTrue(playlist.getItem(3).isAsset());
        assertEquals("Radio22273", playlist.folder);
    }

    @Test
    public void playsPausesResumesAndStopsAStream() {
        play(1);
        assertEquals("[Live stream, Preparing, Playing]", events.toString());
        assertEquals("Live stream", service.getNowPlayingText());
        // The foreground notification's content intent opens the owner page set as ownerClassName
        // and carries fromNotification.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(PAGE, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getPauseAction(), -1);
        // Playing the same track after a pause resumes it: the asserted events add Playing with no
        // second Preparing.
        play(1);
        send(service.getStopAction(), -1);
        assertEquals("[Live stream, Preparing, Playing, Paused, Playing, Stopped]", events.toString());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousStepAndWrapWithRepeatAll() {
        // With ALL_TRACKS, next from the last index (3) wraps to 0, and the service ends up
        // Playing there although item 0 is a playlist entry.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        play(1);
        send(service.getNextAction(), -1);
        assertEquals(FILE, service.getCurrentItem().uri);
        send(service.getPreviousAction(), -1);
        assertEquals(STREAM, service.getCurrentItem().uri);
        playlist.setCurrentIndex(3);
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void completionMovesOnAndStopsAtTheEnd() {
        // Track 2 ends after 1 s and play moves on to Tone at index 3; Tone's end after the second
        // second, at the end of the list, gives Stopped.
        play(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Tone", service.getNowPlayingText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("[Track, Preparing, Playing, Tone, Preparing, Playing, Stopped]", events.toString());
    }

    @Test
    public void assetPlaysFromTheAssetsFolder() {
        play(3);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertTrue(service.getCurrentItem().isAsset());
    }

    @Test
    public void playerErrorSendsErrorAndStops() {
        // Replaces the stream's info with one that has no preparation delay, then schedules a
        // player error 10 ms into playback; the events show Stopped sent before ERROR.
        ShadowMediaPlayer.addMediaInfo(toDataSource(STREAM), new MediaInfo(60000, 0));
        ShadowMediaPlayer.getMediaInfo(toDataSource(STREAM)).scheduleErrorAtOffset(10, 1, -1004);
        play(1);
        assertEquals("[Live stream, Preparing, Playing, Stopped, ERROR]", events.toString());
    }

    @Test
    public void playForAnotherPlaylistLoadsItFirst() throws Exception {
        Intent load = new Intent(PKG + "Radio22273.PlaylistManager.action.LOAD").setClassName(app, PAGE + "_PlaylistManager");
        Intent intent = new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(PKG + "extra.TRACK_INDEX", 1);
        intent.putExtra(PKG + "extra.PLAYLIST_ID", PAGE);
        intent.putExtra(PKG + "extra.TITLE", "Live stream");
        // The PLAY names another playlist id and carries a pending intent that the service starts
        // to load it; the assertion reads that start from the application's queue.
        intent.putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, RequestCodes.next(), load, 0));
        controller.withIntent(intent).startCommand(0, 1);
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        // onPlaylistLoaded is called from a separate thread; the main looper is idled afterwards
        // so the service can start the requested track, index 1 (the stream).
        Thread manager = new Thread(new Runnable() {
            @Override
            public void run() {
                AudioService.onPlaylistLoaded(playlist);
            }
        });
        manager.start();
        manager.join();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(STREAM, service.getCurrentItem().uri);
    }
}
