/*
 * Runs a radio playlist screen: it shows tracks in a RecyclerView and drives play, pause, stop,
 * previous and next through a bound AudioService. The playlist is either built at once from
 * resource arrays or loaded and expanded by the Radio68564_PlaylistManager service, which reports
 * back through local broadcasts that PlaylistManagerReceiver turns into a new adapter list and a
 * synced service playlist. AudioServiceReceiver turns player broadcasts into title text, seek bar
 * progress, time text, button visibility and a blinking time display while paused. onStart binds
 * the player and registers every receiver, and onStop saves the playlist, unbinds, unregisters and
 * cancels the cache sync task, so the two must stay paired. Per-track actions reach
 * onContextItemSelected as a group id naming the action and an item id carrying the playlist
 * index; a track-info request goes through the waiting dialog, a background lookup task and
 * showTrackInfoDialog.
 */
package com.mivorio.dev137436.app218347;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio68564 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();
    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it once from AppInfo, and
     * both share paths use it to build the fallback "listening to" text when no track text exists.
     */
    int appNameRes = -1;

    /**
     * The list the adapter shows. PlaylistManagerReceiver replaces it with a loaded or expanded
     * list, and onServiceConnected swaps in the service's own object when isSamePlaylist matches,
     * so the screen and the player then share one instance.
     */
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlaybackMode sourceMode = PlaybackMode.STREAM;
    /**
     * Compared in isNewFailedUrl: a live stream gets a network info lookup only when its URI
     * differs from this value. Kept across recreation through the saved state bundle; volatile
     * because lookup callbacks may touch it from another thread.
     */
    volatile String lastFailedUrl;

    // UI elements.
    protected RecyclerView trackList;
    /**
     * Drives both restoreListPosition and saveListPosition, which read and scroll by adapter
     * position.
     */
    protected LinearLayoutManager trackLayoutManager;

    /**
     * -1 means no ringtone request is pending. trySetRingtone and requestWriteSettings store the
     * choice here so it survives the trip to the system permission prompt or the write-settings
     * screen; each result path clears both fields back to -1.
     */
    private int pendingRingtoneType = -1;
    /**
     * Playlist index of the track waiting on that permission; -1 when nothing waits.
     */
    private int pendingItemIndex = -1;
    /**
     * One Toast kept and reused by showToast, so a rapid second message replaces the text of the
     * visible toast instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Default tint until applyThemeColor runs; applyThemeColor overwrites both colors from the
     * toolbar theme or the toolbar swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    /**
     * Background of the music control bar, taken from the toolbar swatch when one arrives.
     */
    private int toolbarColor;
    /**
     * Obtained in onCreate; onStart registers and onStop unregisters every receiver through it, so
     * it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the resource arrays describe a playlist that Playlist.isExpandable accepts;
     * decides between manager loading and a direct build, and whether onStop saves the list. Saved
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh action in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * then starts the spinner on first creation.
     */
    private boolean startProgressWhenReady;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    // Context menu options.
    private boolean ringtoneAllowed = false;
    /**
     * These flags gate both the context menu entries and their handlers. With ringtone,
     * notification and alarm off and share on, only Track info and Share appear for a track.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created on the thread that builds the activity, so runnables posted by lookup callbacks and
     * showTrackInfoDialog run on the UI thread.
     */
    private final Handler handler = new Handler();

    // Player service.
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. It stops onStart from
     * binding twice and lets onStop unbind a binding whose callback has not fired yet.
     */
    private boolean bindRequested = false;
    private AudioService audioService;
    /**
     * Receives the player service once bound; from then on audioService is non-null and the
     * playlists get reconciled.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands the service back through a reference; every later use still checks
            // audioService for null.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
            serviceBound = true;
            // The service may already be mid-track, so the UI state is filled in from it right
            // away instead of waiting for a broadcast.
            updatePlaybackUi();

            // Make sure we are in sync with whether the player is blinking.
            if (audioService != null && isCurrentTrackPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A player already paused on this playlist must show the blinking time, the same
                // as after a live Paused broadcast.
                startBlinking();
            }

            // Keep our playlist and the service playlist in sync.
            if (null != playlist && null != audioService) {
                // Three cases: the service holds a non-empty list that isSamePlaylist matches, so
                // this screen adopts that object; the service holds a different non-empty list,
                // which is left alone; or it holds none or an empty one, so this screen's list is
                // pushed to it.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (null != currentPlaylist && 0 != currentPlaylist.size()) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // Player type 3 is the value this screen passes in every intent and
                        // assignment, and podcast mode is switched off each time the service is
                        // pointed at this playlist.
                        audioService.playerType = 3;
                        audioService.setPodcast(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPodcast(false);
                }

                // If we're supposed to play a specific track, now is the time to do it.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                // See if we are supposed to auto-play first song.
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value, and bindRequested stays
            // set so onStop still unbinds.
            serviceBound = false;
        }
    };

    // Cache service.
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; CacheSyncTask and the download, cancel and delete menu
     * actions call it directly and otherwise fall back to starting AudioCacheService with an
     * intent.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            // The working cache name is set first, then the stored "Radio68564_cache.dat" entries
            // are merged into it, so both calls must stay in this order.
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio68564_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // The binding object is dropped together with the flag when the cache service goes
            // away.
            cacheBinding = null;
        }
    };
    private CacheBinding cacheBinding;

    // Main player UI references.
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is gone. It is saved
     * across recreation, and the Stopped and now-playing-text handlers compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Each time the helper fires, the time text flips between visible and invisible; stopBlinking
     * forces it visible again.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Next visibility the blink runnable applies; it flips on every call.
     */
    private boolean blinkVisible = false;

    // Cache sync helper task.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Host screen whose playlist and services the task reads; it must be assigned before
         * execute. The task reconciles cache records with files on disk and with the player's
         * state, then refreshes the list when anything changed.
         */
        Radio68564 activity;

        /**
         * doInBackground returns a boxed boolean on every path, so the cast and unboxing are safe;
         * the adapter refresh is skipped if the task was cancelled or the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && null != activity.trackList) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist in the background, reconciling each cached entry and marking the
         * current item's play state. The path taken depends on whether the player service is
         * bound; the result tells onPostExecute whether to refresh the adapter.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentList = activity.playlist;
            boolean changed = false;
            if (currentList != null && activity.audioCacheService != null) {
                // Storage readiness decides whether cached files count as usable; connectivity
                // decides whether queued downloads may start.
                boolean cacheEnabled = ConnectivityUtils.isStorageReady();
                boolean cacheWifiOnly = ConnectivityUtils.isConnected();
                if (activity.audioService != null) {
                    // Update using the service playlist to handle play/pause states.
                    boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isCurrent ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int playlistCount = activity.playlist.size();
                    changed = false;
                    // The loop re-checks isCancelled on every item, so cancelling the task in
                    // onStop stops the walk at the next entry.
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentAudioItem);
                            if (activity.audioCacheService.isCached(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                // A pinned entry whose file is missing, or whose storage is not
                                // ready, is unpinned; a pinned entry with its file present is left
                                // as it is.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(audioUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded but unpinned entry gets pinned when its file
                                    // exists; if the file is gone its state drops to NONE. Either
                                    // way the list is marked changed.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(audioUri, true);
                                    } else {
                                        // Cached file has disappeared.
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading when connected, but only
                                // downloadable items that are not live streams.
                                if (cacheWifiOnly && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isCurrentItem)) {
                                    // Playing or streaming, but not the current item.
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.STOPPED);
                                    // An entry still marked PLAYING or STREAMING that is not the
                                    // service's current item is set to STOPPED, so only one row
                                    // shows as active.
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: a playing stream
                            // becomes STREAMING, other playback PLAYING, and a paused player
                            // PAUSED. A stopped player leaves the state as it is.
                            if (isCurrent && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.audioCacheService.setState(audioUri, state);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(audioUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // No service playlist.
                    int playlistCount = activity.playlist.size();
                    // Without a player only the file checks run; play states are left untouched.
                    changed = false;
                    for (int i = 0; i < playlistCount && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String audioUri = item.uri;
                            if (activity.audioCacheService.isCached(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // Pinned with its file present: nothing to change, so this
                                        // entry does not mark the list changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(audioUri, false);
                                } else {
                                    // Of the unpinned entries only DOWNLOADED ones are reconciled;
                                    // every other state is skipped.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }
    }

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    // Track information stuff.
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog; captured in onSaveInstanceState while the dialog
     * shows, and reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by setTrackInfo and saved across recreation;
     * onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog is meant to be shown; cleared by its OK button and its
     * cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * Track waiting for an info lookup. Set before showing the waiting dialog, which starts the
     * lookup from it; its presence in a restored bundle forces a fresh playlist load.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so the waiting dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    // Intent receivers.
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every player broadcast is ignored unless the service is playing this screen's playlist,
         * so another screen's playback leaves this UI alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentTrackPlaying()) {
                return;
            }
            if ("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing one.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Show track information in title.
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        // Set seekbar and current time to zero.
                        if (null != seekBar) {
                            // A track being prepared starts at zero; the seek bar is reset only
                            // when it has been looked up.
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is cleared unless it already shows the no_track text, so that
                    // placeholder survives a stop.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // Make sure playlist adapter is notified so current state can
                // be shown correctly.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED".equals(action)) {
                // Update seekbar and current time if appropriate.
                if (null != seekBar) {
                    // The position extra is used as both seek bar progress and formatted time, so
                    // the seek bar's scale must match the service's position unit.
                    int currentTime = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    int currentTime = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            } else if ("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text shows the no_track string. With the player stopped, a
                // real text is blanked unless the title already shows no_track; for example a stop
                // followed by a text of "News" leaves the title empty.
                String text = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.NOW_PLAYING_TEXT");
                if (null == text || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (null != audioService && audioService.getState() ==
                                                    AudioService.PlaybackState.Stopped) {
                    if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app218347.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches here; TRACK_CHANGED passes without changing
                // anything. A missing message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev137436.app218347.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies results from the playlist manager service. A loaded or expanded list replaces this
     * screen's list, keeps the current repeat and shuffle modes, and goes to the player only when
     * the player was already on this screen's list or had none. When no list could be loaded, a
     * fresh expansion from the resource arrays is started instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This must be computed before playlist is replaced, because isSamePlaylist() compares
                // the service's list with the playlist this screen showed until now. A service
                // with no playlist also counts as active.
                boolean playerWasActive = null != audioService &&
                        (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes are read from the list being replaced, so the user's choices carry over to
                // the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the finished list over through its static current-playlist
                // slot, not through the intent.
                Playlist newPlaylist = Radio68564_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced, the rows are redrawn and the list is saved, in that
                    // order; savePlaylist puts this same object back into the manager's slot.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    savePlaylist();
                    // Only a player that was on this screen's list, or had none, is pointed at the
                    // new one, so playback started from another list keeps its list.
                    if (playerWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // Handle player state.
                    updatePlaybackUi();
                    // The reloaded list may be the one the player is paused on, so the blinking
                    // time is restored the same way as on connect.
                    if (null != audioService && isCurrentTrackPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Create a new, fresh playlist.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case, but without saving, updating the controls
                // or checking for pause; the spinner is hidden whether or not a list arrived.
                boolean playerWasActive = null != audioService &&
                        (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio68564_PlaylistManager.getCurrentPlaylist();
                if (null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (playerWasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            } else if ("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Reset UI to a safe state.
                String playlistStatus = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS");
                // The status extra must be a PlaylistStatus name. Only ERROR_EXPANDING hides the
                // spinner; every other status leaves the UI as it is.
                if (null != playlistStatus) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each receiver is null while unregistered; onStart registers one only when its field is null,
     * and onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * -1 means no track was requested; any value from 0 up is played once, either when the service
     * connects or when the adapter is refreshed with a bound service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Display rotation read at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Produces "radio_event": "Radio" lowercased plus "_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * A background of -1 means no swatch color, so the control bar keeps its color. The foreground
     * always goes to applyThemeColor, where -1 falls back to the toolbar theme's primary color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (null != controls) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    /**
     * The request codes are the ringtone types trySetRingtone passes: 1 ringtone, 2 notification,
     * 3 alarm. Type 3 is sent to the service as 4, the code getRingtoneTypeLabel maps to the alarm
     * label. The pending choice is cleared after any result, granted or not.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode, final String[] permissions, int[] grantResults ) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, 1);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, 2);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingItemIndex, 4);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            }
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * On return from the system write-settings screen the permission is checked again rather than
     * trusting resultCode; if granted and a choice is still pending, the ringtone flow resumes,
     * otherwise the choice is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    trySetRingtone(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView( R.layout.audio_main );
    }

    /**
     * Builds the controls and list, restores saved state, then gets a playlist one of three ways:
     * wait for a manager already busy, ask the manager to load one, or build a fixed one from
     * resources. The player service is not bound yet; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers every receiver through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up our UI
        setToolbarTitle( R.string.Radio68564_activity_title );

        // Inflate radio controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // A second inflate of a ViewStub throws, so this runs once per onCreate. View.NO_ID lets the
        // inflated layout keep the id it declares.
        if (stub != null) {
            stub.setLayoutResource( R.layout.radio_controls );
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility( View.GONE );
            }
        }
        // The buttons are kept in fields and looked up only when null, the same lazy pattern
        // updatePlayPauseButtons uses.
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain the recycler; it is used without a null check.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        trackLayoutManager = new LinearLayoutManager( this );
        trackList.setLayoutManager(trackLayoutManager);

        // Resolved once per instance; -1 marks it as not yet looked up.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameId(this);
        }

        // See if we are restoring from saved instance.
        boolean needRestoreExpanding = false;
        // Restores track info, title text and refresh-menu flags; a bundle entry missing under its
        // key yields null, false or 0.
        if (null != savedInstanceState) {
            // Get saved state elements.
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            // Restored under the same key onSaveInstanceState writes it with.
            lastFailedUrl = savedInstanceState.getString( "LastBad7Html" );

            pendingTrack = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            // A lookup that was running when the state was saved makes the playlist load below use
            // a maximum age of 0.
            needRestoreExpanding = pendingTrack != null;

            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            // The title view is updated too, so the previous title reappears at once.
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if we are supposed to do anything at start time.
        Intent intent = getIntent();
        if (null != intent) {
            // -1 when the intent has no such extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the list. On a fresh start the flags are worked out here; after recreation they
        // came from the bundle.
        if (Radio68564_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio68564_track_types,
                        R.array.Radio68564_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio68564_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // Determine whether or not playlist can be reloaded.
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio68564_track_types,
                    R.array.Radio68564_track_files);

            // Expandable lists go through the manager, which replies with PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 h × 60 min × 60 s × 1000 = 86,400,000 ms. This is passed as the maximum age
                // of a saved list.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                // Restoring an open or pending track info dialog asks for a maximum age of 0.
                if (showingTrackInfo || needRestoreExpanding) {
                    maxAgeMillis = 0;
                }
                // First try to load playlist.
                loadPlaylist( maxAgeMillis );
            } else {
                // Create a non-expandable playlist.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // The fixed list is built here on the UI thread with repeat off. getShuffleMode
                // falls back to SEQUENTIAL at this point, because in onCreate both the playlist
                // and the service are still null.
                expander.name = "Radio68564/radio_playlist_2";
                Playlist.PlaylistBuilder resourceExpander = expander.addTracks(
                        this, R.array.Radio68564_track_files, R.array.Radio68564_track_titles,
                        R.array.Radio68564_track_descriptions, R.array.Radio68564_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistAdapter();
            }
        }

        // So that volume buttons control music volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Display top content ad.
        LinearLayout adLayoutContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into the content ad layout; onDelayedAdLoad loads into the same layout
        // again later.
        AdManager.loadBanner(Radio68564.this, adLayoutContent);

        // Kept in lastRotation; a null display leaves it at -1.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor use the toolbar theme's primary color.
        applyThemeColor(-1);
    }

    /**
     * Builds the dialogs behind showDialog: the track info dialog, whose inflated view later feeds
     * onPrepareDialog and onSaveInstanceState, and the indeterminate waiting notice. Any other id
     * goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // trackInfoView is replaced each time this dialog is created, and onPrepareDialog
            // fills that instance.
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio68564.this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio68564.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            // Cancelling the wait stops the lookup and removes the dialog, so the next showDialog
            // builds a fresh one and reruns onPrepareDialog.
            case DIALOG_WAITING_NOTICE:
                final ProgressDialog progress = new ProgressDialog(Radio68564.this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAITING_NOTICE);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track info fields, title text and menu flags under the keys onCreate reads back;
     * the dialog's scroll offset is only captured while it is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );
        // The pending track goes in only when one exists; onCreate reads its presence back as an
        // unfinished lookup.
        if (null != pendingTrack) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog(id, dialog);
        // Only fills views while showingTrackInfo is true and the view exists. The title falls
        // back to the no-title string when empty; every other section is shown only when its text
        // is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && null != trackInfoView) {
                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != titleText) {
                    titleText.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title) );
                }

                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistText = (TextView) trackInfoView.findViewById( R.id.artist_text );
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if (null != artistText) {
                        artistText.setText( trackInfoArtist );
                        artistText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if (null != artistText) {
                        artistText.setVisibility( View.GONE );
                    }
                }

                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumText = (TextView) trackInfoView.findViewById( R.id.album_text );
                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if (null != albumText) {
                        albumText.setText( trackInfoAlbum );
                        albumText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if (null != albumText) {
                        albumText.setVisibility( View.GONE );
                    }
                }

                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearText = (TextView) trackInfoView.findViewById( R.id.year_text );
                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if (null != yearText) {
                        yearText.setText( trackInfoYear );
                        yearText.setVisibility( View.VISIBLE );
                    }
                } else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if (null != yearText) {
                        yearText.setVisibility( View.GONE );
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionText = (TextView) trackInfoView.findViewById( R.id.description_text );
                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if (null != descriptionText) {
                        descriptionText.setText( trackInfoDescription );
                        descriptionText.setVisibility( View.VISIBLE );

                        // Try to restore scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                        // The scroll is posted so it runs after the newly set text has been laid
                        // out; scrolling earlier could be clamped to the old height.
                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            });
                        }
                    }
                } else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility( View.GONE );
                    }
                }
            }
        } else if (id == DIALOG_WAITING_NOTICE) {
            // Kick off track info task if needed.
            final AudioItem item = this.pendingTrack;
            // Each time the waiting notice is prepared, a lookup starts for pendingTrack; with
            // nothing pending an error runnable is posted instead.
            if (null != item) {
                // Live streams get a stream info lookup, local and asset tracks a metadata lookup.
                if (item.type.isLiveStream()) {
                    // Only a stream whose URI differs from lastFailedUrl gets a network lookup. A
                    // null URI or a repeat shows the dialog with an empty result instead.
                    if (isNewFailedUrl(item.uri)) {
                        // Kick off a new stream info task.
                        this.pendingTrack = item;
                        // The listener receives the result and, through the helpers below, clears
                        // task state and shows the dialog.
                        StreamInfoTask.Listener callback =
                                new Radio68564_TrackLookupListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        // We don't want to rerun.
                        showTrackInfoDialog(item, LoadResult.empty());
                    }
                } else {
                    this.pendingTrack = item;
                    // Local and asset info task callback.
                    MetadataListener callback =
                            new Radio68564_MetadataListener(this, item);
                    // Assets open through a file descriptor from the asset manager; any other
                    // non-stream item is looked up by URI.
                    if (item.isAsset()) {
                        MetadataLoadTask assetTask = new MetadataLoadTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String localUri = item.uri;
                            String relativePath = null != playlist ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed: folder "music" and URI
                            // "a.mp3" open "music/a.mp3".
                            if (relativePath != null && !"".equals(relativePath)) {
                                localUri = relativePath + "/" + localUri;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(localUri);
                            assetTask.execute(new AssetFileDescriptor[] {fileDescriptor});
                        } catch (IOException e) {
                            // When the asset cannot be opened, task state is cleared and a
                            // fallback runnable is posted instead of leaving the waiting dialog
                            // open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (null != handler) {
                                handler.post(new Radio68564_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteTrackInfoTask metadataTask = new RemoteTrackInfoTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // No track to look up.
                if (null != handler) {
                    // Posted rather than run here, so the dialog work happens after this prepare
                    // pass finishes.
                    handler.post(new Radio68564_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Share becomes an always-visible action with its icon, or is removed when disabled. The
     * refresh item is kept for the spinner helpers, and a spinner requested before the menu
     * existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            // Handle the share button.
            MenuItem item = menu.findItem( R.id.share );
            if (null != item) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        // See if playlist is expandable and if so, include refresh option.
        if (needRefreshAction) {
            // refreshItem is what showRefreshItem and hideRefreshItem swap the action view on.
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        // The superclass overload is given the inflater and a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled selects whether the superclass also sees the item; repeat entries count as handled
     * only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle all of the possible menu actions.
        boolean handled;
        switch (item.getItemId()) {
            // This entry shows the no-current-track toast whenever it is chosen.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the manager expands the list, so
            // restoreListPosition can bring it back when the new adapter list arrives.
            case R.id.refresh:
                // Save current list position and reload the playlist.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // The text comes from the service's now-playing text, unless that is empty or the
            // no_track string, followed by the URI for a remote item. Without a service track it
            // uses the playlist's current item, and finally the app name. A now-playing text
            // "Song" on a remote item gives the listening_to text, a space and the URI.
            case R.id.share: {
                String sharedMessage = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (null != nowPlayingText && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        sharedMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (sharedMessage.length() > 0) {
                            sharedMessage += " ";
                        }
                        sharedMessage += currentItem.uri;
                    }
                } else if (null != playlist && playlist.getCurrentIndex() != -1) {
                    sharedMessage = getNowPlayingText(playlist.getCurrentItem());
                }
                if (sharedMessage.length() == 0) {
                    sharedMessage = getString(R.string.listening_to, AppInfo.getAppName(this,
                            appNameRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, sharedMessage);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // The shuffle entries update mode and preferences, then still pass the item on to the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop goes to the service as a started-service intent using its own stop action.
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio68564.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Binds the player, registers the three receivers and refreshes the controls; every step is
     * undone in onStop.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Refreshed on each start, so a changed preference is picked up after returning to the
        // screen.
        sourceMode = PodcastPreferences.getPlaybackMode(this);
        // Bind to playback service.
        if (!serviceBound && !bindRequested) {
            // Flagged before binding, so a second onStart before the connection arrives does not
            // bind again.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app218347.audio.action.START", null,
                    Radio68564.this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not running; the START action and
            // player type 3 ride on the bind intent.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Broadcast receivers.
        if (null == audioServiceReceiver) {
            // Set up an intent filter for audio service playback events.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED");
            // Player broadcasts handled by AudioServiceReceiver; each must be listed here to
            // arrive.
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.ERROR");
            // The default category is added to each filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (null == setRingtoneReceiver) {
            // Set up an intent filter for set ringtone service events.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver,
                        filter);
            }
        }
        if (null == playlistManagerReceiver) {
            // Set up an intent filter for playlist manager events.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (null != playlistManagerReceiver) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }

        // Catches state changes that happened while the receivers were unregistered.
        updatePlaybackUi();
    }

    /**
     * The list position is saved on every pause, so restoreListPosition finds it after the screen
     * returns.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Save the current list position.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a retained configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart. The list is saved first unless the manager is busy saving or expanding. The
     * title view and seek bar are cleared so they are looked up again; a null title view also lets
     * updatePlaybackUi reset the title from the service.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Save current playlist if it is expandable and not currently saving or expanding.
        if (playlistExpandable && !Radio68564_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The sync task is cancelled, and its loop stops at the next item.
        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whether or not the connection ever arrived, then clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * After coming back, an expandable list is refreshed by manager status: EXPANDED starts a new
     * expansion, and SAVED reloads a list up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // If the playlist is expandable, see if we need to expand it.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio68564_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(Radio68564_PlaylistManager.MILLISECS_PER_DAY);
            }
        }
    }

    /**
     * Loads a second banner into the same content layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        // Display (2nd) top content ad.
        super.onDelayedAdLoad();
        LinearLayout adLayoutContent = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayoutContent);
    }

    /**
     * A running lookup is cancelled and the service reference dropped before the superclass
     * finishes destruction.
     */
    @Override
    public void onDestroy() {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    // Context menu handler.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onCreateItemContextMenu and the group id picks
        // the action; an id of -1 goes to the superclass. Groups 1 to 3 are ringtone, notification
        // and alarm, which also appear as request codes in the permission flow.
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            boolean logEvent = false;
            switch (group) {
                // Android M and later need write-settings access first; without it the choice is
                // parked and the user is sent to the settings screen.
                case 1: {
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                }

                case 2: {
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            trySetRingtone(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                }

                // A missing playlist or item shows an error toast instead of opening the share
                // sheet.
                case SHARE_GROUP: {
                    if (shareAllowed) {
                        Intent sharingIntent = null;
                        if (null != playlist) {
                            AudioItem newItem = playlist.getItem(index);
                            if (null != newItem) {
                                String message = getNowPlayingText(newItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this,
                                            appNameRes));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (null != sharingIntent) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                }

                // The track is parked in pendingTrack and the waiting dialog shown;
                // onPrepareDialog then starts the lookup.
                case TRACK_INFO_GROUP: {
                    if (null != playlist) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (null != trackItem) {
                            pendingTrack = trackItem;
                            showDialog(DIALOG_WAITING_NOTICE);
                        }
                    }
                    break;
                }

                // Offline play wraps a PLAY intent in a PendingIntent for the cache service to
                // fire after the download. A second PendingIntent lets the service reload the
                // saved playlist. Each gets its own request code from RequestCodes.next, so two
                // tracks' intents stay distinct instead of matching one another.
                case PLAY_ITEM_OFFLINE_GROUP: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int newPendingIntentId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;

                            // Create the playback start intent.
                            Intent startIntent = new Intent("com.mivorio.dev137436.app218347.audio.action.PLAY", null,
                                    Radio68564.this, AudioService.class);
                            startIntent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", index);
                            startIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
                            if (null != currentPlaylist) {
                                startIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            startIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio68564_PlaylistManager.getActionPrefix());
                            if (null != trackTitle && trackTitle.length() > 0) {
                                startIntent.putExtra("com.mivorio.dev137436.app218347.extra.TITLE", trackTitle);
                            }

                            // Playlist load intent for the service to use.
                            Intent loadPlaylistIntent = Radio68564_PlaylistManager.createLoadIntent(this,
                                    "Radio68564_playlist.json");
                            startIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistIntent, 0));

                            PendingIntent downloadIntent = PendingIntent.getService(this,
                                    newPendingIntentId, startIntent, 0);

                            // The download runs through the bound cache service when available,
                            // otherwise through a started DOWNLOAD intent with autoplay on.
                            if (null != downloadIntent) {
                                if (null != audioCacheService) {
                                    audioCacheService.startDownload(
                                            audioItem.uri, false, true, downloadIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT",
                                            downloadIntent);
                                    startService(intent);
                                }
                                logEvent = true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // A plain download follows the same two paths with autoplay off; live streams and
                // non-downloadable items are skipped.
                case DOWNLOAD_ITEM_GROUP: {
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (null != audioCacheService) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: {
                    // Cancel a download.
                    if (null != playlist && null != audioCacheService) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both play groups start the chosen index and log the event.
                case PLAY_ITEM_GROUP:
                case 15: {
                    playTrack(index);
                    logEvent = true;
                    break;
                }

                // Pause and stop act only when the player is on this playlist and the index is its
                // current track, so an entry for another row is ignored.
                case PAUSE_GROUP: {
                    if (null != audioService && null != playlist &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setPodcast(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case STOP_GROUP: {
                    if (null != audioService && null != playlist &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setPodcast(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Cancelling the current track stops playback; any other track only has its cached
                // size reset to 0. The rows are redrawn when either applied.
                case CANCEL_ITEM_GROUP: {
                    if (null != audioService && null != playlist) {
                        boolean changed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setPodcast(false);
                            audioService.stopPlayback();
                            if (null != audioCacheService) {
                                audioCacheService.setSize(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else if (null != audioCacheService) {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletion goes through the bound cache service, or a started DELETE intent when
                // none is bound.
                case DELETE_ITEM_GROUP: {
                    // Tell audio cache service to delete this item.
                    if (null != playlist) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (null != audioItem) {
                            if (null != audioCacheService) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // Unknown groups go to the superclass without logging.
                default:
                    return super.onContextItemSelected(item);
            }
            if (logEvent) {
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            // Every handled group consumes the selection, even when its permission flag was off
            // and nothing happened.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Entries exist only for a valid index. The ringtone entry also needs telephony; the
     * notification, alarm and share entries only need their flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create the menu items for the selected track.
        if (null != playlist && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // isPhoneCapable counts a device without a TelephonyManager as capable.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // UI event handlers.
    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position goes straight to playTrack.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Dispatches the control bar buttons by view id. Play, pause and stop are sent to the service
     * as started-service intents; previous and next go to the service only when it plays this
     * list, otherwise they just move the local cursor.
     */
    @Override
    public void onClick(View viewParam) {
        if (null == viewParam) {
            return;
        }

        int id = viewParam.getId();
        if (id == R.id.play) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Play resumes at the list's current index, or 0 when there is no list.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (null != audioService) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // With the player on another list, previous and next only move this list's cursor and
            // redraw, without starting playback.
            if (isCurrentTrackPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isCurrentTrackPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (null != playlist) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Playlist is sequential.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Shuffle is on.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // Utility methods.
    private SharedPreferences getPrefs() {
        // Named preferences holding repeat and shuffle modes; list position lives separately in
        // getPreferences.
        return getSharedPreferences( "com.mivorio.dev137436.app218347.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The playlist's mode wins, then the service's, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Defaults to OFF when there is no list; the service's repeat mode is not consulted.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to both this list and the service's list, which may be the same object,
     * then saves its name under PLAYLIST_MODE. commit writes synchronously. A null or empty
     * message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, then on the list, and saves its name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are dropped; otherwise the shared toast's text is replaced and shown.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Builds the "listening to" text for a track.
    private String getNowPlayingText(AudioItem item) {
        // Formats the track as its title with the non-empty artist, album and year in parentheses:
        // artist "A" and year "1999" give "Song (A, 1999)", album "B" alone gives "Song (B)", and
        // year alone gives "Song (1999)". Remote items get a space and their URI appended; a
        // title-less item uses its URI, and the whole is placed in the listening_to string.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        // No artist and no album: only the year, if any, goes in the parentheses.
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items end with their URI after a space; local items show the title alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Tints the play, pause and stop images and the title and time text. -1 means take the primary
     * color from the toolbar theme; if no theme resolves, the current primaryColor stays. The
     * secondary color is derived from the primary when a theme exists.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(primaryColor);
        }
        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * An empty list shell named and moded like the fixed list is placed in the manager's slot, and
     * the manager fills it from the resource arrays named in the extras. It saves the result when
     * done, then broadcasts PLAYLIST_EXPANDED; the spinner shows until that or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio68564_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio68564/radio_playlist_2";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio68564_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio68564_track_files);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio68564_track_titles);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio68564_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio68564_track_types);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68564_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Start the service.
        startService(intent);
        showRefreshItem();
    }

    /**
     * The manager loads the saved JSON file if it is not older than maxAgeMillis and answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; 0 asks for a fresh list.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.action.LOAD", null,
                this, Radio68564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68564_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // Start the service.
        startService(intent);
    }

    /**
     * Creates the adapter on first use, or swaps the playlist into the existing one, restores the
     * scroll position, then handles any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (null == trackList) {
            return;
        }
        if (null == trackList.getAdapter()) {
            trackList.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio68564));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        // Now that adapter has been reset, scroll to the saved position again.
        restoreListPosition();

        // Handle auto-play. Only play the track if the player is stopped, or
        // paused on another playlist.
        if (null != playlist && null != audioService) {
            // A requested track plays only when the player is stopped, or paused on another list,
            // so active playback is never interrupted. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // See if we are supposed to auto-play first song.
                if (!autoPlayFirst) {
                    // Without a request and without auto-play-first there is nothing more to do.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    // Hands the loaded playlist to the service, carrying over the current position and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign playlist to newPlaylist just before calling, so the isIdenticalTo check
        // compares the service's list with the new one. When they differ but are the same
        // playlist, the new list takes over the service's track position and play state before the
        // service switches to it.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (null != currentPlaylist) {
                Playlist.checkState();
                if (!currentPlaylist.isIdenticalTo(playlist)) {
                    // A different playlist leaves the service untouched, and the early return also
                    // skips setPlaylist.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched in the new list, first
                    // as an item and then by URI; -1 means it was not found.
                    int currentPosition = currentPlaylist.getCurrentIndex();
                    if (currentPosition == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentPosition),
                            audioService.getCurrentItem())) {
                        // Look the current track up in the new playlist.
                        AudioItem serviceCurrent = audioService.getCurrentItem();
                        if (null != serviceCurrent) {
                            currentPosition = newPlaylist.indexOf(serviceCurrent);
                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(serviceCurrent.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }
                    // An index not valid in the new list is not applied, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }
                // Copied whenever the service has a list, so rows show the right state after the
                // swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Begin playing a specific track within the playlist.
    private void playTrack(int index) {
        // Sets the list cursor, then reads the item through the adapter, which must hold this same
        // list. Playback starts only when that item exists and the service is bound.
        if (null != playlist) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (null != adapter) {
            item = adapter.getItem(index);
        }
        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPodcast(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updatePlaybackUi set the title from the service's
            // now-playing text.
            trackTitleView = null;
            // If the binding has dropped, the same play intent is used to bind again, and the
            // connection callback updates the UI.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    // Methods to get and save the list position.
    private void restoreListPosition() {
        // Missing positions default to the top of the list.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (null != prefs) {
            int index = prefs.getInt( "listIndex", 0 );
            if (null != trackLayoutManager ) {
                trackLayoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (null != trackLayoutManager) {
            // The first fully visible row is saved; -1, when no row is fully visible, is stored as
            // 0.
            int index = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (null != prefs) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (null != prefsEditor) {
                    prefsEditor.putInt("listIndex", index);
                    // Play state and current index are saved with the scroll position.
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this screen, as isSamePlaylist judges;
     * used as "this screen owns the player".
     */
    private boolean isCurrentTrackPlaying() {
        // See if our playlist is the one loaded in the service.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A cached file counts as available only with a bound cache service, a non-empty name and an
     * existing file at the path the service gives.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Before Android M writing system settings needs no runtime grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(Radio68564.this);
        }
        return allowed;
    }

    /**
     * Parks the choice, then asks the user; OK opens the system write-settings screen for this
     * package, and onActivityResult resumes from there. Cancel or dismissal clears the choice.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app218347"));
                                Radio68564.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Construct the dialog.
        AlertDialog dialog = new AlertDialog.Builder(Radio68564.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Storage permission is requested with the ringtone type as request code, after a rationale
     * dialog when the system asks for one. With permission already granted the service starts
     * right away with type 3 mapped to 4, and the pending choice is cleared.
     */
    private void trySetRingtone(int ringtoneType, int itemIndex) {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when OK is
                                        // pressed, so it must still hold the type stored above.
                                        ActivityCompat.requestPermissions(Radio68564.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Permission has already been granted.
            switch (ringtoneType) {
                case 1: {
                    startRingtoneService(pendingItemIndex, 1);
                    break;
                }

                case 2: {
                    startRingtoneService(pendingItemIndex, 2);
                    break;
                }

                case 3: {
                    startRingtoneService(pendingItemIndex, 4);
                    break;
                }

                default:
                    break;
            }
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * ringtoneType here is the service code: 1 ringtone, 2 notification, 4 alarm. External storage
     * must be mounted and the index valid. Live streams and, without telephony, the phone ringtone
     * are refused with a toast.
     */
    private void startRingtoneService(int itemIndex, int ringtoneType) {
        if (isStorageMounted()) {
            if (null != playlist) {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (null != audioItem) {
                    // Live streams can't be used.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText( this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A phone call ringtone needs a phone.
                    if (!isPhoneCapable() && ringtoneType == 1) {
                        Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start the set ringtone service.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, the list folder and the type go to SetRingtoneService, whose
                    // results arrive as RINGTONE_SET or ERROR broadcasts.
                    intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the service code to its label: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws; this file's callers pass only those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * Mounted read-write storage only; MEDIA_MOUNTED_READ_ONLY counts as not mounted.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * A missing TelephonyManager counts as capable; otherwise any phone type except NONE does.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * A null URL never counts as new, so a stream without a URI gets an empty result rather than a
     * lookup.
     */
    private boolean isNewFailedUrl(String url) {
        return null != url && !url.equals(lastFailedUrl);
    }

    /**
     * Called by the lookup listeners with the result. Task state is cleared at once, and the
     * dialog swap is posted to the handler so it runs on the UI thread: the waiting notice is
     * removed, the fields are filled, the scroll is reset to the top and the info dialog is shown.
     */
    void showTrackInfoDialog(final AudioItem item, final LoadResult result) {
        trackInfoTask = null;
        pendingTrack = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_NOTICE);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Display the info dialog.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Lets the lookup helper classes clear the task and pending track through the activity.
     */
    static void resetTrackInfo(Radio68564 radio) {
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
    }

    /**
     * Lets the helper classes reset the dialog scroll to the top.
     */
    static void refreshTrackInfoViews(Radio68564 radio) {
        radio.trackInfoScrollY = 0;
    }

    /**
     * A non-empty result adds the song title below the item title after a blank line, and builds
     * five lines of stream statistics: status, listeners, peak, maximum and bitrate.
     * LoadResult.empty() is matched by identity and treated like null. Artist, album and year are
     * set empty, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcastInfo;
        if (null != result && result != LoadResult.empty()) {
            String lineBreak = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + lineBreak + lineBreak + result.getSongTitle() : item.title;
            // A non-zero status selects the online text; 0 selects offline.
            shoutcastInfo =
                    getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak +
                            getString(R.string.metadata_current_listeners,
                                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + lineBreak +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + lineBreak +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + lineBreak +
                            getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Looks the time view up only while the field is null; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String value) {
        if (null == currentTimeView) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (null != currentTimeView) {
            currentTimeView.setText(value);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (null == trackTitleView) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if (null != trackTitleView) {
            trackTitleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlayer) {
        // The play button shows unless the state is playing and the player is on this list; with
        // isPlayer true but another list playing, play stays visible and pause hidden.
        boolean paused = !isPlayer || !isCurrentTrackPlaying();
        // Update play/pause buttons.
        if (null == playButton) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if (null != playButton) {
            if (paused) {
                playButton.setVisibility( View.VISIBLE );
            } else {
                playButton.setVisibility( View.GONE );
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if (null != pauseButton) {
            if (paused) {
                pauseButton.setVisibility( View.GONE );
            } else {
                pauseButton.setVisibility( View.VISIBLE );
            }
        }
    }

    /**
     * Starts the time blink; stopBlinking undoes it only once the time view has been looked up.
     */
    private void startBlinking() {
        if (null != blinker) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        if (null != blinker && null != currentTimeView) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar, looking it up again if onStop cleared it, and sets the time to "0:00".
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (null != seekBar) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    // Status control configurations.
    void updatePlaybackUi() {
        // Acts only when the player is on this list. The title is rewritten only when the title
        // view field is null, so a title shown by broadcasts is kept. While playing,
        // progressUpdater is scheduled one second later.
        if (null != audioService && isCurrentTrackPlaying()) {
            if (audioService.hasTrack()) {
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                setCurrentTimeText( currentTime != -1 ? TimeFormatter.format(currentTime) : "0:00" );
                // The first tick is posted through the time view; the updater keeps itself going
                // after that.
                if (audioService.isPlaying() && null != currentTimeView) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * Ticks once per second while the service reports playing. A position of -1 shows "0:00"; any
     * other position moves the seek bar and formatted time. It stops rescheduling once playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (null != audioService) {
                if ( null != seekBar) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The manager saves the object in its current-playlist slot, so the slot is set to this list
     * just before the SAVE request.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.action.SAVE", null,
                this, Radio68564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68564_playlist.json");
        Radio68564_PlaylistManager.setCurrentPlaylist(playlist);
        // Start the service.
        startService(intent);

    }

    /**
     * Context menu group ids, matched in onContextItemSelected next to the literal groups 1, 2, 3,
     * 13 and 15; every group value must stay distinct.
     */
    public static final int SHARE_GROUP = 4;
    public static final int TRACK_INFO_GROUP = 6;
    public static final int PLAY_ITEM_OFFLINE_GROUP = 11;
    public static final int DOWNLOAD_ITEM_GROUP = 12;
    public static final int PLAY_ITEM_GROUP = 14;
    public static final int PAUSE_GROUP = 16;
    public static final int STOP_GROUP = 17;
    public static final int CANCEL_ITEM_GROUP = 18;
    public static final int DELETE_ITEM_GROUP = 19;

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    public static final int DIALOG_TRACK_INFO = 2;
    public static final int DIALOG_WAITING_NOTICE = 3;

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    public static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Shows the spinner as the refresh item's action view. Before the menu exists it sets
     * startProgressWhenReady so onCreateOptionsMenu can start it later.
     */
    private void showRefreshItem() {
        if (null != refreshItem) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner if the item exists, and in every case cancels any deferred start.
     */
    private void hideRefreshItem() {
        if (null != refreshItem) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Null before the menu is created and when the refresh action is removed; both spinner helpers
     * check it.
     */
    private MenuItem refreshItem;
}
