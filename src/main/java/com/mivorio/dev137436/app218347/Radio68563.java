/*
 * Shows one radio playlist in a list with play, pause and stop controls, plays it through a bound
 * AudioService and keeps each row's cache state in step through AudioCacheService. The playlist is
 * either built at once from four resource arrays or, when those arrays need expanding, loaded from
 * or expanded into a JSON file by the Radio68563_PlaylistManager service. That service's answers
 * arrive as local broadcasts, and the playlist itself is handed over through its static
 * current-playlist slot. onStart binds the player and registers three receivers, and onStop saves
 * the playlist, unbinds and unregisters them, so broadcasts are only handled between those calls.
 * Context menu entries carry the row position as item id and lead to ringtone setting behind
 * permission prompts, sharing, cache downloads and a track info dialog filled by background
 * lookups.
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
 * Screen for one radio playlist. It keeps its own Playlist, plays through a bound AudioService and
 * tracks per-item cache state through AudioCacheService. Many actions only reach the service while
 * the service holds a playlist that isSamePlaylist this one.
 */
public class Radio68563 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean ready = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
	 * under the "material" key.
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private CacheBinding metadataCaches;
	private String statusText;
	private int toolbarSwatch;
	/**
	 * True when the resource track arrays need expanding; then the playlist comes from the
	 * manager's JSON file instead of being built in onCreate, and onStop saves it. Kept across
	 * recreation under PlaylistIsExpandable.
	 */
	private boolean playlistExpandable;

	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * When true, setupPlaylistAdapter or the player connection starts track 0 once both the
	 * playlist and the service exist, and then clears it.
	 */
	private boolean autoPlayPending;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Background reconciliation of cache states; onStop cancels it and drops the reference.
	 */
	private PlaylistCacheSyncTask cacheTask;
	/**
	 * Set when a configuration change retains instance state, reset in onPause.
	 */
	private boolean configChanging = false;

	protected RecyclerView playlistRecyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers that the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu starts it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu; set only for an expandable
	 * playlist and saved under NeedRefreshAction.
	 */
	private boolean refreshNeeded;

	/**
	 * The playlist this screen lists. When the service already holds an equal playlist this field
	 * is replaced by the service's instance, so index and state changes made by the service show
	 * up here as well.
	 */
	private Playlist playlist;

	/**
	 * -1 means not resolved yet; onCreate fills it from AppInfo and the share fallback text uses
	 * it.
	 */
	int appNameRes = -1;
	/**
	 * Ringtone step (1 ringtone, 2 notification, 3 alarm) and row position waiting on a
	 * permission, carried across the system permission dialog or the write-settings screen; -1 in
	 * both means nothing is pending.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionItem = -1;
	private PlaybackMode displayMode = PlaybackMode.STREAM;
	/**
	 * One Toast reused by showToast, so a new message replaces the one on screen instead of
	 * queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
	 * reads its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * These fields hold the track info dialog's content and scroll offset, are saved in
	 * onSaveInstanceState and restored in onCreate, so the dialog can be refilled after the
	 * activity is recreated.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null means a lookup is pending, it is saved as a
	 * parcelable, and on recreation it makes onCreate load the playlist with a max age of 0.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewFailedUrl; a stream item whose uri equals it gets an empty result at once
	 * instead of a new lookup. Volatile, so a write from any thread is seen by the main thread.
	 */
	volatile String lastFailedUrl;
	boolean trackInfoShowing;
	/**
	 * Defaults to a translucent white until applyTextColor replaces it with the toolbar theme or
	 * swatch colour.
	 */
	private int textColor = 0xdfffffff;
	private int alternateColor = 0xdfffffff;

	//this variables are used to keep Service instance between the Activity
	//lifecycle changes
	private AudioService audioService;
	private boolean audioServiceBound = false;
	/**
	 * Set as soon as bindService is called, so onStart does not bind twice before
	 * onServiceConnected; onStop unbinds when either this or audioServiceBound is set.
	 */
	private boolean bindRequested = false;
	/**
	 * Row to start on arrival, read from the AutoPlayTrack extra; -1 means none, and it is reset
	 * to -1 once used.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Display rotation read in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * With these false, onCreateItemContextMenu adds no ringtone, notification or alarm entries,
	 * and onContextItemSelected ignores those groups.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	/**
	 * shareEnabled adds the share entry to the row context menu; shareVisible keeps the share
	 * action in the toolbar menu.
	 */
	private boolean shareEnabled = true;
	private boolean shareVisible = true;

	/**
	 * Flipped on each blink tick to alternate the current-time text between shown and hidden.
	 */
	private boolean blinkState = false;

	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread.
	 */
	private final Handler mainHandler = new Handler();

	/*
	 * This ServiceConnection is used to monitor when a connection is created
	 * or lost.  The AudioService is obtained from the ServiceBinder.  The rest
	 * of the application then communicates with the AudioService instance
	 * directly until a new ServiceConnection object is created.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Unwraps the service from the binder's serviceReference; the result is null-checked
		// before any use below.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			// Refresh the controls first; updatePlaybackUi does nothing unless the service holds
			// this playlist.
			updatePlaybackUi();
			if (audioService != null && isPlaylistPlaying()) {
				// A paused track makes the current-time text blink, as the Paused broadcast does.
				if (AudioService.PlaybackState.Paused == audioService.getState())
					if (blinkTimer != null)
						blinkTimer.start();
			}

			// If the service already has a non-empty playlist that isSamePlaylist ours, adopt its
			// instance so the current index and state are shared. If the service has none, push
			// ours. If it holds a different one, leave it; an autoplay below still replaces it
			// through playTrack.
			if (playlist != null && audioService != null) {
				// Read before playTrack below can replace the service's playlist.
				Playlist loaded = audioService.getPlaylist();
				if (loaded != null && loaded.size() != 0) {
					if (playlist.isSamePlaylist(loaded)) {
						playlist = loaded;
						// Same player type value this screen passes as PLAYER_TYPE in its intents.
						audioService.playerType = 3;
						audioService.setPodcast(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistRecyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(loaded);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setPodcast(false);
				}

				// An explicit AutoPlayTrack row wins over autoPlayPending; both requests are
				// cleared once one has been started.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag is cleared here; bindRequested stays set, so onStop still calls
			// unbindService.
			audioServiceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			// Selects audio_cache.dat as the working cache file and merges this screen's own cache
			// file into it.
			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio68563_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			metadataCaches = null;
		}
	};

	/**
	 * Each tick toggles the current-time text's visibility; stopBlinking stops the timer and
	 * forces the text visible again.
	 */
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkState)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Shows the service position and reposts itself every 1000 ms while the service reports
	 * playing, so it stops on its own when playback stops. It posts through the seek bar when
	 * there is one, otherwise through the current-time view.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 from getPosition means no position yet and is shown as 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else {
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTime(TimeFormatter.format(position));
					else
						setCurrentTime("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}

	};

	/**
	 * Builds "title (album, artist, year)" from the non-empty parts only; for title "Jazz", no
	 * album, artist "Ann" and year "1999" it gives "Jazz (Ann, 1999)". A remote item then gets a
	 * space and its uri appended. With no title the uri alone is used, and a null item gives an
	 * empty description. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			trackDescription = item.title;
			if (trackDescription != null && trackDescription.length() > 0) {
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasYear = item.year != null && item.year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					StringBuilder builder = new StringBuilder();
					builder.append(trackDescription).append(" (");
					if (hasAlbum) {
						builder.append(item.album);
						if (hasArtist)
							builder.append(", ").append(item.artist);
						if (hasYear)
							builder.append(", ").append(item.year);
					} else if (hasArtist) {
						builder.append(item.artist);
						if (hasYear)
							builder.append(", ").append(item.year);
					} else if (hasYear) {
						builder.append(item.year);
					}
					builder.append(")");
					trackDescription = builder.toString();
				}
				// The uri is appended only on the titled path; an untitled item already shows the
				// uri alone.
				if (item.isRemote()) {
					if (trackDescription.length() > 0)
						trackDescription += " ";
					trackDescription += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				trackDescription = item.uri;
			}
		}
		return getString(R.string.listening_to, trackDescription);
	}

	/**
	 * The step doubles as the permission request code, so onRequestPermissionsResult maps 1, 2 and
	 * 3 back to ringtone, notification and alarm. With storage permission already granted the
	 * ringtone is set at once and the pending values are cleared; otherwise they are kept for the
	 * permission callback.
	 */
	private void requestRingtonePermissionAndSet(int step, int track) {
		pendingPermissionRequest = step;
		pendingPermissionItem = track;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, the request is only sent from the dialog's OK button;
			// Cancel, any other button or dismissing the dialog clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionRationale(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Radio68563.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingPermissionItem = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionItem = -1;
							}
						}
				);
				return;
			}
			// No rationale needed: request directly and leave the pending step and row for
			// onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, step);
			return;
		}
		// Any step other than 1, 2 or 3 sets nothing but still clears the pending values below.
		switch (step) {
		case 1:
			setAsRingtoneOfType(track, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setAsRingtoneOfType(track, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setAsRingtoneOfType(track, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * Asks the playlist manager service to load the JSON playlist, passing maxAgeMilisecs as
	 * MAX_AGE_MILLISECS; callers pass 86400000 (24 hours) or 0. PlaylistManagerReceiver handles
	 * the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED actions that answer it.
	 */
	private void load(long maxAgeMilisecs) {
		Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.action.LOAD", null, this, Radio68563_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68563_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilisecs);
		startService(intent);
	}

	/**
	 * Clears the pending lookup at once, then on the main thread removes the progress dialog 3,
	 * fills the info fields and shows dialog 2. With a stream result the title gains the song
	 * title after two line separators, and a block lists status, current and unique listeners,
	 * peak, maximum and bitrate, one per line.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (mainHandler != null)
			mainHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// Compared by reference, so only the very instance LoadResult.empty() returns
					// counts as empty here.
					if (result != null && result != LoadResult.empty()) {
						String sep = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
							trackInfoTitle = item.title + sep + sep + result.getSongTitle();
						else
							trackInfoTitle = item.title;

						// Any non-zero status is reported as online, zero as offline.
						int stringId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
						String status = getString(stringId);
						StringBuilder builder = new StringBuilder();
						builder.append(status).append(sep);
						status = getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners));
						builder.append(status).append(sep);
						status = getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners));
						builder.append(status).append(sep);
						status = getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners));
						builder.append(status).append(sep);
						status = getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
						builder.append(status);

						trackInfoShoutcast = builder.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// This path always clears artist, album and year, so onPrepareDialog hides
					// those three sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					trackInfoShowing = true;
					showDialog(2);
					isNewFailedUrl(item.uri);
				}
			});
	}

	/**
	 * Drops the pending lookup without touching the dialogs.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	void refreshTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Sets the mode on both the activity's and the service's playlist, as they may be separate
	 * instances, stores its name under PLAYLIST_MODE and toasts toastMsg when it is non-empty;
	 * menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, final String toastMsg) {
		//set on Activity's playlist
		if (playlist != null)
			playlist.shuffleMode = mode;

		//and on the service's playlist
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.shuffleMode = mode;

		//set and commit preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		//and toast the change
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Sets the mode on the service and the activity's playlist, stores its name under REPEAT_MODE
	 * and toasts toastMsg when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
		//set on the service
		if (audioService != null)
			audioService.setRepeatMode(mode);

		//set on the Activity
		if (playlist != null)
			playlist.repeatMode = mode;

		//set and commit preferences
		SharedPreferences prefs = getPlayerPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		//and toast the change;
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * The one OnClickListener serves both OK and Cancel and tells them apart by the which
	 * argument; back or touching outside reaches the cancel listener instead.
	 */
	private void showPermissionRationale(String rationale, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, ok)
				.setNegativeButton(android.R.string.cancel, ok)
				.setOnCancelListener(cancel)
				.create()
				.show();
	}

	/**
	 * Pause is shown only when the service reports playing and holds this playlist; in every other
	 * case play is shown. Buttons are looked up lazily in case the fields are still null.
	 */
	private void updatePlayPauseVisibility(boolean servicePlaying) {
		// Another screen's playback must not flip this screen's buttons.
		final boolean playing = servicePlaying && isPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise asks the
	 * service for the file's full cache path and checks it on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * True for any non-null url that differs from lastFailedUrl, including when lastFailedUrl is still
	 * null.
	 */
	private boolean isNewFailedUrl(String url) {
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Stores the pending step and row, then explains why and, on OK, opens the system
	 * write-settings screen for this package with request code 50; onActivityResult picks the flow
	 * up again from there.
	 */
	private void requestWriteSettingsPermission(int step, int track) {
		pendingPermissionRequest = step;
		pendingPermissionItem = track;
		showPermissionRationale(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// Requires API level 23, which is the only case where canWriteSettings
							// can return false and send callers here.
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev137436.app218347"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionItem = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionItem = -1;
					}
				}
		);
	}

	// keeps the current track and player state when the service already plays an equivalent playlist
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// Does nothing without a service or a new playlist. A service with no playlist simply
		// receives the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// The caller has already stored the new list in playlist, so the index search is
				// skipped only when the service holds that very list, and only the player state
				// carries over. When it holds an unrelated playlist, it is left untouched and
				// nothing is handed over.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// Trust the service's own index only while it still points at the item the
					// service reports as current.
					int index = servicePlaylist.getCurrentIndex();
					// Otherwise look the current item up in the new list, first as an item and
					// then by uri; no current item means index -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's own
					// current index as it was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copied whenever the service held a playlist that was not skipped above, so the
				// new list shows the real player state.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service had no playlist or held an equal one; the early return
			// above keeps an unrelated playlist in the service.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * A colour of -1 means use the toolbar theme's primary colour; if the theme attribute does not
	 * resolve, the previous textColor stays. alternateColor starts as textColor and becomes the
	 * theme's secondary colour when the theme resolves. The play, pause and stop icons are tinted
	 * with SRC_IN and the title and time texts recoloured.
	 */
	private void applyTextColor(int color) {
		if (color == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				textColor = color;
			}
		} else {
			textColor = color;
		}
		alternateColor = textColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			alternateColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
			title.setTextColor(textColor);
		TextView time = (TextView) findViewById(R.id.time_current);
		if (time != null)
			time.setTextColor(textColor);
		ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
			stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid row, not a live
	 * stream, and for TYPE_RINGTONE a telephony-capable device. Each failure shows its own long
	 * toast; only when all pass is SetRingtoneService started with the item, the playlist folder
	 * and the type.
	 */
	private void setAsRingtoneOfType(int position, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					// A live stream has no file to install as a sound.
					if (item.type.isLiveStream()) {
						String type = getRingtoneLabel(ringtoneType);
						String nope = getString(R.string.unable_to_set_live_stream, type);
						Toast.makeText(this, nope, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The work happens in SetRingtoneService; its RINGTONE_SET and ERROR
						// broadcasts reach SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String type = getRingtoneLabel(ringtoneType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, type), Toast.LENGTH_LONG).show();
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(time);
	}

	/**
	 * Sets the index on the local playlist first, so the list shows it even when nothing plays.
	 * Playback starts only when the adapter has an item at that row and the service exists; the
	 * playlist is handed to the service and the play action is sent with TRACK_INDEX.
	 */
	private void playTrack(int index) {
		if (playlist != null)
			playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistRecyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setPodcast(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", index);
			startService(intent);
			// Forgetting the title view makes the next updatePlaybackUi rewrite the status text
			// from the service's now-playing text.
			trackTitleView = null;
			// Not bound yet: bind with the same intent and let onServiceConnected refresh the
			// controls.
			if (!audioServiceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	private Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Maps the three RingtoneManager types to their label strings; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int ringtoneType) {
		int stringId;
		if (ringtoneType != RingtoneManager.TYPE_ALARM) {
			switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				stringId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				stringId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			stringId = R.string.alarm_sound;
		}
		return getString(stringId);
	}

	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Publishes a playlist built here without tracks, with the current shuffle mode and repeat
	 * off, through the manager's static slot, then asks the manager to expand the four resource
	 * arrays into it and save the JSON file. The answer arrives as PLAYLIST_EXPANDED or an ERROR
	 * with ERROR_EXPANDING, both of which stop the spinner started at the end.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio68563_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio68563/radio_playlist_1";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		// Stored before the intent is sent; the playlist travels through this static slot, not
		// through the intent.
		Radio68563_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID", R.array.Radio68563_track_files);
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio68563_track_titles);
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio68563_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio68563_track_types);
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68563_playlist.json");
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
	 * saved scroll row. A pending autoplay starts only when the service is stopped, or paused on a
	 * different playlist: a paused service with this same playlist is left paused, and a playing
	 * service is never interrupted.
	 */
	private void setupPlaylistAdapter() {
		if (playlistRecyclerView == null)
			return;
		if (playlistRecyclerView.getAdapter() == null) {
			playlistRecyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio68563));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistRecyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped || (paused && !same).
				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			} else {
				// Neither autoplay request pending: nothing more to do.
				if (!autoPlayPending)
					return;
				boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !same)
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Private preferences file where setShuffleMode and setRepeatMode store PLAYLIST_MODE and
	 * REPEAT_MODE.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev137436.app218347.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Takes the playlist's mode first, then the service's, and falls back to SEQUENTIAL when
	 * neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	/**
	 * Reads listIndex from this activity's own preferences, 0 when absent, and scrolls the list
	 * there.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * state name and current index, in this activity's own preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1)
				firstVisible = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The playlist's current index, which may be -1, is stored as
						// currentTrack.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True whenever the service holds a playlist that isSamePlaylist this one, even when it is paused or
	 * stopped. Every playback UI update and every service broadcast is gated on this, so a screen
	 * with a different playlist leaves the controls alone.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API level 23 no runtime grant exists, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * A missing TelephonyManager counts as telephony present; a phone type of NONE counts as none.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only or removed volume returns false.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * If the refresh item is not known yet, only the flag is set; onCreateOptionsMenu calls this
	 * again once the menu exists.
	 */
	private void startRefreshProgress() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress() {
		if (refreshItem != null)
			MenuItemCompat.setActionView(refreshItem, null);
		startProgressWhenReady = false;
	}

	private void startBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	/**
	 * Acts only when the service holds this playlist. It shows the position, starts
	 * progressRunnable while playing and sets the play and pause buttons.
	 */
	void updatePlaybackUi() {
		if (audioService != null && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				// The status text is taken from the service only when the title view has been
				// forgotten, that is after playTrack or onStop, or before its first lookup.
				if (trackTitleView == null)
					setStatusText(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				// Starts the once-a-second position updates; progressRunnable stops reposting when
				// playback stops.
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressRunnable, 1000);
			} else {
				setCurrentTime("0:00");
			}
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist through the manager's static slot and asks it to write
	 * Radio68563_playlist.json; the answer is PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.action.SAVE", null, this, Radio68563_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68563_playlist.json");
		Radio68563_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row no longer in the adapter, are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id names the action and its item id carries the row position;
	 * onContextItemSelected decodes both. The track info entry is added only for a row that has an
	 * item.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// A ringtone entry also needs a telephony-capable device, matching the check in
			// setAsRingtoneOfType.
			if (ringtoneEnabled && hasTelephony())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio68563_activity_title);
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

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If the grant now holds and a step
	 * and row are pending, the flow continues with the storage permission step; otherwise the
	 * pending values are cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionItem != -1)
					requestRingtonePermissionAndSet(pendingPermissionRequest, pendingPermissionItem);
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go through the service only while it holds this playlist; otherwise
	 * they move the local index and redraw the list.
	 */
	@Override
	public void onClick(View view) {
		if (view == null)
			return;
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		} else if (id == R.id.stop) {
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		} else if (id == R.id.prev) {
			// audioService is known non-null here because isPlaylistPlaying checks it.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				return;
			}
			if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE with a toast for the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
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

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		// An item id of -1 carries no row position, so the base class handles it.
		if (itemId == -1)
			return super.onContextItemSelected(item);

		int groupId = item.getGroupId();
		// Group 6 stores the item and shows the progress dialog 3; onPrepareDialog then starts the
		// lookup.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					trackInfoItem = selected;
					showDialog(3);
				}
			}
			return true;
		}

		switch (groupId) {
		case 1:
			if (ringtoneEnabled) {
				// The write-settings grant is checked first; once it holds, the storage permission
				// step follows.
				if (canWriteSettings())
					requestRingtonePermissionAndSet(1, itemId);
				else
					requestWriteSettingsPermission(1, itemId);
			}
			break;
		case 2:
			if (notificationEnabled) {
				if (canWriteSettings())
					requestRingtonePermissionAndSet(2, itemId);
				else
					requestWriteSettingsPermission(2, itemId);
			}
			break;
		case 3:
			if (alarmEnabled) {
				if (canWriteSettings())
					requestRingtonePermissionAndSet(3, itemId);
				else
					requestWriteSettingsPermission(3, itemId);
			}
			break;
		case 4:
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					AudioItem selected = playlist.getItem(itemId);
					if (selected != null) {
						String text = buildNowPlayingText(selected);
						// Falls back to "listening to" the app name when the built text is empty.
						String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : text;
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;
		// Two PendingIntents with separate request codes from RequestCodes, so they are not matched
		// to each other or to earlier ones. The load intent lets the service reload this playlist
		// from its saved file before playing.
		case 11:
			// download the track and play it once it is cached
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				// Only remote, non-live items can be downloaded.
				if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
					// Taken first for the play PendingIntent; the load PendingIntent below takes
					// the next code.
					int requestCode = RequestCodes.next();
					Playlist current = playlist;
					String title = selected.title;
					Intent playIntent = new Intent("com.mivorio.dev137436.app218347.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", itemId);
					playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
					if (current != null)
						playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_ID", current.id);
					playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_MANAGER_PREFIX", Radio68563_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty())
						playIntent.putExtra("com.mivorio.dev137436.app218347.extra.TITLE", title);
					// Lets the service reload this playlist from Radio68563_playlist.json before
					// playing.
					Intent loadIntent = Radio68563_PlaylistManager.createLoadIntent(this, "Radio68563_playlist.json");
					playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
					if (service != null) {
						// With a bound cache service the download starts directly; otherwise the
						// same request goes as a DOWNLOAD intent with AUTOPLAY and the play
						// PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(selected.uri, false, true, service);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", selected.uri);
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
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null && selected.isRemote() && !selected.type.isLiveStream()) {
					// Group 12 downloads without playing, by direct call when the cache service is
					// bound or by intent when not.
					if (audioCacheService == null) {
						Intent downloadIntent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", selected.uri);
						downloadIntent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false);
						startService(downloadIntent);
					} else {
						audioCacheService.download(selected.uri);
					}
				}
			}
			break;
		case 13:
			// Group 13 cancels only through a bound cache service; without one nothing happens.
			if (playlist != null && audioCacheService != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null)
					audioCacheService.cancelDownload(selected.uri);
			}
			break;
		// Groups 14 and 15 both play the row.
		case 14:
		case 15:
			playTrack(itemId);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			break;
		case 16:
			// Pause and stop act only when the service holds this playlist and the row is its
			// current track.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setPodcast(false);
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
			break;
		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
				audioService.playerType = 3;
				audioService.setPodcast(false);
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			break;
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				// Resetting the size to 0 needs the cache service; the current track is stopped
				// first so its file is not in use.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setPodcast(false);
					audioService.stopPlayback();
					if (audioCacheService != null)
						audioCacheService.setSize(playlist.getUri(itemId), 0);
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setSize(playlist.getUri(itemId), 0);
					changed = true;
				}
				// Redraw only when something was reset, so the row shows its new cache state.
				if (changed) {
					RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;
		case 19:
			if (playlist != null) {
				AudioItem selected = playlist.getItem(itemId);
				if (selected != null) {
					// Group 19 deletes the cached copy, by intent when the cache service is not
					// bound.
					if (audioCacheService == null) {
						Intent deleteIntent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", selected.uri);
						startService(deleteIntent);
					} else {
						audioCacheService.deleteCache(selected.uri);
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
	 * Inflates the controls, wires the buttons and the list, restores saved dialog and menu state
	 * and reads the AutoPlayTrack extra. It then decides where the playlist comes from.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio68563_activity_title);

		// The controls come from a stub; radio_controls is set as its layout before inflating.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the id from the inflated layout's own root.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// Later code such as playTrack and the receivers uses this view without a null check, so
		// the layout must contain R.id.recycler.
		playlistRecyclerView = (RecyclerView) findViewById(R.id.recycler);
		playlistRecyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistRecyclerView.setLayoutManager(layoutManager);

		// Resolved once; a value set earlier is kept.
		if (appNameRes == -1)
			appNameRes = AppInfo.getAppNameId(this);

		boolean trackInfoPending;
		// Keys match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup still in flight counts as pending too, so the load below uses a max age of
			// 0.
			if (trackInfoItem != null)
				trackInfoPending = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Starting track 0 is never requested here; only AutoPlayTrack can start playback on
		// arrival.
		autoPlayPending = false;

		// Three paths: manager idle and arrays expandable, load the JSON file; manager idle and
		// not expandable, build the playlist now; manager busy, wait for its broadcast.
		if (!Radio68563_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio68563_track_types, R.array.Radio68563_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// With no info dialog showing or pending, 86400000 (24 hours) is passed; otherwise
				// 0.
				load(!trackInfoShowing && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Not expandable: the four resource arrays are turned into tracks directly, and
				// the list is set up at once.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio68563/radio_playlist_1";
				Playlist.PlaylistBuilder filled = builder.addTracks(this, R.array.Radio68563_track_files, R.array.Radio68563_track_titles, R.array.Radio68563_track_descriptions, R.array.Radio68563_track_types);
				filled.loadMode = Playlist.LoadMode.AUTOMATIC;
				filled.shuffleMode = getShuffleMode();
				filled.repeatMode = Playlist.RepeatMode.OFF;
				filled.ownerClassName = getClass().getName();
				playlist = filled.build();
				setupPlaylistAdapter();
			}
		} else {
			// After recreation the saved flags are kept; on a fresh start they are recomputed, and
			// refreshNeeded follows playlistExpandable.
			if (savedInstanceState == null)
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio68563_track_types, R.array.Radio68563_track_files);
			// An expansion already in progress shows the spinner, which PLAYLIST_EXPANDED stops.
			if (Radio68563_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		// -1 asks applyTextColor for the toolbar theme's colour.
		applyTextColor(-1);
	}

	/**
	 * Dialog 2 shows track info and clears trackInfoShowing on OK or cancel. Dialog 3 is an
	 * indeterminate progress dialog whose cancel stops the running lookup.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case 2:
			// Kept in a field so onPrepareDialog and onSaveInstanceState can reach its views.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialogInterface, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialogInterface) {
							trackInfoShowing = false;
						}
					})
					.create();
			break;
		case 3: {
			ProgressDialog progress = new ProgressDialog(this);
			dialog = progress;
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialogInterface) {
					// Cancelling also forgets the item and removes the dialog, so it is created
					// fresh next time.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * The share action is shown in the toolbar or removed according to shareVisible. The refresh
	 * item is kept only when refreshNeeded, and a deferred spinner request is started now that the
	 * item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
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
			if (startProgressWhenReady)
				startRefreshProgress();
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running lookup and drops the service reference.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The shuffle items report false on purpose, so super.onOptionsItemSelected also receives
	 * them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		// Always shows the no_current_track toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		// The scroll row is saved before expanding, so setupPlaylistAdapter restores it when
		// PLAYLIST_EXPANDED arrives.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
		// Prefers the service's now-playing text, unless it is the no_track string, and appends
		// the current item's uri when it is remote. Without a service track the playlist's current
		// row is used; the app name is the last fallback.
		case R.id.share: {
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					text = getString(R.string.listening_to, nowPlaying);
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					if (text.length() > 0)
						text = text + " ";
					text = text + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				// Only when the playlist has a current row; otherwise text stays empty.
				text = buildNowPlayingText(playlist.getCurrentItem());
			}
			String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes)) : text;
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(intent);
			handled = true;
			break;
		}
		// Selecting a shuffle item here sets the mode silently.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.stop:
			if (audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			handled = true;
			break;
		default:
			handled = false;
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll row and player state each time the screen is left.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		configChanging = false;
	}

	// shows or hides a heading, its divider line and its text depending on whether there is a value
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Only refilled while trackInfoShowing, since dialog 2 may be prepared again after
			// recreation.
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

				// The artist, album, year, shoutcast and description sections follow the same
				// rule: shown with their text when non-empty, otherwise heading, line and text are
				// all gone.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the scroll happens after layout; trackInfoScrollY restores
							// the offset saved before recreation.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch that suits the item. For a stream it uses a Shoutcast
			// query, unless its uri equals lastFailedUrl, in which case an empty result is shown at
			// once. For an asset it reads the file, and otherwise it fetches the URL.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewFailedUrl(item.uri)) {
						// Stored again so a recreation during the lookup resumes it.
						trackInfoItem = item;
						StreamInfoTask.Listener listener = new Radio68563_TrackLookupListener(this, item);
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{ item.uri });
						return;
					}
					// Skipping the lookup still shows dialog 2, with the title and description
					// only.
					showTrackInfo(item, LoadResult.empty());
					return;
				}
				trackInfoItem = item;
				MetadataListener listener = new Radio68563_MetadataListener(this, item);
				// An asset is opened as a file descriptor and read locally.
				if (item.isAsset()) {
					MetadataLoadTask task = new MetadataLoadTask(listener);
					trackInfoTask = task;
					try {
						String uri = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// With folder "radio" and uri "a.mp3" the asset path is "radio/a.mp3"; a
						// null or empty folder uses the uri as is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// On a failed open the dialog still appears, showing only the title and
						// the description.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Radio68563_TrackInfoFallbackRunnable(this, item));
						}
						return;
					}
				}
				// Neither a stream nor an asset: the uri is fetched remotely.
				RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
				trackInfoTask = task;
				task.execute(new String[]{ item.uri });
				return;
			}
			// No item to look up. The progress dialog is removed and a toast shown in a posted
			// call, after this prepare callback has returned.
			if (mainHandler != null) {
				mainHandler.post(new Radio68563_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the ringtone steps; a granted first result sets the pending row as that
	 * sound type. Any other code goes to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setAsRingtoneOfType(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		// The pending values are cleared on every outcome, grant or refusal.
		pendingPermissionRequest = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * For an expandable playlist, coming back re-expands when the manager reports EXPANDED, and
	 * reloads with a 24-hour max age when it reports SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio68563_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				load(86400000L);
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

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the info dialog state, lookup item, failed stream URL, menu flags and status text
	 * under the keys onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a pending lookup is saved; onCreate treats its presence as a reason to reload with
		// max age 0.
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		// The live scroll offset is taken only while the dialog shows; otherwise the last value is
		// not written.
		if (trackInfoShowing && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player unless a bind is already pending, registers the service, ringtone and
	 * playlist manager receivers, and refreshes the controls. Each receiver is created only when
	 * its field is null, so a second onStart does not register twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// Read on each start.
		displayMode = PodcastPreferences.getPlaybackMode(this);
		// START with PLAYER_TYPE 3 through BIND_AUTO_CREATE creates the service if needed.
		if (!audioServiceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev137436.app218347.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app218347.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}
		// Refresh the controls now, in case the service was already bound before this start.
		updatePlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache task, unbinds the player, unregisters the three receivers, forgets cached views and
	 * stops the spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Skipped while the manager is busy, so two saves or a save and an expansion do not
		// overlap.
		if (playlistExpandable && !Radio68563_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested covers a bind that has not connected yet; both flags are cleared so
		// onStart binds again.
		if (audioServiceBound || bindRequested) {
			unbindService(playerConnection);
			audioServiceBound = false;
			bindRequested = false;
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
		// Forgetting these views makes the next updatePlaybackUi look them up again and rewrite
		// the status text.
		trackTitleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * -1 as background means no swatch, and the controls keep their colour; a textColor of -1
	 * makes applyTextColor fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
		if (backgroundColor != -1) {
			toolbarSwatch = backgroundColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarSwatch);
		}
		applyTextColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Handles the playlist manager's answers: LOADED and EXPANDED replace the playlist, NOT_LOADED
	 * starts an expansion, and ERROR with ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// updateService starts true and is cleared when the service is missing or holds
			// another playlist.
			boolean loaded = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
			boolean updateService = true;
			if (loaded) {
				// Checked against the old playlist, before it is replaced. Without a service it is
				// false; with a service holding a different playlist it is false; with a service
				// holding none it stays true.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;
				// Taken from the old playlist so the user's shuffle and repeat choices survive the
				// reload.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio68563_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupPlaylistAdapter();
					// Saved right after loading; the answer comes back as PLAYLIST_SAVED.
					savePlaylist();
					// updateService can only be true with a non-null service, so this call is safe
					// from null here.
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// A paused service on this playlist makes the time blink, as in
					// onServiceConnected.
					if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
						startBlinking();
				}
				return;
			}
			// No saved playlist could be loaded, so the resource arrays are expanded instead.
			if ("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
				return;
			}
			// Same handover as for a load, but without saving, since the expansion request asked
			// the manager to save.
			if ("com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
					updateService = false;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Radio68563_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					setupPlaylistAdapter();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Stops the spinner even when no playlist was published.
				stopRefreshProgress();
				return;
			}
			// Only ERROR reaches the status check; PLAYLIST_SAVED needs no action.
			if (!"com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS");
				if (status != null) {
					// The STATUS extra must be a PlaylistStatus name, since valueOf throws
					// IllegalArgumentException for any other string.
					switch (PlaylistStatus.valueOf(status)) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns service broadcasts into control and list updates, but only while the service holds
	 * this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Also returns when the service is not bound, as isPlaylistPlaying checks for a null
			// service.
			if (!isPlaylistPlaying())
				return;
			if ("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState; valueOf throws on anything else,
				// including null.
				switch (AudioService.PlaybackState.valueOf(state)) {
				case Preparing:
					if (audioService != null)
						setStatusText(audioService.getNowPlayingText());
					updatePlayPauseVisibility(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;
				case Stopped:
					resetProgress();
					updatePlayPauseVisibility(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setStatusText("");
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseVisibility(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseVisibility(false);
					startBlinking();
					break;
				default:
					break;
				}
				// Every state change redraws the list so rows show the new play state.
				RecyclerView.Adapter adapter = playlistRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			// SEEK_POSITION defaults to 0; the seek bar is moved only when it is known.
			if ("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
					return;
				}
				int position = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
				setCurrentTime(TimeFormatter.format(position));
				return;
			}
			// Empty text becomes the no_track string. Non-empty text is blanked while the service
			// is stopped, unless the status already reads no_track; for "Song" while stopped with
			// status "" the result is "".
			if ("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				} else {
					text = getString(R.string.no_track);
				}
				setStatusText(text);
				return;
			}
			// Only ERROR reaches here; TRACK_CHANGED needs no action, and a null message leaves
			// the status alone.
			if (!"com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app218347.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");
				if (error != null)
					setStatusText(error);
			}
		}
	}

	// brings the cache state of every playlist item in line with the files on disk and the player state
	final class PlaylistCacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute; doInBackground reads the playlist and both services through
		 * it.
		 */
		Radio68563 activity;

		/**
		 * Walks every row, checking for cancellation before each, and returns true when any cache
		 * state changed. With a player service it also tracks the current item's play state;
		 * without one it only repairs pinning against the files on disk.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			// Without a playlist or a bound cache service nothing is checked and false is
			// returned.
			if (list != null && activity.audioCacheService != null) {
				boolean storageAvailable = ConnectivityUtils.isStorageReady();
				boolean networkAvailable = ConnectivityUtils.isConnected();
				if (activity.audioService != null) {
					boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead, and no play state is written below.
					AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.isSameItem(current);
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// A cached entry is unpinned when storage is not ready or its
									// file is missing.
									if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState status = cacheItem.state;
								// A QUEUED entry is downloaded again when the network is up, but
								// only for a remote, non-live item.
								if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThis || !isCurrent)) {
									// A PLAYING or STREAMING state left on a row that is not the
									// current track is corrected to STOPPED.
									activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current row takes the player's state: STREAMING or PLAYING while
							// playing, PAUSED while paused.
							if (playingThis && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newStatus = CacheItem.CacheState.PLAYING;
									}
								} else {
									// A stopped player leaves the current row's state unchanged.
									if (!activity.audioService.isPaused())
										continue;
									service = activity.audioCacheService;
									newStatus = CacheItem.CacheState.PAUSED;
								}
								service.setState(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// No player service: only the pinning checks run; a cached entry whose file is
					// present needs no change.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.audioCacheService.isCached(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										continue;
									activity.audioCacheService.setPinned(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
										activity.audioCacheService.setPinned(uri, true);
									else
										activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the task was not cancelled and something changed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.playlistRecyclerView != null) {
				RecyclerView.Adapter adapter = activity.playlistRecyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
}
