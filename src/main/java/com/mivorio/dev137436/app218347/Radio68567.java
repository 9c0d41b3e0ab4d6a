/*
 * Runs a radio playlist screen: it lists the tracks in a RecyclerView, binds to AudioService for
 * playback and mirrors that service's state in the footer controls and the list. The playlist is
 * either built here from resource arrays or loaded, expanded and saved by the
 * Radio68567_PlaylistManager service. That service's results arrive as local broadcasts and
 * replace the activity's playlist after doPlaylistSync matches it to what the audio service is
 * playing. onStart binds the service and registers the receivers; onStop saves, unbinds and
 * unregisters. Item context menus set a track as a system sound through a two-step permission
 * flow, share it, or fetch track info into managed dialogs.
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

public class Radio68567 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * getAnalyticsEventName appends this to the lowercased type name, so the event name it returns
     * is "radio_event".
     */
    private static final String ANALYTICS_CATEGORY_SUFFIX = "_event";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. Each value written under one of
     * these is read back under the same key, so a key changed on one side quietly restores the
     * default (null, false or 0). KEY_GETTING_TRACK_INFO holds the pendingInfoItem parcelable
     * rather than a flag.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GET_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_GET_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_GET_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_GET_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_GET_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_GET_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Name of the preferences file returned by getPrefs. setRepeatMode and setShuffleMode store
     * the enum name of the chosen mode under the two keys below, for example "ALL_TRACKS" or
     * "SHUFFLE".
     */
    private static final String PLAYER_PREFS_NAME = "com.mivorio.dev137436.app218347.AudioActivity";
    private static final String PLAYER_PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PLAYER_PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Keys in the activity's own getPreferences file. saveListState writes all three;
     * restoreListPosition reads only listIndex.
     */
    private static final String STATE_KEY_CURRENT_TRACK = "currentTrack";
    private static final String STATE_KEY_LIST_INDEX = "listIndex";
    private static final String STATE_KEY_PLAYER_STATE = "playerState";

    /**
     * These values serve as context menu group ids. The first three are also the storage
     * permission request codes, so onCreateItemContextMenu, onContextItemSelected and
     * onRequestPermissionsResult must agree on them.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM_SOUND = 3;
    private static final int ACTION_SHARE = 4;
    /**
     * Checked before the switch in onContextItemSelected, so this group never reaches the sound,
     * share or download cases.
     */
    private static final int ACTION_TRACK_INFO = 6;
    /**
     * Download, playback and cache group ids, handled in the switch of onContextItemSelected with
     * the track index taken from the menu item id.
     */
    private static final int ACTION_DOWNLOAD_AND_PLAY = 11;
    private static final int ACTION_DOWNLOAD = 12;
    private static final int ACTION_CANCEL_DOWNLOAD = 13;
    private static final int ACTION_PLAY = 14;
    private static final int ACTION_PLAY_TRACK = 15;
    private static final int ACTION_PAUSE = 16;
    private static final int ACTION_STOP = 17;
    private static final int ACTION_REMOVE_DOWNLOAD = 18;
    private static final int ACTION_DELETE_CACHE = 19;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it to resume the pending sound action.
     */
    private static final int REQUEST_SAVE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. DLG_GET_TRACK_INFO is
     * the progress dialog whose preparation starts a lookup, and DLG_TRACK_INFO shows the result.
     */
    static final int DLG_TRACK_INFO = 2;
    static final int DLG_GET_TRACK_INFO = 3;

    /**
     * Written to audioService.playerType and to the PLAYER_TYPE extras each time this activity
     * hands the service its playlist or a play request.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;

    private static boolean sEnabled = true;

    /**
     * Static, so one checker serves every instance; isParentReachable passes this activity and the
     * "material" key to it.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * The playlist shown and played. In expandable mode it stays null until the playlist manager
     * broadcasts a loaded or expanded playlist; onServiceConnected also replaces it with the
     * service's instance when the service holds the same playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, the next onServiceConnected, or refreshList with a connected service, plays track
     * 0. onCreate resets it to false, and it is cleared once acted on.
     */
    private boolean autoPlayPending;

    // Control/Indicator views:
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Root of the inflated track-info dialog, set by onCreateDialog and null until that dialog is
     * first built; onPrepareDialog and onSaveInstanceState read the dialog's views through it.
     */
    private View trackInfoView;
    /**
     * Track-info dialog state, filled by setTrackInfo, saved in onSaveInstanceState, restored in
     * onCreate and drawn by onPrepareDialog. trackInfoScrollY is the dialog's ScrollView offset in
     * pixels and is reset to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. onContextItemSelected sets it before showing
     * DLG_GET_TRACK_INFO, whose onPrepareDialog reads it; showTrackInfo, resetTrackInfo and a
     * cancelled progress dialog clear it. A non-null value restored in onCreate also counts as a
     * pending lookup when the load max age is chosen.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task. It is cancelled with interruption in onDestroy and from the
     * progress dialog's cancel listener, and dropped by showTrackInfo and resetTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewFailedUrl. It is written and read on more than one thread, hence volatile.
     */
    volatile String lastFailedUrl;
    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel. onPrepareDialog fills
     * the dialog only while it holds, and onSaveInstanceState saves the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it survives
     * recreation. The Stopped state and NOW_PLAYING_TEXT_CHANGED handlers compare it with the
     * no_track string.
     */
    private String statusText;

    /**
     * -1 in both means no sound action is waiting. They carry the ACTION_SET_* type and track
     * index across the explainer dialog, the system settings screen and the storage permission
     * request, and every end of that flow puts both back to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Each receiver is non-null exactly while registered with localBroadcastManager: onStart
     * creates and registers it when null, onStop unregisters and nulls it.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared again by onPause.
     */
    private boolean retainingInstance;
    /**
     * Last toolbar color from onToolbarSwatchReady other than -1; it becomes the footer
     * background.
     */
    private int toolbarColor;
    /**
     * -1 means not resolved yet; onCreate fetches the app name resource on first use.
     */
    int appNameRes = -1;
    /**
     * Tint for the footer icons and texts; applyThemeColors replaces it from the toolbar theme or
     * from onToolbarSwatchReady.
     */
    private int iconColor = -536870913;

    /**
     * True when showRefreshAction ran before refreshMenuItem existed; onCreateOptionsMenu then
     * puts the progress view on the refresh item. Saved and restored with the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. onCreate sets it for expandable playlists,
     * and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. When true the playlist
     * comes from the manager service, is saved in onStop and is reloaded on restart; when false
     * onCreate builds it directly.
     */
    private boolean playlistExpandable;

    /**
     * Null before the menu is created and whenever needRefreshAction removed the item;
     * showRefreshAction and hideRefreshAction check for that.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created at the start of onCreate; onStart and onStop register and unregister every receiver
     * through it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cache service binding state: cacheConnection sets cacheBound on connect and clears it, along
     * with cacheState, on disconnect.
     */
    private CacheBinding cacheState;
    private boolean cacheBound;

    /**
     * Only a task stored here is cancelled by onStop, with interruption, and then dropped.
     */
    private CacheSyncTask cacheTask;

    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already on
     * screen rather than queueing another.
     */
    private Toast toast = null;
    /**
     * Set by applyThemeColors from the toolbar theme, or equal to iconColor when there is no theme
     * attribute.
     */
    private int secondaryColor = -536870913;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent.
     * onServiceConnected or refreshList consumes it once and puts it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * serviceBinding is set when bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is set, so a
     * bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneOption = false;
    private boolean showNotificationOption = false;
    private boolean showAlarmOption = false;
    private boolean showShareOption = true;
    private boolean showShareMenu = true;
    /**
     * Visibility the next blink run applies; it flips after each run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it, such as the showTrackInfo work, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private AudioService audioService;
    /**
     * Set by cacheConnection. While it is null, the cache actions in onContextItemSelected start
     * AudioCacheService with an intent instead of calling it.
     */
    private AudioCacheService audioCacheService;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Called on the main thread once bindService connects. It takes the service from the binder,
     * refreshes the footer, then reconciles the two playlists and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The code below still checks audioService for null before each use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Returns early unless the service is playing this playlist, so a service busy with
            // another playlist leaves the footer as it is.
            updatePlayerUi();

            // A service paused on this playlist makes the elapsed-time text blink.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                blinkStart();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with a non-empty playlist keeps it, and the activity adopts it only
                // when it is the same playlist. A service with no playlist or an empty one is
                // given this activity's playlist instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // Adopt the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // playlist now refers to whatever object getPlaylist returned, and the
                        // adapter is pointed at it too, so the list shows the service's current
                        // index and state.
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setPodcast(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setPodcast(false);
                }

                // An explicit track from the launching intent wins over autoPlayPending, and both
                // are cleared so a later reconnect does not start playback again. Auto-play needs
                // both a playlist and a service to get here.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                // Without an explicit track, a pending auto-play starts the first track.
                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * On connect, selects "audio_cache.dat" as the cache's current file and only then calls
     * loadAndMerge with this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio68567_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Both the flag and cacheState go; audioCacheService keeps its last reference.
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Each run flips the elapsed-time view between visible and invisible. On the first start
     * blinkVisible is false, so three runs give invisible, visible, invisible. blinkStop forces
     * the view visible again.
     */
    private BlinkHelper blinker = new BlinkHelper(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while the service reports
     * playing, so the loop ends by itself after a pause or stop. It is posted on the seek bar when
     * there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar != null)
            {
                // Synch seek position
                int timeMillisecs = audioService.getPosition();
                // -1 from getPosition means there is no position; the time then reads 0:00.
                if (timeMillisecs != -1)
                {
                    seekBar.setProgress(timeMillisecs);
                    setTimeText(TimeFormatter.format(timeMillisecs));
                }
                else
                {
                    // ProgressBar clamps a progress below its minimum, so -1 shows as an empty
                    // bar.
                    seekBar.setProgress(timeMillisecs);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

            else
            {
                int timeMillisecs = audioService.getPosition();
                if (timeMillisecs != -1)
                {
                    setTimeText(TimeFormatter.format(timeMillisecs));
                }
                else
                {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * MivorioActivity overrides
     **/

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Only an expandable playlist is touched here. The manager's stored status decides: EXPANDED
     * starts a fresh expansion, SAVED reloads the file with a max age of 86400000 ms (24 hours),
     * and any other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio68567_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Saves the list position and current track before leaving, and marks the instance as not
     * being retained.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Binds to AudioService and registers the three local receivers, each only if not already
     * done, then refreshes the footer. onStop undoes each of these steps.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            // The START intent carries PLAYER_TYPE_PLAYLIST; BIND_AUTO_CREATE creates the service
            // if it is not running.
            Intent intent = new Intent("com.mivorio.dev137436.app218347.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // LocalBroadcastManager delivers only broadcasts sent within this app's process.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist, cancels cache syncing, unbinds the audio service and
     * unregisters the receivers. The view fields dropped here are looked up again by setTrackTitle
     * and updatePlayerUiReset.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // No save is started while the manager reports a save or an expansion still running.
        if (playlistExpandable && !Radio68567_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            // cancel(true) interrupts the worker if it is running, and AsyncTask then calls
            // onCancelled instead of onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references to views
        trackTitleView = null;

        seekBar = null;

        // Removes the progress view and clears startProgressWhenReady.
        hideRefreshAction();
    }

    /**
     * Cancels any running track-info lookup before the activity goes, and drops the service
     * reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls into the footer stub, wires the play, pause and stop buttons,
     * sets up the list and restores saved state. It then gets a playlist: the manager loads or
     * expands it for expandable playlists, otherwise it is built here from the Radio68567 resource
     * arrays. Auto-play from the intent waits until the service connects.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers its receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio68567_activity_title);

        // Load media controls view
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            if (musicControls == null)
            {
                // When inflation yields no view, the stub is hidden.
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not already held, and its clicks go to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // recyclerView is used unchecked here and in later methods, so audio_main must provide
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
        {
            appNameRes = AppInfo.getAppNameId(this);
        }

        // Restore state
        boolean trackInfoPending;
        // trackInfoPending is true when the info dialog was showing or a lookup was running at
        // save time; it selects a zero max age for loadPlaylist below.
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;

            lastFailedUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_GET_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_GET_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_GET_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_GET_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_GET_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_GET_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                // Writes the saved title straight back into the footer, which exists now that the
                // controls stub has been inflated.
                setTrackTitle(statusText);
            }

            // The playlistExpandable value restored here is recomputed below whenever the manager
            // is not busy.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else
        {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent; a value of 0 or more is played once the service
            // connects.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        /**
         * Playlist Management START
         **/

        if (!Radio68567_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio68567_track_types, R.array.Radio68567_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Max age 86400000 ms (24 hours) normally, and 0 when the info dialog or a lookup
                // is being restored.
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }

            // Singular
            else
            {
                // On a fresh instance playlist and audioService are both still null, so
                // getPlayMode gives SEQUENTIAL here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Same name that expandPlaylist gives its builder.
                builder.name = "Radio68567/radio_playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio68567_track_files, R.array.Radio68567_track_titles, R.array.Radio68567_track_descriptions, R.array.Radio68567_track_types);
                // AUTOMATIC load mode, repeat OFF and the owner class name match what
                // expandPlaylist builds.
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                // The service is not connected yet on a new instance, so refreshList only installs
                // the adapter and restores the list position here.
                refreshList();
            }
        }

        // The playlist manager is already loading or expanding the playlist
        else
        {
            // Only a fresh start works out expandability here; after recreation the restored flags
            // stand.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68567_track_types, R.array.Radio68567_track_files);
            }

            if (Radio68567_PlaylistManager.isExpanding(this))
            {
                // Shows the refresh progress, or defers it to onCreateOptionsMenu if the menu does
                // not exist yet.
                showRefreshAction();
            }
        }

        /**
         * Playlist Management END
         **/

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the icon color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Parent handling for Mivorio
     */

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of possible parent activities, read from the activity_000_classes array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Inflates the list menu. Share stays pinned to the action bar with its icon when
     * showShareMenu holds, otherwise it is removed. The refresh item is kept only with
     * needRefreshAction, and a progress view requested earlier through startProgressWhenReady is
     * applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareMenu)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the goto, refresh, repeat, share, shuffle and stop items; anything not marked
     * handled here also goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        int id = item.getItemId();
        switch (id)
        {
            case R.id.goto_current_track:
            {
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                result = true;
            } break;

            case R.id.refresh:
            {
                // The list position is saved before the manager rebuilds the playlist, so
                // refreshList can scroll back to it when PLAYLIST_EXPANDED arrives.
                saveListState();

                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
            } break;

            // Shuffle / Loop
            case R.id.repeat_mode_all:
            {
                // Repeat items count as handled only with a playlist; without one they go to the
                // superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    result = true;
                }
            } break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    result = true;
                }
            } break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    result = true;
                }
            } break;

            // Shared text comes from the service when it has a track: listening_to around the
            // now-playing text unless that is empty or equals no_track, then the uri of a remote
            // item after a space. Otherwise the playlist's current item is described by
            // buildNowPlayingText. Empty text falls back to listening_to with the app name.
            case R.id.share:
            {
                String nowPlaying = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }

                        nowPlaying += currentItem.uri;
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a service track, the playlist's current item is described, provided
                    // an index is set.
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");

                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                startActivity(intent);

                result = true;
            } break;

            // result stays false for both shuffle items, so after the mode change they still reach
            // the superclass.
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            } break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            } break;

            // Stop goes through a service intent; without a service nothing is sent, but the item
            // still counts as handled.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                result = true;
            } break;

            default:
                break;
        }

        return (result || super.onOptionsItemSelected(item));
    }

    /**
     * Builds a listening_to line for an item. The title gets the non-empty album, artist and year
     * in brackets, in that order, separated by commas, and a remote item adds a space and its uri.
     * Example: title "Song", album "A", year "1999" and no artist give "Song (A, 1999)". With no
     * title the uri is used alone. The result is always formatted through listening_to, even when
     * the text stays empty for a null item or one without title and uri.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear)
                {
                    title += " (";

                    if (hasAlbum)
                    {
                        title += album;

                        if (hasArtist)
                        {
                            title += ", " + artist;
                        }

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;

                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else
                    {
                        title += year;
                    }

                    title += ")";
                }

                if (!item.isRemote())
                {
                    nowPlaying = title;
                }
                else
                {
                    title = (title.length() > 0) ? title + " " : title;
                    title += item.uri;

                    nowPlaying = title;
                }
            }

            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Asks the manager service to build the full playlist from the four Radio68567 resource
     * arrays. An empty playlist with this screen's name, modes and owner class is placed with
     * setLoadedPlaylist before the EXPAND intent is started, and SAVE_AFTER_EXPANDING asks for the
     * result to be written to Radio68567_playlist.json. The outcome arrives as PLAYLIST_EXPANDED
     * or an ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68567_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio68567/radio_playlist_5";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio68567_PlaylistManager.setLoadedPlaylist(builder.build());

        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68567_track_files);
        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68567_track_titles);
        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68567_track_descriptions);
        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68567_track_types);
        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68567_playlist.json");
        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(managerIntent);

        // The progress view stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status, or onStop.
        showRefreshAction();
    }

    /**
     * Asks the manager to load Radio68567_playlist.json with the given max age in milliseconds.
     * PlaylistManagerReceiver takes over: PLAYLIST_LOADED adopts the result, and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long timeout)
    {
        Intent managerIntent = new Intent("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.action.LOAD", null, this, Radio68567_PlaylistManager.class);

        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68567_playlist.json");
        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);

        startService(managerIntent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setLoadedPlaylist just before the SAVE action starts.
     */
    private void savePlaylist()
    {
        Intent managerIntent = new Intent("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.action.SAVE", null, this, Radio68567_PlaylistManager.class);
        managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68567_playlist.json");

        Radio68567_PlaylistManager.setLoadedPlaylist(playlist);

        startService(managerIntent);
    }

    /**
     * Shows playlist in the list. The first call creates the adapter with this activity as click
     * and context-menu listener, and later calls swap the playlist in. It then scrolls to the
     * saved position and, with both playlist and service present, runs any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // Every row uses the audio_list_row_radio68567 layout.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68567));
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null)
        {
            return;
        }

        // Track requested by the launching intent
        if (autoPlayTrack >= 0)
        {
            // Auto-play starts only when the service is stopped, or is paused on a different
            // playlist. A service already playing, or paused on this playlist, is left alone.
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

            // Example: a service paused on another playlist makes isActive false, so the track
            // plays; one paused on this playlist starts nothing.
            if (audioService.isStopped() || (audioService.isPaused() && !isActive))
            {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
        }

        else if (autoPlayPending)
        {
            boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !isActive))
            {
                playTrack(0);
            }
        }

        else
        {
            // Nothing pending; autoPlayPending is already false.
            return;
        }

        autoPlayPending = false;
    }

    /**
     * Request codes are the ACTION_SET_* values passed to requestPermissions, so each maps back to
     * its sound type. A grant runs setItemAsSound with the saved track index, and any result,
     * granted or not, clears the pending pair.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case ACTION_SET_RINGTONE:
                {
                    // An empty grantResults, as for an interrupted request, counts as a denial.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;

            case ACTION_SET_NOTIFICATION_SOUND:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;

            case ACTION_SET_ALARM_SOUND:
                {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            default:
                {
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // resultCode is not consulted; canWriteSettings is checked again directly. With the
        // permission and a pending pair, the flow moves on to the storage permission step.
        switch (requestCode)
        {
            case REQUEST_SAVE_SETTINGS:
            {
                if (canWriteSettings())
                {
                    // Both pending values must still be set; a pair reset while the settings
                    // screen was open ends the flow here.
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                    {
                        setItemAsSoundAfterPermission(pendingPermissionType, pendingTrackIndex);
                    }
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            } break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Other methods
     **/

    private void restoreListPosition()
    {
        // Scrolls to the first fully visible row saved by saveListState, or to row 0 when none was
        // saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt(STATE_KEY_LIST_INDEX, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playback state name and the current index.
     * NO_POSITION, returned when no row is fully visible, is saved as 0. commit writes
     * synchronously, so the values are stored before this method returns.
     */
    private void saveListState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt(STATE_KEY_LIST_INDEX, listIndex);

                    if (playlist != null)
                    {
                        editor.putString(STATE_KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(STATE_KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service holds the same playlist as this activity; footer and receiver
     * updates are gated on it.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android M the write-settings permission is granted at install time, so only M and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true);
    }

    /**
     * Records the pending action, then explains why write-settings access is needed. OK opens the
     * system screen for this package with REQUEST_SAVE_SETTINGS; Cancel, any other button and a
     * cancel by back press all reset the pending pair.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev137436.app218347"));
                            startActivityForResult(intent, REQUEST_SAVE_SETTINGS);
                        } break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                        {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        } break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelled -- the permission hasn't been granted
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Looks the time view up on first use; a missing view makes this a no-op.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Selects index in the activity's playlist, then, if the adapter has an item there, hands the
     * playlist to the service and sends a PLAY intent with the index. When no item is found
     * nothing is sent, though the playlist's index has already been set. An unbound service is
     * bound with the same intent; a bound one gets an immediate footer refresh.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
            audioService.setPodcast(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the view makes the next updatePlayerUi rewrite the title for the new track.
            trackTitleView = null;

            if (!serviceBound)
            {
                // Bind service to connection
                serviceBinding = true;
                // The binding's onServiceConnected refreshes the footer once the connection
                // arrives.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Puts the seek bar and elapsed time back to zero, looking the seek bar up again if it was
     * dropped.
     */
    private void updatePlayerUiReset()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * Refreshes the footer from the service when it plays this playlist: the title only when the
     * view reference was dropped, then the elapsed time and the play and pause buttons. While
     * playing it schedules progressUpdater one second later, and that runnable keeps itself going.
     */
    void updatePlayerUi()
    {
        if (audioService == null)
        {
            return;
        }

        if (!isPlayingCurrentPlaylist())
        {
            return;
        }

        if (audioService.hasTrack())
        {
            // Track might have changed, update display
            if (trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Synch elapsed time text
            int timeMillisecs = audioService.getPosition();
            setTimeText((timeMillisecs != -1) ? TimeFormatter.format(timeMillisecs) : "0:00");

            if (audioService.isPlaying() && timeCurrentView != null)
            {
                timeCurrentView.postDelayed(progressUpdater, 1000L);
            }
        }
        else
        {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows pause while playing and play otherwise; playback of another playlist counts as not
     * playing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    private void blinkStart()
    {
        if (blinker != null)
        {
            blinker.start();
        }
    }

    /**
     * Stops blinking and leaves the time view visible; does nothing while the view has not been
     * found.
     */
    private void blinkStop()
    {
        if (blinker != null && timeCurrentView != null)
        {
            blinker.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the refresh item with the refresh_progress layout when the item exists; otherwise
     * records the request in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        boolean pending;
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else
        {
            // Show the progress once the menu item exists
            pending = true;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Puts the plain refresh icon back and forgets any deferred request.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Internal playlist access methods START
     **/

    private Playlist.ShuffleMode getPlayMode()
    {
        // Priority: the activity's playlist, then the service, then SEQUENTIAL when neither
        // exists.
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Sets the repeat mode on the service, the activity's playlist and the player preferences,
     * each only where present, and shows message as a toast when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYER_PREF_REPEAT_MODE, repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, then stores
     * it in the player preferences. The message is toasted only when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffle;
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            // Set on its own so the service's playlist follows even when it is a different object
            // from the activity's.
            servicePlaylist.shuffleMode = shuffle;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYER_PREF_PLAYLIST_MODE, shuffle.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                // Created once with empty text; later calls only swap the text.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Internal playlist placeholder menu START
     **/

    private String getSoundTypeName(int type)
    {
        // Maps a RingtoneManager type to its label; any other value throws
        // IllegalArgumentException.
        StringBuilder buf = new StringBuilder();
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                {
                    buf.append(getString(R.string.ringtone));
                }
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                {
                    buf.append(getString(R.string.notification_sound));
                }
                break;

            case RingtoneManager.TYPE_ALARM:
                {
                    buf.append(getString(R.string.alarm_sound));
                }
                break;

            default:
                {
                    throw new IllegalArgumentException("Invalid type: " + type);
                }
        }

        return buf.toString();
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE means no telephony; a null manager
     * counts as having it. The ringtone entry and the ringtone check in setItemAsSound depend on
     * this.
     */
    private boolean hasTelephony()
    {
        TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (mgr != null && mgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
        {
            return false;
        }

        return true;
    }

    /**
     * Only MEDIA_MOUNTED counts; a card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and is
     * treated as unavailable.
     */
    private static boolean isExternalStorageMounted()
    {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; cancelListener
     * covers a cancel by back press.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Second step of setting a sound, reached once write-settings access is granted. Without the
     * storage permission it either explains first, when Android says a rationale should be shown,
     * or requests it straight away with type as the request code, and onRequestPermissionsResult
     * finishes. With the permission, type picks the sound type and the pending pair is cleared.
     * Example: ACTION_SET_ALARM_SOUND, 3, becomes TYPE_ALARM.
     */
    private void setItemAsSoundAfterPermission(int type, int index)
    {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // shouldShowRequestPermissionRationale is true after an earlier denial without "don't
            // ask again".
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // pendingPermissionType still holds type here unless the flow
                                    // was reset, so it serves as the request code.
                                    ActivityCompat.requestPermissions(Radio68567.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                } break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                {
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                } break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            // Cancelled -- the permission hasn't been granted
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

            // The permission callback finishes the work; the pending pair stays set for it.
            return;
        }

        switch (type)
        {
            case ACTION_SET_RINGTONE:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case ACTION_SET_NOTIFICATION_SOUND:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ACTION_SET_ALARM_SOUND:
                {
                    setItemAsSound(index, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                break;
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones, telephony; the first failure shows a toast and returns. Otherwise the item, the
     * playlist's folder and the type go to SetRingtoneService.
     */
    private void setItemAsSound(int index, int type)
    {
        if (!isExternalStorageMounted())
        {
            String typeText = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        if (playlist == null)
        {
            String message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        // isValidIndex guards getItem, so an out-of-range index gives the error toast.
        AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
        if (item == null)
        {
            String message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        // Live stream items are refused with a toast naming the sound type.
        if (item.type.isLiveStream())
        {
            String typeText = getSoundTypeName(type);
            String message = getString(R.string.unable_to_set_live_stream, typeText);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
        {
            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

            return;
        }

        // The service copies the track to external storage and registers it as a sound
        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_TYPE", type);

        startService(intent);
    }

    /**
     * Internal playlist placeholder menu END
     **/

    /**
     * Internal playlist access methods END
     **/

    /**
     * Implemented/virtual methods START
     **/

    private static String getAnalyticsEventName()
    {
        // Returns "radio_event".
        return "Radio".toLowerCase() + ANALYTICS_CATEGORY_SUFFIX;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio68567_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Negative indices are ignored; others start that track through playTrack.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the item menu. Each entry's group id is its ACTION_* value and its item id the track
     * index, which onContextItemSelected reads back. An invalid index gets no entries at all. The
     * ringtone entry also needs telephony; the others follow their show flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemIndex)
    {
        if (playlist == null || !playlist.isValidIndex(itemIndex))
        {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for an existing item; a null item only gets the generic
            // title.
            menu.add(ACTION_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (showRingtoneOption && hasTelephony())
        {
            menu.add(ACTION_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (showNotificationOption)
        {
            menu.add(ACTION_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (showAlarmOption)
        {
            menu.add(ACTION_SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (showShareOption)
        {
            menu.add(ACTION_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handles footer and indicator clicks, dispatched by view id.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play resends the playlist and its current index, or 0 without a playlist, to the
            // service.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }

        else if (id == R.id.prev)
        {
            // With the service on this playlist, previous goes to the service. Otherwise the
            // playlist index moves locally and the list is redrawn, and without a playlist a toast
            // shows.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.next)
        {
            // Next mirrors previous; without the service the playlist advances with
            // AdvanceMode.MANUAL.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }

            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        else if (id == R.id.indicator_shuffle)
        {
            // Toggles shuffle with a toast, using getPlayMode for the current mode.
            if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }

            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }

        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF. Without a playlist the mode reads as
            // OFF, so a tap sets ONE_TRACK on the service and in preferences.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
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

    /**
     * Runs the action chosen in the item context menu; the group id names the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index set in onCreateItemContextMenu. -1 marks entries not
        // built there, which go to the superclass.
        final int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == ACTION_TRACK_INFO)
        {
            // Stores the item and shows the progress dialog, whose onPrepareDialog starts the
            // lookup. true is returned even without a playlist.
            if (playlist != null)
            {
                AudioItem infoItem = playlist.getItem(index);
                if (infoItem != null)
                {
                    pendingInfoItem = infoItem;
                    showDialog(DLG_GET_TRACK_INFO);
                }
            }

            return true;
        }

        switch (groupId)
        {
            case ACTION_SET_RINGTONE:
            {
                // Each sound action runs only while its option is shown. Write-settings access
                // comes first and the storage permission second; both flows carry the action and
                // index through pendingPermissionType and pendingTrackIndex.
                if (showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        setItemAsSoundAfterPermission(ACTION_SET_RINGTONE, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ACTION_SET_RINGTONE, index);
                    }
                }
            }
            break;

            case ACTION_SET_NOTIFICATION_SOUND:
            {
                if (showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        setItemAsSoundAfterPermission(ACTION_SET_NOTIFICATION_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ACTION_SET_NOTIFICATION_SOUND, index);
                    }
                }
            }
            break;

            case ACTION_SET_ALARM_SOUND:
            {
                if (showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        setItemAsSoundAfterPermission(ACTION_SET_ALARM_SOUND, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ACTION_SET_ALARM_SOUND, index);
                    }
                }
            }
            break;

            // Shares the chosen item's text; a missing playlist or item gives a toast and no
            // intent.
            case ACTION_SHARE:
            {
                if (!showShareOption)
                {
                    break;
                }

                Intent intent = null;

                if (playlist != null)
                {
                    AudioItem sharedItem = playlist.getItem(index);
                    if (sharedItem != null)
                    {
                        String nowPlaying = buildNowPlayingText(sharedItem);
                        if (nowPlaying.length() == 0)
                        {
                            nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }

                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;

            // Downloads a downloadable, non-live item, then plays it. The PLAY intent for
            // AudioService carries the index, player type, playlist id, manager prefix, the title
            // if any, and a PendingIntent that reloads Radio68567_playlist.json. It is wrapped in
            // its own PendingIntent and handed to the cache service, directly when bound,
            // otherwise through a DOWNLOAD intent with AUTOPLAY set.
            case ACTION_DOWNLOAD_AND_PLAY:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets a request code from RequestCodes.next.
                        // PendingIntents for the same component and action with equal request
                        // codes count as one, and flag 0 would keep the first one's extras.
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playService = new Intent("com.mivorio.dev137436.app218347.audio.action.PLAY", null, this, AudioService.class);
                        playService.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", index);
                        playService.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", PLAYER_TYPE_PLAYLIST);
                        if (currentPlaylist != null)
                        {
                            playService.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playService.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_MANAGER_PREFIX", Radio68567_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playService.putExtra("com.mivorio.dev137436.app218347.extra.TITLE", title);
                        }

                        // Load Intent
                        Intent loadService = Radio68567_PlaylistManager.createLoadIntent(this, "Radio68567_playlist.json");
                        // The reload PendingIntent draws a second request code of its own.
                        playService.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadService, 0));

                        // Started by the cache service once the download completes
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playService, 0);
                        if (autoplayIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                            }

                            else
                            {
                                Intent intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Queues a plain download: directly on a bound cache service, otherwise through a
            // DOWNLOAD intent with AUTOPLAY false.
            case ACTION_DOWNLOAD:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false);

                            startService(intent);
                        }
                        else
                        {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
            }
            break;

            // Cancelling needs a bound cache service; otherwise nothing happens.
            case ACTION_CANCEL_DOWNLOAD:
            {
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case ACTION_PLAY:
            case ACTION_PLAY_TRACK:
            {
                playTrack(index);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause and stop act only on the track the service is playing from this playlist.
            case ACTION_PAUSE:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setPodcast(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;

            case ACTION_STOP:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setPodcast(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            break;

            // Marks the item's cache size as 0. For the track playing from this playlist, playback
            // stops first. The list redraws only when something changed, and without a service
            // nothing happens at all.
            case ACTION_REMOVE_DOWNLOAD:
            {
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                        audioService.setPodcast(false);

                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setSize(playlist.getUri(index), 0);
                        }

                        changed = true;
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setSize(playlist.getUri(index), 0);

                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Deletes the item's cache entry, directly when bound, otherwise through a DELETE
            // intent.
            case ACTION_DELETE_CACHE:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService == null)
                        {
                            Intent intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        }

                        else
                        {
                            audioCacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Receives a lookup result. The task fields are cleared at once, and the dialog work is posted
     * to the main thread: drop the progress dialog, fill the fields, reset the scroll and show
     * DLG_TRACK_INFO.
     */
    void showTrackInfo(final AudioItem item, final LoadResult info)
    {
        trackInfoTask = null;
        pendingInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog discards the progress dialog, so the next showDialog builds it
                    // fresh.
                    removeDialog(DLG_GET_TRACK_INFO);

                    setTrackInfo(item, info);

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Forgets the running lookup and its item, leaving any dialog as it is.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * Resets only the scroll offset; the dialog keeps its text.
     */
    void refreshTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Fills the dialog fields from the item and the stream lookup. With a song title, the title
     * is the item title, two line breaks, then the song title. status 0 reads as offline.
     * Artist, album and year are always blank here.
     */
    private void setTrackInfo(AudioItem item, LoadResult info)
    {
        // A null result or the LoadResult.empty() instance gives the item's own title and no
        // stream section.
        if (info != null && info != LoadResult.empty())
        {
            String newline = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Five lines joined by the platform line separator: online state, current and unique
            // listeners, peak, maximum, then bitrate.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                getString(R.string.metadata_bitrate, info.bitrate);
        }

        else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        // The description comes from the item in both cases.
        trackInfoDescription = item.description;
    }

    /**
     * True when uri is non-null and differs from lastFailedUrl. While lastFailedUrl is null, every
     * non-null value counts as new.
     */
    private boolean isNewFailedUrl(String uri)
    {
        return (uri != null && !uri.equals(lastFailedUrl));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track-info and footer state read back in onCreate. pendingInfoItem is written only
     * when non-null. The scroll offset is read from the live ScrollView only while the dialog
     * shows; otherwise no value is stored and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
        {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingInfoItem);
        }

        outState.putString(KEY_LAST_BAD_HTML, lastFailedUrl);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_GET_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_GET_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_GET_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_GET_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_GET_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_GET_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Flags the instance as retained; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Updates the footer and list from AudioService broadcasts, ignoring all of them while the
     * service plays some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                    {
                        // Preparing: new track title, pause button shown, no blinking, seek and
                        // time reset to zero.
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        blinkStop();

                        // Reset on new track
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                    } break;

                    // Stopped: controls reset; the title is blanked unless it already reads
                    // no_track.
                    case Stopped:
                    {
                        updatePlayerUiReset();

                        updatePlayPauseButtons(false);

                        blinkStop();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    } break;

                    // Playing: a full refresh, which also restarts the one-second progress loop.
                    case Playing:
                    {
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        blinkStop();
                    } break;

                    case Paused:
                    {
                        // Paused: the play button returns and the time starts blinking.
                        updatePlayPauseButtons(false);

                        blinkStart();
                    } break;

                    default:
                        break;
                }

                // Every state change redraws the list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts carry milliseconds, 0 when the extra is missing.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes no_track. Non-empty text while the service is stopped and the
                // title shows something other than no_track becomes blank. Example: a stopped
                // service, title "Song" and new text "Next" leave an empty title.
                String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }

                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }

            else if (!"com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app218347.broadcast.ERROR".equals(action))
            {
                // Only ERROR reaches here; TRACK_CHANGED takes no branch. A missing message leaves
                // the title as it is.
                String message = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev137436.app218347.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. Loaded and expanded playlists replace the activity's, keep
     * its repeat mode and getPlayMode's shuffle mode, and are synced with the service and shown. A
     * failed load starts an expansion, and an ERROR_EXPANDING status hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean isActive = true;

            if ("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isActive turns false with no service, or when the service holds another non-null
                // playlist, compared against the playlist about to be replaced. A true isActive
                // therefore always comes with a non-null audioService.
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isActive = false;
                }

                // A loaded playlist keeps the current repeat mode and the shuffle mode from
                // getPlayMode, whatever the file held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist managerPlaylist = Radio68567_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null)
                {
                    // Changing the activity's playlist, not the manager's
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // doPlaylistSync runs before refreshList so the list shows the synced current
                    // index.
                    doPlaylistSync(playlist);

                    refreshList();

                    // Writes the merged playlist back to the file.
                    savePlaylist();

                    // The service gets the new playlist only when it had none or held the same
                    // one.
                    if (isActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    // Refreshes the footer, and blinks the time if the service is paused on this
                    // playlist.
                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        blinkStart();
                    }
                }

                return;
            }

            if ("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable file: build the playlist from the resource arrays instead.
                expandPlaylist();

                return;
            }

            if ("com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    isActive = false;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlayMode();

                Playlist managerPlaylist = Radio68567_PlaylistManager.getLoadedPlaylist();
                if (managerPlaylist != null)
                {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    doPlaylistSync(playlist);

                    refreshList();

                    if (isActive)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }
                }

                // The progress view is hidden even when the manager returned no playlist.
                hideRefreshAction();

                return;
            }

            if (!"com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // PLAYLIST_SAVED takes no branch. For ERROR the STATUS extra must name a
                // PlaylistStatus, and only ERROR_EXPANDING has an effect.
                String statusName = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                        } break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Carries the player state and current track over to a newly loaded playlist
    private void doPlaylistSync(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing is synced.
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.checkState();

            // Callers assign newPlaylist to playlist before calling, so this compares the
            // service's playlist with the new one. When isIdenticalTo holds, no remapping is needed. When
            // the service's playlist neither isIdenticalTo nor isSamePlaylist the new one, the method returns
            // and the service keeps its own playlist.
            if (!servicePlaylist.isIdenticalTo(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                {
                    return;
                }

                // If the service's index is -1 or no longer points at the item it plays, that item
                // is searched in the new playlist, first as an item, then by uri; otherwise the
                // service's index is reused. Example: service index 5, but its playing item found
                // at 2 in the new playlist, gives 2.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1)
                        {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else
                    {
                        index = -1;
                    }
                }

                // An index that is not valid in the new playlist leaves its own current index.
                if (newPlaylist.isValidIndex(index))
                {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // Runs for identical and matching playlists alike.
            newPlaylist.playbackState = audioService.getState();
        }

        // Also reached when the service had no playlist; only the early return for a different
        // playlist skips this.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = PLAYER_TYPE_PLAYLIST;
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with
     * storage and playback. activity must be set before execute, as it is dereferenced unchecked.
     * doInBackground returns a Boolean that is true when any record changed, and onPostExecute
     * then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio68567 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean result = false;

            // Nothing is done without both a playlist and a cache service; result stays false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Without ready storage no file counts as present. Pinned entries are then unpinned, and
                // downloaded ones are reset to NONE.
                boolean canCache = ConnectivityUtils.isStorageReady();
                // Storage readiness and connectivity are read once per run.
                boolean isOnline = ConnectivityUtils.isConnected();
                // With a service, the pass also restarts queued downloads when online, clears
                // playing marks on tracks no longer current, and marks the current track by
                // playback state.
                if (activity.audioService != null)
                {
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not in the service, currentTrack is AudioItem.empty(),
                    // and the isActive checks below skip the current-track updates.
                    AudioItem currentTrack = (isActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++)
                    {
                        // Cancellation is checked per item; a cancelled run stops early and
                        // onPostExecute then does nothing.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem == null)
                        {
                            continue;
                        }

                        String uri = playlistItem.uri;
                        boolean isCurrentTrack = playlistItem.isSameItem(currentTrack);
                        if (activity.audioCacheService.isCached(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                            // Sync cache state with device storage
                            if (cacheItem.cached)
                            {
                                // A pinned entry whose file is missing, or any pinned entry while
                                // storage is not ready, is unpinned.
                                boolean onDisk = (canCache && isCachePresent(activity, cacheItem.fileName));
                                if (!onDisk)
                                {
                                    activity.audioCacheService.setPinned(uri, false);
                                    result = true;
                                }
                            }

                            else
                            {
                                // A downloaded entry that is not pinned gets pinned when its file
                                // exists and reset to NONE when it does not; either way result is
                                // set.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean onDisk = (canCache && isCachePresent(activity, cacheItem.fileName));
                                    if (onDisk)
                                    {
                                        activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // QUEUED entries start downloading only while online, and only for
                            // downloadable, non-live items.
                            if (isOnline && state == CacheItem.CacheState.QUEUED)
                            {
                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                {
                                    activity.audioCacheService.download(playlistItem.uri);
                                }
                            }

                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING mark left on a track that is no longer
                                // current becomes STOPPED.
                                if (!isActive || !isCurrentTrack)
                                {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }

                        // The current track's mark follows the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused, unchanged when stopped.
                        if (isActive && isCurrentTrack)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                activity.audioCacheService.setState(uri, (activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                result = true;
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }

                else
                {
                    // Without a service only the storage reconciliation runs.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(index);
                        if (playlistItem == null)
                        {
                            continue;
                        }

                        String uri = playlistItem.uri;
                        if (!activity.audioCacheService.isCached(uri))
                        {
                            continue;
                        }

                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                        // Sync cache state with device storage
                        if (cacheItem.cached)
                        {
                            boolean onDisk = (canCache && isCachePresent(activity, cacheItem.fileName));
                            if (onDisk)
                            {
                                // A pinned entry still on disk needs no change and does not set
                                // result.
                                continue;
                            }

                            activity.audioCacheService.setPinned(uri, false);
                        }

                        else
                        {
                            // Among unpinned entries, only DOWNLOADED ones are checked against
                            // storage.
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                            {
                                continue;
                            }

                            boolean onDisk = (canCache && isCachePresent(activity, cacheItem.fileName));
                            if (onDisk)
                            {
                                activity.audioCacheService.setPinned(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }

                        // Every other path through the loop body changed a record.
                        result = true;
                    }
                }
            }

            else if (activity.playlist != null)
            {
                AudioCacheService cache = activity.audioCacheService;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast relies on doInBackground always returning a Boolean.
            if (!isCancelled() && (Boolean) result && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * True only with a cache service, a non-empty key and an existing file at the service's cache
     * path for that key.
     */
    private static boolean isCachePresent(Radio68567 activity, String cacheKey)
    {
        AudioCacheService cache = activity.audioCacheService;
        return (cache != null && cacheKey != null && cacheKey.length() > 0 && new File(cache.getCachePath(cacheKey)).exists());
    }

    /**
     * DLG_TRACK_INFO inflates audio_track_info and keeps it in trackInfoView for onPrepareDialog
     * and onSaveInstanceState; OK and cancel clear showingTrackInfo. DLG_GET_TRACK_INFO is an
     * indeterminate progress dialog whose cancel stops the lookup. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);

                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();
            } break;

            case DLG_GET_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // A cancel tears down only while a lookup is running; the dialog is then
                        // removed so the next request builds a fresh one.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingInfoItem = null;

                            removeDialog(DLG_GET_TRACK_INFO);
                        }
                    }
                });
            } break;

            default:
            {
                dialog = super.onCreateDialog(id);
            } break;
        }

        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For DLG_TRACK_INFO it fills the five sections,
     * each hidden with its heading and divider when its text is empty. For DLG_GET_TRACK_INFO it
     * starts the lookup for pendingInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DLG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null)
                    {
                        // An empty or null title shows track_has_no_title.
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // setTrackInfo leaves artist, album and year blank, so its results show none
                    // of these three sections.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);

                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);

                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);

                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);

                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);

                            descriptionText.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after this pass has set the text,
                            // and it is restored only when a description is shown.
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            } break;

            case DLG_GET_TRACK_INFO:
            {
                final AudioItem item = pendingInfoItem;
                if (item != null)
                {
                    // Live streams use StreamInfoTask, asset files MetadataLoadTask on an opened
                    // asset descriptor, and other items RemoteTrackInfoTask on the uri. Each task
                    // is kept in trackInfoTask so it can be cancelled.
                    if (item.type.isLiveStream())
                    {
                        // A live uri equal to lastFailedUrl skips the stream lookup and shows only
                        // the item's own data.
                        if (isNewFailedUrl(item.uri))
                        {
                            // pendingInfoItem stays set while the lookup runs, so
                            // onSaveInstanceState can keep it.
                            pendingInfoItem = item;

                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio68567_TrackLookupListener(this, item));
                            trackInfoTask = streamInfoTask;

                            streamInfoTask.execute(new String[]{item.uri});
                        }

                        else
                        {
                            showTrackInfo(item, LoadResult.empty());
                        }
                    }

                    else
                    {
                        // Get metadata from file
                        pendingInfoItem = item;

                        // One listener serves both file-based tasks.
                        MetadataListener metadataListener = new Radio68567_MetadataListener(this, item);

                        if (item.isAsset())
                        {
                            MetadataLoadTask metadataLoadTask = new MetadataLoadTask(metadataListener);
                            trackInfoTask = metadataLoadTask;

                            try
                            {
                                String uri = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a
                                // null or empty folder opens "a.mp3".
                                String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;

                                // openFd works only for uncompressed assets; a missing or
                                // compressed file raises an IOException.
                                metadataLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }

                            catch (IOException exception)
                            {
                                // A failed open ends the lookup, and the fallback runnable is
                                // posted instead.
                                exception.printStackTrace();

                                trackInfoTask = null;
                                pendingInfoItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Radio68567_TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }

                        else
                        {
                            RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(metadataListener);
                            trackInfoTask = remoteTrackInfoTask;

                            remoteTrackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }

                else
                {
                    // No item to look up: the error runnable is posted.
                    if (handler != null)
                    {
                        handler.post(new Radio68567_TrackInfoErrorRunnable(this));
                    }
                }
            } break;

            default:
                break;
        }
    }

    /**
     * A toolbar color of -1 is ignored; any other becomes the footer background. Icon colors are
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            // The footer is found by the music_controls id.
            LinearLayout footer = (LinearLayout) findViewById(R.id.music_controls);
            if (footer != null)
            {
                footer.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors(iconColor);
    }

    private void applyThemeColors(int iconColor)
    {
        // -1 means: take the icon color from the toolbar theme
        if (iconColor == -1)
        {
            // 0 from resolveAttribute is treated as no toolbar theme.
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0)
            {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.iconColor = iconColor;
            }
        }

        else
        {
            this.iconColor = iconColor;
        }

        // Without a toolbar theme attribute, iconColor keeps its previous value and secondaryColor
        // equals it.
        secondaryColor = this.iconColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0)
        {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.iconColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with iconColor.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        // These locals shadow the fields of the same name, so the view fields are not set here.
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(this.iconColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(this.iconColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
    }
}
