/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The action of each intent picks the job, and its extras carry the file name, age limit and
 * resource ids. Each step writes its PlaylistStatus to a field and to private shared preferences,
 * so other components can poll it through readStatus and the is… checks without an instance.
 * Results go out as local broadcasts. A loaded or expanded playlist is kept in a static field,
 * which later expand and save requests read. Cancel intents are handled in onStartCommand on the
 * main thread as they arrive, so they reach a job that is already running.
 */
package com.mivorio.dev137436.app218347;

import static com.mivorio.dev137436.app218347.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio68565_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name shares this prefix. It ends with a dot, which SHARED_PREFS
     * strips off to name the preferences file.
     */
    public static final String ACTION_PREFIX = "com.mivorio.dev137436.app218347.Radio68565" + ".PlaylistManager.";

    public static final String ACTION_CANCEL = ACTION_PREFIX +  "action.CANCEL";

    // Broadcast Actions
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    /**
     * Each of these is sent through LocalBroadcastManager with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX +  "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX +  "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX +  "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX +  "broadcast.PLAYLIST_EXPANDED";

    // Extras
    public static final String EXTRA_FILENAME = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME";
    /**
     * Extras use their own prefix rather than ACTION_PREFIX, so senders and receivers must use
     * these exact strings.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.PLAYLIST_ID";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Shared Prefs
    private static final String SHARED_PREFS = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    private static final String STATUS = "STATUS";

    /**
     * One day in milliseconds (1000 × 60 × 60 × 24 = 86,400,000). It is the age limit when a load
     * intent has no EXTRA_MAX_AGE_MILLISECS.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24 * 1;

    /**
     * These are volatile because onStartCommand and onDestroy read them on the main thread while
     * onHandleIntent writes them on the worker thread. mLoader is replaced by each load and each
     * save, and mExpander by each expand.
     */
    private volatile PlaylistStatus mStatus = UNKNOWN;
    private volatile Playlist.PlaylistFile mLoader;
    private volatile Playlist.PlaylistBuilder mExpander;

    /**
     * Set by a cancel intent. The load path checks it after loadPlaylist returns, and the expand
     * path checks it before building.
     */
    private volatile boolean mCancelled;

    // Broadcast Manager
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Static, so it outlives one service instance: a later expand or save request reads what an
     * earlier load or expand stored here.
     */
    private static Playlist mCurrentPlaylist;

    public Radio68565_PlaylistManager() {
        super("Radio68565_PlaylistManager");
    }

    /**
     * Builds an explicit load intent. A max age of 0 makes loadPlaylist accept the file whatever
     * its timestamp.
     */
    static Intent createLoadIntent(final Context context, final String playlistFile) {

        Intent intent = new Intent(Radio68565_PlaylistManager.ACTION_LOAD,
                null,
                context,
                Radio68565_PlaylistManager.class);

        intent.putExtra(Radio68565_PlaylistManager.EXTRA_FILENAME, playlistFile);
        intent.putExtra(Radio68565_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is stale, not found or unreadable, or when the loader reports
     * cancellation or an error. An error is ERROR_LOADING; on cancellation the status is left as
     * it was (LOADING from onHandleIntent).
     */
    private Playlist loadPlaylist(final String filePath, final long maxAge) {
        Playlist playlist = null;

        mLoader = new Playlist.PlaylistFile();

        if (mLoader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();

                mLoader.load(this, filePath);
                // After a failure the next test is false, so playlist stays null and ERROR_LOADING
                // is the status the caller reports.
                if (mLoader.hasFailed()) setStatus(ERROR_LOADING);
                if (!mLoader.isCancelled() && !mLoader.hasFailed()) {

                    // A timestamp later than now gives a negative age, which counts as stale
                    // unless maxAge is zero or less.
                    long age = now - mLoader.timestamp;

                    // Example: maxAge is 86,400,000. A file written 3,600,000 ms ago is FRESH, and
                    // one written 90,000,000 ms ago is STALE.
                    if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
                        playlist = mLoader.toPlaylist(this);
                        setStatus(FRESH);

                        // AudioService receives the playlist here, before onHandleIntent checks
                        // for cancellation or broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status that setStatus stored, and returns UNKNOWN when nothing was ever stored.
     * valueOf throws IllegalArgumentException if the stored string names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains(STATUS)) {
                playlistStatus = PlaylistStatus.valueOf(pref.getString(STATUS, UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    static void setCurrentPlaylist(final Playlist playlist) { mCurrentPlaylist = playlist;}

    /**
     * A null playlist, or a null or empty file name, fails at once with ERROR_SAVING. Otherwise
     * the status stays SAVING during the write, which stops onDestroy from cancelling mLoader.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ((playlist == null) || ((filename == null) || ("".equals(filename)))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendBroadcastError(filename, null);
        } else {
            setStatus(SAVING);

            mLoader = new Playlist.PlaylistFile(playlist);
            if (mLoader != null) {
                try {
                    mLoader.write(this, filename);
                    // SAVED is stored before the broadcast, so a receiver that calls isSaving gets
                    // false.
                    setStatus(SAVED);
                    sendBroadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(ERROR_SAVING);
                    sendBroadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change in this class goes through here, which keeps the field and the stored
     * copy in step.
     */
    private void setStatus(final PlaylistStatus status) {
        mStatus = status;

        putStatus(STATUS, mStatus);
    }

    /**
     * The file name and playlist id are both optional. EXTRA_STATUS carries mStatus, so setStatus
     * must run before this call to report the right failure.
     */
    private void sendBroadcastError(final String filename, final String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, mStatus.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        // mBroadcastManager is set in onCreate, which runs before any intent is handled.
        mBroadcastManager.sendBroadcast(localIntent);
    }

    private void sendBroadcastPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus made afterwards sees the
     * new value.
     */
    private void putStatus(final String key, final PlaylistStatus value) {

        SharedPreferences pref = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() { return mCurrentPlaylist; }

    static boolean isExpanding(ContextWrapper context) { return (readStatus(context) == EXPANDING); }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
     * checks return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status;
        status = readStatus(context);
        return ((status == LOADING) || (status == EXPANDING));
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status;
        status = readStatus(context);
        return ((status == SAVING) || (status == EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtain the broadcast manager instance
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is writing a file is left running. A load still pending or running when
        // the service is destroyed is asked to stop by setting cancelMode.
        if (mStatus != SAVING) {
            if (mLoader != null) {
                if ((mLoader.isPending()) || (mLoader.isRunning())) {
                    mLoader.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
                }
            }
        }

        // The expander is cancelled whatever the status, unlike the loader above.
        if (mExpander != null) {
            if ((mExpander.isPending()) || (mExpander.isRunning())) {
                mExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status becomes LOADING before the file name is checked, so pollers see a load in
                // progress even for a request that then fails.
                setStatus(LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge;

                // A missing extra falls back to one day; createLoadIntent always sends 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if ((filename == null) || ("".equals(filename))) {
                    setStatus(ERROR_LOADING);
                    sendBroadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Check all loaders and expanders
                    if ((mCancelled) || ((mLoader != null) && (mLoader.isCancelled()))
                            || ((mExpander != null) && (mExpander.isCancelled()))) {
                        // Cancellation wins over any result: a playlist that did load is neither
                        // stored in mCurrentPlaylist nor broadcast.
                        setStatus(CANCELLED_LOADING);
                        sendBroadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            // Send Broadcast
                            if (playlist != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before the broadcast is sent, so a receiver that calls
                                // getCurrentPlaylist gets this playlist.
                                mCurrentPlaylist = playlist;
                                localIntent.putExtra(EXTRA_FILENAME, filename);
                                // The loaded broadcast carries both file name and playlist id,
                                // while the expanded one carries only the id.
                                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                mBroadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells the receiver why nothing was loaded: STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, mStatus.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            mBroadcastManager.sendBroadcast(localIntent);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion rebuilds the current playlist with tracks from four string-array
                // resources named by id extras, then may save it.
                setStatus(EXPANDING);

                String playlistDocId;

                // This is the playlist stored by an earlier load or expand, or through
                // setCurrentPlaylist.
                Playlist playlist = mCurrentPlaylist;
                Playlist expanded = null;
                if (playlist != null) {
                    playlistDocId = playlist.id;
                    // The ids default to 0 when absent. Each must name a string-array resource,
                    // since getStringArray throws Resources.NotFoundException for an id it cannot
                    // find.
                    final int filesResId =
                            intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                            intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // The flag is needed, and the file name must not be the empty string. A null
                    // name passes this test and is later rejected by savePlaylist with
                    // ERROR_SAVING.
                    boolean save =
                            (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Returning here skips both the build and any save.
                    if (mCancelled) {
                        setStatus(CANCELLED_EXPANDING);
                        sendBroadcastError(null, playlistDocId);
                        return;
                    } else {
                        if (playlist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field before building, so a cancel intent or
                                // onDestroy can reach this builder while it works.
                                mExpander = new Playlist.PlaylistBuilder(playlistDocId, playlist.name);
                                if (mExpander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Name, author, description and image come from the current
                                    // playlist; only the tracks come from the resources.
                                    mExpander.name = playlist.name;
                                    mExpander.author = playlist.author;
                                    mExpander.description = playlist.description;
                                    mExpander.imageUrl = playlist.imageUrl;

                                    expanded = mExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // Checks the expander itself, since mCancelled was read only before the build
                    // began.
                    if ((mExpander != null) && (mExpander.isCancelled())) {
                        setStatus(CANCELLED_EXPANDING);
                        sendBroadcastError(null, playlistDocId);
                    } else {
                        if (expanded != null) {
                            // Order: status EXPANDED, AudioService told, current playlist replaced
                            // and broadcast, then the optional save. The save moves the status on
                            // to SAVED or ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);
                            if (expanded != null) {
                                Intent localIntent = new Intent();
                                localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                mCurrentPlaylist = expanded;

                                localIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                                mBroadcastManager.sendBroadcast(localIntent);
                            }
                            if (save) {
                                savePlaylist(expanded, filename);
                            }
                        } else {
                            setStatus(ERROR_EXPANDING);
                            sendBroadcastError(null, playlistDocId);
                        }
                    }
                } else {
                    // No playlist is stored yet, so there is nothing to expand and no id to
                    // report.
                    setStatus(ERROR_EXPANDING);
                    sendBroadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(SAVING);
                // Saves whatever is stored at this moment, whether it came from a load or an
                // expand.
                final Playlist playlist = mCurrentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Unlike onHandleIntent, this runs on the main thread as each intent arrives, so a
                // cancel reaches the job that is running now instead of waiting in the queue
                // behind it.
                mCancelled = true;

                if (mLoader != null) {
                    mLoader.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
                }
                if (mExpander != null) {
                    mExpander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to super, which queues it, and onHandleIntent does
        // nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
