/*
 * Runs load, expand and save requests one at a time on an IntentService worker thread. Each result
 * is recorded twice: as a PlaylistStatus persisted in SharedPreferences, which the static queries
 * read, and as a local broadcast. A static currentPlaylist links the requests: a load or
 * setPlaylist fills it, and expand and save read it, so one of those must come first. Cancel
 * requests arrive in onStartCommand on the main thread. There they set volatile flags and cancel
 * modes that the worker checks after each load or build.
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

/** This service loads, expands and saves playlists in the background and reports the results
  * through local broadcasts.
  */
public class Radio22273_PlaylistManager extends IntentService
{
  /**
   * These are the request actions that onHandleIntent dispatches on; CANCEL is acted on in
   * onStartCommand, not on the worker.
   */
  private static final String
    ACTION_LOAD = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.action.LOAD";

  private static final String
    ACTION_EXPAND = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.action.EXPAND";

  private static final String
    ACTION_SAVE = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.action.SAVE";

  private static final String
    ACTION_CANCEL = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.action.CANCEL";

  /**
   * Broadcasts go out through LocalBroadcastManager, so only receivers registered inside this
   * app's process get them.
   */
  private static final String
    ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_LOADED";

  /**
   * Carries EXTRA_STATUS and EXTRA_FILENAME so a receiver can tell STALE, NOT_FOUND and
   * ERROR_LOADING apart.
   */
  private static final String
    ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String
    ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String
    ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * Carries EXTRA_STATUS, plus the filename and playlist ID only when the caller passed them
   * non-null.
   */
  private static final String
    ACTION_PLAYLIST_ERROR = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.broadcast.ERROR";

  /**
   * The extra keys use a prefix without Radio22273, so they do not start with the string getPrefix
   * returns.
   */
  private static final String
    EXTRA_FILENAME = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME";

  /**
   * loadPlaylist checks the age only when this value is greater than 0; zero or a negative value
   * accepts a file of any age.
   */
  private static final String
    EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String
    EXTRA_STATUS = "com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS";

  private static final String
    EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * The four resource extras name string arrays that the expand step reads in parallel. Each
   * defaults to 0 when absent, and 0 is not a valid resource ID, so callers must supply all four.
   */
  private static final String
    EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID";

  private static final String
    EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID";

  private static final String
    EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String
    EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * This extra is read only when EXTRA_FILENAME is not the empty string.
   */
  private static final String
    EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

 /** Name of the preferences file that holds the status. */
  private static final String
    PREFS_NAME = "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager";

 /** Preference key of the persisted status. */
  private static final String
    PREF_STATUS = "STATUS";

  /**
   * 86400000 ms is 24 hours. It applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long
    DEFAULT_MAX_FILE_AGE_MILLISECS = 86400000L;


 /** Creates a <code>Radio22273_PlaylistManager</code>.
   */
  public Radio22273_PlaylistManager()
  {
    // IntentService uses this name for its worker thread.
    super("Radio22273_PlaylistManager");
  }


 /** Creates an intent that asks this service to load the given playlist file, whatever its age.
   */
  static Intent getLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio22273_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Putting 0 here disables the age test; an intent built without this extra gets the 24-hour
    // default instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /** Handles the load, expand and save requests one at a time on the worker thread.
    */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent carries no action, so nothing is done and no status is written.
    if (intent == null)
      {
        return;
      }

    final String action = intent.getAction();

    if (ACTION_LOAD.equals(action))
      {
        // LOADING is persisted first, so isActive reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FILE_AGE_MILLISECS);

        // Both null and empty names are rejected. broadcastError leaves out a null filename but
        // includes an empty one.
        if ((filename == null) || ("".equals(filename)))
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
          }

        // Returns null with status STALE, NOT_FOUND or ERROR_LOADING. On a cancel it returns null
        // and leaves the status at LOADING.
        Playlist playlist = loadPlaylist(filename, maxFileAge);

