/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, reporting each
 * outcome as a local broadcast and storing its progress in SharedPreferences, which other
 * components read through readStatus and the isLoading-style helpers. A load reads a playlist
 * file, rejects it when it is older than the requested maximum age, and publishes it as the static
 * currentPlaylist. An expand rebuilds currentPlaylist with tracks taken from string-array
 * resources, hands the result to AudioService and can then save it, while a save writes
 * currentPlaylist to a file. A cancel intent is caught on the main thread in onStartCommand and
 * sets volatile fields that the worker checks after each step.
 */
package com.mivorio.dev137436.app218347;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio68569_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value given to setStatus; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true in this class, so once a cancel arrives it stays set for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The file job and builder in progress are kept in fields so that the main-thread cancel path
	 * and onDestroy can reach them while the worker runs.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives service instances and is shared with callers through
	 * getCurrentPlaylist and setCurrentPlaylist; both expand and save act on it, so a playlist
	 * must be set first.
	 */
	private static Playlist currentPlaylist;

	/**
	 * A maximum age of 0 turns off the staleness check in loadPlaylist, whereas a load intent
	 * without this extra gets a default of one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Radio68569_PlaylistManager.ACTION_LOAD_PLAYLIST, null, context, Radio68569_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	
	private static final String ACTION_PREFIX = "com.mivorio.dev137436.app218347.Radio68569.PlaylistManager.";

	// extras use a prefix without the radio part
	private static final String EXTRA_PREFIX = "com.mivorio.dev137436.app218347.PlaylistManager.";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	private static final String ACTION_LOAD_PLAYLIST =
	     ACTION_PREFIX + "action.LOAD";

	private static final String ACTION_EXPAND_PLAYLIST =
		 ACTION_PREFIX + "action.EXPAND";

	private static final String ACTION_SAVE_PLAYLIST =
		 ACTION_PREFIX + "action.SAVE";

	private static final String ACTION_CANCEL_PLAYLIST =
		 ACTION_PREFIX + "action.CANCEL";

	private static final String ACTION_PLAYLIST_LOADED = 
		 ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = 
			 ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED =
		 ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED = 
             ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	private static final String ACTION_PLAYLIST_ERROR =
		 ACTION_PREFIX + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";

	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String EXTRA_PLAYLIST_ID =
		 EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * The action prefix without its trailing dot, so "…Radio68569.PlaylistManager." becomes
	 * "…Radio68569.PlaylistManager".
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_PREF_NAME = "STATUS";

	public Radio68569_PlaylistManager() {
		super("Radio68569_PlaylistManager");
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * even when no service instance exists, and isLoading counts EXPANDING as loading.
	 */
	static boolean isLoading(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(android.content.ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS_PREF_NAME)) {
			result = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF_NAME, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		// The cancel intent still goes to the worker queue through super, where onHandleIntent
		// lets it pass without acting.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A save that is under way is left to finish; only a file job that is still loading is
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && (playlistFile.isRunning() || playlistFile.isPending())) {
				playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
			}
		}
		if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
			playlistBuilder.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
         if (intent != null) {
             final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, one day.
				final long playlistMaxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist result = loadPlaylist(filename, playlistMaxAgeMillis);
				// Checked before the null test because a cancelled load also returns null and
				// would otherwise be reported as NOT_LOADED.
				if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status that loadPlaylist set (STALE, NOT_FOUND or ERROR_LOADING) travels in
				// EXTRA_STATUS so receivers can tell why no playlist came back.
				if (result == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					return;
				}
				if (result != null) { 
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Assigned before the broadcast is sent, so a receiver calling
					// getCurrentPlaylist already sees the new playlist.
					currentPlaylist = result;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Taken as a local copy so that a setCurrentPlaylist call during the build does
				// not change which playlist is expanded.
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					// All four resource ids must be supplied: with the default of 0,
					// getStringArray throws Resources.NotFoundException.
					int filenamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// An empty filename turns saving off; a null filename gets past this check and
					// makes savePlaylist report ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					} else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.name);
							if (playlistBuilder != null) { 

								String[] files = resources.getStringArray(filenamesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistBuilder.description = playlistToExpand.description;
								playlistBuilder.album = playlistToExpand.album;
								playlistBuilder.author = playlistToExpand.author;
								playlistBuilder.imageUrl = playlistToExpand.imageUrl;
								expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A builder cancelled during addTracks or build is reported as
					// CANCELLED_EXPANDING, not as an expansion error.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist before currentPlaylist is
						// swapped.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// The save runs after the EXPANDED broadcast, so listeners see the
						// expansion first and then SAVED or ERROR.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // currentPlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlistToSave = currentPlaylist;
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand
			}
         }
     }

	/**
	 * Returns the playlist with status FRESH, or null with the reason stored in status; a
	 * cancelled load returns null and leaves the status at LOADING for the caller to handle.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// The clock is read before load, so time spent reading the file does not count
				// toward its age.
				long currentTimeMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					if (playlistFile.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				long fileAgeInMillis = currentTimeMillis - playlistFile.timestamp;
				// With a maximum age of 86,400,000 ms and a file stamped two days ago, the age is
				// 172,800,000 ms, so the file is STALE. A timestamp in the future gives a negative
				// age and is also STALE.
				if ((maxAgeMillis > 0) && ((fileAgeInMillis < 0) || (fileAgeInMillis > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				Playlist playlist = playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService receives the playlist before onHandleIntent sends the LOADED
				// broadcast.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	private void savePlaylist(Playlist playlistToSave, String filename) {
		// A null playlist or an empty filename fails at once with ERROR_SAVING and an error
		// broadcast naming the filename.
		if ((playlistToSave == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the shared field so that onDestroy can see this job; while status is SAVING it
		// does not cancel it.
		playlistFile = new Playlist.PlaylistFile(playlistToSave);
		if (playlistFile != null) {
			try {
				playlistFile.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field and the preference are updated together; commit writes synchronously, so
	 * readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus(STATUS_PREF_NAME, status);
	}

	private void storeStatus(String preferenceName, PlaylistStatus playlistStatus) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(preferenceName, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the status before broadcasting; the
	 * filename and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
}
