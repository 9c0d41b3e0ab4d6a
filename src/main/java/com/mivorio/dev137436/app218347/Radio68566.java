/*
 * Shows a list of radio tracks in a RecyclerView and controls their playback through a bound
 * AudioService, which receives the list and play, pause, stop, previous and next requests as
 * service intents. The list is either built directly from resource arrays or loaded, expanded and
 * saved by Radio68566_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver and a one-second progress runnable keep the title,
 * time label, seek bar and play/pause buttons in step with the service. Long-press menu entries
 * set ringtones after a settings and a storage permission step, share tracks, open track info
 * dialogs and drive an AudioCacheService.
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

/**
 * The activity is its own click listener for the control bar buttons and the adapter's item-click
 * and context-menu listener; onCreate registers it with the buttons, and refreshList passes it
 * three times to each new PlaylistAdapter so taps and long presses on rows come back to
 * onItemClick and onCreateItemContextMenu.
 */
public class Radio68566 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean DEBUG = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with the id of the app's name.
     */
    int appNameRes = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * pendingPermissionCode and pendingTrackIndex remember a long-press request (permission code 1
     * to 3 and the row) while the user visits the settings page or answers a permission dialog; -1
     * in either means nothing is pending. The paths that finish a request, whether it is granted,
     * refused or cancelled, reset both to -1 so a later grant cannot set a ringtone for an old
     * row.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;
    private PlaybackMode streamType = PlaybackMode.STREAM;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info the progress dialog 3 is fetching. The track info menu entry sets it,
     * onSaveInstanceState stores it as GettingTrackInfo, and it is cleared when a lookup finishes,
     * fails or is cancelled.
     */
    AudioItem gettingTrackInfo;
    /**
     * Running lookup, kept so that cancelling dialog 3 or onDestroy can cancel it; showTrackInfo
     * and clearTrackInfo drop it once the result is in.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while the track info dialog 2 is meant to be open. Its OK and cancel handlers clear it,
     * onPrepareDialog fills the views only while it is set, and onCreate uses it to choose the
     * maximum age passed to loadPlaylist.
     */
    boolean showingTrackInfo;
    private Toast toast = null;
    /**
     * Vertical scroll of the info dialog's text, saved in onSaveInstanceState and reapplied after
     * the description is set, so a recreated dialog returns to the same place; showTrackInfo
     * resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Both colors are replaced by applyToolbarTheme, from the toolbar theme or from the swatch
     * color passed to onToolbarSwatchReady, before they tint the controls.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarActiveColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * serviceBound turns true only in onServiceConnected; serviceStarted marks that bindService
     * was already called and the connection may still be pending. onStart binds only when both are
     * false and onStop unbinds when either is true, so the activity holds at most one binding per
     * start.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * refreshItem is the toolbar refresh entry, null while the menu is not built or refresh is
     * unavailable. refreshSpinning records that the spinner should run, so onCreateOptionsMenu can
     * start it once the item exists. refreshAvailable decides whether the entry stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshAvailable;
    /**
     * True when the track type and file arrays describe a list that must be expanded; such lists
     * go through the playlist manager (load, expand, save) instead of being built in onCreate, and
     * onStop and onRestart save or reload them.
     */
    private boolean playlistExpandable;
    /**
     * Read by refreshList and onServiceConnected to start track 0; cleared once a start has been
     * attempted with both a list and a service present.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Visibility the blink runnable applies next to the time label; each run applies it and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no Looper argument posts to the thread that created it, here the UI
     * thread, so lookup callbacks can post dialog updates through it.
     */
    private final Handler uiHandler = new Handler();
    private int lastRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * refreshList or onServiceConnected first has both a list and a service consumes it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); below that there is no runtime check for
     * writing system settings, so true is returned and the flow goes straight to the storage
     * permission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as available; only a device that reports PHONE_TYPE_NONE
     * returns false. The result hides the ringtone menu entry and makes setRingtone refuse type 1,
     * while notification and alarm sounds do not depend on it.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return true;
        }
        if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Stores the pending request, then asks the user to confirm before opening the system
     * write-settings page with request code 50, where onActivityResult picks the request up again.
     * showConfirmDialog attaches this one click listener to both buttons, so the switch tells OK
     * from Cancel; Cancel, any other id and a dismissal all drop the pending request.
     */
    private void requestSettingsPermission(final int type, final int trackIndex) {
        pendingPermissionCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        // Any other id than the positive button, and a cancel, drop the pending
                        // request.
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: URI selects this app's own entry on the
                                // write-settings page, so the user lands directly on its toggle.
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app218347"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this list to the service first so the TRACK_INDEX in the intent
                    // refers to it; with no list the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                return;
            } else if (id == R.id.prev) {
                // While the service plays another list or none, previous and next only step this
                // list's index so the highlighted row moves without starting playback; with no
                // list at all a toast reports the error.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle flips between SEQUENTIAL and SHUFFLE, starting from this list's mode,
                // else the service's, else SEQUENTIAL, and shows a toast naming the new state.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
            } else if (id != R.id.indicator_repeat) {
                return;
            } else {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no list the cycle
                // starts from OFF, so the first press selects ONE_TRACK; setRepeatMode still
                // applies it to the service and stores it.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        } else {
            return;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio68566_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static String getAnalyticsEventName() {
        // "Radio" lowercased plus the suffix gives radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The manager service reads the list from its static setCurrentPlaylist slot, not from the
     * intent, so the slot is filled before startService; the intent asks it to save under
     * Radio68566_playlist.json, and PLAYLIST_SAVED or ERROR comes back as a broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.action.SAVE", null, this, Radio68566_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68566_playlist.json");
        Radio68566_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load Radio68566_playlist.json with the given maximum age in
     * milliseconds. The outcome reaches PlaylistManagerReceiver: PLAYLIST_LOADED installs the list
     * and PLAYLIST_NOT_LOADED starts an expansion from the resource arrays.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.action.LOAD", null, this, Radio68566_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68566_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the manager's slot with a list built from this activity's name, its current shuffle
     * mode, repeat OFF and its class as owner, without adding tracks, then passes the four
     * resource array ids so the manager can fill that list and save it afterwards. The refresh
     * spinner starts at once and is hidden again by the PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68566_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio68566/radio_playlist_4";
        playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();
        Radio68566_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68566_track_files);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68566_track_titles);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68566_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68566_track_types);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68566_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the list into the existing one,
     * then restores the saved scroll. With both a list and a service present, a requested
     * auto-play starts only if the service is stopped, or paused on a different list, so playback
     * already under way is not restarted. Example: AutoPlayTrack 2 while the service is paused on
     * this same list leaves it paused, yet autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68566));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }
            // autoPlayPending is cleared whenever list and service both exist, whether or not a
            // track was started.
            autoPlayPending = false;
        }
    }

    /**
     * The label is looked up on first use because it lives in the control bar inflated from a
     * ViewStub; a missing label is ignored.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the title even when the view is missing, so onSaveInstanceState can
        // store it and the stopped-state checks in AudioServiceReceiver can compare against it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Marks index as current, then plays only if the adapter has an item at that row and the
     * service is connected. Clearing trackTitleView makes updatePlaybackUi look the view up again
     * and write the service's now-playing text into it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // recyclerView is assigned in onCreate before any row can be tapped, so it is not
        // null-checked here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setPodcast(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // When not yet bound, the service is bound instead of refreshing the UI, and
            // onServiceConnected does the refresh. serviceStarted stops onStart from binding a
            // second time.
            if (!this.serviceBound) {
                this.serviceStarted = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Maps ringtone types to labels: 1 ringtone, 2 notification sound, 4 alarm sound. 3 and any
     * other value throw IllegalArgumentException, which is why permission code 3 (alarm) is
     * translated to type 4 before it reaches setRingtone.
     */
    private String getRingtoneTypeName(int type) {
        int resourceId;
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 3:
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            case 4:
                resourceId = R.string.alarm_sound;
                break;
        }
        return getString(resourceId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks in order: external storage mounted, a list present, a valid row with an item, not a
     * live stream, and, for type 1, a device with telephony. The first failure shows a toast
     * naming the problem; passing all of them hands the item, the list's folder and the type to
     * SetRingtoneService, which reports back through the RINGTONE_SET or ERROR broadcast.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (!item.type.isLiveStream()) {
                // Only phone ringtones (type 1) need telephony; notification and alarm sounds
                // proceed on any device.
                if (isPhoneAvailable() || type != 1) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Second step after the settings check. It records the request, and if WRITE_EXTERNAL_STORAGE
     * is missing it shows a rationale dialog or asks directly, using the permission code as
     * request code so onRequestPermissionsResult can tell the three kinds apart. If already
     * granted it sets the sound now, translating codes 1, 2, 3 to types 1, 2, 4, and clears the
     * pending request.
     */
    private void ensureStoragePermission(final int permissionCode, final int trackIndex) {
        this.pendingPermissionCode = permissionCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, which this method set
                                // to permissionCode just before showing the dialog.
                                ActivityCompat.requestPermissions(Radio68566.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                return;
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            return;
        }
        switch (permissionCode) {
            case 1:
                setRingtone(trackIndex, 1);
                break;
            case 2:
                setRingtone(trackIndex, 2);
                break;
            case 3:
                setRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingPermissionCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The same listener is attached to OK and Cancel, so callers switch on the button id; Back or
     * a tap outside the dialog goes to cancelListener instead of the click listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel, positiveClickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public final void onItemClick(final int index) {
        if (index >= 0) {
            playTrack(index);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (isPhoneAvailable()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Without write-settings permission the request detours through the
                        // settings page, and onActivityResult resumes it with the same code and
                        // row.
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                            break;
                        } else {
                            requestSettingsPermission(1, trackIndex);
                            break;
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                            break;
                        } else {
                            requestSettingsPermission(2, trackIndex);
                            break;
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                            break;
                        } else {
                            requestSettingsPermission(3, trackIndex);
                            break;
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                // Shares the row's title, tags and, for remote items, its URI as
                                // plain text through ACTION_SEND.
                                String text = buildNowPlayingText(audioItem);
                                String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : text;
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 5:
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            gettingTrackInfo = audioItem;
                            // showDialog(3) shows the progress dialog, and onPrepareDialog for id
                            // 3 starts the lookup for gettingTrackInfo.
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download and play: two PendingIntents are built with fresh request
                            // codes from RequestCodes.next, so neither replaces the other or an
                            // earlier one with the same intent. The play intent names the row,
                            // list id, manager prefix, player type and title, and carries a second
                            // PendingIntent for loading the saved list file. It goes to the cache
                            // service, directly when bound or through a DOWNLOAD intent with
                            // AUTOPLAY set.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev137436.app218347.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_MANAGER_PREFIX", Radio68566_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev137436.app218347.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio68566_PlaylistManager.createLoadIntent(this, "Radio68566_playlist.json");
                            playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (service != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, service);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT", service);
                                    startService(downloadIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Group 12 downloads without autoplay, through the bound cache service
                            // when available, else by starting it with a DOWNLOAD intent; live
                            // streams and non-downloadable items are skipped.
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.download(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it this entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both play the row.
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the row is the current track of the list the
                    // service is playing; other rows are left alone.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setPodcast(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setPodcast(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Remove: for the track the service is playing, playback stops first and the
                    // cached size is set to 0 when the cache service is bound; for other rows only
                    // the size is reset, which needs the cache service. Rows are redrawn when
                    // either branch ran, and the current-track branch counts even without a cache
                    // service because playback stopped.
                    if (audioService != null && playlist != null) {
                        boolean removed = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.playerType = 3;
                            audioService.setPodcast(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            }
                            removed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setSize(playlist.getUri(trackIndex), 0);
                            removed = true;
                        }
                        if (removed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // Without a bound cache service the deletion is sent as a DELETE
                            // intent that starts the service; otherwise it is called directly.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio68566_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding is needed even before onServiceConnected has run, because bindService was
        // already called when serviceStarted was set.
        if (this.serviceBound || this.serviceStarted) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    /**
     * If the menu item exists, the progress layout replaces its icon now; otherwise
     * refreshSpinning is set so onCreateOptionsMenu starts the spinner once the item exists. After
     * a spinner is actually shown refreshSpinning is false, so it records only a spinner still
     * waiting for its item.
     */
    private void showRefreshAction() {
        boolean startWhenReady = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startWhenReady = false;
        }
        this.refreshSpinning = startWhenReady;
    }

    /**
     * Removing the action view brings back the item's normal icon; refreshSpinning is cleared in
     * both cases so a later menu build does not restart it.
     */
    private void hideRefreshAction() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, null);
        }
        this.refreshSpinning = false;
    }

    /**
     * Pause is shown, and play hidden, only while playing this activity's own list.
     */
    private void updateControls(boolean playing) {
        boolean showPause;
        if (playing && isPlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }
        // Looked up on demand because the control bar is inflated from a ViewStub in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible and the layout manager
     * returns -1, plus the list's playback state name and current index, in this activity's
     * private preferences. commit writes synchronously, so the values are stored before onPause
     * returns or an expansion replaces the list.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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

    /**
     * Scrolls to the row stored by savePlaylistState, or to the top when nothing was stored; only
     * listIndex is read back here.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingFromConfigChange;
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio68566_activity_title);
        // The control bar comes from a ViewStub, so the play, pause and stop buttons can only be
        // found after it inflates. View.NO_ID keeps the id declared by the inflated layout's
        // root.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the RecyclerView itself, so it can skip remeasuring its own
        // bounds when the adapter changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getAppNameId(this);
        }
        if (savedInstanceState != null) {
            // showingFromConfigChange is true when a track info dialog was showing or a lookup was
            // running; in that case the load request below passes a maximum age of 0 instead of
            // one day.
            showingFromConfigChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingFromConfigChange;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                showingFromConfigChange = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingFromConfigChange = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // If the manager is still loading or expanding for an earlier instance, no new request is
        // sent and the result is expected through PlaylistManagerReceiver. On a fresh start the
        // expandable flags are computed here; after recreation they come from the bundle. The
        // spinner is shown only for an expansion, not for a load.
        if (Radio68566_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.refreshAvailable = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68566_track_types, R.array.Radio68566_track_files);
            }
            if (Radio68566_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio68566_track_types, R.array.Radio68566_track_files);
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                // One day, 24 × 60 × 60 × 1000 = 86,400,000 ms, is the maximum age normally
                // passed; 0 is passed when the track info dialog or its lookup was active before
                // recreation.
                loadPlaylist(!this.showingTrackInfo && !showingFromConfigChange ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built in place from the four resource arrays
                // with repeat OFF and the current shuffle mode, and shown at once.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio68566/radio_playlist_4";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.addTracks(this, R.array.Radio68566_track_files, R.array.Radio68566_track_titles, R.array.Radio68566_track_descriptions, R.array.Radio68566_track_types);
                tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                this.playlist = tracksBuilder.build();
                refreshList();
            }
        }
        // The volume keys control media volume here.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }
        // -1 tells applyToolbarTheme to take the icon color from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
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
        if (this.refreshAvailable) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshSpinning) {
                showRefreshAction();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This screen only reports that there is no current track to go to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshList can restore it when PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.share:
                // Prefers the service's now-playing text, unless it is empty or the no_track
                // placeholder, and appends the URI of a remote current item. Without a track in
                // the service it describes this list's current item. Example: now-playing text
                // Song and a remote item give the listening_to text for Song, a space and the
                // item's URI.
                String message = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    AudioItem currentTrack = this.audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                // If nothing describes a track, the text falls back to listening_to with the app
                // name.
                String shareText = message.length() != 0 ? message : getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.appNameRes)});
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                // The stop entry counts as handled even when no service is connected.
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        savePlaylistState();
        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio68566_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A non-null GettingTrackInfo after recreation marks that a lookup was running, which
        // onCreate treats like an open dialog.
        if (this.gettingTrackInfo != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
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
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshSpinning);
        outState.putBoolean("NeedRefreshAction", this.refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlaybackMode(this);
        // BIND_AUTO_CREATE creates the service if it is not running, so onServiceConnected follows
        // even when nothing was playing.
        if (!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;
            Intent intent = new Intent("com.mivorio.dev137436.app218347.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app218347.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio68566.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio68566.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 cancels the lookup and removes the dialog so the next
                // showDialog(3) builds a fresh one; when no task is stored the dialog is only
                // dismissed and kept.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio68566.this.trackInfoTask != null) {
                            Radio68566.this.trackInfoTask.cancel(true);
                            Radio68566.this.trackInfoTask = null;
                            Radio68566.this.gettingTrackInfo = null;
                            Radio68566.this.removeDialog(3);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        String title;
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    if (this.trackTitle == null || this.trackTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = this.trackTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, rule and text) is hidden with GONE when its value is
                // null or empty, and shown with VISIBLE otherwise.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post so it runs after the dialog has
                        // laid out the new description text.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Radio68566.this.trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            // The lookup works on a local copy of gettingTrackInfo so the field can be cleared
            // elsewhere while this method runs.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried only when its URI differs from lastFailedUrl.
                    // Otherwise an empty result is shown at once.
                    if (isNewFailedUrl(item.uri)) {
                        this.gettingTrackInfo = item;
                        StreamInfoTask.Listener listener = new TrackLookupListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, LoadResult.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                MetadataListener listener = new MetadataCallback(this, item);
                // Packaged assets are read through a file descriptor by MetadataLoadTask; all
                // other items are looked up by RemoteTrackInfoTask from their URI.
                if (item.isAsset()) {
                    MetadataLoadTask metadataLoadTask = new MetadataLoadTask(listener);
                    this.trackInfoTask = metadataLoadTask;
                    try {
                        // Assets are opened under the list's folder when one is set: folder F and
                        // uri a.mp3 open F/a.mp3, while a null or empty folder opens the uri as it
                        // stands.
                        String trackName = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (!(folder == null || "".equals(folder))) {
                            trackName = folder + "/" + item.uri;
                        }
                        // openFd throws for assets stored compressed. The catch then shows the dialog
                        // with the item's title and description only.
                        metadataLoadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new ShowTrackInfoRunnable(this, item));
                        }
                    }
                } else {
                    RemoteTrackInfoTask remoteTrackInfoTask = new RemoteTrackInfoTask(listener);
                    this.trackInfoTask = remoteTrackInfoTask;
                    remoteTrackInfoTask.execute(new String[]{item.uri});
                }
            } else if (this.uiHandler != null) {
                this.uiHandler.post(new TrackInfoFailureRunnable(this));
            }
        }
    }

    /**
     * Drops the running lookup and its item without touching any dialog.
     */
    void clearTrackInfo() {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
    }

    /**
     * Resets the info dialog's saved scroll to the top.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup at once, then on the UI thread closes progress dialog 3 and fills the
     * fields dialog 2 shows. A null or empty result shows the item's title and description only;
     * otherwise the song title follows the item title after a blank line and the stream status,
     * listener counts and bitrate fill the shoutcast section. Artist, album and year are set
     * empty, so their sections are hidden.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutcastInfo;
                    Radio68566.this.removeDialog(3);
                    if (result == null || result == LoadResult.empty()) {
                        shoutcastInfo = "";
                        Radio68566.this.trackTitle = item.title;
                    } else {
                        String nl = System.getProperty("line.separator");
                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            Radio68566.this.trackTitle = item.title + nl + nl + result.getSongTitle();
                        } else {
                            Radio68566.this.trackTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate are inserted into their format strings as
                        // integers, one per line.
                        shoutcastInfo = (result.status != 0 ? Radio68566.this.getString(R.string.metadata_status_online) : Radio68566.this.getString(R.string.metadata_status_offline)) + nl + Radio68566.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)}) + nl + Radio68566.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(result.peakListeners)}) + nl + Radio68566.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(result.maxListeners)}) + nl + Radio68566.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(result.bitrate)});
                    }
                    Radio68566.this.trackShoutcast = shoutcastInfo;
                    Radio68566.this.trackArtist = "";
                    Radio68566.this.trackAlbum = "";
                    Radio68566.this.trackYear = "";
                    Radio68566.this.trackDescription = item.description;
                    Radio68566.this.trackInfoScrollY = 0;
                    Radio68566.this.showingTrackInfo = true;
                    Radio68566.this.showDialog(2);
                    Radio68566.this.isNewFailedUrl(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text: the title, then whichever of artist, album and year are non-empty in
     * parentheses, then for remote items a space and the URI, all wrapped in listening_to. An item
     * without a title uses only its URI, and a null item an empty string. Example: title T, artist
     * A, no album, year 1999 gives T (A, 1999); with no tags the parentheses are left out.
     */
    private String buildNowPlayingText(AudioItem item) {
        String itemText;
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String fallback = item.uri;
                itemText = (fallback == null || fallback.length() <= 0) ? "" : item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean includeYear = year != null && year.length() > 0;
                itemText = title;
                if (hasArtist || hasAlbum || includeYear) {
                    String tagsText = itemText + " (";
                    if (hasArtist) {
                        tagsText = tagsText + artist;
                        if (hasAlbum) {
                            tagsText = tagsText + ", " + album;
                        }
                        if (includeYear) {
                            tagsText = tagsText + ", " + year;
                        }
                    } else if (hasAlbum) {
                        tagsText = tagsText + album;
                        if (includeYear) {
                            tagsText = tagsText + ", " + year;
                        }
                    } else if (includeYear) {
                        tagsText = tagsText + year;
                    }
                    itemText = tagsText + ")";
                }
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText = itemText + " ";
                    }
                    itemText = itemText + item.uri;
                }
            }
        } else {
            itemText = "";
        }
        String trackTitle = getString(R.string.listening_to, new Object[]{itemText});
        return trackTitle;
    }

    /**
     * -1 means read the primary color of the toolbar theme, keeping the previous color when the
     * theme attribute resolves to 0; any other value is used as given. The active color is the
     * theme's secondary color derived from the icon color, and the icon color tints the play,
     * pause and stop icons and colors the title and time text.
     */
    private void applyToolbarTheme(int iconColor) {
        if (iconColor == -1) {
            int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, theme));
                this.toolbarIconColor = iconColor;
            }
        } else {
            this.toolbarIconColor = iconColor;
        }
        this.toolbarActiveColor = this.toolbarIconColor;
        int theme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.toolbarActiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, theme), this.toolbarIconColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.toolbarIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.toolbarIconColor);
        }
        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingTrackInfo = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    /**
     * One Toast is reused, so quick mode changes replace the shown message instead of queuing
     * several toasts; null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * True when the service's list is the same list as this activity's by Playlist.isSamePlaylist,
     * whatever the play state; most UI updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Unlike getPreferences, used for scroll state, this named file holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev137436.app218347.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: this list's mode, then the service's shuffle mode, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode m = null;
        if (m == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return m;
    }

    /**
     * Applies the mode to this list and to the service's list, so a change also reaches a
     * different list that is playing, stores its name and shows the message when it is non-empty.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, this list through its field; the name
     * is stored and the message shown when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Does nothing unless the service plays this list. The title is set only when trackTitleView
     * was cleared, which playTrack and onStop do, so broadcasts stay the usual source of titles. A
     * position of -1 means none and shows 0:00, and while playing the progress runnable is
     * scheduled one second later on the time label.
     */
    void updatePlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int time = this.audioService.getPosition();
                setTimeText(time != -1 ? TimeFormatter.format(time) : "0:00");
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(this.audioService.isPlaying());
        }
    }

    /**
     * False for null, and for the URI last stored in lastFailedUrl.
     */
    private boolean isNewFailedUrl(String uri) {
        return uri != null && !uri.equals(this.lastFailedUrl);
    }

    /**
     * Resolves the name through the cache service's path and checks the file; false when the
     * service is not bound or the name is null or empty.
     */
    private boolean isCachedFilePresent(String path) {
        return this.audioCacheService != null && path != null && path.length() > 0 && new File(this.audioCacheService.getCachePath(path)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track when it plays the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service already holds the very list shown here, no index is remapped.
                // For another copy of the same list, the index is taken from the service list if
                // its item still matches the service's current item, else found in the new list by
                // item and then by URI; an unfound item leaves the new list's index alone. A
                // service playing an unrelated list is left untouched.
                if (!servicePlaylist.isIdenticalTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so its rows show it.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Stops the blink and forces the time label visible, since the blink may have stopped while
     * the label was hidden.
     */
    private void stopBlinking() {
        if (this.blinkTask != null && this.timeCurrentView != null) {
            this.blinkTask.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (this.blinkTask != null) {
            this.blinkTask.start();
        }
    }

    /**
     * Looked up on demand because onStop clears the seek bar reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Background pass that reconciles each list item's cache record with the files on storage and
     * with the player. Entries marked cached whose file is gone are unpinned, DOWNLOADED entries
     * are pinned or reset to NONE depending on the file, queued items are downloaded while
     * connected, and stale PLAYING or STREAMING marks become STOPPED. It returns whether anything
     * changed so onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads this without a null check, so it has to be set before execute.
         */
        Radio68566 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            AudioItem currentCacheItem;
            boolean hasFileCached;
            // Without a list or a bound cache service there is nothing to reconcile, and false
            // means no redraw.
            if (this.activity.playlist == null || this.activity.audioCacheService == null) {
                if (this.activity.playlist != null) {
                    AudioCacheService unused = this.activity.audioCacheService;
                }
                return false;
            }
            boolean changed = false;
            boolean storageReady = ConnectivityUtils.isStorageReady();
            boolean connected = ConnectivityUtils.isConnected();
            if (this.activity.audioService != null) {
                boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                if (samePlaylist) {
                    currentCacheItem = this.activity.audioService.getCurrentItem();
                } else {
                    // With another list playing, AudioItem.empty() takes the current item's place,
                    // and the samePlaylist checks below skip every current-track branch.
                    currentCacheItem = AudioItem.empty();
                }
                int n = this.activity.playlist.size();
                for (int index = 0; index < n && !isCancelled(); index++) {
                    AudioItem item = this.activity.playlist.getItem(index);
                    if (item != null) {
                        String trackFile = item.uri;
                        boolean trackIsCurrent = item.isSameItem(currentCacheItem);
                        if (this.activity.audioCacheService.isCached(trackFile)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackFile);
                            if (cacheItem.cached) {
                                // Unavailable storage counts as a missing file.
                                if (storageReady) {
                                    hasFileCached = this.activity.isCachedFilePresent(cacheItem.fileName);
                                } else {
                                    hasFileCached = false;
                                }
                                if (!hasFileCached) {
                                    this.activity.audioCacheService.setPinned(trackFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReady) {
                                    hasFileCached = this.activity.isCachedFilePresent(cacheItem.fileName);
                                } else {
                                    hasFileCached = false;
                                }
                                if (hasFileCached) {
                                    this.activity.audioCacheService.setPinned(trackFile, true);
                                } else {
                                    this.activity.audioCacheService.setState(trackFile, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items are downloaded only while connected, and only when they
                            // are downloadable and not live streams.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    this.activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !trackIsCurrent)) {
                                this.activity.audioCacheService.setState(trackFile, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING, PLAYING or PAUSED from the
                        // live player state; a stopped player leaves whatever was set above.
                        if (samePlaylist && trackIsCurrent) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.audioCacheService.setState(trackFile, CacheItem.CacheState.STREAMING);
                                } else {
                                    this.activity.audioCacheService.setState(trackFile, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.audioCacheService.setState(trackFile, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run; play states are left as they
                // are.
                int n = this.activity.playlist.size();
                for (int index = 0; index < n && !isCancelled(); index++) {
                    AudioItem item = this.activity.playlist.getItem(index);
                    if (item != null) {
                        String trackFile = item.uri;
                        if (this.activity.audioCacheService.isCached(trackFile)) {
                            CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackFile);
                            if (cacheItem.cached) {
                                if (!storageReady || !this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setPinned(trackFile, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!storageReady || !this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                    this.activity.audioCacheService.setState(trackFile, CacheItem.CacheState.NONE);
                                } else {
                                    this.activity.audioCacheService.setPinned(trackFile, true);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needsUpdate = (Boolean) o;
            if (!isCancelled() && needsUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED install the manager's list while keeping
     * the current repeat and shuffle modes, sync it with the service and redraw; NOT_LOADED starts
     * an expansion, and ERROR_EXPANDING stops the refresh spinner. The service is given the new
     * list when it had none or held the old one.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old list, before it is replaced below.
                boolean wasPlaying = Radio68566.this.audioService != null && (Radio68566.this.audioService.getPlaylist() == null || Radio68566.this.audioService.getPlaylist().isSamePlaylist(Radio68566.this.playlist));
                Playlist.RepeatMode repeat = Radio68566.this.playlist != null ? Radio68566.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio68566.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio68566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio68566.this.playlist = loadedPlaylist;
                    // A loaded list keeps the current repeat and shuffle modes. It is saved again
                    // after being handed to the service.
                    Radio68566.this.playlist.repeatMode = repeat;
                    Radio68566.this.playlist.shuffleMode = shuffleMode;
                    Radio68566.this.syncWithServicePlaylist(Radio68566.this.playlist);
                    Radio68566.this.refreshList();
                    Radio68566.this.savePlaylist();
                    if (wasPlaying) {
                        Radio68566.this.audioService.setPlaylist(Radio68566.this.playlist);
                        Radio68566.this.audioService.playerType = 3;
                    }
                    Radio68566.this.updatePlaybackUi();
                    // A paused service on this list makes the time label blink, as after
                    // connecting.
                    if (Radio68566.this.audioService != null && Radio68566.this.isPlayingPlaylist() && Radio68566.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio68566.this.startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio68566.this.startPlaylistExpand();
            } else if ("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = Radio68566.this.audioService != null && (Radio68566.this.audioService.getPlaylist() == null || Radio68566.this.audioService.getPlaylist().isSamePlaylist(Radio68566.this.playlist));
                Playlist.RepeatMode repeat = Radio68566.this.playlist != null ? Radio68566.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio68566.this.getPlaylistMode();
                Playlist loadedPlaylist = Radio68566_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio68566.this.playlist = loadedPlaylist;
                    Radio68566.this.playlist.repeatMode = repeat;
                    Radio68566.this.playlist.shuffleMode = shuffleMode;
                    Radio68566.this.syncWithServicePlaylist(Radio68566.this.playlist);
                    Radio68566.this.refreshList();
                    if (wasPlaying) {
                        Radio68566.this.audioService.setPlaylist(Radio68566.this.playlist);
                        Radio68566.this.audioService.playerType = 3;
                    }
                }
                Radio68566.this.hideRefreshAction();
            } else if ("com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for a name that is
                    // not a constant of the enum.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            Radio68566.this.hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service plays another list. STATE_CHANGED updates title,
     * buttons, blink and progress for the new state and redraws the rows; POSITION_CHANGED moves
     * the seek bar and time; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio68566.this.isPlayingPlaylist()) {
                return;
            }
            String text;
            if ("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (Radio68566.this.audioService != null) {
                            Radio68566.this.setTrackTitle(Radio68566.this.audioService.getNowPlayingText());
                        }
                        Radio68566.this.updateControls(true);
                        Radio68566.this.stopBlinking();
                        if (Radio68566.this.seekBar != null) {
                            Radio68566.this.seekBar.setProgress(0);
                        }
                        Radio68566.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio68566.this.resetProgress();
                        Radio68566.this.updateControls(false);
                        Radio68566.this.stopBlinking();
                        // When stopped, a real title is cleared, while the no_track placeholder
                        // stays.
                        if (Radio68566.this.statusText != null && !Radio68566.this.statusText.equals(Radio68566.this.getString(R.string.no_track))) {
                            Radio68566.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio68566.this.updatePlaybackUi();
                        Radio68566.this.updateControls(true);
                        Radio68566.this.stopBlinking();
                        break;
                    case Paused:
                        Radio68566.this.updateControls(false);
                        Radio68566.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio68566.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else if ("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio68566.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                    Radio68566.this.seekBar.setProgress(position);
                    Radio68566.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
                Radio68566.this.setTimeText(TimeFormatter.format(position));
                return;
            } else if ("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                text = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped and a real title is
                // shown, incoming text is replaced by an empty string, so a stopped player shows
                // no track name.
                if (text == null || text.length() == 0) {
                    text = Radio68566.this.getString(R.string.no_track);
                } else if (Radio68566.this.audioService != null && Radio68566.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio68566.this.statusText != null && !Radio68566.this.statusText.equals(Radio68566.this.getString(R.string.no_track))) {
                    text = "";
                }
                Radio68566.this.setTrackTitle(text);
                return;
            } else if ("com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            } else {
                if ("com.mivorio.dev137436.app218347.broadcast.ERROR".equals(action)) {
                    text = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");
                    if (text != null) {
                        Radio68566.this.setTrackTitle(text);
                    }
                }
                return;
            }
        }
    }

    /**
     * Last title given to setTrackTitle, kept even without a view and saved as StatusText.
     */
    private String statusText;
    /**
     * BlinkHelper runs this runnable while playback is paused; each run applies blinkVisible to
     * the time label and flips it.
     */
    private BlinkHelper blinkTask = new BlinkHelper(new Runnable() {
        @Override
        public void run() {
            if (Radio68566.this.timeCurrentView != null) {
                TextView textView = Radio68566.this.timeCurrentView;
                // The time label toggles between VISIBLE and INVISIBLE. INVISIBLE keeps
                // its space, so the control bar does not shift while blinking.
                textView.setVisibility(Radio68566.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio68566.this.blinkVisible = !Radio68566.this.blinkVisible;
            }
        }
    });
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheMonitor;
    /**
     * On connect it stores the cache service, sets audio_cache.dat as the current cache and calls
     * loadAndMerge with this screen's Radio68566_cache.dat; disconnecting clears the bound flag
     * and the monitor.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Radio68566.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio68566.this.cacheBound = true;
            String justCacheFilename = "audio_cache.dat";
            Radio68566.this.audioCacheService.setCurrentCache(justCacheFilename);
            String cacheFilename = "Radio68566_cache.dat";
            Radio68566.this.audioCacheService.loadAndMerge(cacheFilename);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Radio68566.this.cacheBound = false;
            Radio68566.this.cacheMonitor = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService audioCacheService;
    /**
     * On connect it refreshes the controls, blinks if paused on this list, then reconciles lists:
     * a service with no or an empty list receives this one, and one holding the same list makes
     * the activity use the service's instance, so both share index and state. Finally a requested
     * auto-play starts, here whatever the service is doing.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Radio68566.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio68566.this.serviceBound = true;
            Radio68566.this.updatePlaybackUi();
            if (Radio68566.this.audioService != null && Radio68566.this.isPlayingPlaylist() && Radio68566.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio68566.this.startBlinking();
            }
            if (Radio68566.this.playlist != null && Radio68566.this.audioService != null) {
                Playlist audioServicePlaylist = Radio68566.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Radio68566.this.audioService.setPlaylist(Radio68566.this.playlist);
                    Radio68566.this.audioService.playerType = 3;
                    Radio68566.this.audioService.setPodcast(false);
                } else if (Radio68566.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    Radio68566.this.playlist = audioServicePlaylist;
                    Radio68566.this.audioService.playerType = 3;
                    Radio68566.this.audioService.setPodcast(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio68566.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                if (Radio68566.this.autoPlayTrack >= 0) {
                    Radio68566.this.playTrack(Radio68566.this.autoPlayTrack);
                    Radio68566.this.autoPlayTrack = -1;
                    Radio68566.this.autoPlayPending = false;
                } else if (Radio68566.this.autoPlayPending) {
                    Radio68566.this.playTrack(0);
                    Radio68566.this.autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its old reference until
            // onDestroy.
            Radio68566.this.serviceBound = false;
        }
    };
    /**
     * Restored from and saved under LastBad7Html; isNewFailedUrl returns false for this URI, and
     * onPrepareDialog then skips the stream query for it.
     */
    volatile String lastFailedUrl;
    /**
     * Polls the service position each second while it plays, updating the seek bar when present
     * and otherwise only the time label, and reschedules itself on the view it used. Once the
     * service stops playing it no longer reschedules, so the loop ends until updatePlaybackUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio68566.this.audioService != null) {
                if (Radio68566.this.seekBar != null) {
                    int playPos = Radio68566.this.audioService.getPosition();
                    if (playPos != -1) {
                        Radio68566.this.seekBar.setProgress(playPos);
                        Radio68566.this.setTimeText(TimeFormatter.format(playPos));
                    } else {
                        Radio68566.this.seekBar.setProgress(playPos);
                        Radio68566.this.setTimeText("0:00");
                    }
                    if (Radio68566.this.audioService.isPlaying()) {
                        Radio68566.this.seekBar.postDelayed(Radio68566.this.progressUpdater, 1000);
                        return;
                    }
                    return;
                }
                int playPos = Radio68566.this.audioService.getPosition();
                if (playPos != -1) {
                    Radio68566.this.setTimeText(TimeFormatter.format(playPos));
                } else {
                    Radio68566.this.setTimeText("0:00");
                }
                if (Radio68566.this.audioService.isPlaying()) {
                    Radio68566.this.timeCurrentView.postDelayed(Radio68566.this.progressUpdater, 1000);
                }
            }
        }
    };
}
