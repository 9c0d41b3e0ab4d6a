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
public class Radio68563_PlaylistManager extends IntentService
{
  private static final String
    ACTION_LOAD = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.action.LOAD";

  private static final String
    ACTION_EXPAND = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.action.EXPAND";

  private static final String
    ACTION_SAVE = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.action.SAVE";

  private static final String
    ACTION_CANCEL = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.action.CANCEL";

  private static final String
    ACTION_PLAYLIST_LOADED = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_LOADED";

  private static final String
    ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

  private static final String
    ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

  private static final String
    ACTION_PLAYLIST_SAVED = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.PLAYLIST_SAVED";

  private static final String
    ACTION_PLAYLIST_ERROR = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.broadcast.ERROR";

  private static final String
    EXTRA_FILENAME = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME";

  private static final String
    EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS";

  private static final String
    EXTRA_STATUS = "com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS";

  private static final String
    EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.PLAYLIST_ID";

  private static final String
    EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID";

  private static final String
    EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID";

  private static final String
    EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  private static final String
    EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String
    EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

 /** Name of the preferences file that holds the status. */
  private static final String
    PREFS_NAME = "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager";

 /** Preference key of the persisted status. */
  private static final String
    PREF_STATUS = "STATUS";

  /**
   * 86400000 ms is 24 hours. It applies only when a load intent has no EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long
    DEFAULT_MAX_FILE_AGE_MILLISECS = 86400000L;


 /** Creates a <code>Radio68563_PlaylistManager</code>.
   */
  public Radio68563_PlaylistManager()
  {
    super("Radio68563_PlaylistManager");
  }


 /** Creates an intent that asks this service to load the given playlist file, whatever its age.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio68563_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A maximum age of 0 turns off the age check in loadPlaylist, so loads started from here never
    // end as STALE.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }


  /** Handles the load, expand and save requests one at a time on the worker thread.
    */
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // A null intent does nothing, and the status is left unchanged.
    if (intent == null)
      {
        return;
      }

    final String action = intent.getAction();

