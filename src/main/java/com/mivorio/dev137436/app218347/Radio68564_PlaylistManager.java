/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. LOAD reads a file through
 * Playlist.PlaylistFile, rejects it if it is too old, and keeps the result in the static
 * lastPlaylist. EXPAND rebuilds that playlist from four string-array resources and can then save
 * it, and SAVE writes lastPlaylist to a file. Each phase change goes through setStatus, which
 * keeps the status field and a SharedPreferences entry in step, so other components can poll
 * progress with readStatus and the is... helpers. A CANCEL intent is acted on at once in
 * onStartCommand, which sets flags that the worker checks after its long steps.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio68564_PlaylistManager extends IntentService
{
    /**
     * File object of the current load or save. Each loadPlaylist and savePlaylist call replaces
     * it, and onStartCommand and onDestroy read it from the main thread to cancel it, hence
     * volatile.
     */
    private volatile Playlist.PlaylistFile    playlistStorage;
    /**
     * Builder created by EXPAND. The main thread may cancel it, and the worker checks for that
     * after build.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Last value passed to setStatus. It is sent as the STATUS extra of error and not-loaded
     * broadcasts.
     */
    private volatile PlaylistStatus           status         = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared here. Once set, every later LOAD or EXPAND handled
     * by this service instance ends as cancelled.
     */
    private volatile boolean        cancelled;
    /**
     * Static, so it outlives a single service instance. A successful LOAD or EXPAND sets it, as
     * does setCurrentPlaylist, and EXPAND and SAVE use it as their input.
     */
    private static Playlist         lastPlaylist;
    private LocalBroadcastManager   broadcaster;

    public static String getActionPrefix()
    {
        return "com.mivorio.dev137436.app218347.Radio68564.PlaylistManager.";
    }

    /** Creates an intent that loads the given playlist file */
    static Intent createLoadIntent( Context context, String filename )
    {
        Intent intent = new Intent( getActionPrefix() + "action.LOAD", null, context, Radio68564_PlaylistManager.class );
        intent.putExtra( Extra.FILENAME, filename );
        // A max age of 0 turns off the staleness check in loadPlaylist, so any saved file is
        // accepted. Without this extra, onHandleIntent would fall back to one day.
        intent.putExtra( Extra.MAX_AGE_MILLISECS, 0l );
        return intent;
    }

    // Extras use a shorter prefix than actions and broadcasts
    private static class Extra
    {
        private static final String FILENAME                     = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILENAME";
        private static final String FILES_RES_ID                 = "com.mivorio.dev137436.app218347.PlaylistManager.extra.FILES_RES_ID";
        private static final String TITLES_RES_ID                = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TITLES_RES_ID";
        private static final String DESCRIPTIONS_RES_ID          = "com.mivorio.dev137436.app218347.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        private static final String TRACK_TYPES_RES_ID           = "com.mivorio.dev137436.app218347.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        private static final String SAVE_AFTER_EXPANDING         = "com.mivorio.dev137436.app218347.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        private static final String PLAYLIST_ID                  = "com.mivorio.dev137436.app218347.PlaylistManager.extra.PLAYLIST_ID";
        private static final String MAX_AGE_MILLISECS            = "com.mivorio.dev137436.app218347.PlaylistManager.extra.MAX_AGE_MILLISECS";
        private static final String STATUS                       = "com.mivorio.dev137436.app218347.PlaylistManager.extra.STATUS";
    }

    /**
     * Only CANCEL is acted on in onStartCommand. The others are queued and run in onHandleIntent
     * in arrival order.
     */
    private static class Action
    {
        private static final String LOAD = getActionPrefix() + "action.LOAD";
        private static final String SAVE = getActionPrefix() + "action.SAVE";
        private static final String EXPAND = getActionPrefix() + "action.EXPAND";
        private static final String CANCEL = getActionPrefix() + "action.CANCEL";
    }

    /**
     * Sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers registered in
     * this app's process get them.
     */
    private static class Broadcast
    {
        private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
        private static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
        private static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
        private static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
        private static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }

    /**
     * Name of the preferences file that holds the persisted status under
     * PREFS_KEY_PLAYLIST_STATUS.
     */
    private static final String PREFS_KEY = "com.mivorio.dev137436.app218347.Radio68564.PlaylistManager";
    private static final String PREFS_KEY_PLAYLIST_STATUS = "STATUS";
    /**
     * 86,400,000 ms. This is the max age used by a LOAD intent that has no MAX_AGE_MILLISECS
     * extra.
     */
    static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;

    /**
     * Lets code outside the service see progress without binding to it. It returns UNKNOWN when
     * nothing has been stored yet. A stored name that matches no PlaylistStatus constant makes
     * valueOf throw.
     */
    static PlaylistStatus readStatus( ContextWrapper context )
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences( PREFS_KEY, MODE_PRIVATE );
        if ( prefs != null && prefs.contains( PREFS_KEY_PLAYLIST_STATUS ) )
            result = PlaylistStatus.valueOf( prefs.getString( PREFS_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name() ) );
        return result;
    }

    /**
     * The stored status persists after the service stops, so this reports the last phase written,
     * not whether a worker is alive.
     */
    static boolean isLoadingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper context )
    {
        PlaylistStatus status = readStatus( context );
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist()
    {
        return lastPlaylist;
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE will work on.
     */
    static void setCurrentPlaylist( Playlist playlist )
    {
        lastPlaylist = playlist;
    }

    public Radio68564_PlaylistManager()
    {
        // The name is given to the IntentService worker thread.
        super( "Radio68564_PlaylistManager" );
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any onHandleIntent call, because every branch there broadcasts
        // through it.
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    /**
     * A load is cancelled through cancelMode, but a file object created by a save is left to
     * finish while status is SAVING. The builder is cancelled whenever it is running or pending.
     */
    @Override
    public void onDestroy()
    {
        // Make sure any long-running playlist operations are cancelled
        if ( status != PlaylistStatus.SAVING && playlistStorage != null && ( playlistStorage.isPending() || playlistStorage.isRunning() ) )
        {
            playlistStorage.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
        }
        if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ) )
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId )
    {
        if ( intent != null )
        {
            // Handled here because onStartCommand runs on the main thread while onHandleIntent may
            // still be busy with an earlier request. The intent still goes to super, so it is also
            // queued, but onHandleIntent matches no action for it and returns.
            if ( Action.CANCEL.equals( intent.getAction() ) )
            {
                cancelled = true;
                if ( playlistStorage != null ) playlistStorage.cancelMode = Playlist.PlaylistFile.LoadCancelMode.CANCEL;
                if ( playlistExpander != null ) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent )
    {
        // A null intent is ignored without touching the status.
        if ( intent == null ) return;
        final String action = intent.getAction();
        if ( Action.LOAD.equals( action ) )
        {
            setStatus(PlaylistStatus.LOADING);
            final String file = intent.getStringExtra( Extra.FILENAME );
            // Defaults to one day when the extra is absent. createLoadIntent always supplies 0.
            final long maxAge = intent.getLongExtra( Extra.MAX_AGE_MILLISECS, MILLISECS_PER_DAY );
            // An empty or missing name ends as ERROR_LOADING. The error broadcast then carries no
            // FILENAME extra when the name was null.
            if ( file == null || "".equals( file ) )
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError( file, null );
                return;
            }

            Playlist playlist = loadPlaylist( file, maxAge );
            // Checked after the load so that a result finished after a CANCEL is not published. It
            // is reported as CANCELLED_LOADING through the error broadcast.
            if ( cancelled ||
                    ( playlistStorage != null && playlistStorage.isCancelled() ) ||
                    ( playlistExpander != null && playlistExpander.isCancelled() ) )
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError( file, null );
                return;
            }
            // loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING for the usual null
            // results, and the STATUS extra passes that on so receivers can tell the cases apart.
            if ( playlist == null )
            {
                Intent broadcast = new Intent();
                broadcast.setAction( Broadcast.PLAYLIST_NOT_LOADED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                broadcast.putExtra( Extra.STATUS, status.name() );
                broadcast.putExtra( Extra.FILENAME, file );
                broadcaster.sendBroadcast(broadcast);
                return;
            }

            if ( playlist != null )
            {
                Intent broadcast = new Intent();
                broadcast.setAction( Broadcast.PLAYLIST_LOADED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                // Stored before the broadcast, so a receiver that calls getCurrentPlaylist gets
                // the new playlist.
                lastPlaylist = playlist;
                broadcast.putExtra( Extra.FILENAME, file );
                broadcast.putExtra( Extra.PLAYLIST_ID, playlist.id );
                broadcaster.sendBroadcast(broadcast);
            }
        }
        else if ( Action.EXPAND.equals( action ) )
        {
            setStatus(PlaylistStatus.EXPANDING);
            String playlistId = null;
            int filesResId = 0;
            int titlesResId = 0;
            int descriptionsResId = 0;
            int trackTypesResId = 0;
            String filename = null;
            boolean save = false;
            Playlist result = null;
            // The input comes from the last loaded playlist, not from the intent. Only the
            // resource ids and save options come from extras.
            Playlist playlist = lastPlaylist;
            if ( playlist == null )
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError( null, null );
                return;
            }
            playlistId = playlist.id;
            filesResId = intent.getIntExtra( Extra.FILES_RES_ID, 0 );
            titlesResId = intent.getIntExtra( Extra.TITLES_RES_ID, 0 );
            descriptionsResId = intent.getIntExtra( Extra.DESCRIPTIONS_RES_ID, 0 );
            trackTypesResId = intent.getIntExtra( Extra.TRACK_TYPES_RES_ID, 0 );
            filename = intent.getStringExtra( Extra.FILENAME );
            // A null filename passes this test. With the extra set, savePlaylist then rejects it
            // with ERROR_SAVING and an error broadcast.
            save = !"".equals( filename ) && 
                    intent.getBooleanExtra( Extra.SAVE_AFTER_EXPANDING, false );

            // Checked before the build, so no resources are read after a CANCEL.
            if ( cancelled )
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError( null, playlist.id );
                return;
            }
            else if ( playlist != null )
            {
                Resources resources = getResources();
                if ( resources != null )
                {
                    // The builder keeps the source id and name, and the lines after it copy
                    // author, image, description and link, so the expanded playlist stands in for
                    // the source under the same id.
                    playlistExpander = new Playlist.PlaylistBuilder( playlist.id, playlist.name );
                    if ( playlistExpander != null )
                    {
                        String[] files = resources.getStringArray( filesResId );
                        String[] titles = resources.getStringArray( titlesResId );
                        String[] descriptions = resources.getStringArray( descriptionsResId );
                        String[] trackTypes = resources.getStringArray( trackTypesResId );
                        playlistExpander.author = playlist.author;
                        playlistExpander.imageUrl = playlist.imageUrl;
                        playlistExpander.description = playlist.description;
                        playlistExpander.link = playlist.link;
                        result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Checked after build because the main thread may cancel the builder while tracks are
            // being added.
            if ( playlistExpander != null && playlistExpander.isCancelled() )
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError( null, playlistId );
                return;
            }
            if ( result != null )
            {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService gets the result before the broadcast. lastPlaylist is then
                // replaced, so a later SAVE writes the expanded playlist.
                AudioService.onPlaylistExpanded(result);
                if ( result != null )
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction( Broadcast.PLAYLIST_EXPANDED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    lastPlaylist = result;
                    broadcast.putExtra( Extra.PLAYLIST_ID, result.id );
                    broadcaster.sendBroadcast(broadcast);
                }
                
                // save if specified
                if ( save )
                    savePlaylist( result, filename );
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError( null, playlistId );
            }
            return;
        }
        else if ( Action.SAVE.equals( action ) )
        {
            setStatus(PlaylistStatus.SAVING);
            final String file = intent.getStringExtra( Extra.FILENAME );
            // Saves whatever lastPlaylist holds. A null playlist or filename ends as ERROR_SAVING
            // in savePlaylist.
            savePlaylist( lastPlaylist, file );
        }
    }

    /**
     * The STATUS extra reads the field, so callers set the error status first.
     */
    private void broadcastError( String filename, String playlistId )
    {
        Intent broadcast = new Intent();
        broadcast.setAction( Broadcast.ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( Extra.STATUS, status.name() );
        if ( filename != null ) broadcast.putExtra( Extra.FILENAME, filename );
        if ( playlistId != null ) broadcast.putExtra( Extra.PLAYLIST_ID, playlistId );
        broadcaster.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String file)
    {
        Intent broadcast = new Intent();
        broadcast.setAction( Broadcast.PLAYLIST_SAVED );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( Extra.FILENAME, file );
        broadcaster.sendBroadcast(broadcast);
    }

    private Playlist loadPlaylist( String file, long maxAge )
    {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistFile();
        if ( playlistStorage != null )
        {
            try
            {
                // The current time is captured before the load, and the file's timestamp is later
                // subtracted to get its age. For example, with maxAge 86,400,000 and a timestamp
                // 90,000,000 ms before this moment, the age is over the limit and the result is
                // STALE. A timestamp in the future gives a negative age, which is also STALE.
                long fileAge = System.currentTimeMillis();
                playlistStorage.load( this, file );
                if ( playlistStorage.hasFailed() ) setStatus(PlaylistStatus.ERROR_LOADING);
                // Returns null before the age check when the load was cancelled or failed. Only a
                // failure sets ERROR_LOADING here, and cancellation is reported by the caller.
                if ( playlistStorage.isCancelled() || playlistStorage.hasFailed() )
                    return null;
                fileAge -= playlistStorage.timestamp;
                if ( maxAge > 0 && ( fileAge < 0 || fileAge > maxAge ) )
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = playlistStorage.toPlaylist( this );
                // FRESH is stored before AudioService is told, so status readers already see it as
                // loaded.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            }
            catch ( FileNotFoundException e )
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch ( IOException e )
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist( Playlist playlist, String filename )
    {
        if ( playlist == null || filename == null || "".equals( filename ) )
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null );
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistStorage while status is SAVING means onDestroy will not cancel this
        // write.
        playlistStorage = new Playlist.PlaylistFile( playlist );
        if ( playlistStorage == null )
            return;
        try
        {
            playlistStorage.write( this, filename );
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch ( IOException e )
        {
            e.printStackTrace();
        }
        // Reached only when write throws. The success path returns earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError( filename, null );
        return;
    }

    /**
     * The field and the stored preference are updated together, so the in-service status and
     * readStatus agree.
     */
    private void setStatus(PlaylistStatus value)
    {
        status = value;
        storeStatus( PREFS_KEY_PLAYLIST_STATUS, status );
    }

    private void storeStatus( String key, PlaylistStatus value )
    {
        SharedPreferences prefs = getSharedPreferences( PREFS_KEY, MODE_PRIVATE );
        if ( prefs != null )
        {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null )
            {
                editor.putString( key, value.name() );
                // commit writes synchronously, which is acceptable because setStatus is called
                // only from the worker thread's onHandleIntent path.
                editor.commit();
            }
        }
    }
}
