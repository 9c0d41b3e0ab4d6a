/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so other components can poll it through readStatus.
 * Loading reads a PlaylistFile, rejects it when it is older than the requested age, and hands the
 * result to AudioService. Expanding builds a new playlist from the last loaded one plus
 * string-array resources, and can then save it. The last loaded or expanded playlist sits in a
 * static field that expand and save read. Cancel requests are caught in onStartCommand before they
 * are queued, and they flag the running loader or builder.
 */
package com.mivorio.dev137436.app218347;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app218347.Playlist.PlaylistBuilder;
import com.mivorio.dev137436.app218347.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio68567_PlaylistManager extends IntentService {

	private static String ACTION_PREFIX = "com.mivorio.dev137436.app218347.Radio68567.PlaylistManager.";
	private static String PREFS = "com.mivorio.dev137436.app218347.Radio68567.PlaylistManager";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218347" + ".PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static, so it outlives this service instance once stopSelf runs. It is replaced only when a
	 * load or expand is broadcast, and through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile PlaylistFile playlistLoader;
	private volatile PlaylistBuilder playlistExpander;

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio68567_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 skips the staleness check in loadPlaylist, which only applies when maxAge
		// > 0. Intents built here therefore accept a file of any age, whereas an intent without
		// this extra gets the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. A failure is
	 * ERROR_LOADING; on cancel the status stays as the caller left it (LOADING).
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand and onDestroy can set its cancelMode while load
		// is still running.
		playlistLoader = new PlaylistFile();
		if (playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.hasFailed()) {
						long age = now - playlistLoader.timestamp;
						// For example, with maxAge 86400000 and a file written 25 hours ago, age
						// is 90000000, which is greater than maxAge, so the result is STALE and
						// null is returned. A timestamp in the future gives a negative age and
						// also counts as stale.
						if(maxAge > 0 && (age < 0 || age > maxAge)) {
							//playlist is stale 
							setStatus(PlaylistStatus.STALE);
							return playlist;
						}
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This must come before the IOException catch, because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Radio68567_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}

	/**
	 * Reads the value that setStatus last committed, possibly from another service instance, and
	 * returns UNKNOWN when nothing has been stored yet. valueOf throws if the stored text is not a
	 * constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	public Radio68567_PlaylistManager() {
		super("Radio68567_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A cancel is acted on here, before super queues the intent, so it reaches a job already
		// inside onHandleIntent. The queued CANCEL itself does nothing there.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(null != playlistLoader) {
					playlistLoader.cancelMode = PlaylistFile.LoadCancelMode.CANCEL;
				}
				if(null != playlistExpander) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels any loader or builder that is
				// still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the writer, so a save in progress is not cancelled.
		if(status != PlaylistStatus.SAVING
				&& null != playlistLoader
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.cancelMode = PlaylistFile.LoadCancelMode.CANCEL;
		}
		if(null != playlistExpander
				&& (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(null != filename && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The result is broadcast only if neither the service flag, the loader nor the
					// builder reports a cancel. Otherwise the load ends as CANCELLED_LOADING with
					// an error broadcast.
					if(!cancelled && !(null != playlistLoader && playlistLoader.isCancelled())
							&& !(null != playlistExpander && playlistExpander.isCancelled())) {
						if(playlist != null) {
							broadcastPlaylistLoaded(playlist, filename);
						} else {
							// This broadcast carries the current status, so receivers can tell
							// STALE, NOT_FOUND and ERROR_LOADING apart.
							broadcastPlaylistNotLoaded(filename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist loadedPlaylistToExpand = getLoadedPlaylist();
				if(null != loadedPlaylistToExpand) {
					// Each resource ID defaults to 0 when its extra is missing, and getStringArray
					// throws Resources.NotFoundException for an ID that does not exist.
					int xmlResIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int xmlResIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int xmlResIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int xmlResIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					String id = loadedPlaylistToExpand.id;
					// A null filename passes this test, because "".equals(null) is false. In that
					// case savePlaylist later reports ERROR_SAVING.
					boolean willSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else if(loadedPlaylistToExpand != null) {
						Resources res = getResources();
						if(null != res) {
							// Stored in a field so that a cancel can reach the builder while
							// addTracks runs.
							playlistExpander = new PlaylistBuilder(loadedPlaylistToExpand.id,
									loadedPlaylistToExpand.name);
							if(playlistExpander != null) {
								String[] files = res.getStringArray(xmlResIdFiles);
								String[] titles = res.getStringArray(xmlResIdTitles);
								String[] descriptions = res.getStringArray(xmlResIdDescriptions);
								String[] trackTypes = res.getStringArray(xmlResIdTrackTypes);
								PlaylistBuilder expander = playlistExpander;
								// Only the id, name, description, image URL, author and link come
								// from the loaded playlist. The tracks come entirely from the four
								// resource arrays.
								expander.description = loadedPlaylistToExpand.description;
								expander.imageUrl = loadedPlaylistToExpand.imageUrl;
								expander.author = loadedPlaylistToExpand.author;
								expander.link = loadedPlaylistToExpand.link;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancelled builder takes priority, even if a playlist was built.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						// broadcastPlaylistExpanded also replaces the static playlist, so a later
						// ACTION_SAVE writes the expanded version.
						broadcastPlaylistExpanded(playlist);
						if(willSaveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static field holds. A null there ends as ERROR_SAVING.
				Playlist playlist = getLoadedPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				
			}
		}
	}

	/**
	 * Writes the playlist only when the playlist is non-null and the filename is non-empty. A
	 * success ends as SAVED with a saved broadcast. A rejected input or an IOException ends as
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorSaving = false;
		if(null != playlist && null != filename && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This reuses the playlistLoader field, and onDestroy leaves it uncancelled because
			// the status is now SAVING.
			playlistLoader = new PlaylistFile(playlist);
			if(null != playlistLoader) {
				try {
					playlistLoader.write(Radio68567_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					errorSaving = true;
				}
			}
		} else {
			errorSaving = true;
		}
		if(errorSaving) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The static field is set before sending, so receivers that call getLoadedPlaylist see
			// the new playlist.
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if(playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setLoadedPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Keeps the field and the preference in step. commit() writes synchronously, so readStatus
	 * sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null) {
				ed.putString(key, value.name());
				ed.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra tells which failure or cancel occurred. The filename and id are added
		// only when they are non-null.
		intent.putExtra(EXTRA_STATUS, status.name());
		if(null != filename) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
}
