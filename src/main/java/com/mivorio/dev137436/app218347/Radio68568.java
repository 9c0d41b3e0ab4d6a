/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService using player type 3. The list is either built directly from
 * resource arrays or, when it is expandable, loaded and expanded by Radio68568_PlaylistManager.
 * The manager returns the list through a static slot plus a local broadcast. Inner receivers turn
 * broadcasts from the service and the manager into UI updates; onStart registers them and onStop
 * removes them, together with the service binding. Row context menus open track info, sharing,
 * cache actions and ringtone setting, whose permission flows park the request in
 * pendingRequestCode and pendingTrackIndex.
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
import android.media.RingtoneManager;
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

/**
 * Acts as its own click listener for the control buttons, and as the PlaylistAdapter's item-click
 * and context-menu listener. Row taps therefore land in onItemClick and row menus are built in
 * onCreateItemContextMenu, both with the row's adapter position.
 */
public class Radio68568 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Reconciles each playlist row's cache entry with the files on disk and with the audio
     * service's playback, off the main thread. doInBackground returns true when any entry was
     * changed, and onPostExecute then redraws the list once. The activity field must be assigned
     * before execute, because doInBackground dereferences it without a check. onStop cancels the
     * task, and the loops test isCancelled before every item.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Every piece of state the task touches is read through this reference at the moment it is
         * used: the playlist, both services and the RecyclerView.
         */
        Radio68568 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Both checks are taken once per run, so a storage or connectivity change during
                // the loop only shows up in the next run.
                boolean cacheAvailable = ConnectivityUtils.isStorageReady();
                boolean downloadAllowed = ConnectivityUtils.isConnected();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // The empty item only fills the slot. Each use of isCurrentItem below is
                    // paired with isCurrentPlaylist, so its value never matters while the service
                    // holds another playlist.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameItem(currentItem);
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A pinned entry (cached) is unpinned when its file is missing or
                                // storage is not ready, so the row stops claiming an offline copy.
                                if (cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned entry marked DOWNLOADED is pinned if its file
                                    // exists and reset to NONE if not. Either outcome counts as a
                                    // change for the redraw.
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // state comes from the cacheItem object fetched before the
                                // setPinned and setState calls above, not from a fresh lookup.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading only while connected, and only
                                // for remote items that are not live streams. Starting a download
                                // does not set changed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Rows still marked PLAYING or STREAMING that are no longer
                                    // the service's current track go back to STOPPED. Example: the
                                    // service moves from row 2 to row 3, so row 2's STREAMING mark
                                    // becomes STOPPED here and row 3 gets its mark in the block
                                    // below.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This block runs for the current track whether or not isCached
                            // matched, so the service's track always gets a state entry. A playing
                            // service maps to STREAMING or PLAYING and a paused one to PAUSED. Any
                            // other service state skips the update through continue.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run. Playback marks and
                    // queued downloads stay untouched until a run that has the service.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.isCached(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                // Only reached after a setPinned or setState call, because every
                                // no-op path leaves through continue first.
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Stays false when the playlist or the cache service is null, so onPostExecute skips
            // the redraw.
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds. A cancelled task or an
            // unchanged cache leaves the list as drawn.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles broadcasts from the audio service, and ignores all of them unless the service's
     * playlist is this screen's playlist, so playback started elsewhere never rewrites these
     * labels. The STATE extra must hold a PlaybackState constant name, since Enum.valueOf throws
     * on null or on an unknown name.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED".equals(act)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        // The service is playing here, so updatePlaybackUi refreshes the labels
                        // and starts the once-a-second progress poll.
                        updatePlaybackUi();
                        updateControlVisibility(true);
                        // It undoes a blink that may have left the label hidden.
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updateControlVisibility(false);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text, which
                        // stays in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updateControlVisibility(false);
                        // Pausing starts the blink of the elapsed-time label. Playing, Stopped and
                        // Preparing stop it and force the label visible again.
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    case Preparing:
                        // Preparing shows the upcoming track's text from the service at once. It
                        // resets the position to 0:00 before the first POSITION_CHANGED arrives.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if (blinkHelper != null && currentTimeView != null) {
                            blinkHelper.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so per-row playback marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED".equals(act)) {
                // The position is an int passed straight to the seek bar and to TimeFormatter. A
                // missing extra reads as 0.
                int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(act)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows no_track. A text that arrives while the service is
                // already stopped blanks the title instead, unless the title currently reads
                // no_track.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED".equals(act)
                    && "com.mivorio.dev137436.app218347.broadcast.ERROR".equals(act)) {
                // TRACK_CHANGED is registered in onStart but excluded by the condition above. Of
                // the remaining actions only ERROR has an effect: a non-null message replaces the
                // title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    /**
     * Receives the outcome of LOAD and EXPAND requests sent to Radio68568_PlaylistManager. The
     * playlist never travels in the intent; it is fetched from the manager's static
     * getLoadedPlaylist slot, and a null slot leaves the current playlist in place.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(act)) {
                // moveService is taken before playlist is replaced. It asks whether the service was
                // idle or on the old list, and that decides below whether the service is moved onto
                // the newly loaded one.
                boolean moveService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Loading keeps the current repeat mode. Shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // getPlaylistMode still reads the old playlist at this point, so the user's
                // shuffle choice carries over to the loaded one.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio68568_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist runs before the adapter is rebound, so the loaded
                    // playlist already has the service's current track selected when rows are
                    // drawn. savePlaylist then writes the adopted list back through the manager.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (moveService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Swapping playlists leaves the label steady, so a service paused on this
                    // playlist needs the blink restarted.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(act)) {
                // Nothing loadable was found, so the list is rebuilt from the resource arrays
                // through an expand request.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(act)) {
                // Follows the same adoption steps as PLAYLIST_LOADED but leaves out savePlaylist;
                // expandPlaylist already sets SAVE_AFTER_EXPANDING in its request. The refresh
                // spinner is hidden whether or not a playlist arrived.
                boolean moveService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio68568_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (moveService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(act)) {
            } else if ("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.ERROR".equals(act)) {
                // The STATUS extra names a PlaylistStatus constant. Only ERROR_EXPANDING gets a
                // reaction, which is to stop the refresh spinner started by expandPlaylist.
                String error = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS");
                if (error != null) {
                    switch (PlaylistStatus.valueOf(error)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            if ("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET".equals(act)) {

            } else if ("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR".equals(act)) {

            }
        }
    }

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * with the key material.
     */
    private static MivorioActivity.ParentChecker sharedState = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Resolved once in onCreate through AppInfo.getAppNameId, and used to name the app in the
     * fallback share texts.
     */
    int appNameRes = -1;
    /**
     * -1 in both means no ringtone request is waiting. pendingRequestCode holds the menu group and
     * pendingTrackIndex the track index.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode sourceType = PlaybackMode.STREAM;
    /**
     * showToast reuses this one Toast, so repeated mode changes update the same toast instead of
     * queueing new ones.
     */
    private Toast toast = null;
    /**
     * Starting colours. applyToolbarColors overwrites them at the end of onCreate and again from
     * onToolbarSwatchReady.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound turns true in onServiceConnected, and serviceBinding turns true when
     * bindService is called. onStart binds only while both are false, and onStop unbinds when
     * either is true and then resets both, so one connection is held at a time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags decide which entries onCreateItemContextMenu adds, and whether
     * onContextItemSelected acts on groups 1 to 4.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist goes through the playlist manager. It decides whether onStop saves
     * the list and whether onRestart re-reads the manager status, and it survives rotation through
     * the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Mirrors the title text set by setTrackTitle, so the title can be restored after rotation and
     * compared against the no_track string.
     */
    private String statusText;
    /**
     * Requests that the first track start once the service is connected. It is cleared after use,
     * and onCreate sets it to false.
     */
    private boolean playFirstOnConnect;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the refresh item once the menu is built, or null when the menu drops it.
     * showRefreshAction and hideRefreshAction swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;

    /**
     * The visibility the next blink tick applies; the runnable flips it after every tick.
     */
    private boolean blinkOn = false;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text shown by dialog 2. onSaveInstanceState stores them and
     * onCreate restores them, so the dialog's content survives rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is non-null while dialog 3 is up, and it is saved
     * so a restored activity still knows which item to fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile, so a value written on one thread is seen by reads on another. It holds the last
     * URI whose stream lookup failed.
     */
    volatile String lastFailedUrl;

    private int toolbarColor;

    /**
     * Track index from the AutoPlayTrack launch extra, or -1 for none. onServiceConnected or
     * refreshPlaylistView plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * onServiceConnected can replace this with the service's own Playlist object. After that both
     * sides share one instance and its current index.
     */
    private Playlist playlist;

    private AudioService audioService;
    /**
     * Runs when the bind from onStart or playTrack completes. It stores the service, refreshes the
     * controls, aligns the service's playlist with this screen's, and then serves any pending
     * autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries the service in its serviceReference field. serviceBinding stays
            // true until onStop resets it.
            Radio68568.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Radio68568.this.serviceBound = true;
            Radio68568.this.updatePlaybackUi();
            // A pause that happened while unbound shows as a blink as soon as the connection is
            // back.
            if (Radio68568.this.audioService != null && Radio68568.this.isPlayingThisPlaylist()
                    && Radio68568.this.audioService.getState() == AudioService.PlaybackState.Paused
                    && Radio68568.this.blinkHelper != null) {
                Radio68568.this.blinkHelper.start();
            }

            if (Radio68568.this.playlist != null && Radio68568.this.audioService != null) {
                Playlist playlist = Radio68568.this.audioService.getPlaylist();
                // The service has nothing queued, so it takes this screen's list and leaves
                // podcast mode.
                if (playlist == null || playlist.size() == 0) {
                    Radio68568.this.audioService.setPlaylist(Radio68568.this.playlist);
                    Radio68568.this.audioService.playerType = 3;
                    Radio68568.this.audioService.setPodcast(false);
                } else if (Radio68568.this.playlist.isSamePlaylist(playlist)) {
                    // The service already plays this same playlist, so its instance is adopted.
                    // The current index and state then match what the service is doing, and the
                    // adapter is pointed at that instance.
                    Radio68568.this.playlist = playlist;
                    Radio68568.this.audioService.playerType = 3;
                    Radio68568.this.audioService.setPodcast(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio68568.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // An explicit autoplay index wins over playFirstOnConnect. Both are cleared, so
                // neither fires again on a later reconnect.
                if (Radio68568.this.autoPlayTrack >= 0) {
                    Radio68568.this.playTrack(Radio68568.this.autoPlayTrack);
                    Radio68568.this.autoPlayTrack = -1;
                    Radio68568.this.playFirstOnConnect = false;
                } else if (Radio68568.this.playFirstOnConnect) {
                    Radio68568.this.playTrack(0);
                    Radio68568.this.playFirstOnConnect = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps the old reference until onDestroy sets it
            // to null.
            Radio68568.this.serviceBound = false;
        }
    };

    private AudioCacheService cacheService;

    private final Handler mainHandler = new Handler();
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // setCurrentCache runs before loadAndMerge, so this screen's saved cache file is
            // merged into the cache just selected.
            Radio68568.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Radio68568.this.cacheBound = true;
            Radio68568.this.cacheService.setCurrentCache("audio_cache.dat");
            Radio68568.this.cacheService.loadAndMerge("Radio68568_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio68568.this.cacheBound = false;
            // cacheBinding is dropped together with the connection.
            Radio68568.this.cacheBinding = null;
        }
    };

    private CacheBinding cacheBinding;
    private boolean cacheBound;
    private CacheSyncTask syncTask;
    private LocalBroadcastManager broadcastManager;

    /**
     * These view references are looked up lazily. onStop nulls trackTitleView and seekBar, so the
     * next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Rotation of the default display when the activity was created, or -1 when no display was
     * returned.
     */
    private int displayRotation = -1;

    // Toggles the elapsed-time label on and off while playback is paused.
    private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
        @Override
        public final void run() {
            // A tick is skipped until setCurrentTime has looked the label up.
            if (Radio68568.this.currentTimeView != null) {
                // INVISIBLE rather than GONE, so the label keeps its space and the controls
                // beside it do not shift on each blink.
                Radio68568.this.currentTimeView.setVisibility(Radio68568.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Radio68568.this.blinkOn = !Radio68568.this.blinkOn;
            }
        }
    });

    /**
     * A negative position, such as RecyclerView.NO_POSITION, is ignored. The two analytics getters
     * are called, but their results are not used.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses its group id as the action and the row position as its item id;
     * onContextItemSelected reads both back. A null item still gets a generic header but no info
     * entry, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem info = playlist.getItem(position);
            if (info != null) {
                menu.setHeaderTitle(info.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68568_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker, passing this activity and the key material.
     */
    @Override
    protected boolean isParentReachable() {
        return sharedState.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the system write-settings screen that requestWriteSettingsPermission opens. On
     * return the pending ringtone request resumes if the permission is now held, and that may
     * still prompt for storage. Otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this screen's playlist to the service before sending the play action, so pressing
     * play always switches the service to this list. It starts at the playlist's current index, or
     * 0 without a playlist. Pause and stop forward the service's own actions. Prev and next go
     * through the service only when it is on this playlist; otherwise they just move the local
     * selection and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(this.playlist);
                    audioService.playerType = 3;
                    // The action and target class both come from the service object, so the intent
                    // addresses whatever service class is bound.
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode through getPlaylistMode, so without a
                // playlist it follows the service's mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances the mode from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                // Any other mode leaves the setting unchanged.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (mode == Playlist.RepeatMode.ALL_TRACKS) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                } else if (mode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                } else if (mode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id selects the action. Groups 1 to 3 set a
     * ringtone, notification or alarm sound, 4 shares and 6 shows info. Group 11 downloads then
     * autoplays, 12 downloads and 13 cancels a download. Groups 14 and 15 play, 16 pauses and 17
     * stops. Group 18 resets the player and cache size, and 19 deletes the cached file. An id of
     * -1 and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuId = item.getItemId();
        if (menuId != -1) {
            Intent intent;
            String shareText;
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 need WRITE_SETTINGS first. setRingtoneWithPermission
                        // checks the storage permission afterwards.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, menuId);
                        } else {
                            requestWriteSettingsPermission(1, menuId);
                        }
                    }
                    return true;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, menuId);
                        } else {
                            requestWriteSettingsPermission(2, menuId);
                        }
                    }
                    return true;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, menuId);
                        } else {
                            requestWriteSettingsPermission(3, menuId);
                        }
                    }
                    return true;
                case 4:
                    if (this.shareEnabled) {
                        if (this.playlist != null) {
                            AudioItem sharedItem = this.playlist.getItem(menuId);
                            if (sharedItem != null) {
                                // The share text is built from the row's own fields rather than
                                // the service, so any row can be shared whether or not it is
                                // playing.
                                String text = getNowPlayingText(sharedItem);
                                if (text.length() == 0) {
                                    text = getString(
                                            R.string.listening_to,
                                            AppInfo.getAppName(this, this.appNameRes));
                                }
                                shareText = text;
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(menuId);
                        if (infoItem != null) {
                            // The item is parked before showDialog, because onPrepareDialog reads
                            // pendingTrackItem to start the fetch.
                            this.pendingTrackItem = infoItem;
                            showDialog(3);
                        }
                    }
                    return true;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes.next,
                            // so it is not merged with an earlier PendingIntent built from an
                            // equal intent.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = this.playlist;
                            String title = audioItem.title;
                            // The play intent is wrapped for the cache service to use later. It
                            // names the track, the playlist id and the manager prefix. It also
                            // carries a second PendingIntent that asks the manager to load the
                            // saved playlist file.
                            Intent playIntent = new Intent("com.mivorio.dev137436.app218347.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", menuId);
                            playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio68568_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app218347.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio68568_PlaylistManager.createLoadIntent(this,
                                    "Radio68568_playlist.json");
                            playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service gets the request directly. Otherwise the
                                // cache service is started with a DOWNLOAD intent that carries the
                                // same URI and autoplay intent.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isRemote()) {
                            if (!audioItem.type.isLiveStream()) {
                                // A live stream is skipped. Without a bound cache service, the
                                // download goes through a started DOWNLOAD intent instead.
                                if (this.cacheService == null) {
                                    intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    this.cacheService.download(audioItem.uri);
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; unlike download and delete, it has
                    // no intent fallback.
                    if (!(this.playlist == null || this.cacheService == null)) {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    return true;
                case 14:
                case 15:
                    playTrack(menuId);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (!(this.audioService == null || this.playlist == null)) {
                        // Pause and stop act only when the row is the service's current track on
                        // this same playlist. A menu opened on another row does nothing.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setPodcast(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (!(this.audioService == null || this.playlist == null)) {
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setPodcast(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        // The player is reset only for the service's current track. Cache sizes go
                        // to 0 whenever the cache service is bound, and the list redraws only if
                        // one of these happened.
                        if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(menuId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setPodcast(false);
                            this.audioService.stopPlayback();
                            if (this.cacheService != null) {
                                this.cacheService.setSize(this.playlist.getUri(menuId), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setSize(this.playlist.getUri(menuId), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuId);
                        if (audioItem != null) {
                            // Without a bound cache service the delete is sent as a DELETE intent;
                            // otherwise it is called directly.
                            if (this.cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                this.cacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the controls and list, restores saved fields and reads the launch extras, then
     * chooses how to get the playlist. The views are set up before savedInstanceState is read,
     * because restoring statusText writes into the title view.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68568_activity_title);
        boolean trackInfoPending = false;
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            // The controls stay hidden when inflating the stub gives no view.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that adapter changes never change its own size, so it can skip a
        // relayout of itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            // An in-flight fetch counts as showing info. trackInfoPending turns true when a
            // pending item was saved, and that shortens the load request below.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.playFirstOnConnect = false;
        boolean expandable = false;
        // When the manager is not already loading, the choice is made now. Expandable lists are
        // loaded from the saved playlist file; other lists are built at once from the resource
        // arrays and shown.
        if (!Radio68568_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68568_track_types, R.array.Radio68568_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The max age is 0 while track info is showing or pending, otherwise 86400000 ms,
                // which is 24 hours.
                loadPlaylist((this.showingTrackInfo || trackInfoPending) ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.name = "Radio68568/radio_playlist_6";
                b = b.addTracks(this,
                        R.array.Radio68568_track_files,
                        R.array.Radio68568_track_titles,
                        R.array.Radio68568_track_descriptions,
                        R.array.Radio68568_track_types);
                b.loadMode = Playlist.LoadMode.AUTOMATIC;
                // playlist is still null here, so getPlaylistMode falls back to the bound service,
                // or to SEQUENTIAL without one.
                b.shuffleMode = getPlaylistMode();
                b.repeatMode = Playlist.RepeatMode.OFF;
                b.ownerClassName = getClass().getName();
                this.playlist = b.build();
                refreshPlaylistView();
            }
        } else {
            // A load already in progress will answer through PlaylistManagerReceiver. On a fresh
            // start the flags are computed here, while after rotation they came from the bundle.
            // The spinner shows if the manager is expanding.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this, R.array.Radio68568_track_types, R.array.Radio68568_track_files);
                this.playlistExpandable = expandable;
                this.needRefreshAction = expandable;
            }
            if (Radio68568_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the text colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while info loads, and dialog 2 displays the
     * result. The Activity re-creates these managed dialogs after a configuration change, which is
     * why the fields they show are kept in the saved state.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog. The next
                        // showDialog(3) then builds a new dialog, and onPrepareDialog starts a new
                        // fetch.
                        if (Radio68568.this.trackInfoTask != null) {
                            Radio68568.this.trackInfoTask.cancel(true);
                            Radio68568.this.trackInfoTask = null;
                            Radio68568.this.pendingTrackItem = null;
                            Radio68568.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closing either way clears showingTrackInfo, so the dialog is not treated
                        // as open when state is saved.
                        Radio68568.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio68568.this.showingTrackInfo = false;
                    }
                }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * When sharing is allowed, the share item is forced into the toolbar. The refresh item stays
     * only when needRefreshAction is set, and a spinner requested earlier is applied now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem share;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; onStop has already unbound.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false are passed to super and its answer is returned. The
        // shuffle items do this after changing the mode.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView can scroll
                // back to it once the expanded list arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share:
                String nowPlayingText = "";
                // Without a track in the service, the text comes from this playlist's selected
                // row. With one, it is listening_to around the service's title, followed by a
                // space and the URI for a remote item. If neither gives text, the app name is
                // used.
                if (audioService == null || !audioService.hasTrack()) {
                    if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                        nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.isRemote())) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    /**
     * Saving on every pause keeps the stored scroll position current for restoreScrollPosition.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each optional field (artist, album, year, stream status, description) shows
     * its heading, divider and text only when it is non-empty. For dialog 3 the fetch
     * task is started here, so it runs every time the progress dialog is shown.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    text.setText((this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackInfoTitle);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(this.trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the dialog's views are laid out;
                    // before layout the content has no height to scroll into. This restore is only
                    // reached when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, Radio68568.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id == 3) {
            final AudioItem pendingItem = this.pendingTrackItem;
            if (pendingItem != null) {
                // A live stream is queried for listener and bitrate figures, unless its URI is the
                // last one that failed; in that case the dialog opens at once with an empty
                // result.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewFailedUrl(pendingItem.uri)) {
                        this.pendingTrackItem = pendingItem;
                        StreamInfoTask.Listener streamListener = new TrackInfoAudioLoadCallback(this, pendingItem);
                        StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{pendingItem.uri});
                        return;
                    }
                    showTrackInfo(pendingItem, LoadResult.empty());
                    return;
                }
                this.pendingTrackItem = pendingItem;
                MetadataListener metadataListener = new TrackInfoMetadataCallback(this, pendingItem);
                // Bundled assets are opened through the AssetManager, with the playlist folder as
                // a prefix. For folder radio and URI a.mp3 the asset name is radio/a.mp3. Other
                // items go to RemoteTrackInfoTask by URI.
                if (pendingItem.isAsset()) {
                    MetadataLoadTask metadataTask = new MetadataLoadTask(metadataListener);
                    this.trackInfoTask = metadataTask;
                    try {
                        String assetName = pendingItem.uri;
                        String pathPrefix = this.playlist != null ? this.playlist.folder : null;
                        if (!(pathPrefix == null || "".equals(pathPrefix))) {
                            assetName = pathPrefix + "/" + assetName;
                        }
                        metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the fetch state is cleared and a fallback
                        // runnable is posted to the main thread instead.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new TrackInfoFallbackRunnable(this, pendingItem));
                            return;
                        }
                        return;
                    }
                }
                RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{pendingItem.uri});
                return;
            } else if (this.mainHandler != null) {
                // With no pending item there is nothing to fetch, so an error runnable is posted.
                this.mainHandler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes here are the menu groups 1 to 3 passed by setRingtoneWithPermission. Group
        // 3 maps to TYPE_ALARM. The pending values are cleared on every outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // Only expandable playlists go through the manager. An EXPANDED status triggers a new
        // expansion, a SAVED status reloads the file with a 24-hour max age, and any other status
        // keeps the current list.
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio68568_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // A pending item is written only when present, so onCreate otherwise reads null. The
        // scroll offset is taken from the live dialog only while it is shown; otherwise the key is
        // absent and onCreate uses 0.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The playback mode is re-read from preferences on every start.
        this.sourceType = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding is set before bindService, so a repeated onStart before the connection
        // arrives does not bind twice. The bind intent carries the START action and player type 3.
        if (!(this.serviceBound || this.serviceBinding)) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app218347.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
            bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so a second onStart never registers the same receiver twice.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // On the first start audioService is normally still null, because the connection has not
        // arrived yet. The call therefore matters mostly on a restart, when the old reference
        // remains.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop unless the manager is busy.
        if (this.playlistExpandable && !Radio68568_PlaylistManager.isBusy(this)) {
            savePlaylist();
        }
        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }
        // Unbinding also happens while a bind is still pending, since serviceBinding counts.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped, so later calls look them up afresh. updatePlaybackUi
        // writes the title only while trackTitleView is null, so its next call also rewrites the
        // title.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bkgColor, int textColor) {
        // -1 means no background swatch, so only the text colour is applied.
        if (bkgColor != -1) {
            this.toolbarColor = bkgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means read the text colour from the toolbar theme. If that theme attribute is missing,
     * the textColor field keeps its previous value.
     */
    private void applyToolbarColors(int textColor) {
        int theme;
        if (textColor == -1) {
            theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        // The secondary colour defaults to the text colour, and is replaced by the theme's
        // secondary colour when the toolbar theme resolves.
        this.secondaryColor = this.textColor;
        theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.textColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            // SRC_IN keeps each icon's shape and fills it with the text colour.
            playButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.textColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.textColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private static String getAnalyticsEvent() {
        // Evaluates to radio_event; callers ignore the value.
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Builds "title (artist, album, year)" and skips empty parts, so title "News" with only
     * year "2024" gives "News (2024)". Web links get their URI appended after a space. Without a
     * title the URI is used instead. The result always goes through the listening_to format.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String playing = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String fields = title;
                // Example with all three parts: title News, artist Jo, album Live and year 2024
                // give News (Jo, Live, 2024). A comma and space go in front of every present part
                // after the first one.
                if (hasArtist || hasAlbum || hasYear) {
                    fields = title + " (";
                    if (hasArtist) {
                        fields = fields + artist;
                        if (hasAlbum) {
                            fields = fields + ", " + album;
                        }
                        if (hasYear) {
                            fields = fields + ", " + year;
                        }
                    } else if (hasAlbum) {
                        fields = fields + album;
                        if (hasYear) {
                            fields = fields + ", " + year;
                        }
                    } else if (hasYear) {
                        fields = fields + year;
                    }
                    fields = fields + ")";
                }
                String description;
                if (audioItem.isRemote()) {
                    // title is non-empty here, so fields is never empty and the URI always follows
                    // a space.
                    if (fields.length() > 0) {
                        fields = fields + " ";
                    }
                    description = fields + audioItem.uri;
                } else {
                    description = fields;
                }
                playing = description;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    playing = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, playing);
    }
    private static boolean isExternalStorageMounted() {
        // Read-only storage does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * mode starts null, so the branch always runs. The order is the screen's playlist, then the
     * bound service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A fixed preference file that any code opening the same name shares. The mode setters store
     * PLAYLIST_MODE and REPEAT_MODE in it as enum names.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app218347.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The mode goes on the screen's playlist and on the service's playlist object, which may be
     * the same instance. It is then written to preferences with a synchronous commit. A null or
     * empty toast text shows nothing, which the menu items rely on.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (this.audioService != null) {
            serviceList = this.audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Unlike shuffle, repeat is set through the service's setter rather than its playlist field.
     * It is then copied to the screen's playlist and to preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The text is only written into the toast if it is non-empty, so a blank message shows
     * nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * With the refresh item present, its action view becomes the progress layout. Without it,
     * progressWhenReady keeps the request until onCreateOptionsMenu runs.
     */
    private void showRefreshAction() {
        boolean start = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            start = false;
        }
        this.progressWhenReady = start;
    }

    /**
     * Clears the pending request as well, so a later menu build does not show a spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressWhenReady = false;
    }

    /**
     * The manager's static slot is seeded with a track-less playlist that carries only the name,
     * modes and owner. The EXPAND intent then carries the resource ids of the files, titles,
     * descriptions and types, the playlist file name, and SAVE_AFTER_EXPANDING set to true.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68568_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.name = "Radio68568/radio_playlist_6";
        b.loadMode = Playlist.LoadMode.AUTOMATIC;
        b.shuffleMode = getPlaylistMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.ownerClassName = getClass().getName();
        Radio68568_PlaylistManager.setLoadedPlaylist(b.build());
        expandIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68568_track_files);
        expandIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68568_track_titles);
        expandIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68568_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68568_track_types);
        expandIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68568_playlist.json");
        expandIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Writes to this activity's private preferences: listIndex (the first fully visible row) and,
     * when a playlist exists, playerState and currentTrack. Only restoreScrollPosition reads
     * listIndex back; nothing here reads the other two.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no fully visible row) is stored as 0.
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }
            SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
        if (sp != null) {
            // A missing value gives row 0.
            int listIndex = sp.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The adapter is created on the first call and rebound on later ones. An autoplay request or
     * playFirstOnConnect is served only with a bound service that is stopped, or paused on another
     * playlist, so ongoing playback is not cut off. With the service bound, the request is
     * consumed either way.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio68568));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            restoreScrollPosition();
            if (this.playlist != null && this.audioService != null) {
                boolean isPlayingThis;
                if (this.autoPlayTrack >= 0) {
                    isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThis)) {
                        playTrack(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.playFirstOnConnect) {
                    isPlayingThis = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !isPlayingThis)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                this.playFirstOnConnect = false;
            }
        }
    }

    /**
     * Despite the name, this only checks that the service is bound and holds this same playlist.
     * It does not check whether audio is playing.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService == null || this.playlist == null
                || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) ? false : true;
    }

    /**
     * Needs a bound cache service and a non-empty file name, then checks for the file under the
     * cache service's path.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Before API 23 the WRITE_SETTINGS permission is granted at install; from API 23 the user must
     * allow it in system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE returns false.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Forgets the running fetch and its item without touching any dialog.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * Only resets the scroll offset, so the next display of dialog 2 starts at the top.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the fetch state on the calling thread, then switches to the main thread to replace
     * the progress dialog with dialog 2. A stream result appends its song title after a blank line
     * and fills the stream section with status, listener counts and bitrate. Artist, album and
     * year are blanked, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(AudioItem item, LoadResult info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.mainHandler != null) {
            final LoadResult loadResult = info;
            final AudioItem audioItem = item;
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Radio68568.this.removeDialog(3);
                    String statusText;
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        Radio68568.this.trackInfoTitle = audioItem.title;
                        statusText = "";
                    } else {
                        String newline = System.getProperty("line.separator");
                        // Example: item title Radio One and song title Tune give Radio One, an
                        // empty line, then Tune. An empty song title leaves just the item title.
                        Radio68568.this.trackInfoTitle = loadResult.getSongTitle().length() > 0 ? audioItem.title + newline + newline + loadResult.getSongTitle() : audioItem.title;
                        // A non-zero status selects the online text and zero the offline text.
                        // Each figure goes on its own line, separated by the platform line
                        // separator.
                        statusText = new StringBuilder()
                                .append(Radio68568.this.getString(loadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                                .append(newline)
                                .append(Radio68568.this.getString(R.string.metadata_current_listeners, Integer.valueOf(loadResult.currentListeners), Integer.valueOf(loadResult.uniqueListeners)))
                                .append(newline)
                                .append(Radio68568.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)))
                                .append(newline)
                                .append(Radio68568.this.getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)))
                                .append(newline)
                                .append(Radio68568.this.getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate)))
                                .toString();
                    }
                    Radio68568.this.trackInfoShoutcast = statusText;
                    Radio68568.this.trackInfoArtist = "";
                    Radio68568.this.trackInfoAlbum = "";
                    Radio68568.this.trackInfoYear = "";
                    Radio68568.this.trackInfoDescription = audioItem.description;
                    Radio68568.this.trackInfoScrollY = 0;
                    Radio68568.this.showingTrackInfo = true;
                    Radio68568.this.showDialog(2);
                    Radio68568.this.isNewFailedUrl(audioItem.uri);
                }
            });
        }
    }

    /**
     * The playlist's index is set first, then the item is taken from the adapter. Without a
     * service the selection just moves and nothing plays. trackTitleView is cleared so
     * updatePlaybackUi writes the new title. When serviceBound is false, the same play intent is
     * also used to bind.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setPodcast(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            this.trackTitleView = null;
            if (this.serviceBound) {
                updatePlaybackUi();
            } else {
                this.serviceBinding = true;
                bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Sends a LOAD request to the manager with the playlist file name and maxOverride as the max
     * age in milliseconds. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxOverride) {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.action.LOAD", null, this, Radio68568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68568_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", maxOverride);
        startService(intent);
    }

    /**
     * The intent names only the file. The playlist goes through the manager's static slot, which
     * is filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.action.SAVE", null, this, Radio68568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68568_playlist.json");
        Radio68568_PlaylistManager.setLoadedPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * type must be a RingtoneManager type that getRingtoneTypeName accepts. This needs mounted
     * external storage, a valid index and an item that is not a live stream, and a ringtone also
     * needs telephony.
     */
    private void setRingtone(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    item = this.playlist.getItem(itemIndex);
                }
                if (item != null) {
                    Intent intent;
                    String typeName;
                    // A live stream is refused, and the toast names the requested sound type.
                    if (item.type.isLiveStream()) {
                        typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any value other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM throws
     * IllegalArgumentException. Here it is only called while building error toasts.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * type is the menu group (1 to 3) and itemIndex the track position, stored as
     * pendingRequestCode and pendingTrackIndex so an asynchronous permission flow can resume.
     * The storage request uses the group as its request code, which lets
     * onRequestPermissionsResult map it back.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = itemIndex;
        // Only a missing storage permission takes a detour. When a rationale is due, a dialog asks
        // first, and OK requests the permission with the stored group as the request code.
        // Otherwise the permission is requested at once with the group, and
        // onRequestPermissionsResult continues from there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                preparePermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Any other outcome drops the pending request.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        Radio68568.this.pendingRequestCode = -1;
                                        Radio68568.this.pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio68568.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio68568.this.pendingRequestCode);
                                        return;
                                    default:
                                        Radio68568.this.pendingRequestCode = -1;
                                        Radio68568.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio68568.this.pendingRequestCode = -1;
                        Radio68568.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // With the permission already held, the group maps to a RingtoneManager type. The pending
        // values are cleared because nothing is waiting any more.
        switch (type) {
            case 1:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            // Group 3 is passed on as TYPE_ALARM.
            case 3:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Stores the request, then asks whether to open the system write-settings screen for this
     * package. OK opens it with request code 50, which onActivityResult reads back; every other
     * outcome clears the pending values.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = itemIndex;
        preparePermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio68568.this.pendingRequestCode = -1;
                                Radio68568.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app218347"));
                                Radio68568.this.startActivityForResult(intent, 50);
                                return;
                            default:
                                Radio68568.this.pendingRequestCode = -1;
                                Radio68568.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Radio68568.this.pendingRequestCode = -1;
                Radio68568.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands the new playlist to the service while keeping its place. If the service holds a
     * different playlist, the method returns without touching the service. If the service's list
     * is identical to the screen's old one, only the playback state is copied. Otherwise the
     * service's current track is found in the new list and selected there.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (this.audioService != null && updatedPlaylist != null) {
            Playlist serviceList = this.audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkState();

                if (!serviceList.isIdenticalTo(this.playlist)) {
                    if (!serviceList.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist.
                    int i = serviceList.getCurrentIndex();
                    // The service's index is kept only if its slot still holds the service's
                    // current item; otherwise the new list is searched by item, then by URI.
                    // Example: the service's list has index 4, but that slot no longer holds the
                    // playing item. The new list has the item at 2, so indexOf gives 2 and row 2
                    // is selected.
                    if (i == -1 || !AudioItem.areSame(serviceList.getItem(i), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            i = updatedPlaylist.indexOf(currentItem);
                            if (i == -1) {
                                i = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's
                    // selection as it was.
                    if (updatedPlaylist.isValidIndex(i)) {
                        updatedPlaylist.setCurrentIndex(i);
                    }
                }

                // Copying the state makes the new list report the service's current playback
                // state.
                updatedPlaylist.playbackState = this.audioService.getState();
            }
            // Reached whether or not the service had a playlist, so a service without one simply
            // takes the new list.
            this.audioService.setPlaylist(updatedPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by its which argument. Back and
     * outside touches go to the cancel listener.
     */
    private void preparePermissionDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    private void setTrackTitle(String title) {
        // The text is stored first, so it survives rotation even when the view is not found.
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(formattedTime);
        }
    }

    /**
     * Pause shows and play hides only when the service is playing and holds this playlist; in
     * every other case play shows.
     */
    private void updateControlVisibility(boolean isPlaying) {
        boolean isCurrent = isPlaying && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isCurrent) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isCurrent) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. A position of -1 shows 0:00. The title
     * is written only while no title view is cached, so a cached view keeps its text until a
     * broadcast or playTrack changes it. The progress poll starts only while playing.
     */
    void updatePlaybackUi() {
        if (this.audioService != null && isPlayingThisPlaylist()) {
            if (this.audioService.hasTrack()) {
                int progress;
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }

                progress = this.audioService.getPosition();
                if (progress != -1) {
                    setCurrentTime(TimeFormatter.format(progress));
                } else {
                    setCurrentTime("0:00");
                }

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updateControlVisibility(this.audioService.isPlaying());
        }
    }

    // Refreshes the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms while the service plays, and stops once it does
            // not. The seek bar carries the schedule when present, otherwise the time label does.
            // A position of -1 shows 0:00.
            if (Radio68568.this.audioService != null) {
                int position;
                if (Radio68568.this.seekBar != null) {
                    position = Radio68568.this.audioService.getPosition();
                    if (position != -1) {
                        Radio68568.this.seekBar.setProgress(position);
                        Radio68568.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio68568.this.seekBar.setProgress(position);
                        Radio68568.this.setCurrentTime("0:00");
                    }
                    if (Radio68568.this.audioService.isPlaying()) {
                        Radio68568.this.seekBar.postDelayed(Radio68568.this.progressUpdater, 1000);
                    }
                } else {
                    position = Radio68568.this.audioService.getPosition();
                    if (position != -1) {
                        Radio68568.this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        Radio68568.this.setCurrentTime("0:00");
                    }
                    if (Radio68568.this.audioService.isPlaying()) {
                        Radio68568.this.currentTimeView.postDelayed(Radio68568.this.progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns false for null or for the value last stored by onError. After onError records a
     * stream's URI, that stream is not fetched again until another value replaces it.
     */
    private boolean isNewFailedUrl(String uri) {
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    /**
     * Bridges both fetch listener types to this activity. Loaded results and metadata go to
     * showTrackInfo, and errors clear the fetch state.
     */
    final class TrackInfoCallback implements StreamInfoTask.AudioLoadCallback, MetadataListener {
        final AudioItem item;

        TrackInfoCallback(AudioItem item) {
            this.item = item;
        }

        @Override
        public void onError(String url, int errorCode) {
            Radio68568.this.trackInfoTask = null;
            Radio68568.this.pendingTrackItem = null;
            // The stored value is what isNewFailedUrl compares item URIs against.
            Radio68568.this.lastFailedUrl = url;
        }

        @Override
        public void onLoaded(LoadResult result) {
            Radio68568.this.showTrackInfo(this.item, result);
        }

        @Override
        public void onMetadata(MediaMetadata metadata) {
            // Passing null makes showTrackInfo fill the dialog only from the item's title and
            // description.
            Radio68568.this.showTrackInfo(item, null);
        }
    }
}