   // If we were asked to load a playlist file?
    if (ACTION_LOAD.equals(action))
      {
        setStatus(PlaylistStatus.LOADING);

       // Get filename and file age, if given.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FILE_AGE_MILLISECS);

       // Abort with error status if no filename was specified.
        if ((filename == null) || ("".equals(filename)))
          {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
          }

       // Load playlist file.
        Playlist playlist = loadPlaylist(filename, maxFileAge);

       // Broadcast results to activities and services.
       // First, check if the user has requested cancellation of loading thread.
        if (cancelled || (playlistIo != null) && playlistIo.isCancelled()
              || ((expander != null) && expander.isCancelled()))
          {
            // Cancellation overrides the load result. A playlist that did load is dropped, and
            // currentPlaylist is not replaced.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
         else
          {
           // If playlist could not be loaded?
            if (playlist == null)
              {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
           // Else, have loaded playlist?
             else
              {
               // Notify activities and services of the new playlist loaded.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The static playlist is replaced before the broadcast, so receivers that call
                // getCurrentPlaylist see the new one.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                // The success broadcast carries no status extra. The persisted status is FRESH at
                // this point.
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcastIntent);
              }
          }
      } // end 'if' an intent from loading a playlist file
     else
    if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
       // Get the current playlist; report an error if there is none.
        final Playlist playlist = getCurrentPlaylist();
        // Expanding needs a playlist set by an earlier load, an earlier expand or
        // setCurrentPlaylist.
        if (playlist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
          }
        // The ID is kept so that every error broadcast below can name the playlist.
        final String playlistId = playlist.id;

       // Get the resource IDs of the item arrays.
        final int backupFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int backupTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int backupDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int backupTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

       // Determine if playlist should be saved upon completion of expanding.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean saving = false;
        // "".equals(null) is false, so a null filename can still request saving. savePlaylist then
        // reports ERROR_SAVING.
        if (!"".equals(filename))
          {
            saving = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }

        // Expand playlist.
        Playlist expandedPlaylist = null;
       // First, abort if cancelled?
        if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
       // Else, have playlist to expand?
         else
        if (playlist != null)
          {
           // Get Resources from context.
            Resources resources = getResources();

           // Expand with the item arrays from the app resources.
           if (resources != null)
            {
             // Initialize a "builder" to expand the new playlist.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

              if (expander != null)
                {
                  String[] backupFiles = resources.getStringArray(backupFilesId);
                  String[] backupTitles = resources.getStringArray(backupTitlesId);
                  String[] backupDescriptions = resources.getStringArray(backupDescriptionsId);
                  String[] backupTrackTypes = resources.getStringArray(backupTrackTypesId);

                 // Copy playlist attributes.
                  expander.playbackState = playlist.playbackState;
                  expander.mode = playlist.mode;
                  expander.flags = playlist.flags;
                  expander.options = playlist.options;

                 // Expand playlist with the resource items.
                  expandedPlaylist = expander.addTracks(backupFiles, backupTitles, backupDescriptions,
                                                        backupTrackTypes).build();
                }
            }
          }

       // Broadcast results to activities and services.
       // First, check if the user has requested cancellation of expanding thread.
        if ((expander != null) && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
       // Else, was playlist expanded?
         else
        if (expandedPlaylist != null)
          {
            // AudioService, the broadcast and currentPlaylist all get the expanded playlist.
            setStatus(PlaylistStatus.EXPANDED);

           // Pass the expanded playlist to the AudioService.
           AudioService.onPlaylistExpanded(expandedPlaylist);

           // Publish expanded playlist.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The expanded playlist replaces the current one before receivers are notified.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);

           // Save playlist, if requested.
            if (saving)
              {
                // Saving runs after the EXPANDED broadcast. It moves the status on to SAVING, then
                // SAVED or ERROR_SAVING, and sends its own broadcast.
                savePlaylist(expandedPlaylist, filename);
              }
          }
       // Else, broadcast the error.
         else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
      } // end 'if' an intent from expanding a playlist file
     else
    if (ACTION_SAVE.equals(action))
      {
        // With no current playlist, or a null or empty filename, savePlaylist ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);

       // Get the current playlist.
        final Playlist playlist = getCurrentPlaylist();

       // Extract the specified filename.
        final String filename = intent.getStringExtra(EXTRA_FILENAME);

       // Save playlist and publish broadcasts about the result.
        savePlaylist(playlist, filename);
      }
     else
    if (ACTION_CANCEL.equals(action))
      {
       // Cancelling is handled in onStartCommand().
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
   // Abort now if I/O object was not created.
    playlistIo = new Playlist.PlaylistFile();
    if (playlistIo == null)
      {
        return null;
      }

    Playlist playlist = null;
    try // to load the file.
      {
       // Note the current time and open the file.
        final long now = System.currentTimeMillis();
        playlistIo.load(this, filename);

       // Abort if cancelled or failed.
        if ((playlistIo.isCancelled()) || (playlistIo.hasFailed()))
          {
            // A failed open is ERROR_LOADING. A cancelled one returns null with the status still
            // LOADING; the caller tells cancellation apart through isCancelled().
            if (playlistIo.hasFailed())
              {
                setStatus(PlaylistStatus.ERROR_LOADING);
              }
            return  playlist;
          }

       // Abort and signal playlist file is too old to use, if so.
        final long fileAge = now - playlistIo.timestamp;
        // Age is measured from the file's last modification. For example, a file written 25 hours
        // ago has an age of 90000000 ms, which exceeds 86400000, so it is stale. A negative age,
        // meaning the file is dated in the future, is also stale. A maximum age of 0 or less skips
        // the check.
        if ((maxFileAge > 0) && ((fileAge < 0) || (fileAge > maxFileAge)))
          {
            // The file is not read. The caller then broadcasts PLAYLIST_NOT_LOADED carrying STALE.
            setStatus(PlaylistStatus.STALE);
            return  playlist;
          }

       // Load the playlist file.
        playlist = playlistIo.toPlaylist(this);

       // Save broadcast handling precondition status.
        setStatus(PlaylistStatus.FRESH);

       // Pass the loaded playlist to the AudioService.
        AudioService.onPlaylistLoaded(playlist);
      }   // end 'try' to load the playlist file

     catch (FileNotFoundException ex)
      {
        // FileNotFoundException is a subclass of IOException, so it must be caught first to get
        // NOT_FOUND instead of ERROR_LOADING.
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

    // A null or empty filename, or no playlist, fails before any file is touched.
    if ((playlist == null) || (filename == null)  || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
      }

   // Persist the playlist.
    setStatus(PlaylistStatus.SAVING);
    playlistIo = new Playlist.PlaylistFile(playlist);
    if (playlistIo == null)
      {
        return;
      }

    try // to save the file.
      {
        playlistIo.write(this, filename);

       // Save broadcast handling precondition status.
        setStatus(PlaylistStatus.SAVED);

        broadcastSaved(filename);
        // The return skips the error path below.
        return;
      }   // end 'try' to save

    catch (IOException ex)
      {
        ex.printStackTrace();
      }

   // Saving failed; broadcast the error.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }


  /** Sets and persists the status of the last load, expand or save attempt.
    * @param status new PlaylistStatus
    */
  private void setStatus(PlaylistStatus status)
  {
    // The field feeds broadcastError. The preference feeds getStatus for other components.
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
       // Save the preference value.
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null)
          {
            editor.putString(preference, status.name());
            // commit() writes synchronously, so the status is stored before the next step on this
            // thread.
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
   // Initialize status.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
          context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null)
      {
       // If a persisted status is available?
        if (prefs.contains(PREF_STATUS))
         {
          // Get the current status from persisted settings.
           status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
                     PlaylistStatus.UNKNOWN.name()));
         } // end 'if' retrieve status from persisted settings
      }   // end 'if' can access stored program settings

    return status;
  }  // end 'getStatus()' const