        // && binds tighter than ||, so this is true for the cancelled flag or for a cancelled
        // loader or expander. In that case even a loaded playlist is neither stored nor announced.
        if (cancelled || (playlistIo != null) && playlistIo.isCancelled()
              || ((expander != null) && expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
         else
          {
            if (playlist == null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status at this point is whatever loadPlaylist set, which explains to
                // receivers why the playlist is null.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
             else
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so a receiver calling getPlaylist
                // already gets the new playlist. No status extra is needed because FRESH is
                // already persisted.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
          }
      } // end 'if' an intent from loading a playlist file
     else
    if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // Expand works on currentPlaylist, so a load or setPlaylist must have happened first. If
        // none has, the request fails with ERROR_EXPANDING and no filename or ID is sent.
        final Playlist playlist = getPlaylist();
        if (playlist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
        final String playlistId = playlist.id;

        final int backupFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int backupTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int backupDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int backupTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saving = false;
        // A null filename passes this test, so a save can be requested; savePlaylist then reports
        // ERROR_SAVING. An empty filename never leads to a save.
        if (!"".equals(filename))
          {
            saving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

        Playlist expandedPlaylist = null;
        // A cancel that arrived before this point stops the expansion before any resources are
        // read.
        if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
         else
        if (playlist != null)
          {
            Resources resources = getResources();

           if (resources != null)
            {
              // The builder is kept in a field so that onStartCommand and onDestroy can cancel it
              // while addTracks and build run.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

              if (expander != null)
                {
                  String[] backupFiles = resources.getStringArray(backupFilesId);
                  String[] backupTitles = resources.getStringArray(backupTitlesId);
                  String[] backupDescriptions = resources.getStringArray(backupDescriptionsId);
                  String[] backupTrackTypes = resources.getStringArray(backupTrackTypesId);

                  expandedPlaylist = expander.addTracks(backupFiles, backupTitles, backupDescriptions,
                                                        backupTrackTypes).build();
                }
            }
          }

        // A cancel during the build takes priority over any result that build returned.
        if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
         else
        if (expandedPlaylist != null)
          {
            // EXPANDED is persisted before AudioService is told and before the broadcast, so both
            // see the new status.
            setStatus(PlaylistStatus.EXPANDED);

           AudioService.onPlaylistExpanded(expandedPlaylist);

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the loaded one, so a later save without a new load
            // writes the expanded tracks.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

            // The save runs after the expand broadcast, so receivers get EXPANDED first and then
            // SAVED or ERROR.
            if (saving)
              {
                savePlaylist(expandedPlaylist, filename);
              }
          }
         else
          {
            // This branch is reached when resources were null or the build returned null.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
      } // end 'if' an intent from expanding a playlist file
     else
    if (ACTION_SAVE.equals(action))
      {
        setStatus(PlaylistStatus.SAVING);

        // Save writes currentPlaylist; if nothing was loaded or set, savePlaylist reports
        // ERROR_SAVING.
        final Playlist playlist = getPlaylist();

        final String filename = intent.getStringExtra(EXTRA_FILENAME);

        savePlaylist(playlist, filename);
      }
     else
    if (ACTION_CANCEL.equals(action))
      {
      }
  }


  /**
   * Carries only the filename. The status is already persisted as SAVED.
   */
  private void broadcastSaved(String filename)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(broadcastIntent);
  }  // end 'broadcastSaved()'


  /**
   * The status sent is the in-memory value at call time, so callers set the status first. Filename
   * and playlist ID are added only when they are non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name is read from the in-memory field. For example, a load with a null filename
    // sends ERROR_LOADING and no filename extra.
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      {
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
    if (playlistId != null)
      {
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
    broadcastManager.sendBroadcast(broadcastIntent);
  }  // end 'broadcastError()'


  /** This method loads the playlist file and returns it.
    * @param filename filename of the playlist.
    * @param maxFileAge maximum age of the file in milliseconds; not checked if not positive.
    * @return  <code>Playlist</code> loaded from the file; <code>null</code> if the file was stale,
    *                     could not be loaded or the loading was cancelled.
    */
  private Playlist loadPlaylist(String filename, long maxFileAge)
  {
    // A new loader is made for each call and kept in the field so a cancel from the main thread
    // can reach it.
    playlistIo = new Playlist.PlaylistFile();
    if (playlistIo == null)
      {
        return null;
      }

    Playlist playlist = null;
    try // to load the file.
      {
        // The age is measured from the moment the load starts.
        final long now = System.currentTimeMillis();
        playlistIo.load(this, filename);

        // When the load is cancelled without failing, null is returned and the status stays
        // LOADING; onHandleIntent then changes it to CANCELLED_LOADING.
        if ((playlistIo.isCancelled()) || (playlistIo.hasFailed()))
          {
            if (playlistIo.hasFailed())
              {
                setStatus(PlaylistStatus.ERROR_LOADING);
              }
            return  playlist;
          }

        // For example, with maxFileAge 86400000 and a timestamp 90000000 ms before now, fileAge
        // 90000000 exceeds the maximum and the file is STALE. A timestamp in the future gives a
        // negative age, which is also STALE.
        final long fileAge = now - playlistIo.timestamp;
        if ((maxFileAge > 0) && ((fileAge < 0) || (fileAge > maxFileAge)))
          {
            setStatus(PlaylistStatus.STALE);
            return  playlist;
          }

        // FRESH is set only after toPlaylist returns. AudioService is notified here, before
        // onHandleIntent checks for a cancel.
        playlist = playlistIo.toPlaylist(this);

        setStatus(PlaylistStatus.FRESH);

        AudioService.onPlaylistLoaded(playlist);
      }   // end 'try' to load the playlist file

     catch (FileNotFoundException ex)
      {
        // This catch must come before the IOException catch because FileNotFoundException is a
        // subclass of IOException.
        setStatus(PlaylistStatus.NOT_FOUND);
      }

     catch (IOException ex)
      {
        ex.printStackTrace();

        setStatus(PlaylistStatus.ERROR_LOADING);
      }

    return playlist;
  }


  /** This method saves the playlist to the given file and broadcasts the result.
    * @param playlist playlist to save.
    * @param filename filename of the playlist file.
    */
  private void savePlaylist(Playlist playlist, String filename)
  {

    // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING.
    if ((playlist == null) || (filename == null)  || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }

    // This call is needed on the expand path, where the status is still EXPANDED. While the status
    // is SAVING, onDestroy does not cancel the I/O object.
    setStatus(PlaylistStatus.SAVING);
    // This replaces the loader in the field, so a later cancel reaches the writer instead.
    playlistIo = new Playlist.PlaylistFile(playlist);
    if (playlistIo == null)
      {
        return;
      }

    try // to save the file.
      {
        playlistIo.write(this, filename);

        // SAVED is persisted before the broadcast. The return skips the error tail below.
        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);
        return;
      }   // end 'try' to save

    catch (IOException ex)
      {
        ex.printStackTrace();
      }

    // Execution reaches this point only after write threw an IOException.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  /** Sets and persists the status of the last load, expand or save attempt.
    * @param status new PlaylistStatus
    */
  private void setStatus(PlaylistStatus status)
  {
    // The in-memory copy serves broadcastError and onDestroy; the persisted copy serves the static
    // queries, which need no service instance.
    this.status = status;
    saveStatus(PREF_STATUS, status);
  }

 /** Stores the status under the given preference key.
   */
  private void saveStatus(String preference, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
          {
            editor.putString(preference, status.name());
            // commit writes synchronously, so the status is stored before any broadcast that
            // follows setStatus.
            editor.commit();
          }  // end 'if' can save preference
      }  // end 'if' can get saved preferences
  }  // end 'saveStatus()'


 /** Reads the persisted status of the last load, expand or save attempt.
   * @param context Context used to access the preferences.
   * @return the persisted PlaylistStatus, or UNKNOWN if none was stored.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // UNKNOWN is returned when no status has ever been stored.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
          context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
      {
        if (prefs.contains(PREF_STATUS))
         {
           // valueOf needs an exact constant name and throws IllegalArgumentException for any
           // other string.
           status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                     PlaylistStatus.UNKNOWN.name()));
         } // end 'if' retrieve status from persisted settings
      }   // end 'if' can access stored program settings

    return status;
  }  // end 'getStatus()' const


 /** Gets the prefix of the actions handled and broadcast by this service. */
  public static String getPrefix()
  {
    // This matches the request and broadcast action names, but not the EXTRA_ keys.
    return "com.mivorio.dev137436.app218347.Radio22273.PlaylistManager.";
  }


  static void setPlaylist(Playlist playlist)
  {
    // The field is static, so a playlist set here is shared with every instance of the service and
    // used by the next expand or save.
    currentPlaylist = playlist;
  }


  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }


