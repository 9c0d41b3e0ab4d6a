/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and records each phase
 * as a PlaylistStatus. Each status is persisted to private SharedPreferences so other components
 * can poll it through readStatus, isLoading, isBusy and isExpanding. LOAD reads a file into the
 * static loadedPlaylist, EXPAND rebuilds that playlist from four resource string arrays, and SAVE
 * writes loadedPlaylist to a file, with outcomes reported as local broadcasts. CANCEL is handled
 * in onStartCommand on the main thread, which flags the shared volatile playlistFile and
 * playlistBuilder that the worker checks after its long steps. EXPAND and SAVE need loadedPlaylist
 * already filled by a LOAD or by setLoadedPlaylist.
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

public class Radio68568_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance. It is set by a successful LOAD or EXPAND,
     * or by setLoadedPlaylist, and EXPAND and SAVE read it as their input.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast report its name, so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read and
     * cancel it on the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Set only by CANCEL and never cleared afterwards, so every later LOAD or EXPAND on this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Radio68568_PlaylistManager() {
        super("Radio68568_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
     * whatever its timestamp; without the extra, onHandleIntent would use one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio68568_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded without failing or being cancelled and is fresh
     * enough; in every other case it returns null with the reason in status. Example: maxAge
     * 86,400,000 and a timestamp 90,000,000 ms before now gives age 90,000,000 > maxAge, so STALE
     * and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        long now;
        long age;
        PlaylistStatus toUpdateStatus = null;

        // Stored in the field before load starts so a CANCEL arriving mid-load can set its
        // cancelMode.
        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // Taken before the load so the age is measured from when the request started, not
                // from when reading finished.
                now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // A failed load is ERROR_LOADING. A stopped one sets no status here; the status
                // stays LOADING unless the caller then detects a cancellation.
                if (playlistFile.hasFailed()) {
                    toUpdateStatus = PlaylistStatus.ERROR_LOADING;
                }
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {

                    age = now - playlistFile.timestamp;

                    // A negative age, meaning a timestamp later than now, also counts as stale;
                    // maxAge of 0 or less skips the check entirely.
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist and sends
                        // PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException must be caught before IOException, its superclass, to get
                // its own NOT_FOUND status.
                toUpdateStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                toUpdateStatus = PlaylistStatus.ERROR_LOADING;
            }

            // Errors are collected in toUpdateStatus so the status is written once, after the try
            // block.
            if (toUpdateStatus != null) {
                setStatus(toUpdateStatus);
            }

        }

        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent; a stored name that is not a PlaylistStatus constant
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        String statusName;
        SharedPreferences prefs;

        // Must be the same preferences name as writeStatus, or the poll methods never see the
        // service's status.
        prefs = context.getSharedPreferences("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev137436.app218347.Radio68568.PlaylistManager.";
    }

    static void setLoadedPlaylist(Playlist playlist) {
        Radio68568_PlaylistManager.loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING and an error broadcast
     * without touching any file; otherwise the status goes SAVING, then SAVED with PLAYLIST_SAVED,
     * or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Kept in the field while writing; the SAVING status stops onDestroy from cancelling it.
        this.playlistFile = new Playlist.PlaylistFile(playlist);

        if (this.playlistFile == null) {
            return;
        }

        try {
            this.playlistFile.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException exc) {
            exc.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here so the in-memory value and the persisted one stay the
     * same.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs;
        SharedPreferences.Editor editor;

        prefs = getSharedPreferences("com.mivorio.dev137436.app218347.Radio68568.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the status is on disk before any broadcast that
                // follows.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened only from the STATUS extra, so callers always call
     * setStatus first; filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here as well as in isExpanding.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(ContextWrapper context) {
        // These checks read the persisted value, so they report the last status written, which may
        // be a running state if the service ended before finishing.
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this being set before onHandleIntent runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending load is cancelled unless a save is in progress, which is left to
        // complete.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one queued intent at a time, and dispatches by
     * action name.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME");
                // The default of one day (1000 * 60 * 60 * 24 = 86,400,000 ms) applies only when
                // the extra is absent; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24); // 1 day
                Intent broadcastIntent;

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {

                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // Checked after the load returns; any of the three cancel sources replaces
                    // whatever status loadPlaylist set with CANCELLED_LOADING. playlistBuilder may
                    // still be the one left by an earlier EXPAND on this instance.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // A null result covers STALE, NOT_FOUND and ERROR_LOADING; the STATUS extra
                    // tells receivers which one.
                    if (playlist == null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", filename);

                        broadcastManager.sendBroadcast(broadcastIntent);

                        return;
                    }

                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast so a receiver calling getLoadedPlaylist gets
                        // this playlist.
                        loadedPlaylist = playlist;

                        broadcastIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }

            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                String playlistId;
                int filesResId;
                int titlesResId;
                int descriptionsResId;
                int trackTypesResId;
                Playlist sourcePlaylist;
                Playlist playlist;
                boolean saveAfterExpanding;
                String filename;

                // Expansion starts from the playlist held in memory; if it is null, the else
                // branch reports ERROR_EXPANDING with neither filename nor id.
                sourcePlaylist = loadedPlaylist;

                if (sourcePlaylist != null) {

                    playlistId = sourcePlaylist.id;

                    // Absent id extras default to 0, which is not a valid resource id, so
                    // getStringArray would throw; callers need to send all four.
                    filesResId = intent.getIntExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    filename = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME");

                    // An empty filename turns saving off, but a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Resources resources;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;

                    playlist = null;

                    // Cancellation is checked before building starts, as well as afterwards.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null &&
                            (resources = getResources()) != null) {

                        // Stored in the field so CANCEL or onDestroy can cancel it while addTracks
                        // and build run.
                        playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);

                        if (playlistBuilder != null) {
                            files = resources.getStringArray(filesResId);
                            titles = resources.getStringArray(titlesResId);
                            descriptions = resources.getStringArray(descriptionsResId);
                            trackTypes = resources.getStringArray(trackTypesResId);

                            // The source is the empty list the page set, so the builder adds only
                            // the resource arrays.
                            //playlistBuilder.files = sourcePlaylist.files;
                            //playlistBuilder.descriptions = sourcePlaylist.descriptions;
                            //playlistBuilder.titles = sourcePlaylist.titles;
                            //playlistBuilder.trackTypes = sourcePlaylist.trackTypes;

                            playlist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // The builder's cancel state wins even if build still returned a playlist.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null) {

                        // EXPANDED is persisted and AudioService notified before the broadcast; an
                        // optional save then moves the status on to SAVING and SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing loadedPlaylist means a later SAVE writes the expanded
                            // list.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // A null loadedPlaylist here ends in ERROR_SAVING via savePlaylist.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);

            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {

                // nothing to do here. Cancellation occurs in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, before it is queued, so CANCEL can
     * reach a load or build already running on the worker; the intent still goes to super below,
     * and onHandleIntent does nothing for it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;

                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