 /** Gets the prefix of the actions handled and broadcast by this service. */
  public static String getActionPrefix()
  {
    // This matches the start of every ACTION_ constant. The EXTRA_ keys use a different prefix and
    // do not start with it.
    return "com.mivorio.dev137436.app218347.Radio68563.PlaylistManager.";
  }


  static void setCurrentPlaylist(Playlist playlist)
  {
    // The field is static, so it outlives one service instance and is shared by every component in
    // the process.
    currentPlaylist = playlist;
  }


  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }


 /** Gets whether the playlist manager is currently expanding. */
  static boolean isExpanding(ContextWrapper context)
  {
    // This reads the persisted status, not the running service. A status left at EXPANDING stays
    // there until the next setStatus.
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.EXPANDING);
  }  // end 'isExpanding()'


 /** Gets whether the playlist manager is currently loading or expanding a playlist. */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }  // end 'isLoadingOrExpanding()'


 /** Gets whether the playlist manager is currently saving or expanding a playlist. */
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }  // end 'isSavingOrExpanding()'




  @Override
  public void onCreate()
  {
    super.onCreate();

   // Initialize the local broadcast manager.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }


  /**
   * This runs on the main thread while onHandleIntent runs on the worker thread. A cancel
   * therefore takes effect at once instead of waiting behind queued intents.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
   // If we were asked to cancel all pending work and terminate?
    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
       // Set a flag that will trip the next pending task handler queued to it.
        cancelled = true;

       // Cancel the file I/O and the expansion, if any.
        if (playlistIo != null)
          {
            // playlistIo and expander are volatile so that this thread sees what the worker thread
            // assigned.
            playlistIo.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
          }
        if (expander != null)
          {
            expander.cancel();
          }

       // Stop the service.
        stopSelf();
      }

    // The cancel intent is still queued, and onHandleIntent does nothing for it.
    return super.onStartCommand(intent, flags, startId);
  }  // end 'onStartCommand()'


  @Override
  public void onDestroy()
  {
   // If needed, cancel the file I/O, unless a playlist is being saved.
    if ((status != PlaylistStatus.SAVING) && (playlistIo != null) &&
          (playlistIo.isPending() || playlistIo.isRunning()))
      {
        // File I/O is not cancelled while the status is SAVING.
        playlistIo.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
      }

   // If needed, cancel expansion of the playlist.
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      {
        // An expansion that is pending or running is stopped before the service is destroyed.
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
