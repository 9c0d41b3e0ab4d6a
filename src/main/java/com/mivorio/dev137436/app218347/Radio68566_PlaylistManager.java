/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one request at a
 * time. Each step records a status both in a field and in SharedPreferences, and reports results
 * through local broadcasts. A load reads a playlist file, rejects it if it is too old, and
 * publishes it in the static loadedPlaylist. A later expand takes that playlist, adds tracks from
 * resource string arrays, replaces it, and can then save it. Cancel requests are caught in
 * onStartCommand on the main thread and flag or cancel the file loader and builder that the worker
 * thread is using.
 */
package com.mivorio.dev137436.app218347;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio68566_PlaylistManager
		extends IntentService {
	/**
	 * onHandleIntent dispatches on these action names; CANCEL is acted on in onStartCommand, and
	 * by the time onHandleIntent sees it nothing is left to do.
	 */
	private static final String ACTION_LOAD = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.action.CANCEL";

	/**
	 * EXTRA_FILENAME is used both in request intents and in every outgoing broadcast that names a
	 * file.
	 */
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS";
	/**
	 * Every broadcast is sent through the local broadcast manager with the default category, and
	 * ERROR and NOT_LOADED put the status name in EXTRA_STATUS.
	 */
	private static final String PLAYLIST_LOADED = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_ERROR = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.broadcast.ERROR";
	/**
	 * The status is stored under one key in this private prefs file, so the static query methods
	 * can read it without a service instance.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager";
	private static final String STATUS = "STATUS";

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms. This is the load age limit used when a load intent has
	 * no EXTRA_MAX_AGE.
	 */
	private static final long TWENTY_FOUR_HOURS = 24 * 60 * 60 * 1000L;

	/**
	 * The worker thread writes this and onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Static so it outlives each service instance; load and expand replace it, and
	 * getCurrentPlaylist/setCurrentPlaylist expose it.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * These are kept in fields so onStartCommand and onDestroy can cancel whatever load or
	 * expansion the worker thread is running.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio68566_PlaylistManager() {
		super("Radio68566_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null,
				context, Radio68566_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Returns null on cancel, open failure, staleness or a missing file, and sets the matching
	 * status. Only a fresh playlist is converted and returned.
	 */
	private Playlist loadPlaylist(String playlistFilename,
			long maxAge) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile == null)
			return playlist;

		try {
			// The time is taken before the read, so the age is measured from when the load began.
			long now = System.currentTimeMillis();
			playlistFile.load(this, playlistFilename);

			// A failed open is ERROR_LOADING. A cancelled one returns null here without changing
			// the status, which stays LOADING.
			if (playlistFile.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if (playlistFile.isCancelled() ||
					playlistFile.hasFailed()) {
				return playlist;
			}

			long age = now - playlistFile.timestamp;

			// Example: maxAge 86,400,000 and a file written 25 hours ago give an age of
			// 90,000,000, which is STALE. A timestamp in the future gives a negative age, which is
			// also STALE.
			if (maxAge > 0L && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}

			// AudioService is told about the playlist here, before onHandleIntent publishes it and
			// broadcasts.
			playlist = playlistFile.toPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		}
		catch (FileNotFoundException ignore) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored. Stored values come from name() in saveStatus,
	 * and valueOf maps them back to the enum.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences statusPrefs = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (statusPrefs != null && statusPrefs.contains(STATUS)) {
			String statusName = statusPrefs.getString(STATUS,
					PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(statusName);
		}

		return playlistStatus;
	}

	/**
	 * The common prefix of the action and broadcast names above.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev137436.app218347.Radio68566.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise the status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or
	 * ERROR_SAVING if the write throws.
	 */
	private void savePlaylist(Playlist playlist,
			String playlistFilename) {
		if (playlist == null ||
				playlistFilename == null ||
				"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);

		if (playlistFile == null)
			return;

		try {
			playlistFile.write(this, playlistFilename);

			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(playlistFilename);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * Keeps the field and the persisted value in step. saveStatus uses commit(), which writes
	 * synchronously, so static readers see the new status once this returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		saveStatus(STATUS, playlistStatus);
	}

	private void broadcastPlaylistSaved(String playlistFilename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename,
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status field is read when the broadcast is sent, so callers set the status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());

		if (playlistFilename != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFilename);
		}

		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These queries read the persisted status, not the instance field, so callers need only a
	 * Context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) ==
				PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancels a pending or running file operation on teardown, except while the status is
		// SAVING.
		if (this.status != PlaylistStatus.SAVING &&
				playlistFile != null &&
				(playlistFile.isPending() ||
				playlistFile.isRunning())) {
			playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
		}

		if (expander != null &&
				(expander.isRunning() ||
				expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the filename is checked, so isLoadingOrExpanding is true
			// for the whole request.
			setStatus(PlaylistStatus.LOADING);

			final String playlistFilename = intent.getStringExtra(
					EXTRA_FILENAME);
			// createLoadIntent always puts 0 here; the 24-hour default applies only to intents
			// built elsewhere.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
					TWENTY_FOUR_HOURS);

			if (playlistFilename == null ||
					"".equals(playlistFilename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			Playlist playlist = loadPlaylist(
					playlistFilename, maxAge);

			// Any cancellation overrides the load result, even a playlist that loaded fully; it
			// then becomes CANCELLED_LOADING.
			if (cancelled ||
					(playlistFile != null && playlistFile.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFilename, null);
				return;
			}

			// The broadcast carries the status loadPlaylist left behind, which is STALE,
			// NOT_FOUND or ERROR_LOADING.
			if (playlist == null) {
				Intent loaderIntent = new Intent();
				loaderIntent.setAction(PLAYLIST_NOT_LOADED);
				loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
				loaderIntent.putExtra(EXTRA_STATUS, status.name());
				loaderIntent.putExtra(EXTRA_FILENAME,
						playlistFilename);
				broadcastManager.sendBroadcast(loaderIntent);
			}
			else {
				// Broadcast loaded event
				if (playlist != null) {
					Intent loaderIntent = new Intent();
					loaderIntent.setAction(PLAYLIST_LOADED);
					loaderIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// loadedPlaylist is set before the broadcast, so receivers that call
					// getCurrentPlaylist get this playlist.
					loadedPlaylist = playlist;
					loaderIntent.putExtra(EXTRA_FILENAME,
							playlistFilename);
					loaderIntent.putExtra(EXTRA_PLAYLIST_ID,
							playlist.id);
					broadcastManager.sendBroadcast(loaderIntent);
				}
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			String playlistId = null;
			Playlist expandedPlaylist = null;
			// A local copy of the static, so the whole expansion works on one source even if
			// setCurrentPlaylist runs meanwhile.
			final Playlist sourcePlaylist = loadedPlaylist;

			if (sourcePlaylist != null) {
				playlistId = sourcePlaylist.id;

				final int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(
						EXTRA_FILENAME);
				// A null filename passes the empty-string test, so saving is attempted and
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) &&
						intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false));

				// A cancel that arrived before the resources are read stops the expansion here.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				}
				else if (sourcePlaylist != null) {
					// Get resources
					Resources resources = this.getResources();

					if (resources != null) {
						// The builder takes the source's id and name, and then its folder,
						// subtitle, extension and default type, so the expanded playlist keeps the
						// source's identity.
						expander = new Playlist.PlaylistBuilder(
								sourcePlaylist.id,
								sourcePlaylist.name);

						if (expander != null) {
							// Expand
							String[] stream_files = resources.getStringArray(
									filesResId);
							String[] stream_titles = resources.getStringArray(
									titlesResId);
							String[] stream_descriptions = resources.getStringArray(
									descriptionsResId);
							String[] stream_track_types = resources.getStringArray(
									trackTypesResId);

							expander.folder = sourcePlaylist.folder;
							expander.subtitle = sourcePlaylist.subtitle;
							expander.extension = sourcePlaylist.extension;
							expander.defaultType = sourcePlaylist.defaultType;
							expandedPlaylist = expander.addTracks(stream_files,
									stream_titles, stream_descriptions,
									stream_track_types).build();
						}
					}
				}

				// Cancellation of the builder overrides a built playlist.
				if (expander != null &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// Notify listeners in service
					AudioService.onPlaylistExpanded(
							expandedPlaylist);

					// Broadcast expanded event
					if (expandedPlaylist != null) {
						Intent expanderIntent = new Intent();
						expanderIntent.setAction(PLAYLIST_EXPANDED);
						expanderIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one before the broadcast, as
						// in the load path.
						loadedPlaylist = expandedPlaylist;
						expanderIntent.putExtra(EXTRA_PLAYLIST_ID,
								expandedPlaylist.id);
						broadcastManager.sendBroadcast(expanderIntent);
					}

					// Saving follows the broadcast, so the status moves EXPANDED, then SAVING,
					// then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else {
				// With no loaded playlist, the error broadcast carries neither a filename nor an
				// id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again after checking its inputs, or ERROR_SAVING if they
			// are invalid.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(loadedPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, so a cancel reaches the
		// current work at once instead of waiting in the IntentService queue behind it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
			}

			if (expander != null) {
				expander.cancel();
			}

			// Stopping the service runs onDestroy, which again cancels any builder or file
			// operation still pending or running.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
