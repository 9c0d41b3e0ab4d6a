/*
 * Plays tracks of a Playlist one at a time. A PLAY action picks an index, startTrack builds a
 * fresh MediaPlayer for the current item and prepares it asynchronously, and completion either
 * advances the playlist or stops. Every state change goes through setState, which moves the
 * service in or out of the foreground and broadcasts STATE_CHANGED. A PLAY naming a playlist the
 * service lacks is parked in the pending fields until onPlaylistLoaded supplies it. Remote items
 * play from their cache file when one exists at AudioCacheMap's temp path; otherwise they stream
 * from the URI.
 */
package com.mivorio.dev137436.app218347;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the current item of its playlist with a MediaPlayer. The pages bind to it for its state
 * and send it the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions through startService; it answers
 * with local broadcasts. It runs in the foreground while a track is preparing, playing or paused.
 */
public class AudioService extends Service {
    /**
     * Preparing covers the gap between prepareAsync and onPrepared.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.mivorio.dev137436.app218347.audio.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev137436.app218347.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app218347.extra.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // the running instance, for the static playlist hooks; only touched on the main thread
    private static AudioService instance;

    /**
     * Set by each PLAY and echoed in every STATE_CHANGED broadcast.
     */
    public int playerType;
    private boolean podcast;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText;

    // a PLAY for a playlist the service does not hold waits here until that playlist is loaded
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; -1 picks the first item.
     */
    private int pendingIndex;

    /**
     * Called by the playlist managers on their worker thread. Completes a PLAY that waits for
     * this playlist.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps all fields on one thread; the id check ignores loads of
        // other playlists and loads that arrive when nothing is pending.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (instance != null && loaded != null && loaded.id != null
                        && loaded.id.equals(instance.pendingPlaylistId)) {
                    instance.pendingPlaylistId = null;
                    instance.setPlaylist(loaded);
                    instance.play(instance.pendingIndex);
                }
            }
        });
    }

    // the pages hand the expanded list over through setPlaylist themselves
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // On Android 8 and later, the channel must exist before startForeground can post to
        // CHANNEL_ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Releases the player and drops the foreground notification before the instance is
        // cleared.
        stopPlayback();
        // Clears the field only while it still points here, in case a newer instance already set
        // it.
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action matches none of the branches and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // PLAYER_TYPE defaults to the current value, so a PLAY without it keeps the last type.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            // A null id means the current playlist; only a different id makes the request wait.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // e.g. after a restart of the app: the manager loads the playlist, then
                // onPlaylistLoaded plays the track
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                setNowPlayingText(intent.getStringExtra(EXTRA_PREFIX + "TITLE"));
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
                // Without a load intent, the request just waits for a later onPlaylistLoaded.
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent clears the wait, so a later load of that playlist
                        // will not start playback.
                        pendingPlaylistId = null;
                    }
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // A pause is ignored in any other state, including while a track is still preparing.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                // Sent after the state change, while getPosition can still read the paused player.
                Intent position = new Intent(BROADCAST_PREFIX + "POSITION_CHANGED");
                position.putExtra(EXTRA_PREFIX + "SEEK_POSITION", getPosition());
                LocalBroadcastManager.getInstance(this).sendBroadcast(position);
            }
        } else if (getStopAction().equals(action)) {
            stopPlayback();
            stopSelf();
        } else if (getPreviousAction().equals(action)) {
            // previous is called without checking a result, and the item that is then current
            // starts afresh.
            if (playlist != null && playlist.size() > 0) {
                playlist.previous();
                startTrack();
            }
        } else if (getNextAction().equals(action)) {
            // When next returns false, nothing changes here.
            if (playlist != null && playlist.next(Playlist.AdvanceMode.MANUAL))
                startTrack();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it, so no
        // restart with a null intent reaches this method.
        return START_NOT_STICKY;
    }

    // resumes when paused on that item; index -1 means the first item
    private void play(int index) {
        if (playlist == null || playlist.size() == 0)
            return;
        // -1, or any other invalid index, becomes 0.
        if (!playlist.isValidIndex(index))
            index = 0;
        // Example: when paused on item 2, PLAY with index 2 calls start and returns to Playing,
        // while PLAY with index 3 starts item 3 afresh. While Playing or Preparing, the same item
        // is left running.
        if (state != PlaybackState.Stopped && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        playlist.setCurrentIndex(index);
        startTrack();
    }

    private void startTrack() {
        // Releasing first keeps at most one MediaPlayer alive.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null) {
            stopPlayback();
            return;
        }
        // The title and TRACK_CHANGED go out before setState, so the foreground notification built
        // there already shows the new title.
        setNowPlayingText(currentItem.title);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        // A partial wake lock keeps the CPU running while the player plays, so playback continues
        // with the screen off.
        player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // With ONE_TRACK the short circuit skips next, so the same current item starts
                // again.
                if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK
                        || playlist.next(Playlist.AdvanceMode.MANUAL))
                    startTrack();
                else
                    stopPlayback();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playbackError();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try {
            if (currentItem.isAsset()) {
                // Asset paths are relative to the playlist's folder, joined with a slash unless
                // the folder is empty.
                String path = playlist.folder.length() != 0 ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor may be closed as soon as setDataSource returns.
                fd.close();
            } else {
                // EMPTY only computes the cache file name from the URI; a downloaded copy is
                // preferred over streaming.
                File cached = new File(AudioCacheMap.EMPTY.getTempPath(currentItem.uri));
                player.setDataSource(cached.exists() ? cached.getPath() : currentItem.uri);
            }
            // Preparation ends in onPrepared, which starts playback and sets Playing.
            player.prepareAsync();
        } catch (Exception e) {
            playbackError();
        }
    }

    private void playbackError() {
        Intent intent = new Intent(BROADCAST_PREFIX + "ERROR");
        // The title is read before stopPlayback clears currentItem; with no item, the title is
        // empty.
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", getString(R.string.error_playing_track,
                currentItem != null ? currentItem.title : ""));
        stopPlayback();
        // Sent after the Stopped state broadcast, so receivers see the stop first.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    public void stopPlayback() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = null;
        // Avoids a redundant STATE_CHANGED broadcast and stopForeground call when already stopped.
        if (state != PlaybackState.Stopped)
            setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Stopped drops the notification and foreground status; every other state reposts the
        // notification so its title stays current.
        if (state == PlaybackState.Stopped)
            stopForeground(true);
        else
            startForeground(NOTIFICATION_ID, buildNotification());
        Intent intent = new Intent(BROADCAST_PREFIX + "STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", getNowPlayingText());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // touching it opens the owning page; the playlist id is that page's class name
    private Notification buildNotification() {
        Intent intent = new Intent();
        // Relies on playlist being set, as it is whenever startTrack or play sets a state other
        // than Stopped.
        intent.setClassName(this, playlist.id);
        intent.putExtra("fromNotification", true);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        // A null or empty text falls back to R.string.no_track.
        return nowPlayingText != null && nowPlayingText.length() != 0 ? nowPlayingText : getString(R.string.no_track);
    }

    public int getPosition() {
        // -1 means there is no position: no player, or a state that is preparing or stopped.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        // Preparing counts as playing.
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // True only for a remote item with no cached copy at its temp path.
        return currentItem != null && currentItem.isRemote() && !new File(AudioCacheMap.EMPTY.getTempPath(currentItem.uri)).exists();
    }

    public boolean hasTrack() {
        return player != null;
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPreviousAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public void setPodcast(boolean podcast) {
        this.podcast = podcast;
    }
}
