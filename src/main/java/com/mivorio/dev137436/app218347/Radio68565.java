/*
 * Shows a playlist of audio items in a RecyclerView and drives playback through a bound
 * AudioService, with play, pause and stop buttons, a now-playing title and an elapsed-time label
 * that blinks while paused. The playlist is built straight from string-array resources, or, when
 * those resources mark it expandable, it is loaded, expanded and saved as a JSON file by a
 * playlist manager service that answers with local broadcasts. onStart binds the audio service and
 * registers three local receivers, and onStop saves, unbinds and unregisters them, so the
 * service-backed fields are only live between those two calls. A row's context menu leads to track
 * info, ringtone, notification, alarm, share and cache actions. Track info runs through managed
 * dialog 3, whose preparation starts a lookup task, and then dialog 2, which shows the result.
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

public class Radio68565 extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Request code for the system write-settings screen. onActivityResult matches it, and it stays
	 * apart from the storage permission request codes 1 to 3 that onRequestPermissionsResult
	 * handles.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private static boolean enabled = true;
	/**
	 * Static, so every instance of the activity shares one checker; isParentReachable is its only
	 * caller here.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Last real toolbar background colour from onToolbarSwatchReady, also painted onto the
	 * controls bar.
	 */
	private int toolbarColor;
	private String statusText;
	/**
	 * Filled from the binder in playerConnection and cleared in onDestroy. Binding is
	 * asynchronous, so nearly every playback path checks it for null and falls back or does
	 * nothing.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound and audioCacheService are set by cacheConnection. While audioCacheService is
	 * null, the cache actions in onContextItemSelected start AudioCacheService with an intent
	 * instead of calling it directly.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * The trackInfo fields hold the contents of track info dialog 2. setTrackInfo fills them, and
	 * onSaveInstanceState and onCreate carry them through recreation so the dialog can be rebuilt
	 * from them.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being looked up; it is non-null while progress dialog 3 is up. It is
	 * saved under "GettingTrackInfo", and finding it on restore marks the track info flow as
	 * active in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * Running lookup task, cancelled when progress dialog 3 is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewFailedUrl so a live stream whose uri equals it is not looked up again. It
	 * is volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastFailedUrl;
	/**
	 * True when the track resources ask for the playlist manager. The playlist is then loaded
	 * asynchronously, the refresh action stays in the menu, and onStop saves the playlist.
	 */
	private boolean expandablePlaylist;
	/**
	 * When set, refreshList or the service connection plays track 0 once and then clears it.
	 * onCreate always starts it at false.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu runs, and null again when the menu drops the refresh action.
	 * showRefreshSpinner defers through progressStartPending while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner was asked for before the menu existed. onCreateOptionsMenu applies it,
	 * and it is carried through the instance state bundle.
	 */
	private boolean progressStartPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 should show track info. The dialog's OK and cancel handlers clear it,
	 * and a true value restored in onCreate turns the playlist load's max age to 0.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * -1 means not resolved yet; onCreate looks it up once through AppInfo, and the share paths
	 * use it for the app name.
	 */
	int appNameRes = -1;
	/**
	 * pendingRequestType and pendingItemIndex carry a ringtone request (1 ringtone, 2
	 * notification, 3 alarm, plus the row) across the permission and write-settings round trips.
	 * -1 in both means nothing is pending, and every way out of those flows resets both.
	 */
	private int pendingRequestType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Created on first use by showToast and reused, so each message updates the same Toast object.
	 */
	private Toast toast = null;
	/**
	 * primaryColor and secondaryColor start as a mostly opaque white and are replaced by
	 * applyThemeColor.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * serviceConnected follows the playerConnection callbacks. serviceBindRequested stops onStart
	 * or playTrack from binding a second time while a bind is pending, and onStop unbinds when
	 * either flag is set and then clears both.
	 */
	private boolean serviceConnected = false;
	private boolean serviceBindRequested = false;

	// settings
	private boolean ringtoneAllowed = false;
	/**
	 * Together with ringtoneAllowed above, these flags decide which entries
	 * onCreateItemContextMenu adds, and onContextItemSelected checks them again before acting.
	 */
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Visibility the blink runnable applies on its next tick, then flips.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity on the main thread, so runnables posted to it may touch views.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation when onCreate ran, or -1 if no display was returned.
	 */
	private int displayRotation = -1;
	/**
	 * Row index from the "AutoPlayTrack" extra, -1 for none. Whichever comes first, the service
	 * connection with a playlist or refreshList with a bound service, plays it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binds the activity to AudioService. On connect it refreshes the now-playing UI, syncs
	 * playlists with the service and runs any pending auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The binder exposes the service through serviceReference; the null checks below allow
			// for get() returning null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceConnected = true;

			showsElapsedTime();
			updateNowPlayingUi();

			// A service already paused on this playlist gets the same blinking time label that a
			// Paused broadcast would start.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}

			// If the service holds a non-empty playlist that is the same as the activity's, the
			// activity takes the service's instance so both share one current index and state. If
			// the service's playlist is empty or null, the activity's playlist is handed to the
			// service. A different non-empty playlist is left untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setPodcast(isPodcast());
						isPodcast();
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
					audioService.playerType = 3;
					audioService.setPodcast(isPodcast());
				}
				isPodcast();

				// An explicit track from the intent wins over autoPlayPending; both are cleared so
				// refreshList cannot start a second playback.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
					return;
				}
				if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceConnected = false;
		}
	};

	/**
	 * On connect it picks "audio_cache.dat" as the current cache and merges this activity's own
	 * cache file into it. On disconnect it drops the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.loadAndMerge("Radio68565_cache.dat");
			isPodcast();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheBinding = null;
			isPodcast();
		}
	};

	// Toggles the elapsed time view while playback is paused
	private BlinkHelper blinkTimer = new BlinkHelper(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				// The view takes the current flag before it flips, so successive ticks alternate
				// visible and invisible; stopBlinking forces it back to visible.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar and elapsed time once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Reads the service position once per tick. A position of -1 shows "0:00" (the seek
			// bar is set to -1 as well). The runnable posts itself again 1000 ms later only while
			// isPlaying is true, so the chain ends on its own once playback stops.
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
					return;
				}
				// With no seek bar only the time label is updated, and the next tick is posted on
				// that label.
				showsElapsedTime();
				int position = audioService.getPosition();
				if (position != -1)
				{
					setCurrentTime(formatTime(position));
				}
				else
				{
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying())
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Evaluates to "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * These four fixed answers describe the screen: no seeking, an elapsed-time label, a
	 * now-playing text, and not a podcast; isPodcast feeds setPodcast on the service.
	 */
	private static boolean isSeekable()
	{
		return false;
	}

	private static boolean showsElapsedTime()
	{
		return true;
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}

	private static boolean isPodcast()
	{
		return false;
	}

	/**
	 * The repeat button cycles from this value, so with no playlist the next press always moves
	 * from OFF.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Formats a service position for the time label through TimeFormatter.
	 */
	private static String formatTime(int time)
	{
		return TimeFormatter.format(time);
	}

	/**
	 * Does nothing; the base class's handling of this hint is not called.
	 */
	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Names come from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio68565_activity_title);
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
	{
		// -1 means no background color, but the foreground color is still applied.
		if (backgroundColor != -1)
		{
			// Remembered so later colour work can use the toolbar background; the controls bar is
			// painted right away if it has been inflated.
			toolbarColor = backgroundColor;
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		// The foreground colour is always applied, even when the background was -1.
		applyThemeColor(foregroundColor);
	}

	/**
	 * Sets up the controls, the list and the playlist. A fixed playlist is built and shown here at
	 * once; an expandable one arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio68565_activity_title);

		// The music_controls stub is replaced by radio_controls. With NO_ID as inflated id, the
		// inflated root keeps the id from its own layout.
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up once and may be missing from the inflated layout, so a listener
		// is attached only when the view was found.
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

		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Tells RecyclerView that adapter changes do not change its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameRes == -1)
		{
			appNameRes = AppInfo.getAppNameId(this);
		}

		boolean restoringTrackInfo;
		// restoringTrackInfo is true when dialog 2 was showing or a lookup was in progress;
		// further down it makes the playlist load skip the 1-day max age.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

			// Puts back the last now-playing text before the service reconnects.
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			expandablePlaylist = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// The bound service plays this row once both it and the playlist are ready.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Skipped when the manager is already loading, so a recreated activity does not start a
		// second load and only waits for its broadcast.
		if (!Radio68565_PlaylistManager.isLoading(this))
		{
			expandablePlaylist = Playlist.isExpandable(this, R.array.Radio68565_track_types, R.array
					.Radio68565_track_files);
			if (expandablePlaylist)
			{
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before widening to
				// long. The value 0 is passed instead while track info is shown or being restored.
				long maxAge = !showingTrackInfo && !restoringTrackInfo ? 24 * 60 * 60 * 1000 : 0; // 1 day

				loadPlaylist(maxAge);
			}
			else
			{
				// The non-expandable playlist is built from the four parallel string arrays, with
				// repeat OFF and the current shuffle mode, and is shown at once through
				// refreshList.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio68565/radio_playlist_3";
				Playlist.PlaylistBuilder tracksBuilder = builder.addTracks(this, R.array.Radio68565_track_files,
						R.array.Radio68565_track_titles,
						R.array.Radio68565_track_descriptions,
						R.array.Radio68565_track_types);
				tracksBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getCurrentShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		}
		else
		{
			// On first creation expandability is computed here; on recreation the restored values
			// are kept. A running expand gets its spinner back.
			if (savedInstanceState == null)
			{
				expandablePlaylist = Playlist.isExpandable(this, R.array.Radio68565_track_types, R.array
						.Radio68565_track_files);
				needRefreshAction = expandablePlaylist;
			}
			if (Radio68565_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add ad view
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Records the rotation when a display is available; displayRotation stays -1 otherwise.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColor to take the colour from the toolbar theme.
		applyThemeColor(-1);
	}

	/**
	 * Before API 23 there is no separate write-settings grant, so the answer is true.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE counts as not. This
	 * gates the ringtone entry and the ringtone path in setRingtoneFromItem.
	 */
	private boolean isPhoneCapable()
	{
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context
				.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() !=
				TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Label for a RingtoneManager type, used in error toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int resource;
		switch (type)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + type);

			case RingtoneManager.TYPE_RINGTONE:
				resource = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resource = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_ALARM:
				resource = R.string.alarm_sound;
				break;
		}

		return getString(resource);
	}

	/**
	 * Types 1 to 3 double as permission request codes, so onRequestPermissionsResult can map a
	 * grant back to ringtone, notification or alarm. When storage permission is already held the
	 * sound is set at once and the pending fields are cleared; otherwise they stay set for the
	 * permission callback.
	 */
	private void setRingtoneWithStoragePermission(int type, int itemIndex)
	{
		boolean allowed = false;
		pendingRequestType = type;
		pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due the confirm dialog runs first, and the request only goes out
			// after OK.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Explain first; the request is made once the user confirms.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case Dialog.BUTTON_POSITIVE:
										// Uses the stored pendingRequestType as the request code;
										// it equals type unless another request replaced it while
										// the dialog was up.
										ActivityCompat.requestPermissions(Radio68565.this,
												new String[]{Manifest.permission
														.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
										break;

									case Dialog.BUTTON_NEGATIVE:
										// fall through

									default:
										pendingRequestType = -1;
										pendingItemIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener()
						{
							@Override
							public final void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingItemIndex = -1;
							}
						});
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			allowed = true;
		}

		// Maps 1, 2, 3 to RINGTONE, NOTIFICATION and ALARM. Any other type does nothing here, but
		// the pending fields are still cleared.
		if (allowed)
		{
			switch (type)
			{
				case 1:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			pendingRequestType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Checks, in order, storage, playlist, a valid index, live stream and phone capability for the
	 * ringtone type, with a toast for each failure. Only then does it hand the item, the playlist
	 * folder and the type to SetRingtoneService.
	 */
	private void setRingtoneFromItem(int itemIndex, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
			return;
		}
		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(itemIndex))
			{
				item = playlist.getItem(itemIndex);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
							Toast.LENGTH_LONG)
							.show();
				}
				else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG)
							.show();
				}
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
								.LENGTH_LONG)
						.show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package; onActivityResult with code 50 then retries through
	 * setRingtoneWithStoragePermission. Cancel or dismissal clears the pending fields.
	 */
	private void requestWriteSettings(final int type, final int itemIndex)
	{
		pendingRequestType = type;
		pendingItemIndex = itemIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case Dialog.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev137436.app218347"));
								startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
								break;
							}

							case Dialog.BUTTON_NEGATIVE:
								// fall through

							default:
								pendingRequestType = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingItemIndex = -1;
					}
				});
	}

	/**
	 * Asks the playlist manager to load "Radio68565_playlist.json" with the given max age. The
	 * outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent managerIntent = new Intent(
				"com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.action.LOAD",
				null, this,
				Radio68565_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68565_playlist.json");
		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(managerIntent);
	}

	/**
	 * Ends a lookup. The task and pending item are cleared at once, and the dialog swap from 3 to
	 * 2 runs later on the main thread, with the description scroll reset to the top.
	 */
	void showTrackInfo(final AudioItem item, final LoadResult result)
	{
		trackInfoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					// removeDialog takes progress dialog 3 out of the activity's managed dialogs,
					// so it is not restored with the activity and is created again on the next
					// showDialog(3).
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
	 * Drops the task and pending item without touching dialogs.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		pendingItem = null;
	}

	void updateTrackInfoFields()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * A result equal to LoadResult.empty() is treated like null: title only, no listener details.
	 * With a stream title the dialog title becomes the item title, two line separators, then the
	 * stream title. Artist, album and year are always emptied, so onPrepareDialog hides those
	 * sections.
	 */
	private void setTrackInfo(AudioItem item, LoadResult result)
	{
		String shoutcastInfo;
		if (result != null && result != LoadResult.empty())
		{
			// Example: item title "Jazz" and song title "Blue" give "Jazz", two line separators,
			// then "Blue". The listener text is five lines: online or offline status (nonzero
			// status means online), current and unique listeners, peak, max, and bitrate.
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = result.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + result.getSongTitle()
					: item.title;
			shoutcastInfo = new StringBuilder()
					.append(getString(result.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							result.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							result.bitrate)).toString();
		}
		else
		{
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
	 * Sets the mode on the activity's playlist and on the service's playlist, which may be the
	 * same object. The mode name is stored under "PLAYLIST_MODE" in the shared audio preferences
	 * with a synchronous commit, and a toast is shown only when a label is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String label)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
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
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (label != null && label.length() > 0)
		{
			showToast(label);
		}
	}

	/**
	 * Goes through the service's setter and the activity's playlist, then stores the mode name
	 * under "REPEAT_MODE". The menu paths pass a null label, so they show no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String label)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (label != null && label.length() > 0)
		{
			showToast(label);
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener
			clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument. Back or an
		// outside tap reaches the cancel listener instead.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is shown when both exist. Playing counts only when the
	 * service's playlist is this one, so while the service plays another activity's playlist the
	 * play button stays visible here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playingHere = isPlaying && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playingHere)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playingHere)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the file at
	 * the cache path must exist.
	 */
	private boolean isCachedFilePresent(String cacheFilename)
	{
		return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0
				&& new File(audioCacheService.getCachePath(cacheFilename)).exists();
	}

	/**
	 * A null url is never new; with no failed url recorded, any non-null url is.
	 */
	private boolean isNewFailedUrl(String url)
	{
		return url != null && !url.equals(lastFailedUrl);
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing the track it is on. If the
	 * service's playlist is neither identical to the activity's old playlist nor the same playlist
	 * as the new one, nothing changes. Otherwise the index is carried over, or found again in the
	 * new list, before the playlist is swapped in.
	 */
	private void adoptPlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkState();
				if (!servicePlaylist.isIdenticalTo(playlist))
				{
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}
					// The service's index is kept when its item still matches the service's
					// current item; otherwise the current item is searched in the new list, first
					// as an item, then by uri. The result is applied only when it is a valid
					// index.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentIndex))
					{
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new playlist takes over the service's playback state so that later rows and
				// buttons read the right state.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Empty or null messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyThemeColor(int color)
	{
		// -1 means take the primary colour of the toolbar theme. If no theme attribute resolves,
		// primaryColor keeps its previous value.
		if (color == -1)
		{
			int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
				primaryColor = color;
			}
		}
		else
		{
			primaryColor = color;
		}

		// secondaryColor falls back to the primary colour when the theme is missing.
		secondaryColor = primaryColor;
		int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
					primaryColor);
		}

		// SRC_IN recolours the button icons to primaryColor while keeping their shapes.
		final ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}
		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}

		final ImageView stop = (ImageView) findViewById(R.id.stop);
		if (stop != null)
		{
			stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The time label is looked up once and cached until onStop clears the views.
	 */
	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the index on the local playlist, then, if the adapter has that row and the service is
	 * bound, gives the playlist to the service and sends its play action with the index.
	 * trackTitleView is cleared so that updateNowPlayingUi reads the title again; it only does so
	 * while that view is null.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setPodcast(false);
			Intent playIntent =
					new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", index);
			startService(playIntent);

			trackTitleView = null;

			// While not yet connected, it binds with the same intent and leaves the UI update to
			// onServiceConnected.
			if (!serviceConnected)
			{
				serviceBindRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updateNowPlayingUi();
		}
	}

	/**
	 * statusText keeps the text so onSaveInstanceState can restore it.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Seeds the manager with a playlist built without tracks, carrying the name and modes, then
	 * sends EXPAND with the four array ids and the file name. SAVE_AFTER_EXPANDING is set to true.
	 * The spinner stays until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast.
	 */
	private void expandPlaylist()
	{
		Intent managerIntent = new Intent(
				"com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Radio68565_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio68565/radio_playlist_3";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getCurrentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio68565_PlaylistManager.setCurrentPlaylist(builder.build());

		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio68565_track_files);
		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio68565_track_titles);
		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio68565_track_descriptions);
		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio68565_track_types);
		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68565_playlist.json");
		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(managerIntent);

		showRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist afterwards, then restores the saved
	 * scroll position. Auto play runs only with both a playlist and a bound service; otherwise the
	 * flags wait for onServiceConnected.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_radio68565));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		if (playlist != null && audioService != null)
		{
			// The requested track plays only when the service is stopped, or paused on another
			// playlist. Example: service paused on this same playlist means the request is dropped
			// and the user's pause is kept. The index is cleared either way.
			if (autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
				{
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
				{
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences()
	{
		// Preferences shared under the AudioActivity name, holding the shuffle and repeat modes.
		return getSharedPreferences("com.mivorio.dev137436.app218347.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Order of sources: the activity's playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getCurrentShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Reads "listIndex" from this activity's own preferences, 0 when absent, and scrolls there.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * With no fully visible row the first visible index is -1, which is stored as 0. The playback
	 * state name and current index are saved alongside when a playlist exists.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int firstCompletelyVisibleItem =
					layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstCompletelyVisibleItem == -1)
			{
				firstCompletelyVisibleItem = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstCompletelyVisibleItem);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Does nothing until the time view has been found; after stopping, the label is forced visible
	 * so it never stays hidden.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only with both a bound service and a playlist the service considers the same as this
	 * one; the receivers and buttons use it to ignore other playlists.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Shows the progress view on the refresh item, or remembers the request until
	 * onCreateOptionsMenu provides the item.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressStartPending = false;
		}
		else
		{
			progressStartPending = true;
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressStartPending = false;
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Refreshes the controls only when the service plays this playlist. The title is read from the
	 * service only while trackTitleView is null, and a playing service starts the one-second
	 * progress ticks.
	 */
	void updateNowPlayingUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (trackTitleView == null)
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTime(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
				{
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				setCurrentTime("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The playlist is passed through the manager's static slot and SAVE only carries the file
	 * name, so the slot must be set before the service starts.
	 */
	private void savePlaylist()
	{
		Intent managerIntent = new Intent(
				"com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.action.SAVE",
				null, this,
				Radio68565_PlaylistManager.class);
		managerIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", "Radio68565_playlist.json");
		Radio68565_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its action as group id and the row position as item id;
	 * onContextItemSelected reads both back. Track info is added whenever the item exists, and the
	 * ringtone entry also needs a phone-capable device.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && isPhoneCapable())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * After the write-settings screen, a granted permission resumes the stored request; a refusal
	 * clears it. Other codes go straight to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingItemIndex != -1)
				{
					setRingtoneWithStoragePermission(pendingRequestType, pendingItemIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Play hands the playlist to the service and starts it at the current index, or 0 without a
	 * playlist. Prev and next send service actions when this playlist is playing; otherwise they
	 * only move the local index and redraw the rows.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent playIntent =
							new Intent(audioService.getPlayAction(),
									null, this, audioService.getClass());
					playIntent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					startService(new Intent(audioService.getNextAction(),
							null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceMode.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Any mode other than SEQUENTIAL counts as on, so a press switches it to
				// SEQUENTIAL.
				if (getCurrentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, starting from the
				// playlist's mode.
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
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
	}

	/**
	 * Item id is the row position, and -1 goes to the base class. Groups 1 to 3 need
	 * write-settings permission first, then storage. Example: group 2 on row 5 with write access
	 * calls setRingtoneWithStoragePermission(2, 5), which sets a notification sound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		int action = item.getGroupId();
		switch (action)
		{
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithStoragePermission(1, position);
					}
					else
					{
						requestWriteSettings(1, position);
					}
				}
				break;

			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithStoragePermission(2, position);
					}
					else
					{
						requestWriteSettings(2, position);
					}
				}
				break;

			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
					{
						setRingtoneWithStoragePermission(3, position);
					}
					else
					{
						requestWriteSettings(3, position);
					}
				}
				break;

			// Shares the row's label as plain text through ACTION_SEND, with the app-name line as
			// fallback.
			case 4:
				if (shareAllowed)
				{
					Intent intent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null)
						{
							String shareText = buildTrackLabel(audioItem);
							if (shareText.length() == 0)
							{
								shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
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

			// Stores the item and shows dialog 3; its onPrepareDialog starts the lookup.
			case 6:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						pendingItem = audioItem;
						showDialog(3);
					}
				}
				break;

			default:
			{
				Intent intent;
				switch (action)
				{
					// Groups 14 and 15 both play the selected row.
					case 14:
					case 15:
						playTrack(position);
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						break;
					// Download-then-play. A PendingIntent for AudioService's PLAY action carries
					// the row, player type 3, the playlist id, the manager's action prefix, the
					// title and a nested PendingIntent that reloads the playlist file. Fresh
					// request codes from RequestCodes.next keep these pending intents apart.
					case 11:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								final int id = RequestCodes.next();
								final Playlist selectedPlaylist = playlist;
								String title = audioItem.title;
								intent = new Intent("com.mivorio.dev137436.app218347.audio.action.PLAY",
										null, this, AudioService.class);
								intent.putExtra("com.mivorio.dev137436.app218347.extra.TRACK_INDEX", position);
								intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);

								if (selectedPlaylist != null)
								{
									intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_ID",
											selectedPlaylist.id);
								}
								intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_MANAGER_PREFIX",
										Radio68565_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty())
								{
									intent.putExtra("com.mivorio.dev137436.app218347.extra.TITLE", title);
								}
								Intent managerIntent = Radio68565_PlaylistManager
										.createLoadIntent(this, "Radio68565_playlist.json");
								intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this,
												RequestCodes.next(), managerIntent, 0));
								final PendingIntent pendingIntent =
										PendingIntent.getService(this, id, intent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service receives the PendingIntent directly;
									// otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
									if (audioCacheService != null)
									{
										audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
									}
									else
									{
										intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD",
												null, getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI",
												audioItem.uri);
										intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY",
												true);
										intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(intent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
								}
								else
								{
									Toast.makeText(this, R.string
													.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						break;

					// Downloads without autoplay, skipping live streams and items that are not
					// downloadable.
					case 12:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri);
								}
								else
								{
									intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI",
											audioItem.uri);
									intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY",
											false);
									startService(intent);
								}
							}
						}
						break;

					// Cancels a download only while the cache service is bound.
					case 13:
						if (playlist != null && audioCacheService != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								audioCacheService.cancelDownload(audioItem.uri);
							}
						}
						break;

					// Pause (16) and stop (17) only act when the row is the current track of the
					// playlist the service is playing.
					case 16:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setPodcast(false);
							intent = new Intent(audioService.getPauseAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
						break;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentIndex(position))
						{
							audioService.playerType = 3;
							audioService.setPodcast(false);
							intent = new Intent(audioService.getStopAction(),
									null, this, audioService.getClass());
							startService(intent);
						}
						break;

					// Resets the track's cached size to 0, stopping playback first if
					// the row is the current track. The list is redrawn only if something changed.
					case 18:
						// Only a row that is the current track of the playlist the service is
						// playing has playback stopped first.
						if (audioService != null && playlist != null)
						{
							boolean changed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position))
							{
								audioService.playerType = 3;
								audioService.setPodcast(false);
								audioService.stopPlayback();
								if (audioCacheService != null)
								{
									audioCacheService.setSize(playlist.getUri(position), 0);
								}
								changed = true;
							}
							else if (audioCacheService != null)
							{
								audioCacheService.setSize(playlist.getUri(position), 0);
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
						break;

					// Deletes the row's cached file, through the bound cache service or by intent.
					case 19:
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.deleteCache(audioItem.uri);
								}
								else
								{
									intent = new Intent("com.mivorio.dev137436.app218347.AudioCache.action.DELETE",
											null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI",
											audioItem.uri);
									startService(intent);
								}
							}
						}
						break;
					default:
						return super.onContextItemSelected(item);
				}
			}
			break;
		}

		return true;
	}

	/**
	 * Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog and
	 * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the task and removes it. Managed dialogs are created once
	 * and then only prepared.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public final void onClick(DialogInterface dialog, int which)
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
						}).create();
				break;

			case 3:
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
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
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
	 * Share is pinned as an action when enabled and removed otherwise. Refresh is kept only when
	 * needRefreshAction is set; its item is captured, and a spinner deferred earlier is applied
	 * now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null)
			{
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareMenuItem != null)
				{
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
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
			if (progressStartPending)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false /* includeCommon */);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup with interruption and drops the service reference before the base
	 * teardown.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Refresh saves the scroll position, then expands the playlist. Share builds its text from the
	 * service first, then the playlist, then the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			case R.id.share:
			{
				String shareText = "";
				// Example: a now-playing text "Song" on a remote item with uri "u" gives the
				// listening_to text for "Song", a space, then "u". The no_track placeholder itself
				// is never shared.
				if (audioService != null && audioService.hasTrack())
				{
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0
							&& !nowPlayingText.equals(getString(R.string.no_track)))
					{
						shareText = getString(R.string.listening_to, nowPlayingText);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				if (shareText.length() == 0)
				{
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);

				handled = true;
				break;
			}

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
				{
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		// Unhandled items go to the base class, which also receives the two shuffle items after
		// they are applied here.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Saves scroll and playback position each time the activity leaves the foreground.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section of dialog 2 is shown only when its text is non-empty. setTrackInfo always
		// empties artist, album and year, so those stay hidden after a lookup here.
		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null)
				{
					titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
					if (artistTextView != null)
					{
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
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
					if (artistTextView != null)
					{
						artistTextView.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
					if (albumTextView != null)
					{
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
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
					if (albumTextView != null)
					{
						albumTextView.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
					if (yearTextView != null)
					{
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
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
					if (yearTextView != null)
					{
						yearTextView.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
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
					if (shoutcastTextView != null)
					{
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionTextView =
						(TextView) trackInfoView.findViewById(R.id.description_text);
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
					if (descriptionTextView != null)
					{
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						final ScrollView scrollView =
								(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The saved scroll offset is restored only with a description, since the
						// scroll view is touched only in that branch.
						if (scrollView != null)
						{
							// Restore the scroll position once the dialog has been laid out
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
					if (descriptionTextView != null)
					{
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// The progress dialog starts the info lookup. A stream URL whose last lookup failed
			// is not fetched again; its dialog opens with no listener details. Assets are
			// read from the APK, and other items go to RemoteTrackInfoTask.
			final AudioItem searchItem = pendingItem;
			// Cleared and started again on every preparation of dialog 3, including after
			// recreation with a restored pending item.
			if (searchItem != null)
			{
				if (searchItem.type.isLiveStream())
				{
					if (isNewFailedUrl(searchItem.uri))
					{
						pendingItem = searchItem;
						// The listener gets the activity and the item so the lookup result can
						// reach showTrackInfo.
						StreamInfoTask.Listener streamListener = new Radio68565_TrackLookupListener(this, searchItem);
						StreamInfoTask streamTask = new StreamInfoTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{searchItem.uri});
						return;
					}
					showTrackInfo(searchItem, LoadResult.empty());
					return;
				}

				pendingItem = searchItem;
				MetadataListener metadataListener = new Radio68565_MetadataListener(this, searchItem);
				if (searchItem.isAsset())
				{
					MetadataLoadTask metadataTask = new MetadataLoadTask(metadataListener);
					trackInfoTask = metadataTask;
					try
					{
						String filename = searchItem.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
						// empty folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
						metadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						pendingItem = null;
						if (handler != null)
						{
							handler.post(new Radio68565_TrackInfoFallbackRunnable(this, searchItem));
						}
						return;
					}
				}
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(metadataListener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{searchItem.uri});
				return;
			}
			// With no item pending, for example after a restore without one, the progress dialog
			// is removed, with a toast, from a posted runnable instead of during its own preparation.
			if (handler != null)
			{
				handler.post(new Radio68565_TrackInfoErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from setRingtoneWithStoragePermission. A denial or an empty result array
	 * just drops the request, and the pending fields are cleared after every code, including ones
	 * handed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For an expandable playlist, ads are refreshed and the manager's saved status decides:
	 * EXPANDED expands again, SAVED reloads with a 1-day max age, and any other status does
	 * nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (expandablePlaylist)
		{
			AdManager.refresh();

			PlaylistStatus status = Radio68565_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 24 * 60 * 60 * 1000; // 1 day
				loadPlaylist(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks a configuration change in progress; onPause resets it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys pair with the reads in onCreate. The scroll offset is taken from the live view only
	 * while dialog 2 is showing; otherwise no offset is saved and restore falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", expandablePlaylist);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the service once with START and player type 3. Each receiver is registered only while
	 * its field is null, and onStop clears those fields, so repeated start and stop cycles never
	 * register a receiver twice.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getPlaybackMode(this);

		if (!serviceConnected && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent =
					new Intent("com.mivorio.dev137436.app218347.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter stateFilter = new IntentFilter("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED");
			stateFilter.addAction("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateFilter.addAction("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED");
			stateFilter.addAction("com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED");
			stateFilter.addAction("com.mivorio.dev137436.app218347.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, stateFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter setRingtoneFilter = new IntentFilter(
					"com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver,
						setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter stateFilter = new IntentFilter(
					"com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.PLAYLIST_LOADED");
			stateFilter.addAction("com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			stateFilter.addAction("com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.PLAYLIST_SAVED");
			stateFilter.addAction("com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			stateFilter.addAction("com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.ERROR");
			stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, stateFilter);
			}
		}

		updateNowPlayingUi();
	}

	/**
	 * Saves an expandable playlist unless a save is already running, cancels the cache sync,
	 * unbinds and unregisters. Dropping the cached views makes the next start look them up again
	 * and reload the title.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (expandablePlaylist && !Radio68565_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceConnected || serviceBindRequested)
		{
			unbindService(playerConnection);
			serviceConnected = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * Title first, then "(album, artist, year)" with only the non-empty parts, then the uri for
	 * remote items. Example: title "Morning", album "A", artist "B", no year, remote uri "u" gives
	 * "Morning (A, B) u". An empty title uses the uri alone, and a null item gives an empty label;
	 * the result is always wrapped in the listening_to text.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String trackLabel = "";
		if (item != null)
		{
			trackLabel = item.title;
			if (trackLabel == null || trackLabel.length() <= 0)
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					trackLabel = item.uri;
				}
				else
				{
					trackLabel = "";
				}
			}
			else
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				if (haveAlbum || haveArtist || haveYear)
				{
					trackLabel += " (";
					if (haveAlbum)
					{
						trackLabel += album;
						if (haveArtist)
						{
							trackLabel += ", ";
							trackLabel += artist;
						}
						if (haveYear)
						{
							trackLabel += ", ";
							trackLabel += year;
						}
					}
					else if (haveArtist)
					{
						trackLabel += artist;
						if (haveYear)
						{
							trackLabel += ", ";
							trackLabel += year;
						}
					}
					else if (haveYear)
					{
						trackLabel += year;
					}
					trackLabel += ")";
				}
				if (item.isRemote())
				{
					if (trackLabel.length() > 0)
					{
						trackLabel += " ";
					}
					trackLabel += item.uri;
				}
			}
		}

		return getString(R.string.listening_to, trackLabel);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * Receives the SetRingtoneService outcome broadcasts registered in onStart; neither branch
		 * changes any state.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev137436.app218347.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev137436.app218347.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * LOADED takes the manager's playlist, adopts it into the service, shows it and saves it.
	 * NOT_LOADED triggers an expand. EXPANDED does the same as LOADED without saving and hides the
	 * spinner. ERROR with ERROR_EXPANDING hides the spinner, and SAVED is ignored.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String intentAction = intent.getAction();

			if ("com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction))
			{
				boolean playerWasActive = true;
				// playerWasActive stays true only when the service is bound and holds no playlist
				// or the one being replaced, so the setPlaylist below is never reached with a null
				// service.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playerWasActive = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist newPlaylist = Radio68565_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// A loaded playlist gets the current repeat and shuffle modes, not what the
					// file held.
					playlist.repeatMode = repeatMode;
					// Shuffle is carried over the same way as repeat.
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);

					refreshList();
					savePlaylist();

					if (playerWasActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekable();
					showsElapsedTime();
					updateNowPlayingUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startBlinking();
					}
					isPodcast();
				}
				return;
			}
			if ("com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction))
			{
				expandPlaylist();
				return;
			}
			if ("com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction))
			{
				// Same hand-over as PLAYLIST_LOADED, minus the save, since the expand request
				// already asked the manager to save.
				boolean playerWasActive = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					playerWasActive = false;
				}
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
				Playlist newPlaylist = Radio68565_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					adoptPlaylist(playlist);

					refreshList();
					if (playerWasActive)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isPodcast();
				}
				hideRefreshSpinner();
				return;
			}
			// Only ERROR gets past this test. Enum.valueOf throws IllegalArgumentException on a
			// status name it does not know.
			if (!"com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
					&& "com.mivorio.dev137436.app218347.Radio68565.PlaylistManager.broadcast.ERROR".equals(intentAction))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isPodcast();
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Applies service broadcasts to the controls, but only while the service plays this
		 * playlist.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Make sure it's from a message that's meant for us
			if (!isPlayingThisPlaylist())
			{
				return;
			}

			if ("com.mivorio.dev137436.app218347.broadcast.STATE_CHANGED".equals(action))
			{
				// Enum.valueOf throws on a null or unknown state name, so the STATE extra is
				// expected on every STATE_CHANGED broadcast.
				String stateName = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.STATE");
				intent.getIntExtra("com.mivorio.dev137436.app218347.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						// While preparing, the pause button shows ahead of playback, and the time
						// is reset to "0:00".
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop the title is blanked unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						isSeekable();
						showsElapsedTime();
						updateNowPlayingUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Paused shows play and blinks the time label until the next Preparing,
					// Playing or Stopped.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;

					default:
						break;
				}
				// Rows are redrawn after every state change so they can show the new state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// Position updates go to the seek bar when it exists, and always to the time label.
			if ("com.mivorio.dev137436.app218347.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(formatTime(seekPosition));
					return;
				}
				showsElapsedTime();
				int seekPosition = intent.getIntExtra("com.mivorio.dev137436.app218347.extra.SEEK_POSITION", 0);
				setCurrentTime(formatTime(seekPosition));
				return;
			}
			if ("com.mivorio.dev137436.app218347.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				showsNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Text arriving while the service is
				// stopped and the title is not the placeholder becomes blank. Example: stopped
				// with title "Song" and new text "Next" sets an empty title.
				if (text != null && text.length() != 0)
				{
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}
			// Only ERROR updates the title with its message; TRACK_CHANGED takes no action here.
			if (!"com.mivorio.dev137436.app218347.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev137436.app218347.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Background pass that brings cache entries in line with files on storage and with playback.
	 * The activity field must be set before execute, since it is read without checks, and the
	 * Boolean result tells onPostExecute whether rows need a redraw.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Radio68565 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Loops stop early once the task is cancelled.
			Playlist currentPlaylist = activity.playlist;
			boolean recyclerChanged = false;
			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean storageReady = ConnectivityUtils.isStorageReady();
				boolean downloadAllowed = ConnectivityUtils.isConnected();
				if (activity.audioService != null)
				{
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is compared
					// instead; playing is only acted on together with samePlaylist anyway.
					AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int trackCount = activity.playlist.size();
					recyclerChanged = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String trackUri = audioItem.uri;
							boolean playing = audioItem.isSameItem(playingItem);
							if (activity.audioCacheService.isCached(trackUri))
							{
								CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if (audioCacheItem.cached)
								{
									// A pinned entry whose file is gone, or whose storage is not
									// ready, is unpinned. A DOWNLOADED entry that is not pinned is
									// pinned when its file exists and reset to NONE otherwise.
									if (!(storageReady && activity.isCachedFilePresent(audioCacheItem.fileName)))
									{
										activity.audioCacheService.setPinned(trackUri, false);
										recyclerChanged = true;
									}
								}
								else if (audioCacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (storageReady && activity.isCachedFilePresent(audioCacheItem.fileName))
									{
										activity.audioCacheService.setPinned(trackUri, true);
									}
									else
									{
										activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
									}
									recyclerChanged = true;
								}
								CacheItem.CacheState state = audioCacheItem.state;
								// Queued entries start downloading when connected. PLAYING or
								// STREAMING entries that are not the service's current item are
								// set to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
									{
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!samePlaylist || !playing))
								{
									activity.audioCacheService.setState(trackUri, CacheItem.CacheState.STOPPED);
									recyclerChanged = true;
								}
							}
							// The current item mirrors the service: STREAMING or PLAYING while
							// playing, PAUSED while paused, and unchanged in any other state.
							if (samePlaylist && playing)
							{
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setState(trackUri, newState);
								recyclerChanged = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the pin and file checks run; no downloads start and
					// no playback states change.
					int trackCount = activity.playlist.size();
					recyclerChanged = false;
					for (int index = 0; index < trackCount && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null)
						{
							String trackUri = audioItem.uri;
							if (activity.audioCacheService.isCached(trackUri))
							{
								CacheItem audioCacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if (audioCacheItem.cached)
								{
									if (storageReady && activity.isCachedFilePresent(audioCacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setPinned(trackUri, false);
								}
								else
								{
									if (audioCacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && activity.isCachedFilePresent(audioCacheItem.fileName))
									{
										activity.audioCacheService.setPinned(trackUri, true);
									}
									else
									{
										activity.audioCacheService.setState(trackUri, CacheItem.CacheState.NONE);
									}
								}
								recyclerChanged = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService audioCacheService = activity.audioCacheService;
			}
			return recyclerChanged;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// Redraws only for an uncancelled pass that changed something and while the list
			// exists.
			Boolean recyclerChanged = (Boolean) result;
			if (!isCancelled() && recyclerChanged && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
