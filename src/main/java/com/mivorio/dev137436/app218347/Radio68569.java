/*
 * Shows a list of audio tracks and controls their playback through a bound AudioService, while a
 * bound AudioCacheService tracks downloaded copies. The playlist is built directly from resource
 * arrays, or, when those arrays describe an expandable list, loaded, expanded and saved by the
 * playlist manager service, which reports back through local broadcasts. The `playlist` field and
 * the `audioService` reference are shared by nearly every method: onStart binds the service and
 * registers the broadcast receivers, and onStop saves, unbinds and unregisters them. Transport
 * buttons, the options menu and per-row context menus turn user actions into service intents.
 * Context menus also lead into sharing, cache actions, a two-step permission flow for setting a
 * sound, and a track-info dialog whose data is fetched when the dialog is prepared.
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
 * The activity is its own click listener for the transport buttons. It also passes itself to the
 * PlaylistAdapter it creates, so row taps come back through onItemClick and row context menus
 * through onCreateItemContextMenu.
 */
public class Radio68569 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  public static final String ACTIVITY_TYPE = "Radio";
  private static final String LIST_INDEX = "listIndex";
  private static final String CURRENT_TRACK = "currentTrack";
  private static final String PLAYER_STATE = "playerState";
  /**
   * Action strings of the audio service's local broadcasts; AudioServiceReceiver is registered for
   * these five in onStart, so they must match what the service sends.
   */
  private static final String STATE_EVENT = "com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED";
  private static final String POSITION_EVENT = "com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED";
  private static final String NOW_PLAYING_TEXT_EVENT = "com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED";
  private static final String TRACK_EVENT = "com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED";
  private static final String ERROR_EVENT = "com.mivorio.dev137436.app218347.broadcast.ERROR";
  /**
   * Result actions sent by the playlist manager after load, expand, save or failure;
   * PlaylistManagerReceiver dispatches on them.
   */
  private static final String PLAYLIST_LOADED = "com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String PLAYLIST_SAVED = "com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String PLAYLIST_ERROR = "com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.broadcast.ERROR";
  private static final String RINGTONE_SET = "com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET";
  private static final String RINGTONE_ERROR = "com.mivorio.dev137436.app218347.SetRingtoneService.ERROR";
  /**
   * Bundle keys written in onSaveInstanceState and read back in onCreate; a key changed on one
   * side must change on the other.
   */
  private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private static final String LAST_HTML_7 = "LastBad7Html";
  private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
  private static final String PLAYLIST_CAN_EXPAND = "PlaylistIsExpandable";
  private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
  private static final String INFO_TRACK_TITLE = "TrackInfoTitle";
  private static final String INFO_TRACK_ALBUM = "TrackInfoAlbum";
  private static final String INFO_TRACK_ARTIST = "TrackInfoArtist";
  private static final String INFO_TRACK_YEAR = "TrackInfoYear";
  private static final String INFO_TRACK_SHOUTCAST = "TrackInfoShoutcast";
  private static final String INFO_TRACK_DESCRIPTION = "TrackInfoDescription";
  private static final String INFO_TRACK_SCROLL_Y = "TrackInfoScrollY";
  private static final String STATUS_TEXT = "StatusText";
  /**
   * Dialog ids for showDialog: onCreateDialog builds each dialog once, and onPrepareDialog fills
   * it, or starts the fetch, each time it is shown.
   */
  static final int DIALOG_TRACK_INFO = 2;
  static final int DIALOG_TRACK_LOADING = 3;

  private static boolean enabled = true;
  /**
   * Shared by every instance; isParentReachable asks it whether the parent activity can be
   * reached.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private static final String PLAYLIST_FILE = "Radio68569_playlist.json";
  private int toolbarColor;
  private String statusText;

  private boolean canShare = true;
  private boolean showShareMenu = true;

  private boolean blinkVisible = false;

  /**
   * Created with the no-argument constructor while the activity is constructed on the main thread,
   * so runnables posted from background callbacks run on the UI thread.
   */
  private final Handler handler = new Handler();
  /**
   * Stays -1 unless onCreate gets a default display to read the rotation from.
   */
  private int rotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 meaning none; it is consumed
   * once, by refreshPlaylistAdapter or by onServiceConnected, whichever runs with both a playlist
   * and a service.
   */
  private int autoPlayTrack = -1;
  private AudioService audioService;
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds a reference to the service rather than the service itself, so the cast
      // and get() can yield null; later uses check audioService for null.
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      updatePlaybackUi();
      // When the service is paused on this playlist, the time display stops blinking.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinkHandler != null) {
          blinkHandler.stop();
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no tracks takes this activity's playlist as its own.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setPodcast(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setPodcast(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Unlike refreshPlaylistAdapter, this path starts the pending track without checking
        // whether the service is stopped or paused.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };
  private boolean cacheServiceBound;
  private AudioCacheService audioCacheService;
  /**
   * Merges the shared cache file first, then selects this activity's own cache file, so later
   * cache queries go to that file.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheServiceBound = true;
      audioCacheService.loadAndMerge("audio_cache.dat");
      audioCacheService.setCurrentCache("Radio68569_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // Only the flag and the binding state are cleared; the audioCacheService reference stays
      // set.
      cacheState = null;
    }
  };
  /**
   * Each run shows or hides the time label by the current blinkVisible and then flips it, so
   * successive runs alternate; BlinkHelper schedules the runs between start() and stop().
   */
  private BlinkHelper blinkHandler = new BlinkHelper(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private CacheBinding cacheState;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  /**
   * Polls the service once a second while it plays; it re-posts itself only while isPlaying() is
   * true, so it ends on pause or stop without being removed. A position of -1 means none is known
   * and is shown as 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            // With a seek bar, polling runs on it; otherwise it runs on the time label.
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
        else {
          int position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else {
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  /**
   * Replaced in onStart by the value stored in PodcastPreferences.
   */
  private PlaybackMode preferenceMode = PlaybackMode.STREAM;
  private Toast toast = null;
  /**
   * Initial colour, kept unless applyToolbarColors resolves a theme colour or receives one;
   * secondaryColor is set from accentColor there.
   */
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * serviceBound becomes true in onServiceConnected, and serviceBindingStarted as soon as
   * bindService is called; onStart and playTrack check them so as not to bind twice, and onStop
   * unbinds when either is set.
   */
  private boolean serviceBound = false;
  private boolean serviceBindingStarted = false;
  private CacheSyncTask cacheSyncTask;
  /**
   * These gate both the context-menu entries and their handlers; they start false and no shown
   * code sets them.
   */
  private boolean canSetRingtone = false;
  private boolean canSetNotificationSound = false;
  private boolean canSetAlarmSound = false;
  private boolean configChanging;

  private static String getEventPrefix() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Builds "title (artist, album, year)" from the non-empty parts only, then appends the URI for
   * remote tracks; with no title, the URI alone is used. Example: title "Song", no artist, album
   * "A", year "1999" gives "Song (A, 1999)". The message is then wrapped in the listening_to
   * string.
   */
  private String nowPlayingText(AudioItem track) {
    String message = "";
    if (track != null) {
      String title = track.title;
      if (title != null && title.length() > 0) {
        String artist = track.artist;
        String album = track.album;
        String year = track.year;
        boolean haveArtist = artist != null && artist.length() > 0;
        boolean haveAlbum = album != null && album.length() > 0;
        boolean haveYear = year != null && year.length() > 0;
        // The first present part opens the bracket without a comma; each later part is prefixed
        // with ", ".
        if (haveArtist || haveAlbum || haveYear) {
          title += " (";
          if (haveArtist) {
            title += artist;
            if (haveAlbum) {
              title += ", " + album;
            }
            if (haveYear) {
              title += ", " + year;
            }
          }
          else if (haveAlbum) {
            title += album;
            if (haveYear) {
              title += ", " + year;
            }
          }
          else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        message = title;
        if (track.isRemote()) {
          if (message.length() > 0) {
            message += " ";
          }
          message += track.uri;
        }
      }
      else {
        String uri = track.uri;
        if (uri != null && uri.length() > 0) {
          message = track.uri;
        }
      }
    }
    return getString(R.string.listening_to, message);
  }

  /**
   * While a permission request or the system settings screen is pending, these hold the sound type
   * and the row position; -1 in both means nothing is pending.
   */
  private int permissionRequestCode = -1;
  private int permissionSaveArg = -1;
  /**
   * These values serve as context-menu group ids, requestPermissions codes and switch cases at
   * once, so they must stay distinct from the other group ids below.
   */
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION_SOUND = 2;
  private static final int REQUEST_ALARM_SOUND = 3;
  /**
   * Request code for the write-settings screen; onActivityResult matches on it.
   */
  private static final int REQUEST_WRITE_SOUND_SETTINGS = 50;

  /**
   * Stores the pending type and position, then checks storage write permission. If it is granted,
   * the sound is set at once and the pending state cleared. If not, a rationale dialog or a direct
   * request follows, with the type as request code, and onRequestPermissionsResult finishes the
   * work using permissionSaveArg.
   */
  private void setSoundWithPermission(final int type, final int position) {
    permissionRequestCode = type;
    permissionSaveArg = position;
    int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permission != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // showConfirmDialog attaches this same listener to both buttons, so `which` tells OK
            // from Cancel; Cancel drops the pending request.
            if (which == DialogInterface.BUTTON_POSITIVE) {
              ActivityCompat.requestPermissions(Radio68569.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
            }
            else {
              permissionRequestCode = -1;
              permissionSaveArg = -1;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            permissionSaveArg = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, }, type);
      }
    }
    else {
      switch (type) {
        case REQUEST_RINGTONE:
          setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_NOTIFICATION_SOUND:
          setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_ALARM_SOUND:
          setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
          break;
      }
      // A type that matches no case does nothing, but the pending state is still cleared.
      permissionRequestCode = -1;
      permissionSaveArg = -1;
    }
  }

  /**
   * Checks, in this order, mounted external storage, a playlist, a valid index, a non-live item,
   * and telephony when a ringtone is wanted; each failure shows its own toast and returns. Only
   * when all pass is SetRingtoneService started with the item, the playlist folder and the type.
   */
  private void setSoundFromItem(int position, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }
          if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
  }

  /**
   * Maps the three RingtoneManager types to display strings; any other type throws
   * IllegalArgumentException. The callers here pass only those three.
   */
  private String getSoundTypeName(int ringtoneType) {
    int resId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
    }
    return getString(resId);
  }

  /**
   * Used when the app may not write system settings. It stores the pending request, asks for
   * confirmation, and on OK opens the system screen for this package. onActivityResult with
   * REQUEST_WRITE_SOUND_SETTINGS then replays the request through setSoundWithPermission.
   */
  private void requestWriteSettingsThenSave(final int type, final int position) {
    permissionRequestCode = type;
    permissionSaveArg = position;
    DialogInterface.OnClickListener writeSettingsListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev137436.app218347"));
          startActivityForResult(writeSettingsIntent, REQUEST_WRITE_SOUND_SETTINGS);
        }
        else {
          permissionRequestCode = -1;
          permissionSaveArg = -1;
        }
      }
    };
    DialogInterface.OnCancelListener writeSettingsCancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        permissionSaveArg = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), writeSettingsListener, writeSettingsCancelListener);
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist no older than maxAgeMillis.
   * The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which triggers expansion.
   * onCreate passes 86400000 ms (24 hours), or 0 while the track-info dialog is pending.
   */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.action.LOAD", null, this, Radio68569_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Track-info dialog state: saved in onSaveInstanceState, restored in onCreate, and read by
   * onPrepareDialog to fill the dialog.
   */
  boolean infoShowing;
  private View infoView;
  int infoScrollY;
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * The item whose info is being fetched; non-null from the context-menu choice until the result
   * or a cancel arrives.
   */
  AudioItem gettingInfo;
  TrackInfoTask infoTask;
  /**
   * Declared volatile, so a write from one thread is seen by reads on another; a live stream whose
   * URI equals it is not queried again.
   */
  volatile String lastFailedUrl;
  private int appNameRes = -1;

  /**
   * May be called from any thread: the task references are cleared at once, and the dialog work is
   * posted to the main handler. With metadata, the stream's song title follows the item title
   * after a blank line, and the status lists listener counts and bitrate. Artist, album and year
   * are reset to empty, so those sections stay hidden.
   */
  void showTrackInfo(final AudioItem item, final LoadResult info) {
    infoTask = null;
    gettingInfo = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The loading dialog is removed, not only dismissed, so the next showDialog creates it
          // afresh and onPrepareDialog runs again.
          removeDialog(DIALOG_TRACK_LOADING);
          String NL = System.getProperty("line.separator");
          String status = "";
          String title = "";
          // LoadResult.empty() is compared by identity as the no-metadata result. A nonzero
          // status is shown as online.
          if (info != null && info != LoadResult.empty()) {
            if (info.getSongTitle().length() > 0) {
              title = item.title + NL + NL + info.getSongTitle();
            }
            else {
              title = item.title;
            }
            status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            status += NL + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                NL + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                NL + getString(R.string.metadata_max_listeners, info.maxListeners) +
                NL + getString(R.string.metadata_bitrate, info.bitrate);
          }
          else {
            title = item.title;
            status = "";
          }
          infoTitle = title;
          infoShoutcast = status;
          infoArtist = "";
          infoAlbum = "";
          infoYear = "";
          infoDescription = item.description;
          // A reset scroll makes the dialog open at the top; onPrepareDialog posts the scroll once
          // the view is laid out.
          infoScrollY = 0;

          infoShowing = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewFailedUrl(item.uri);
        }
      });
    }
  }

  /**
   * Drops the fetch references without touching the loading dialog.
   */
  void clearTrackInfoState() {
    infoTask = null;
    gettingInfo = null;
  }

  void refreshTrackInfoViews() {
    infoScrollY = 0;
  }

  /**
   * The same listener serves OK and Cancel; the cancel listener covers Back and taps outside, so
   * each way out can reset pending state.
   */
  private void showConfirmDialog(String message,
                                 final DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * The pause button shows only when the caller reports playing and the service holds this
   * playlist; otherwise the play button shows. Both buttons are looked up lazily, since the
   * controls layout is inflated from a ViewStub.
   */
  private void updateControls(boolean playButtonState) {
    boolean showPauseButton = playButtonState && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPauseButton) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }

    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPauseButton) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private Playlist playlist;
  /**
   * True when the resource arrays describe tracks that must be expanded, in which case the
   * playlist comes from the playlist manager rather than being built in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * Decides whether the refresh item stays in the options menu.
   */
  private boolean refreshNeeded;
  /**
   * Set false in onCreate; when true, track 0 starts once a playlist and a service are both
   * available.
   */
  private boolean autoPlayPending;
  private MenuItem refreshMenuItem;
  /**
   * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu applies
   * it.
   */
  private boolean progressWhenReady;

  /**
   * Sets the playlist index first, then takes the item from the adapter. Without an item or a
   * bound service, only the index changes. Otherwise it hands the playlist to the service and
   * sends a PLAY intent for the index. Clearing trackTitleView makes updatePlaybackUi fetch the
   * now-playing title again.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }
    PlaylistAdapter adapter = ((PlaylistAdapter)recyclerView.getAdapter());
    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setPodcast(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBindingStarted = true;
        // The PLAY intent doubles as the bind intent, so the UI updates in onServiceConnected
        // rather than here.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * statusText is stored even when the view is missing, because it is saved in the bundle and
   * compared against no_track when playback stops.
   */
  private void setTrackTitle(String message) {
    statusText = message;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(message);
    }
  }

  /**
   * Looks the label up on first use, so it also works after onStop cleared other view references.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * The adapter is created on first use and later only given the new playlist. Autoplay runs only
   * if the service is stopped, or is paused on a different playlist, so a paused track of this
   * playlist is not restarted. With no bound service, a pending autoplay waits for
   * onServiceConnected.
   */
  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68569));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else if (autoPlayPending) {
        boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !thisPlaylist)) {
          playTrack(0);
        }
      }
      else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /**
   * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, written by setShuffleMode and
   * setRepeatMode.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev137436.app218347.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Priority: the activity's playlist, then the service's mode, then SEQUENTIAL; `mode` starts
   * null, so the branch below runs on every call.
   */
  private Playlist.ShuffleMode getPlaylistMode() {
    Playlist.ShuffleMode mode = null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Writes the mode into both the activity's and the service's playlist, which may be the same
   * object, and then commits the enum name synchronously. A toast follows only for a non-empty
   * message, so the options-menu callers, which pass null, stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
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
   * Goes through the service setter rather than its playlist field, then updates the local
   * playlist and stores the name under REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Reads the activity-private preferences written by savePlaylistState; with nothing stored it
   * scrolls to row 0.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int position = preferences.getInt(LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(position);
      }
    }
  }

  /**
   * Stores the first fully visible row, using 0 when none is fully visible
   * (findFirstCompletelyVisibleItemPosition returns -1), plus the playlist's state name and
   * current index. Nothing is written until the layout manager exists.
   */
  private void savePlaylistState() {
    if (layoutManager != null) {
      int position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt(LIST_INDEX, position);
          if (playlist != null) {
            editor.putString(PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * Without a service or a playlist the answer is false; otherwise isSamePlaylist decides, not
   * object identity.
   */
  private boolean isPlayingThisPlaylist() {
    if (audioService != null && playlist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      return playlist.isSamePlaylist(servicePlaylist);
    }
    return false;
  }

  private boolean canWriteSettings() {
    // Below API 23 no runtime grant exists for writing system settings, so the answer is true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE gives false, which
   * blocks ringtone setting and hides its menu entry.
   */
  private boolean hasTelephony() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * With the menu item present, its action view becomes the progress layout; otherwise
   * progressWhenReady records the request for onCreateOptionsMenu.
   */
  private void showRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      progressWhenReady = false;
    }
    else {
      progressWhenReady = true;
    }
  }

  /**
   * Also clears progressWhenReady, so a request made before the menu existed is not shown later.
   */
  private void hideRefreshSpinner() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, null);
    }
    progressWhenReady = false;
  }

  /**
   * This is true only for a non-null URI that differs from lastFailedUrl. A null URI therefore
   * counts as already known.
   */
  private boolean isNewFailedUrl(String uri) {
    return uri != null && !uri.equals(lastFailedUrl);
  }

  /**
   * True only with a bound cache service, a non-empty file name, and an existing file at the
   * service's cache path for it.
   */
  private boolean hasCachedFile(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 &&
        new File(audioCacheService.getCachePath(fileName)).exists();
  }

  // Carries the service's current track and state over to a newly loaded playlist.
  private static void syncPlaylist(Radio68569 radio, Playlist playlist) {
    // The playlist is passed in after radio.playlist already points to it. Unless the service's
    // list is the same playlist, the method returns without handing it over. The service's index
    // is kept when it still points at the current item; otherwise the item is looked up in the new
    // list, first as an item, then by URI. Example: service index 3, current item now at row 5, so
    // index becomes 5.
    if (radio.audioService != null && playlist != null) {
      Playlist servicePlaylist = radio.audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Playlist.checkState() runs before any playlist comparison.
        Playlist.checkState();
        // When the service already holds exactly this playlist, index matching is skipped and only
        // the playback state is copied.
        if (!servicePlaylist.isIdenticalTo(radio.playlist)) {
          if (!servicePlaylist.isSamePlaylist(playlist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), radio.audioService.getCurrentItem())) {
            AudioItem currentItem = radio.audioService.getCurrentItem();
            if (currentItem != null) {
              index = playlist.indexOf(currentItem);
              if (index == -1) {
                index = playlist.indexOfUri(currentItem.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        playlist.playbackState = radio.audioService.getState();
      }
      // Also reached when the service has no playlist, so a first-loaded list is handed to it
      // directly.
      radio.audioService.setPlaylist(playlist);
      radio.audioService.playerType = 3;
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Runs only when the service plays this playlist. The title is fetched only while trackTitleView
   * is null, that is, after playTrack or onStop cleared it. A known position is shown, polling
   * starts if playing, and the buttons are updated. A service without a track shows 0:00.
   */
  void updatePlaybackUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (currentTimeView != null) {
            currentTimeView.postDelayed(progressRunnable, 1000);
          }
        }
      }
      else {
        setCurrentTimeText("0:00");
      }
      updateControls(audioService.isPlaying());
    }
  }

  /**
   * Registers an empty playlist with the same name and modes as the current one, then sends EXPAND
   * with the four resource-array ids. The manager builds the tracks and saves them afterwards. The
   * answer arrives as PLAYLIST_EXPANDED, or as PLAYLIST_ERROR with ERROR_EXPANDING, and either one
   * hides the spinner shown here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68569_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Radio68569/radio_playlist_7";
    builder.loadMode = Playlist.LoadMode.AUTOMATIC;
    builder.shuffleMode = getPlaylistMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Playlist newPlaylist = builder.build();
    Radio68569_PlaylistManager.setCurrentPlaylist(newPlaylist);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68569_track_files);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68569_track_titles);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68569_track_descriptions);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68569_track_types);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshSpinner();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.action.SAVE", null, this, Radio68569_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
    // The playlist is registered with the manager before the SAVE intent is sent.
    Radio68569_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * A secondColor of -1 means "take the toolbar theme's primary colour". The secondary colour
   * starts as the accent and is replaced by the theme's secondary when a toolbar theme resolves.
   * Transport buttons are tinted with SRC_IN, which keeps their shape and replaces their colour.
   */
  private void applyToolbarColors(int secondColor) {
    if (secondColor == -1) {
      int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (resId != 0) {
        accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
      }
    }
    else {
      accentColor = secondColor;
    }
    secondaryColor = accentColor;
    int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (resId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), accentColor);
    }
    ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(accentColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(accentColor);
    }
    ImageView stopButton = (ImageView)findViewById(R.id.stop);
    if (stopButton != null) {
      stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Keeps one Toast and changes its text, so a new message replaces the previous one instead of
   * queuing; empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(Radio68569.this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Reconciles each playlist item's cache entry with the files on storage and with the service's
   * playback, on a background thread. `radio` must be set before execute(). doInBackground returns
   * a Boolean telling whether any entry changed, and onPostExecute redraws the list only then.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio68569 radio;

    @Override
    protected Object doInBackground(Object[] params) {
      Playlist currentPlaylist = radio.playlist;
      boolean updated = false;
      if (currentPlaylist != null && radio.audioCacheService != null) {
        boolean storageReady = ConnectivityUtils.isStorageReady();
        boolean connected = ConnectivityUtils.isConnected();
        if (radio.audioService != null) {
          boolean thisPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
          // When the service plays another playlist, the empty item stands in for the playing
          // item, so no row is treated as current.
          AudioItem playingItem = thisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
          int max = radio.playlist.size();
          for (int index = 0; index < max && !isCancelled(); ++index) {
            AudioItem item = radio.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean currentItem = item.isSameItem(playingItem);
              if (radio.audioCacheService.isCached(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                // A kept entry whose file is not present, or any kept entry while storage is not
                // ready, is switched out of the kept cache.
                if (cacheItem.cached) {
                  if (!(storageReady && radio.hasCachedFile(cacheItem.fileName))) {
                    radio.audioCacheService.setPinned(uri, false);
                    updated = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageReady && radio.hasCachedFile(cacheItem.fileName)) {
                    radio.audioCacheService.setPinned(uri, true);
                  }
                  else {
                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  updated = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued entries start downloading only while connected, and only for downloadable
                // items that are not live streams.
                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    radio.audioCacheService.download(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                    cacheState == CacheItem.CacheState.STREAMING) && (!thisPlaylist || !currentItem)) {
                  radio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  updated = true;
                }
              }
              // The current item's entry mirrors the service: STREAMING or PLAYING while it plays,
              // PAUSED while paused; in any other state the entry is left as it is.
              if (thisPlaylist && currentItem) {
                CacheItem.CacheState newState;
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!radio.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                radio.audioCacheService.setState(uri, newState);
                updated = true;
              }
            }
          }
        }
        else {
          // Without a bound audio service, only the kept/downloaded reconciliation runs; playback
          // states are not touched.
          int max = radio.playlist.size();
          for (int index = 0; index < max && !isCancelled(); ++index) {
            AudioItem item = radio.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (radio.audioCacheService.isCached(uri)) {
                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (storageReady && radio.hasCachedFile(cacheItem.fileName)) {
                    continue;
                  }
                  radio.audioCacheService.setPinned(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageReady && radio.hasCachedFile(cacheItem.fileName)) {
                    radio.audioCacheService.setPinned(uri, true);
                  }
                  else {
                    radio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                updated = true;
              }
            }
          }
        }
      }
      else if (radio.playlist != null) {
        AudioCacheService service = radio.audioCacheService;
      }
      return updated;
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // The list is redrawn only when an entry changed and the task was not cancelled.
      boolean updated = (Boolean)result;
      if (!isCancelled()) {
        if (updated && radio.recyclerView != null) {
          RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  };

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (RINGTONE_SET.equals(action)) {
      }
      else if (RINGTONE_ERROR.equals(action)) {
      }
    }
  };

  /**
   * Every event is dropped unless the service plays this activity's playlist, so another list's
   * playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      final boolean thisPlaylist = isPlayingThisPlaylist();
      if (!thisPlaylist) {
        return;
      }
      if (STATE_EVENT.equals(action)) {
        String name = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.STATE");
        intent.getIntExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 0);
        // valueOf throws IllegalArgumentException for a missing or unknown state name.
        switch (AudioService.PlaybackState.valueOf(name)) {
          // Preparing shows the pause button ahead of playback, and resets the seek bar and time
          // to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updateControls(true);
            if (blinkHandler != null && currentTimeView != null) {
              blinkHandler.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          // Stopped resets the position and clears the title, unless the title already shows the
          // no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updateControls(false);
            if (blinkHandler != null && currentTimeView != null) {
              blinkHandler.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Paused keeps the time label as it is and shows the play button.
          case Paused:
            updateControls(false);
            if (blinkHandler != null) {
              blinkHandler.stop();
            }
            break;
          case Playing:
            updatePlaybackUi();
            updateControls(true);
            if (blinkHandler != null && currentTimeView != null) {
              blinkHandler.start();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
        }

        // Each state change redraws every row, so each row's play indicator follows the service.
        RecyclerView.Adapter adapter = Radio68569.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if (POSITION_EVENT.equals(action)) {
        // The seek bar and the time label take the broadcast position as is, defaulting to 0 when
        // the extra is missing.
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if (NOW_PLAYING_TEXT_EVENT.equals(action)) {
        String message = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.NOW_PLAYING_TEXT");
        // An empty now-playing text becomes the no_track string.
        if (message == null || message.length() == 0) {
          message = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
            statusText != null &&
            !statusText.equals(getString(R.string.no_track))) {
          // While stopped, a late now-playing update must not overwrite the cleared title
          message = "";
        }
        setTrackTitle(message);
      }
      else if (TRACK_EVENT.equals(action)) {
      }
      else if (ERROR_EVENT.equals(action)) {
        // A missing message leaves the title as it is.
        String message = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  };

  /**
   * Completes the load/expand cycle started by loadPlaylist and expandPlaylist, and hides the
   * refresh spinner when expansion ends.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (PLAYLIST_LOADED.equals(action)) {
        // Computed before `playlist` is replaced, so it compares the service with the old list; a
        // service with no playlist counts as this one.
        boolean thisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio68569_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          // A loaded playlist keeps the current repeat mode and the shuffle mode from
          // getPlaylistMode, whatever the saved file held.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // syncPlaylist carries the service's index and state over, then the adapter is rebound
          // and the merged list is saved back.
          syncPlaylist(Radio68569.this, playlist);
          refreshPlaylistAdapter();
          savePlaylist();
          if (thisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updatePlaybackUi();
          if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinkHandler != null) {
              blinkHandler.stop();
            }
          }
        }
      }
      else if (PLAYLIST_NOT_LOADED.equals(action)) {
        // No usable saved file: the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if (PLAYLIST_EXPANDED.equals(action)) {
        // Same steps as PLAYLIST_LOADED except saving, which the manager does itself because
        // expandPlaylist requested SAVE_AFTER_EXPANDING.
        boolean thisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        Playlist newPlaylist = Radio68569_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylist(Radio68569.this, playlist);
          refreshPlaylistAdapter();
          if (thisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Hidden even when the manager has no playlist, so the spinner cannot stay up after an
        // expand.
        hideRefreshSpinner();
      }
      else if (PLAYLIST_SAVED.equals(action)) {
      }
      else if (PLAYLIST_ERROR.equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for an unknown status name; only
          // ERROR_EXPANDING changes anything here.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              hideRefreshSpinner();
              break;
          }
        }
      }
    }
  };

  /**
   * The result code is ignored; canWriteSettings is checked again instead. When it passes and a
   * request is pending, the saved request is replayed; otherwise the pending state is dropped.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SOUND_SETTINGS:
        if (canWriteSettings()) {
          if (permissionRequestCode != -1 && permissionSaveArg != -1) {
            setSoundWithPermission(permissionRequestCode, permissionSaveArg);
          }
        }
        else {
          permissionRequestCode = -1;
          permissionSaveArg = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onClick(View v) {
    if (v != null) {
      int id = v.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Play hands the activity's playlist to the service and resumes at its current index, or
          // at 0 with no playlist.
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventPrefix();
          getActivityTitleForAnalytics();
          return;
        }
      }
      else if (id == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
      }
      else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
          return;
        }
      }
      else if (id == R.id.prev) {
        // Previous and Next go through the service when it plays this list; otherwise only the
        // local index moves and the list is redrawn to show it.
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Radio68569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next) {
        if (isPlayingThisPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(Radio68569.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode mode;
        mode = getPlaylistMode();
        // Toggles between the two modes, starting from the mode getPlaylistMode resolves.
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat) {
        // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, reading from the playlist or, without one,
        // from OFF.
        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (mode) {
          case OFF:
            mode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(mode, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            mode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(mode, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            mode = Playlist.RepeatMode.OFF;
            setRepeatMode(mode, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * Each entry carries the row position as its item id and the action as its group id;
   * onContextItemSelected decodes both.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem selectedTrack = playlist.getItem(position);
      if (selectedTrack != null) {
        menu.setHeaderTitle(selectedTrack.title);
        menu.add(GROUP_TRACK_INFO_DIALOG, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs telephony; the notification and alarm entries need only
      // their own flags.
      if (canSetRingtone && hasTelephony()) {
        menu.add(REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotificationSound) {
        menu.add(REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarmSound) {
        menu.add(REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Group ids for context-menu actions; they must differ from REQUEST_RINGTONE,
   * REQUEST_NOTIFICATION_SOUND, REQUEST_ALARM_SOUND and the share group 4, which share the same
   * switch.
   */
  private static final int GROUP_TRACK_INFO_DIALOG = 6;
  private static final int GROUP_STREAM_PLAY_MENU = 11;
  private static final int GROUP_PLAY_STOP_MENU = 12;
  private static final int GROUP_CANCEL_CACHE_MENU = 13;
  private static final int GROUP_PLAY_TRACK_MENU = 14;
  private static final int GROUP_PLAY_NO_STREAM_MENU = 15;
  private static final int GROUP_PAUSE_MENU = 16;
  private static final int GROUP_STOP_MENU = 17;
  private static final int GROUP_ELEVATE_MENU = 18;
  private static final int GROUP_DELETE_MENU = 19;

  /**
   * The item id is the row position and the group id is the action. Handled groups return true;
   * unknown groups and a -1 id go to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position != -1) {
      Intent intent;
      intent = null;
      boolean thisPlaylist;
      int group = item.getGroupId();
      switch (group) {
        case GROUP_TRACK_INFO_DIALOG:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              // gettingInfo must be set before showDialog, because onPrepareDialog for the loading
              // dialog reads it to start the fetch.
              gettingInfo = track;
              showDialog(DIALOG_TRACK_LOADING);
            }
          }
          return true;
        case REQUEST_RINGTONE:
          if (canSetRingtone) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_RINGTONE, position);
            }
            else {
              requestWriteSettingsThenSave(REQUEST_RINGTONE, position);
            }
          }
          break;
        case REQUEST_NOTIFICATION_SOUND:
          if (canSetNotificationSound) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_NOTIFICATION_SOUND, position);
            }
            else {
              requestWriteSettingsThenSave(REQUEST_NOTIFICATION_SOUND, position);
            }
          }
          break;
        case REQUEST_ALARM_SOUND:
          if (canSetAlarmSound) {
            if (canWriteSettings()) {
              setSoundWithPermission(REQUEST_ALARM_SOUND, position);
            }
            else {
              requestWriteSettingsThenSave(REQUEST_ALARM_SOUND, position);
            }
          }
          break;
        case 4:
          if (canShare) {
            intent = null;
            if (playlist != null) {
              AudioItem track = playlist.getItem(position);
              if (track != null) {
                String message = nowPlayingText(track);
                // Falls back to a message naming the app when the built text is empty.
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        case GROUP_CANCEL_CACHE_MENU:
          if (playlist != null && audioCacheService != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              audioCacheService.cancelDownload(track.uri);
            }
          }
          return true;
        case GROUP_ELEVATE_MENU:
          if (audioService != null && playlist != null) {
            boolean refresh = false;
            thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // For the track the service is playing now, playback stops first; in both branches the
            // item's cached size is reset to 0 and the list redrawn. Without a cache service,
            // nothing changes for a track that is not playing.
            if (thisPlaylist && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setPodcast(false);
              audioService.stopPlayback();
              if (audioCacheService != null) {
                audioCacheService.setSize(playlist.getUri(position), 0);
              }
              refresh = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setSize(playlist.getUri(position), 0);
              refresh = true;
            }
            if (refresh) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          return true;
        case GROUP_DELETE_MENU:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
              // Without a bound cache service, the delete goes to the service as an intent.
              if (audioCacheService == null) {
                intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", track.uri);
                startService(intent);
              }
              else {
                audioCacheService.deleteCache(track.uri);
              }
            }
          }
          return true;
        case GROUP_PLAY_TRACK_MENU:
        case GROUP_PLAY_NO_STREAM_MENU:
          playTrack(position);
          getEventPrefix();
          getActivityTitleForAnalytics();
          return true;
        case GROUP_PAUSE_MENU:
          // Pause and Stop act only when the chosen row is the current track of the playlist the
          // service holds.
          if (audioService != null && playlist != null) {
            thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (thisPlaylist && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setPodcast(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            }
          }
          if (intent != null) {
            startService(intent);
          }
          return true;
        case GROUP_STOP_MENU:
          if (audioService != null && playlist != null) {
            thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (thisPlaylist && playlist.isCurrentIndex(position)) {
              audioService.playerType = 3;
              audioService.setPodcast(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            }
          }
          if (intent != null) {
            startService(intent);
          }
          return true;
        case GROUP_PLAY_STOP_MENU:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            // Only downloadable, non-live tracks are downloaded, with autoplay off.
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              if (audioCacheService == null) {
                intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", track.uri);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false);
                startService(intent);
              }
              else {
                audioCacheService.download(track.uri);
              }
            }
          }
          return true;
        case GROUP_STREAM_PLAY_MENU:
          if (playlist != null) {
            AudioItem track = playlist.getItem(position);
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
              // Builds a PendingIntent that plays this track once its download is ready. It
              // carries the playlist id, the manager's action prefix and a pending load intent so
              // the service can reload the list. Each PendingIntent takes a new code from
              // RequestCodes.next(), so the two do not match each other or earlier ones.
              int requestCode = RequestCodes.next();
              Playlist currentPlaylist = playlist;
              String title = track.title;
              Intent playTrack = new Intent("com.mivorio.dev137436.app218347.audio.action.PLAY", null, this, AudioService.class);
              playTrack.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", position);
              playTrack.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
              if (currentPlaylist != null) {
                playTrack.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_ID", currentPlaylist.id);
              }
              playTrack.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_MANAGER_PREFIX", Radio68569_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playTrack.putExtra("com.mivorio.dev137436.app218347.extra.TITLE", title);
              }
              Intent loadPlaylist = Radio68569_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
              PendingIntent pendingLoad = PendingIntent.getService(this, RequestCodes.next(), loadPlaylist, 0);
              playTrack.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_LOAD_INTENT", pendingLoad);
              PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playTrack, 0);
              if (pendingPlay != null) {
                if (audioCacheService != null) {
                  audioCacheService.startDownload(track.uri, false, true, pendingPlay);
                }
                else {
                  intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", track.uri);
                  intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", true);
                  intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT", pendingPlay);
                  startService(intent);
                }
                getEventPrefix();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Order matters: the controls stub is inflated before the buttons are looked up, the recycler
   * needs its layout manager before any adapter is set, and saved state is restored before the
   * playlist decision reads showingInfo and infoShowing. Unless the manager is already expanding,
   * an expandable list is loaded through the manager, and a plain list is built from resources and
   * shown at once.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio68569_activity_title);

    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.radio_controls);
      musicControls.setInflatedId(View.NO_ID);
      // A null from inflate hides the stub, so no controls area is left on screen.
      if (musicControls.inflate() == null) {
        musicControls.setVisibility(View.GONE);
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
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean showingInfo = false;
    if (appNameRes == -1) {
      appNameRes = AppInfo.getAppNameId(this);
    }

    if (savedInstanceState != null) {
      boolean restoreInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
      infoShowing = restoreInfo;
      lastFailedUrl = savedInstanceState.getString(LAST_HTML_7);
      gettingInfo = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
      // A non-null parcel means a fetch was in progress when the state was saved.
      showingInfo = gettingInfo != null;
      infoTitle = savedInstanceState.getString(INFO_TRACK_TITLE);
      infoAlbum = savedInstanceState.getString(INFO_TRACK_ALBUM);
      infoArtist = savedInstanceState.getString(INFO_TRACK_ARTIST);
      infoYear = savedInstanceState.getString(INFO_TRACK_YEAR);
      infoShoutcast = savedInstanceState.getString(INFO_TRACK_SHOUTCAST);
      infoDescription = savedInstanceState.getString(INFO_TRACK_DESCRIPTION);
      infoScrollY = savedInstanceState.getInt(INFO_TRACK_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(STATUS_TEXT);
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
      refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
      playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_CAN_EXPAND);
    }

    Intent startIntent = getIntent();
    if (startIntent != null) {
      autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
      startIntent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    if (!Radio68569_PlaylistManager.isExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio68569_track_types, R.array.Radio68569_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // A max age of 0 is passed while the info dialog is pending or showing; otherwise a saved
        // file up to 24 hours old is accepted.
        loadPlaylist(showingInfo || infoShowing ? 0 : 86400000);
      }
      else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio68569/radio_playlist_7";
        Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this, R.array.Radio68569_track_files, R.array.Radio68569_track_titles, R.array.Radio68569_track_descriptions, R.array.Radio68569_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaylistMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else {
      // While the manager is busy, the expandable flag is computed only on a fresh start; after a
      // restart it comes from the bundle.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio68569_track_types, R.array.Radio68569_track_files);
        refreshNeeded = playlistExpandable;
      }
      if (Radio68569_PlaylistManager.isLoading(this)) {
        showRefreshSpinner();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }

    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      // Cancelling the loading dialog cancels a running fetch and removes the dialog, so the next
      // request builds a new one.
      case DIALOG_TRACK_LOADING: {
        ProgressDialog progress = new ProgressDialog(Radio68569.this);
        dialog = progress;

        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              gettingInfo = null;
              removeDialog(DIALOG_TRACK_LOADING);
            }
          }
        });
        break;
      }

      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Kept in infoView, so onPrepareDialog and onSaveInstanceState can reach the dialog's
        // fields and scroll view.
        infoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(infoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              // OK and cancel both clear infoShowing, so the dialog is not restored after a
              // configuration change.
              public void onClick(DialogInterface dialog, int whichButton) {
                infoShowing = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                infoShowing = false;
              }
            })
            .create();
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
      }
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // The share item is forced into the action bar with its icon when sharing is enabled, and
    // otherwise removed.
    if (showShareMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refreshNeeded; a spinner requested before the menu
    // existed is applied now.
    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        showRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels a running info fetch and drops the service reference before the superclass tears down.
   */
  @Override
  public void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    gettingInfo = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Context context = this;
    boolean handled = false;
    // Repeat items need a playlist to count as handled. Shuffle items set the mode but leave
    // handled false, so the superclass also sees them.
    switch (item.getItemId()) {
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(mode, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
        handled = false;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
        handled = false;
        break;
      }
      case R.id.refresh:
        // The scroll position is saved before the expansion replaces the list.
        savePlaylistState();
        expandPlaylist();
        getEventPrefix();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.share:
        String message = "";
        // With a track in the service, the now-playing text is used unless it is no_track, and a
        // remote URI is appended. Without one, the playlist's current item is formatted by
        // nowPlayingText. An empty result falls back to the app name.
        if (audioService != null && audioService.hasTrack()) {
          String text = audioService.getNowPlayingText();
          if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, text);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          message = nowPlayingText(playlist.getCurrentItem());
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions, such as a row without an adapter position, are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventPrefix();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position and track index are saved each time the activity leaves the foreground;
    // onRetainCustomNonConfigurationInstance sets configChanging again.
    savePlaylistState();
    configChanging = false;
  }

  /**
   * For the info dialog, each of five sections (artist, album, year, stream status, description)
   * is shown with its text, or its heading, rule and text are all hidden when empty. For the
   * loading dialog, the fetch starts here, so each showing starts one. Live streams, asset files
   * and remote files use different tasks.
   */
  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case DIALOG_TRACK_INFO: {
        if (infoShowing) {
          if (infoView != null) {
            TextView view = (TextView)infoView.findViewById(R.id.title_text);
            if (view != null) {
              view.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            }
            int visibility;
            View heading = infoView.findViewById(R.id.artist_heading);
            View line = infoView.findViewById(R.id.artist_line);
            TextView info = (TextView)infoView.findViewById(R.id.artist_text);
            if (infoArtist != null && infoArtist.length() > 0) {
              visibility = View.VISIBLE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setText(infoArtist);
                info.setVisibility(visibility);
              }
            }
            else {
              visibility = View.GONE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setVisibility(visibility);
              }
            }
            heading = infoView.findViewById(R.id.album_heading);
            line = infoView.findViewById(R.id.album_line);
            info = (TextView)infoView.findViewById(R.id.album_text);
            if (infoAlbum != null && infoAlbum.length() > 0) {
              visibility = View.VISIBLE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setText(infoAlbum);
                info.setVisibility(visibility);
              }
            }
            else {
              visibility = View.GONE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setVisibility(visibility);
              }
            }
            heading = infoView.findViewById(R.id.year_heading);
            line = infoView.findViewById(R.id.year_line);
            info = (TextView)infoView.findViewById(R.id.year_text);
            if (infoYear != null && infoYear.length() > 0) {
              visibility = View.VISIBLE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setText(infoYear);
                info.setVisibility(visibility);
              }
            }
            else {
              visibility = View.GONE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setVisibility(visibility);
              }
            }
            heading = infoView.findViewById(R.id.shoutcast_heading);
            line = infoView.findViewById(R.id.shoutcast_line);
            info = (TextView)infoView.findViewById(R.id.shoutcast_text);
            if (infoShoutcast != null && infoShoutcast.length() > 0) {
              visibility = View.VISIBLE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setText(infoShoutcast);
                info.setVisibility(visibility);
              }
            }
            else {
              visibility = View.GONE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setVisibility(visibility);
              }
            }
            heading = infoView.findViewById(R.id.description_heading);
            line = infoView.findViewById(R.id.description_line);
            info = (TextView)infoView.findViewById(R.id.description_text);
            if (infoDescription != null && infoDescription.length() > 0) {
              visibility = View.VISIBLE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setText(infoDescription);
                info.setVisibility(visibility);
                // The scroll is posted so it runs after the new text is laid out; scrolling
                // earlier would be clamped to the old content height.
                final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, infoScrollY);
                    }
                  });
                }
              }
            }
            else {
              visibility = View.GONE;
              if (heading != null) {
                heading.setVisibility(visibility);
              }
              if (line != null) {
                line.setVisibility(visibility);
              }
              if (info != null) {
                info.setVisibility(visibility);
              }
            }
          }
        }
        break;
      }
      case DIALOG_TRACK_LOADING: {
        final AudioItem item = gettingInfo;
        if (item != null) {
          if (item.type.isLiveStream()) {
            // A stream whose URI equals lastFailedUrl is not fetched again and shows the dialog
            // without metadata.
            if (!isNewFailedUrl(item.uri)) {
              showTrackInfo(item, LoadResult.empty());
              return;
            }
            gettingInfo = item;
            // The stream task reports through AudioItemLoadListener, which holds the activity and
            // item.
            AudioItemLoadListener listener = new AudioItemLoadListener(this, item);
            StreamInfoTask streamTask = new StreamInfoTask(listener);
            infoTask = streamTask;
            streamTask.execute(new String[] {item.uri});
          }
          else {
            gettingInfo = item;
            TrackInfoReadyCallback callback = new TrackInfoReadyCallback(this, item);
            if (item.isAsset()) {
              MetadataLoadTask resultTask = new MetadataLoadTask(callback);
              infoTask = resultTask;
              try {
                String filename = item.uri;
                String playlistFolder = playlist != null ? playlist.folder : null;
                // Assets live under the playlist folder when one is set. Example: folder "music"
                // and URI "a.mp3" open "music/a.mp3".
                if (playlistFolder != null && !"".equals(playlistFolder)) {
                  filename = playlistFolder + "/" + filename;
                }
                AssetFileDescriptor afd = getAssets().openFd(filename);
                resultTask.execute(new AssetFileDescriptor[] {afd});
              }
              catch (IOException ioe) {
                ioe.printStackTrace();
                infoTask = null;
                gettingInfo = null;
                if (handler != null) {
                  handler.post(new ShowTrackInfoRunnable(this, item));
                }
              }
            }
            else {
              RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
              infoTask = remoteTask;
              remoteTask.execute(new String[] {item.uri});
            }
          }
        }
        else {
          // With no item to fetch, TrackInfoErrorRunnable is posted instead.
          if (handler != null) {
            handler.post(new TrackInfoErrorRunnable(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the sound type; the row comes from permissionSaveArg stored before the
    // request. The pending state is cleared afterwards whatever the outcome.
    switch (requestCode) {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(permissionSaveArg, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_NOTIFICATION_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(permissionSaveArg, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_ALARM_SOUND:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setSoundFromItem(permissionSaveArg, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    permissionRequestCode = -1;
    permissionSaveArg = -1;
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  /**
   * Only for an expandable playlist: the ad is refreshed, and the manager's stored status decides
   * whether to expand again (EXPANDED) or reload the file with the 24-hour limit (SAVED).
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Radio68569_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the instance is being retained across a configuration change; onPause resets the
    // flag.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The dialog scroll offset is read from the live view only while the info dialog is showing;
   * otherwise the saved value is omitted and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);

    if (gettingInfo != null) {
      bundle.putParcelable(GETTING_TRACK_INFO, gettingInfo);
    }
    bundle.putString(LAST_HTML_7, lastFailedUrl);
    bundle.putBoolean(SHOWING_TRACK_INFO, infoShowing);
    if (infoShowing && infoView != null) {
      View scrollView = infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        infoScrollY = scrollView.getScrollY();
        bundle.putInt(INFO_TRACK_SCROLL_Y, infoScrollY);
      }
    }
    bundle.putString(INFO_TRACK_TITLE, infoTitle);
    bundle.putString(INFO_TRACK_ALBUM, infoAlbum);
    bundle.putString(INFO_TRACK_ARTIST, infoArtist);
    bundle.putString(INFO_TRACK_YEAR, infoYear);
    bundle.putString(INFO_TRACK_SHOUTCAST, infoShoutcast);
    bundle.putString(INFO_TRACK_DESCRIPTION, infoDescription);
    bundle.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
    bundle.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
    bundle.putBoolean(PLAYLIST_CAN_EXPAND, playlistExpandable);
    bundle.putString(STATUS_TEXT, statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    // Binds with a START intent, unless a binding exists or is in progress, then registers the
    // three receivers once each. Because of updatePlaybackUi, the controls reflect the service as
    // soon as onServiceConnected has run.
    preferenceMode = PodcastPreferences.getPlaybackMode(this);
    if (!serviceBound && !serviceBindingStarted) {
      serviceBindingStarted = true;
      Intent intent = new Intent("com.mivorio.dev137436.app218347.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(STATE_EVENT);
      filter.addAction(NOW_PLAYING_TEXT_EVENT);
      filter.addAction(POSITION_EVENT);
      filter.addAction(TRACK_EVENT);
      filter.addAction(ERROR_EVENT);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(RINGTONE_SET);
      filter.addAction(RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter(PLAYLIST_LOADED);
      filter.addAction(PLAYLIST_NOT_LOADED);
      filter.addAction(PLAYLIST_SAVED);
      filter.addAction(PLAYLIST_EXPANDED);
      filter.addAction(PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    // Saves an expandable playlist unless the manager is already saving or expanding, cancels
    // cache sync, unbinds, and unregisters every receiver. Title and seek-bar references are
    // dropped so they are looked up again, and the title refreshed, after the next start.
    super.onStop();

    if (playlistExpandable) {
      if (!Radio68569_PlaylistManager.isSavingOrExpanding(this)) {
        savePlaylist();
      }
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound || serviceBindingStarted) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceBindingStarted = false;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshSpinner();
  }

  /**
   * A primaryColor of -1 leaves the controls background unchanged; the secondary colour is always
   * passed on to applyToolbarColors.
   */
  @Override
  protected void onToolbarSwatchReady(int primaryColor, int secondary) {
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(secondary);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio68569_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ACTIVITY_TYPE;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared checker, with the "material" argument, whether the parent activity can be
    // reached.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}