 /** Gets whether the playlist manager is currently expanding. */
  static boolean isExpanding(ContextWrapper context)
  {
    // This reads the persisted status, so it reflects the last setStatus from any instance.
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }  // end 'isExpanding()'


 /** Gets whether the playlist manager is currently loading or expanding a playlist. */
  static boolean isActive(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }  // end 'isActive()'


 /** Gets whether the playlist manager is currently saving or expanding a playlist. */
  static boolean isSaving(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    // EXPANDING counts here because an expand request can end with a save.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }  // end 'isSaving()'


  @Override
  public void onCreate()
  {
    super.onCreate();

    // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for every
    // request.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  /**
   * This runs on the main thread while onHandleIntent runs on the worker thread. A cancel
   * therefore takes effect at once instead of waiting behind queued intents.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
        // The worker reads this volatile flag before expanding and after loading.
        cancelled = true;

        if (playlistIo != null)
          {
            // Only the loader's cancel mode is set here; the loader itself checks it.
            playlistIo.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
          }
        if (expander != null)
          {
            expander.cancel();
          }

        // Stopping the service leads to onDestroy, which also cancels pending or running work.
        stopSelf();
      }

    // The super call still queues the cancel intent, but onHandleIntent does nothing for CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }  // end 'onStartCommand()'


  @Override
  public void onDestroy()
  {
    // While the status is SAVING, the I/O object is not told to cancel, so an ongoing write is not
    // interrupted by destruction.
    if ((status != PlaylistStatus.SAVING) && (playlistIo != null) &&
          (playlistIo.isPending() || playlistIo.isRunning()))
      {
        playlistIo.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
      }

    // The expander is cancelled only while it is pending or running.
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
        expander.cancel();
      }

    super.onDestroy();
  }  // end 'onDestroy()'


 /** Status on the last attempt to load, expand or save a playlist. */
  private volatile PlaylistStatus
    status = PlaylistStatus.UNKNOWN;


 /** Object that does the file I/O of the playlist file. */
  private volatile Playlist.PlaylistFile
    playlistIo;

 /** Builder that expands the current playlist. */
  private volatile Playlist.PlaylistBuilder
    expander;

 /** Set to <code>true</code> once a cancel intent has been received.
   */
  private volatile boolean
    cancelled;

 /** The last loaded or expanded playlist, or <code>null</code> if none has been set yet.
   */
  private static Playlist
    currentPlaylist;


 /** Interface to the Android local broadcast manager to post "success" and "failure" messages
   * to running activities and services.
   */
  private LocalBroadcastManager
    broadcastManager;

}
