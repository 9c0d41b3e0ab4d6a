/*
 * Runs a radio playlist screen. It gets the track list in one of three ways: by building it from
 * string-array resources, or by asking Radio22273_PlaylistManager to load or expand it. It shows
 * the list in a RecyclerView and plays tracks through a bound AudioService. Play, pause and stop
 * go to the service as start intents, and the service and the playlist manager answer through
 * local broadcasts that the inner receivers turn into title, time, seek bar, blinking and row
 * updates. The playlist field and the audioService reference are the state every path shares, and
 * most UI updates apply only when isSamePlaylist says the service is playing this screen's list.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and unregisters
 * them, so broadcasts reach this screen only between those calls.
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
 * Registers itself as the click listener for the control buttons in onCreate. In
 * refreshPlaylistView it also becomes both the item-click and the context-menu listener of the
 * PlaylistAdapter it creates, so button presses, row taps and row menus all arrive at methods of
 * this one activity.
 */
public class Radio22273 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Last text passed to setTrackTitle, kept apart from the view because trackTitleView is
     * dropped in onStop and playTrack. It is saved under StatusText and reapplied in onCreate. The
     * receiver compares it with the no_track string to decide whether a stopped player should
     * blank the title.
     */
    private String statusText;

    private Playlist playlist;

    /**
     * Looked up lazily: onCreate fills them, and updatePlayPauseButtons looks the play and pause
     * buttons up again if they are still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set only in audioConnection.onServiceConnected and cleared in onDestroy. Every call through
     * it is guarded by a null check or by isCurrentPlaylistPlaying, which returns false when it is
     * null.
     */
    private AudioService audioService;
    /**
     * Stays null until resetProgress finds the seekbar view, and onStop resets it to null. The
     * receiver and progressUpdater fall back to updating only the time text while it is null.
     */
    private SeekBar seekBar;
    /**
     * Cleared in onStop and playTrack; updatePlaybackUi treats a null value as the cue to reload
     * the title from the service.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * True when Playlist.isExpandable says the track resources need the playlist manager; it
     * decides whether onRestart and onStop talk to the manager at all. refreshAnimating remembers
     * a spinner request made before the menu existed, refreshNeeded keeps the refresh menu item,
     * and refreshItem is that item once the menu is built.
     */
    private boolean playlistExpandable;
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    private MenuItem refreshItem;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;

    /**
     * Track info dialog state for dialog id 2. The flag, scroll offset and six text fields are
     * written by setTrackInfo or the metadata callback and read in onPrepareDialog. They are
     * round-tripped through the saved-state bundle so a recreated activity shows the same
     * contents.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and kept so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * The item whose info is being looked up while progress dialog 3 shows; trackInfoTask is the
     * running lookup. Both are cleared when a result arrives, on cancel and in onDestroy. The item
     * is also saved in the bundle, so a recreated activity restarts the lookup.
     */
    AudioItem pendingInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last stream whose info lookup failed; isNewFailedUrl compares against it so the
     * same stream is not queried twice in a row. It is volatile, so a write from the lookup
     * callback is seen by whichever thread reads it next.
     */
    volatile String lastFailedUrl;

    /**
     * -1 means the app-name string resource has not been resolved yet. onCreate resolves it once,
     * and the share paths use it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Accent applied to the control icons and texts. applyThemeColor replaces this starting value
     * with a color from the theme or the toolbar swatch.
     */
    private int toolbarColor = -536870913;
    private int toolbarTint = -536870913;

    private static boolean loggingEnabled = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker appChecker = new MivorioActivity.ParentChecker();

    // permission request code for ringtone/alarm/notification
    private int permissionRequestCode = -1;
    /**
     * The playlist index whose sound setting is waiting on a permission. Together with
     * permissionRequestCode it survives the trip through the permission dialog or the system
     * settings screen; that field holds the context menu group 1, 2 or 3, not a RingtoneManager
     * type. Both return to -1 when the request completes, is declined or is cancelled.
     */
    private int permissionTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlaybackMode sourceType = PlaybackMode.STREAM;

    /**
     * One Toast is reused, so quick repeated mode changes replace the visible text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

    /**
     * Receives the playlist manager's local broadcasts. A loaded or expanded playlist is not
     * carried in the intent; it is fetched from Radio22273_PlaylistManager.getPlaylist().
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist newPlaylist = null;
                // Computed before the playlist field is replaced, so it compares against the list
                // shown before this load. It is true when the service holds no playlist or holds
                // that list, meaning the service should follow the new one.
                boolean serviceStarted = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat and shuffle modes are read from the outgoing list and copied onto the
                // new one, so a reload does not reset them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio22273_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service carry its current track and playback state into the new
                    // list before the adapter and the service switch to it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    // Writes the loaded list back through the manager. The EXPANDED branch skips
                    // this because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();

                    if (serviceStarted) {
                        audioService.setPlaylist(playlist);
                        // 3 is the player type that every request from this screen sends to the
                        // service.
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // Restarts the blinking time counter when the service is paused on this list,
                    // as the Paused case of AudioServiceReceiver does.
                    if ((audioService != null) && isCurrentPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded, expand it.
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved and the
                // play/pause UI is not refreshed. The refresh spinner is stopped afterwards even
                // when getPlaylist returned null.
                Playlist newPlaylist = null;
                boolean serviceStarted = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio22273_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (serviceStarted) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be the name of a PlaylistStatus constant; Enum.valueOf
                // throws IllegalArgumentException for any other string. Only ERROR_EXPANDING has
                // an effect: it stops the spinner that expandPlaylist started.
                String status = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the freshly loaded playlist to the audio service, keeping its current track and state.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new list. If the service's playlist is neither
        // identical to the field nor the same playlist as the new one, the method returns early
        // and the service keeps its own list. If the service has no playlist at all, the new list
        // is installed without copying any state.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceCurrent = audioService.getPlaylist();
            if (serviceCurrent != null) {
                Playlist.checkState();
                if (!serviceCurrent.isIdenticalTo(playlist)) {
                    if (!serviceCurrent.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's track in the new list. The old list's current index is
                    // trusted only if its item matches the service's current item; otherwise the
                    // item is searched by identity, then by URI. Example: the old index is -1
                    // while the service plays a track at index 2 of the new list, so indexOf or
                    // indexOfUri returns 2 and setCurrentIndex(2) follows.
                    int index = serviceCurrent.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(serviceCurrent.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceTrack.uri);
                            }
                        } else
                            index = -1;
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list records the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * bindRequested is set when bindService is called, and serviceBound only once
     * onServiceConnected runs. onStop unbinds when either is set, and onStart binds only when
     * neither is.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * With these three false, onCreateItemContextMenu adds no ringtone, notification or alarm
     * entries, and onContextItemSelected ignores groups 1 to 3; only sharing is enabled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as an always-visible icon or
     * removed.
     */
    private boolean shareMenuVisible = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Flipped on each blink tick. Starting from false, the first tick hides the time text, the
     * next shows it, and so on. stopBlinking sets the view visible after it stops the helper.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * showTrackInfo and the track info error paths use it to run dialog and toast calls later.
     */
    private final Handler handler = new Handler();
    private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Registered with the LocalBroadcastManager in onStart, then unregistered and nulled in
     * onStop. A non-null field means the receiver is registered, which keeps onStart from
     * registering it twice.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    private CacheBinding cacheSession;

    private int toolbarSwatch;

    /**
     * Playlist index from the AutoPlayTrack intent extra, -1 meaning none. It is consumed once, by
     * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
     * service. autoPlayPending asks for track 0 the same way and is reset in onCreate.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the UI, restores saved state, then obtains the playlist. It comes from the manager
     * when that is active, by loading or expanding when the resources are expandable, or otherwise
     * by building it in memory from the resource arrays. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio22273_activity_title);

        // Inflates the radio control bar into the stub. View.NO_ID leaves the inflated root with
        // the id from its own layout, and the stub is hidden if inflation returns null.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout set by setContentView must contain the recycler. Fixed size tells the
        // RecyclerView that adapter changes cannot change its own size.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only once per instance; -1 is the unresolved marker.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameId(this);
        }

        // True when track info was shown or being fetched before the restart.
        boolean trackInfoPending;
        // Restores the fields that onSaveInstanceState wrote under the same keys. trackInfoPending
        // becomes true if the info dialog was open or a lookup was in flight, and the playlist
        // load request then passes a maximum age of 0 instead of 24 hours.
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastFailedUrl = bundle.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                // The title is reapplied at once, so the restored screen shows the previous status
                // before any broadcast arrives.
                setTrackTitle(statusText);
            }
            refreshAnimating = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, so autoplay is off by default.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not active, the list must be obtained now; when it is active, the
        // result arrives later through PlaylistManagerReceiver.
        if (!Radio22273_PlaylistManager.isActive(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio22273_track_types,
                    R.array.Radio22273_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a fresh start with no info dialog passes 86,400,000 ms, accepting a
                // saved list up to 24 hours old; a restart with the info dialog open or pending
                // passes 0. refreshNeeded keeps the refresh menu item for expandable lists.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // Non-expandable lists are built in memory from the four resource arrays, with
                // repeat OFF. On a new instance both playlist and audioService are still null, so
                // getShuffleMode returns SEQUENTIAL here.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio22273/radio_playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio22273_track_files,
                        R.array.Radio22273_track_titles,
                        R.array.Radio22273_track_descriptions,
                        R.array.Radio22273_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // A restored bundle already carries playlistExpandable and refreshNeeded, so they are
            // recomputed only on a fresh start.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio22273_track_types,
                        R.array.Radio22273_track_files);
            }
            // If refreshItem does not exist yet, startRefreshAnimation only sets refreshAnimating,
            // and onCreateOptionsMenu shows the spinner once the menu is built.
            if (Radio22273_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }

        // -1 selects the toolbar theme's primary color, if the theme defines one, before any
        // toolbar swatch is known.
        applyThemeColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Settings.System.canWrite exists from API 23. Earlier releases have no runtime check for
     * writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available; only a reported PHONE_TYPE_NONE
     * returns false, which blocks the ringtone option and the ringtone path in setAsSound.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ((telephonyManager != null) && (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            hasTelephony = false;
        }
        return hasTelephony;
    }

    /**
     * Read-only storage reports a different state than MEDIA_MOUNTED and fails this test, so
     * setAsSound then refuses.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Takes a RingtoneManager type, not a menu group number, and throws IllegalArgumentException
     * for anything but the three types. Callers must therefore map group 1, 2 or 3 first. The
     * returned name fills the unable-to-set messages in setAsSound.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
            } break;

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
            } break;

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
            } break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(resId);
    }

    /**
     * Step after write-settings access is confirmed; type is the menu group 1, 2 or 3. Without
     * WRITE_EXTERNAL_STORAGE it either explains the request in a dialog or asks directly, with the
     * group number as request code so onRequestPermissionsResult can tell the cases apart. With
     * the permission granted, it maps the group to a RingtoneManager type and calls setAsSound at
     * once.
     */
    private void requestRingtonePermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        String name = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, name) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, name)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored group number as request code; it equals
                                        // type here because the fields were set just before the
                                        // dialog was shown.
                                        ActivityCompat.requestPermissions(Radio22273.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining leaves nothing pending, so a later
                                        // onActivityResult cannot resume this request.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // permission has been granted
            int ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
            // Mapping: 1 sets the ringtone, 2 the notification sound and 3 the alarm sound. Any
            // other value sets nothing but still clears the pending fields below.
            switch (type) {
                case 1:
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, ringtoneType);
                    break;

                case 2:
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, ringtoneType);
                    break;

                case 3:
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, ringtoneType);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the menu groups passed by requestRingtonePermission. The
        // track comes from permissionTrackIndex, because the callback carries no index. An empty
        // grantResults array counts as a denial.
        int type = RingtoneManager.TYPE_NOTIFICATION;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(permissionTrackIndex, type);
                }
            } break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(permissionTrackIndex, type);
                }
            } break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(permissionTrackIndex, type);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clears the pending request after every result, including codes handled by the
        // superclass.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Used when the app cannot write system settings. The group and index are stored first; after
     * confirmation the system screen for this package opens with request code 50, and
     * onActivityResult continues with requestRingtonePermission if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        permissionRequestCode = type;
        permissionTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is scoped to one app by a package: URI
                                // holding this app's package name.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app218347"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Registered for the ringtone service's RINGTONE_SET and ERROR actions; neither branch changes
     * any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the audio service's broadcasts only while the service's playlist is the same
     * playlist as this screen's. Broadcasts about any other list are dropped before the action is
     * checked.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws for a null or unknown string.
                String state = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the service's title, the pause button and a zero position
                    // for the new track.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped clears the progress and blanks the title, except that a title
                    // already showing the no_track text is kept.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the time and, through updatePlaybackUi, schedules
                    // progressUpdater.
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

                // Every row is rebound after any state change, so the rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // Moves the seek bar (when it has been looked up) and the time text to the reported
            // position; without a seek bar only the text changes.
            if ("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }

            // A null or empty text becomes no_track. A non-empty text is replaced by an empty one
            // while the service is stopped and the current title is not no_track, so a stopped
            // player keeps the blank title set by the Stopped case.
            if ("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.NOW_PLAYING_TEXT");
                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }

            // This condition holds exactly when the action is ERROR, so TRACK_CHANGED has no
            // effect here. A non-null error message replaces the title.
            if (!"com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev137436.app218347.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * With -1, the toolbar theme's primary color is used when the theme defines one; otherwise the
     * previous toolbarColor is kept. Any other value is taken as the color itself. toolbarTint
     * starts as the same color and becomes the theme's secondary color when a theme exists.
     */
    private void applyThemeColor(int color) {
        // Check to see if we have a specific theme color
        if (color == -1) {
            // No specific theme color, is there a standard toolbar theme?
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Toolbar theme overrides toolbar color.
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio22273.this, toolbarTheme));
            }
        } else {
            toolbarColor = color;
        }

        toolbarTint = toolbarColor;
        int themeId = ThemeUtils.resolveAttribute(Radio22273.this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio22273.this, themeId), toolbarColor);
        }

        // SRC_IN keeps each icon's alpha and replaces its color, so play, pause and stop take on
        // toolbarColor; the title and time texts get the same color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's list and the service's list, which may be different
     * objects, then persists it as PLAYLIST_MODE. It shows a toast only when text is given; the
     * options menu passes null, so only the shuffle button shows one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist serviceCurrent;
        if (audioService != null) {
            serviceCurrent = audioService.getPlaylist();
        } else
            serviceCurrent = null;

        if (serviceCurrent != null) {
            serviceCurrent.shuffleMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", (mode.name()));
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * The Toast is created once with empty text and then only given new text, so a later call
     * replaces the message of one still on screen. Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if ((toastText != null) && (toastText.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Private preferences file that holds the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev137436.app218347.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Unlike setShuffleMode, this updates the service through its setRepeatMode method rather than
     * by editing its playlist; the value is persisted as REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", (mode.name()));
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    }

    /**
     * False without a cache service or a file name; otherwise checks that a file exists at the
     * path the cache service reports. It touches the disk and is called from CacheSyncTask's
     * background method.
     */
    private boolean isCacheFilePresent(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Reconciles the cache service's record for each playlist item with the files on storage and
     * with what the service is playing, then redraws the list if any record changed. The activity
     * field must be set before execute, and doInBackground reads the activity's playlist and
     * services directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio22273 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if ((playlist == null) || (activity.audioCacheService == null)) {
                return changed;
            }

            // Both conditions are sampled once per run: cacheExternal gates every file check, and
            // autoStart gates starting queued downloads.
            boolean cacheExternal = ConnectivityUtils.isStorageReady();

            boolean autoStart = ConnectivityUtils.isConnected();

            if (activity.audioService != null) {
                // When the service plays another list, serviceItem is an empty item, so linked is
                // computed against it rather than against null.
                boolean playingActiveList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem serviceItem = playingActiveList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;
                    boolean linked = item.isSameItem(serviceItem);

                    // Only URIs the cache service knows are checked. A persisted record whose file
                    // is gone, or whose storage is not ready, is unpinned. An unpersisted record
                    // marked DOWNLOADED is pinned when its file exists and reset to NONE when it
                    // does not.
                    if (activity.audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        boolean persisted = cacheItem.cached;
                        if (persisted) {
                            // Persisted cache item. Is it good?
                            boolean cacheok = cacheExternal && activity.isCacheFilePresent(cacheItem.fileName);
                            if (!cacheok) {
                                activity.audioCacheService.setPinned(uri, false);
                                changed = true;
                            }
                        } else {
                            // Is this just an ongoing download?
                            if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheok = cacheExternal && activity.isCacheFilePresent(cacheItem.fileName);
                                if (cacheok) {
                                    activity.audioCacheService.setPinned(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }

                        // QUEUED items start downloading only while connected, and only for
                        // remote, non-live items. A record still marked PLAYING or STREAMING for
                        // an item the service is not playing from this list becomes STOPPED.
                        CacheItem.CacheState cacheState = cacheItem.state;
                        if (autoStart && (cacheState == CacheItem.CacheState.QUEUED)) {
                            // Local assets and live streams cannot be downloaded.
                            if (item.isRemote() && !item.type.isLiveStream()) {
                                activity.audioCacheService.download(item.uri);
                            }
                        } else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && (!playingActiveList || !linked)) {
                            // Not playing anymore.
                            activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // The item the service is playing from this list gets STREAMING, PLAYING or
                    // PAUSED to match the service. Any other service state skips the item without
                    // marking a change.
                    if (playingActiveList && linked) {
                        // Sync the playback state with our cache record.
                        CacheItem.CacheState cacheState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                cacheState = CacheItem.CacheState.STREAMING;
                            } else {
                                cacheState = CacheItem.CacheState.PLAYING;
                            }
                        } else if (activity.audioService.isPaused()) {
                            cacheState = CacheItem.CacheState.PAUSED;
                        } else {
                            continue;
                        }

                        activity.audioCacheService.setState(uri, cacheState);
                        changed = true;
                    }
                }
            } else {
                // No audio service, handle file assets.
                int count = activity.playlist.size();
                // Without a service only the file checks run. A persisted record with a good file,
                // and an unpersisted record not marked DOWNLOADED, are skipped; every other cached
                // record is fixed and counted as a change.
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        break;
                    }

                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) {
                        continue;
                    }

                    String uri = item.uri;

                    if (activity.audioCacheService.isCached(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                        boolean persisted = cacheItem.cached;
                        if (persisted) {
                            // Persisted cache item. Is it still good?
                            boolean cacheok = cacheExternal && activity.isCacheFilePresent(cacheItem.fileName);
                            if (!cacheok) {
                                activity.audioCacheService.setPinned(uri, false);
                            } else {
                                continue;
                            }
                        } else {
                            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            }

                            boolean cacheok = cacheExternal && activity.isCacheFilePresent(cacheItem.fileName);
                            if (cacheok) {
                                activity.audioCacheService.setPinned(uri, true);
                            } else {
                                activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        changed = true;
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground returns a boolean on every path, so the cast always gets a boxed
            // Boolean. The list is redrawn only when a record changed and the task was not
            // cancelled.
            boolean changed = (Boolean)result;
            if (isCancelled() || !changed) {
            } else if (activity.recyclerView != null) {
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

    private CacheSyncTask cacheSyncTask;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Caches the text even when the view cannot be found, so it can still be saved and restored.
     */
    private void setTrackTitle(String text) {
        // Cache the status.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    /**
     * Does nothing until the time view has been looked up. Otherwise it stops the helper and
     * forces the view visible, since stopping mid-blink could leave it hidden.
     */
    private void stopBlinking() {
        if ((blinkHandler != null) && (timeCurrentView != null)) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * type is a RingtoneManager type. The checks run in order: mounted external storage, a
     * playlist, a valid index, not a live stream, and telephony for ringtones; each failure shows
     * its own long toast. Only when all pass is SetRingtoneService started with the item, the
     * playlist folder and the type.
     */
    private void setAsSound(int track, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(track)) {
                item = playlist.getItem(track);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Selects trackIndex in this screen's list, hands the whole list to the service and starts the
     * play action for that index. The item is read through the adapter, which must hold the same
     * list. If the adapter cannot resolve the index, the method stops here after the current index
     * has already moved.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPodcast(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the title view makes updatePlaybackUi reload the title from the service,
            // since it does so only when the view reference is null.
            trackTitleView = null;
            // serviceBound can be false here after onServiceDisconnected; the play intent is then
            // also used to bind again. Otherwise the controls are refreshed at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * False without a service or a list; otherwise isSamePlaylist decides whether the service is
     * playing this screen's list.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Toggle the play/pause buttons, our track title, and our time counter.
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            // With a track loaded, the title is refreshed only if the title view was dropped, and
            // a position of -1 shows 0:00. While playing, progressUpdater is posted to run in 1000
            // ms and then reschedules itself.
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Begin the duration display updater.
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Builds share text for an item: the title, then album, artist and year in parentheses,
     * comma-separated with empty parts skipped, then the URI for remote items. Example: title
     * Song, album A, artist B and no year give Song (A, B). An item without a title uses its URI,
     * and a null item an empty name, before the listening_to string wraps the result.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemName = "";
        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String albumName = item.album;
                boolean validAlbum = (albumName != null) && (albumName.length() > 0);

                String artistName = item.artist;
                boolean validArtist = (artistName != null) && (artistName.length() > 0);

                String albumYear = item.year;
                boolean validYear = (albumYear != null) && (albumYear.length() > 0);

                if (validAlbum || validArtist || validYear) {
                    String titleDetail = itemTitle + " (";
                    if (validAlbum) {
                        titleDetail += albumName;
                        if (validArtist) {
                            titleDetail += ", " + artistName;
                        }
                        if (validYear) {
                            titleDetail += ", " + albumYear;
                        }
                    } else if (validArtist) {
                        titleDetail += artistName;
                        if (validYear) {
                            titleDetail += ", " + albumYear;
                        }
                    } else if (validYear) {
                        titleDetail += albumYear;
                    }

                    itemTitle = titleDetail + ")";
                }

                if (item.isRemote()) {
                    // This is a stream item.
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }

                    itemTitle += item.uri;
                }

                itemName = itemTitle;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    itemName = item.uri;
                }
            }
        }

        itemName = getString(R.string.listening_to, itemName);

        return itemName;
    }

    /**
     * The requested state counts only when the service is playing this screen's list. Then the
     * play button is hidden and the pause button shown, otherwise the reverse, so one of the two
     * is visible when both exist.
     */
    private void updatePlayPauseButtons(boolean pIsPlaying) {
        boolean isPlaying = pIsPlaying && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Show/hide pause button.
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands the list to the service and starts it at the current index, or at 0 without a
     * list; pause and stop just send the service's actions. Previous and next go through the
     * service only when it plays this list; otherwise they move the local current index and redraw
     * the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode eShuffle = getShuffleMode();
            if (eShuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Rotate through the modes.
            Playlist.RepeatMode eRepeat = getRepeatMode();
            switch (eRepeat) {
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
     * Precedence: this screen's list first, then the service's mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode modeOut = null;

        if (modeOut == null) {
            if (playlist != null) {
                modeOut = playlist.shuffleMode;
            } else if (audioService != null) {
                modeOut = audioService.getShuffleMode();
            } else {
                modeOut = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return modeOut;
    }

    /**
     * Unlike getShuffleMode, this does not consult the service; without a list the mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Starts a fresh expansion. An empty list carrying the name, modes and owner class is placed
     * in the manager's static slot, and the resource ids and file name go in the intent. The
     * receiver stops the spinner started here on PLAYLIST_EXPANDED or ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio22273_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio22273/radio_playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio22273_PlaylistManager.setPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID", R.array.Radio22273_track_files);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio22273_track_titles);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio22273_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio22273_track_types);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio22273_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Returns radio_event and has no side effects.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Polls the service once a second while it plays. It shows the position, or 0:00 when the
     * service reports -1, then reposts itself through the seek bar or the time view. It stops
     * rescheduling once the service stops playing or is gone. A -1 position is passed to the seek
     * bar, which clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // See if we have a service to query
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // If we have a seek bar, use it.
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Schedule yourself for another play.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                // Schedule yourself for another play.
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }

    };

    /**
     * Creates the adapter once, with this activity as click and context-menu listener, and
     * afterwards only swaps its list; then restores the saved scroll row. A pending autoplay is
     * consumed only when there are both a list and a service. It plays when the service is
     * stopped, or paused on another list, and is cleared even when it does not play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio22273));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if ((playlist == null) || (audioService == null)) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playingActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingActiveList)) {
                playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            boolean playingActiveList = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingActiveList)) {
                playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status triggers a new expansion
     * and a SAVED status a load accepting a copy up to 24 hours old; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus ePlaylistStatus = Radio22273_PlaylistManager.getStatus(this);
            if (ePlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (ePlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Asks the manager to load the saved list file no older than the given age; the receiver
     * expands the list instead when it gets PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long pAgeToleranceMS) {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.action.LOAD", null, this, Radio22273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio22273_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", pAgeToleranceMS);
        startService(intent);
    }

    /**
     * Reads the row saved by saveListState from this activity's own preferences; with nothing
     * saved it scrolls to row 0.
     */
    private void restoreListScroll() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and -1 comes back. It
     * also stores the list's playback state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return appChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * access was granted and a request is pending, the chain continues with the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                        requestRingtonePermission(permissionRequestCode, permissionTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The refresh item exists only when refreshNeeded is set, and a spinner requested before the
     * menu existed is shown now. Without refreshNeeded, refreshItem is nulled so later spinner
     * calls only set the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows the spinner as the refresh item's action view when the item exists. Otherwise it
     * records the request in refreshAnimating, which onCreateOptionsMenu acts on and
     * onSaveInstanceState preserves.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears the pending request, so a later menu build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    /**
     * Dialog ids are local: 2 is the track info dialog, 3 the progress dialog that starts a
     * lookup. For 2 this fills each section from the trackInfo fields; a section's heading, rule
     * and text are shown only when its value is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                // Nothing to fill unless the info is meant to be shown and the view from
                // onCreateDialog exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                String title;

                // Title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to the track_has_no_title string, so the title row
                    // is not hidden like the other sections.
                    title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(title);
                }

                // Artist
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);

                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Album
                headerView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);

                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Year
                headerView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);

                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Shoutcast
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);

                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                boolean showCast = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
                if (showCast) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Metadata description
                headerView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);

                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView scroll = scrollView;
                            // Scrolls once the view has been laid out, restoring the offset saved
                            // in onSaveInstanceState or reset to 0 by a new lookup.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (ruleView != null) {
                        ruleView.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;

            // Live streams are queried with StreamInfoTask, unless this URL already failed; then
            // the info is built at once from an empty result. Other items read their tags from an
            // asset file descriptor, or with RemoteTrackInfoTask when they are not assets. Without
            // a pending item, the progress dialog is removed with a failure toast.
            case 3:
                if (pendingInfoItem != null) {
                    // Track info isn't cancelled by rotation/state changes.
                    final AudioItem pendingItem = pendingInfoItem;
                    if (pendingItem.type.isLiveStream()) {
                        // Don't hit it twice.
                        if (isNewFailedUrl(pendingItem.uri)) {
                            pendingInfoItem = pendingItem;

                            StreamInfoTask.AudioLoadCallback listener = new StreamInfoTask.AudioLoadCallback() {
                                @Override
                                public void onLoaded(LoadResult lookupResult) {
                                    showTrackInfo(pendingItem, lookupResult);
                                }

                                @Override
                                public void onError(String itemUrl, int errorCode) {
                                    // Records the failed URL so the next request for this stream
                                    // skips the network query.
                                    lastFailedUrl = itemUrl;
                                }
                            };

                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, LoadResult.empty());
                        }
                    } else {
                        pendingInfoItem = pendingItem;

                        MetadataListener listener = new MetadataListener() {
                            @Override
                            public void onMetadata(MediaMetadata metadataInfo) {
                                // Runs on the main thread. The item's info is set as for a stream
                                // without status, then the tags that were read are added.
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                                setTrackInfo(pendingItem, null);
                                if (metadataInfo != null) {
                                    trackInfoArtist = metadataInfo.artist;
                                    trackInfoAlbum = metadataInfo.album;
                                    trackInfoYear = metadataInfo.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };

                        if (pendingItem.isAsset()) {
                            MetadataLoadTask task = new MetadataLoadTask(listener);
                            trackInfoTask = task;

                            try {
                                String onDevice = pendingItem.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder radio and uri a.mp3 give radio/a.mp3; a null or
                                // empty folder uses the uri alone. AssetManager.openFd throws
                                // IOException for assets stored compressed, which leads to the
                                // failure toast below.
                                String filePath = ((folder != null) && !"".equals(folder)) ? (folder + "/" + onDevice) : onDevice;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Radio22273.this, getString(R.string.getting_track_info_failed),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // Posted rather than run directly, so removeDialog does not run while dialog 3
                    // is still being prepared.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Radio22273.this, getString(R.string.getting_track_info_failed),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * False for a null URL; otherwise true unless the URL equals lastFailedUrl. Example: after a
     * failure on stream X, X gives false and any other URL gives true.
     */
    private boolean isNewFailedUrl(String pItemUrl) {
        boolean bOut = false;

        if (pItemUrl != null) {
            bOut = !pItemUrl.equals(lastFailedUrl);
        }

        return bOut;
    }

    private void setTrackInfo(AudioItem item, LoadResult result) {
        String shoutcast;
        // The result is compared by reference with LoadResult.empty(), so only that exact
        // instance counts as empty.
        if ((result != null) && (result != LoadResult.empty())) {
            // A real result puts the song title after a blank line below the item title. The
            // shoutcast section then lists online status, current and unique listeners, peak,
            // maximum and bitrate on separate lines. Otherwise the title is the item's own and the
            // section stays empty, so onPrepareDialog hides it.
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = (result.getSongTitle().length() > 0)
                    ? (item.title + newLine + newLine + result.getSongTitle()) : item.title;

            shoutcast = getString((result.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newLine
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newLine
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newLine
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;

        // Not used for stream lookups.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the lookup state at once, then posts the switch from progress dialog 3 to info dialog
     * 2 to the handler's thread, with the scroll offset reset to 0.
     */
    private void showTrackInfo(AudioItem pItem, LoadResult pLoadResult) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            final AudioItem item = pItem;
            final LoadResult result = pLoadResult;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 3 is an indeterminate progress dialog; cancelling it stops the running lookup with
     * interruption and forgets the pending item. Dialog 2 inflates the info view, keeps it in
     * trackInfoView, and clears showingTrackInfo when dismissed with OK or cancelled. Other ids go
     * to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialogOut = null;

        switch (id) {
            case 3:
                // Setup an indeterminate progress dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialogOut = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                // Cancellation of the progress dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // With no task running, cancelling just dismisses the dialog and
                        // pendingInfoItem is left as it was.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialogOut = builder.create();
                break;

            default:
                dialogOut = super.onCreateDialog(id);
                break;
        }

        return dialogOut;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup with interruption and drops the service reference; unbinding is
     * done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items act only when there is a list. The shuffle items change the mode but leave
     * handledOut false, so the superclass also sees them. Refresh saves the scroll row before
     * re-expanding, so restoreListScroll can return to it when the new list arrives.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handledOut = false;

        Intent intent = null;
        switch (menuItem.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handledOut = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handledOut = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handledOut = true;
                }
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                saveListState();

                // (Re)Expand the playlist by name.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handledOut = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handledOut = true;
                break;

            case R.id.share:
                // Share the info about the current track (or default information).
                String trackInfo = "";
                // Prefers what the service reports: its now-playing text (unless empty or
                // no_track), plus the stream URI for remote items. Without a service track, the
                // text is built from this list's current item. If the text is still empty, the app
                // name is shared.
                if ((audioService != null) && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem streamItem = audioService.getCurrentItem();
                    if ((streamItem != null) && streamItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo += " ";
                        }
                        trackInfo += streamItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    trackInfo = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackInfo.length() == 0) {
                    trackInfo = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);

                handledOut = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handledOut = true;
                break;

            default:
                break;
        }

        if (!handledOut) {
            handledOut = super.onOptionsItemSelected(menuItem);
        }

        return handledOut;
    }

    /**
     * Saves the scroll row on every pause, so restoreListScroll can return to it at the next list
     * refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the current scroll position.
        saveListState();

        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
     * while the info dialog shows; otherwise the key is left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and player type 3 unless a bind is active or pending, and
     * registers each receiver once. It then refreshes the controls, which acts only if a service
     * reference from an earlier connection remains.
     */
    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlaybackMode(this);

        if (!serviceBound && !bindRequested) {
            // Set up the audio service.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev137436.app218347.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Reverses onStart. It saves an expandable list unless the manager is already saving, cancels
     * cache syncing, unbinds when a bind is active or pending, and unregisters the receivers. It
     * also drops the title and seek bar views so they are looked up again; the audioService
     * reference is kept until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist.
        if (playlistExpandable && !Radio22273_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // All done with broadcast receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clean up text views etc.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * On connect it takes the service from the binder and refreshes the controls and blinking,
     * then reconciles lists. A non-empty service list that isSamePlaylist matches replaces this
     * screen's list and the adapter's; otherwise this list is pushed to the service. A pending
     * autoplay then runs, without the stopped-or-paused check that refreshPlaylistView applies.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the checks below handle a null result from its
            // serviceReference.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && isCurrentPlaylistPlaying()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // Update our player to use the service playlist if they match.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setPodcast(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // If the service has no playlist yet, sync it from our list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setPodcast(false);
                }

                if (autoPlayTrack >= 0) {
                    // Auto-play the track as instructed.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play the pending track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    /**
     * Selects audio_cache.dat as the current cache, then calls loadAndMerge with this screen's
     * Radio22273_cache.dat.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentCache("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio22273_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }

    };

    /**
     * Both buttons share one listener, which tells them apart by its which argument; a back press
     * or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The list to save travels through the manager's static slot, which is set before the SAVE
     * request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.action.SAVE", null, this, Radio22273_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio22273_playlist.json");
        Radio22273_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int pPosition) {
        if (pPosition < 0) {
            return;
        }

        playTrack(pPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the playlist index, and its group id is the action that
     * onContextItemSelected dispatches on: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. Track info needs a real item, and groups 1 to 3 also need their enabled flags.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            int position = index;

            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are only offered on devices with telephony.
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

    /**
     * Reads the playlist index from the item id and the action from the group id. Each group
     * listed below returns true even when its preconditions fail and nothing happens. Unknown
     * groups and an item id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = null;

        int menuItemIndex = menuItem.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {
            case 1:
                // Set audio as ringtone.
                if (ringtoneEnabled) {
                    // The chain runs write-settings access, then storage permission, then
                    // setAsSound; each step stores the group and index for the next.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;

            case 2:
                // Set audio as notification.
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;

            case 3:
                // Set audio as alarm.
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;

            case 4:
                // Share this media.
                if (shareEnabled) {
                    // stringId stays 0 only when a share intent is built, so the toast below is
                    // shown only with a real message.
                    int stringId = 0;

                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(menuItemIndex);
                        if (item != null) {
                            String trackAndAlbumInfo = buildNowPlayingText(item);
                            if (trackAndAlbumInfo.length() == 0) {
                                trackAndAlbumInfo = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, trackAndAlbumInfo);
                        } else {
                            stringId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        stringId = R.string.error_no_playlist;
                    }
                    intent = shareIntent;

                    if (intent != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 6:
                // Show the track info.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        pendingInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    // Local assets and live streams cannot be downloaded.
                    if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.
                        // PendingIntents with equal intents and equal codes would otherwise be
                        // treated as the same one, extras included.
                        int requestCode = RequestCodes.next();

                        // Builds the play request handed to the cache service as the autoplay
                        // intent. It carries the track index, player type, playlist id, manager
                        // prefix and optional title. It also carries a second PendingIntent that
                        // loads the saved list file, under its own request code.
                        intent = new Intent("com.mivorio.dev137436.app218347.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", menuItemIndex);
                        intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_ID",
                                    playlist.id);
                        }

                        intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio22273_PlaylistManager.getPrefix());

                        String title = item.title;
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev137436.app218347.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio22273_PlaylistManager.getLoadIntent(this, "Radio22273_playlist.json");
                        intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // Calls the bound cache service directly. Without one, it starts the
                            // service with a DOWNLOAD request carrying the URI, autoplay on and
                            // the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, playIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    // Local assets and live streams cannot be downloaded.
                    if ((item != null) && item.isRemote() && !item.type.isLiveStream()) {
                        // Same split between a bound and an unbound cache service as group 11, but
                        // without autoplay.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.download(item.uri);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs a bound cache service; without one this does nothing.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;

            case 14:
            // Both groups play the chosen track.
            case 15:
                playTrack(menuItemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // The pause or stop request is sent only when the chosen row is the current track
                // of the list the service is playing.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setPodcast(false);

                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.playerType = 3;
                    audioService.setPodcast(false);

                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean needsReload = false;
                    // For the track the service is playing from this list, playback stops first
                    // and the cache size is zeroed if a cache service is bound. For any other
                    // track, the size is zeroed only when a cache service is bound. The rows are
                    // redrawn whenever either branch ran.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        audioService.playerType = 3;
                        audioService.setPodcast(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null) {
                            // Clear current cache item.
                            audioCacheService.setSize(playlist.getUri(menuItemIndex), 0);
                        }

                        needsReload = true;
                    } else if (audioCacheService != null) {
                        // Clear unused cache item.
                        audioCacheService.setSize(playlist.getUri(menuItemIndex), 0);
                        needsReload = true;
                    }

                    if (needsReload) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(menuItemIndex);
                    if (item != null) {
                        // Deletes the cache entry directly when a cache service is bound,
                        // otherwise through a DELETE request to the cache service.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * backgroundColor is -1 when no swatch is available, and the controls background is then left
     * unchanged. The accent is passed on, and -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accent) {
        // The swatch is kept in toolbarSwatch and painted on the control bar when that view
        // exists.
        if (backgroundColor != -1) {
            toolbarSwatch = backgroundColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyThemeColor(accent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio22273_activity_title);
    }

}
