/*
 * Keeps one in-memory AudioCacheMap tied to the name of its cache file and hands the slow work to
 * services it starts by intent. FileDownloader fetches audio, AudioCacheLoader and AudioCacheSaver
 * read and write the named cache files, and AudioCacheUpdater records a finished download in a
 * cache that is not current. Clients call the CacheBinding methods through the binder or send
 * onStartCommand actions. Each helper answers with local broadcasts to one of four inner
 * receivers, which update item states and re-announce results. A static registry passes maps to
 * and from the helpers by file name, and activeDownloads keeps the service in the foreground while
 * downloads run.
 */
package com.mivorio.dev137436.app218347;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheBinding so that bound clients, through the ServiceBinder returned by onBind,
 * reach the same methods that onStartCommand calls for intents.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Size given to every AudioCacheMap this service creates; getDefaultCacheSize exposes it to
     * code in the same package.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Static, so it outlives any one service instance. saveCache registers a map here under its
     * file name before starting the saver, whose intent carries only that name, and switchCache
     * and the loader receiver look maps up here. The field stays null until the first
     * registerCache call creates it, and getCache returns null until then.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Count of downloads this service holds the foreground for. It is raised by
     * startForegroundNotification and lowered by each matching terminal download or updater
     * broadcast, clamped at zero. When it reaches zero the cache is saved if it changed, and the
     * notification is removed.
     */
    private int activeDownloads;
    /**
     * One builder is reused for every download notification, so each setContentText or setProgress
     * call changes the settings that the next build picks up.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * URIs with a download under way; startDownload uses them to ignore repeats. The set is
     * created on the first add and set back to null whenever its last entry is removed, so every
     * reader checks for null or goes through isPending.
     */
    private Set<String> pendingDownloads;
    /**
     * Name of the file the current map belongs to. It stays empty until setCurrentCache or
     * switchCache names one. While it is empty, the map acts as an unnamed working cache, and its
     * entries are merged into the first named cache chosen.
     */
    private String currentFileName = "";

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    LocalBroadcastManager localBroadcastManager;

    /**
     * Name of the file a non-merging load is running for, or empty. loadCache will not start a
     * second load for the same name until the loader receiver clears this on the matching outcome.
     */
    private String loadingFileName;
    /**
     * A file name whose load waits for the running save to end. Each saver outcome passes it to
     * loadCache and empties it, and loadCache empties it when it starts that same name directly.
     */
    private String queuedFileName = "";
    /**
     * Name of the file a save is running for, or empty. saveCache skips another save for the same
     * name until the saver receiver sees SAVED, CANCELLED or ERROR for it.
     */
    private String savingFileName;

    /**
     * The cache has unsaved changes exactly when lastActivityTime is later than lastSaveTime.
     * Every item status change and every applied load moves lastActivityTime forward. A
     * confirmed save counts from the time it was started, so changes made while it ran stay unsaved.
     */
    private long lastActivityTime;
    /**
     * Worked example: a save starts at 1000 ms, so saveStartTime is 1000; an item changes at 1500;
     * then SAVED arrives and lastSaveTime becomes 1000. Since 1500 > 1000, the cache still counts
     * as changed.
     */
    private long lastSaveTime;
    /**
     * Time the running save was requested. It is copied into lastSaveTime only on SAVED, so a
     * cancelled or failed save leaves the cache counted as changed.
     */
    private long saveStartTime;

    /**
     * Optional outside observer; itemListener forwards each status change to it after broadcasting
     * the change.
     */
    private CacheBinding.StatusListener listener;

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }
    /**
     * Called by the map when a file deletion finishes. A success is re-announced as DELETED with
     * key and file; a failure becomes ERROR carrying the localized unable_to_delete_file text
     * built from the file.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String key, String file, boolean success) {
            if (success) {
                broadcastDeleted(key, file);
            } else {
                broadcastFileError(key, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * Built at construction with mapListener only; onCreate attaches itemListener, after which
     * status changes get stamped and broadcast.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    /**
     * Attached as the statusListener of whichever map is current. Each change stamps
     * lastActivityTime, which makes hasUnsavedChanges true. It then sends STATUS_CHANGE with the
     * state's enum name and the item key, and finally calls listener if one is set.
     */
    private CacheBinding.StatusListener itemListener = new CacheBinding.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev137436.app218347.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app218347.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Every call raises activeDownloads by one and reuses the same notification id, so several
     * downloads share one foreground notification rather than stacking several.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores cache under filename, or removes the entry when cache is null; a null or empty
     * filename is ignored. Example: after registerCache("a", m), a call to registerCache("a",
     * null) makes getCache("a") return null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry == null) {
                cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheRegistry != null) {
                if (cache != null) {
                    cacheRegistry.put(filename, cache);
                } else {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is stored
     * under the name. switchCache treats null as a cue to create and load a map, and the loader
     * receiver treats it as nothing to merge.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cacheRegistry != null) {
                return cacheRegistry.get(filename);
            }
        }
        return null;
    }

    /**
     * Records in the private preferences file AudioCacheService that the named cache file is gone,
     * as true under "notfound_" plus the name, so loadAndMerge skips it from then on. apply writes
     * to disk asynchronously, but later reads in this process see the value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Starts AudioCacheSaver for the named map unless a save for that name is already running. The
     * map is registered first because the saver intent carries only the name. savingFileName and
     * saveStartTime are set before the start so the saver receiver can match the reply and
     * hasUnsavedChanges counts from this moment. On Android 8 and later, startForegroundService
     * expects the started service to call startForeground promptly.
     */
    private void saveCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (cache != null) {
                if (!fileName.equals(this.savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    registerCache(fileName, cache);
                    intent.putExtra("com.mivorio.dev137436.app218347.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    saveStartTime = System.currentTimeMillis();
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * Built once on first use for the audio_cache channel, which onCreate creates on Android 8 and
     * later. The notification is ongoing, alerts only the first time, and shows no timestamp.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Recreates the set if it was nulled after becoming empty; adding a URI that is already
     * present changes nothing.
     */
    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Always saves currentCache, under whatever name is given. setCurrentCache relies on this to
     * store the outgoing map under its old name before switching.
     */
    private void saveCacheFile(String filename) {
        saveCache(filename, currentCache);
    }

    /**
     * Hands bound clients a binder wrapping this service, so they call the CacheBinding methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<CacheBinding>(this);
    }

    /**
     * Returning true asks the system to call onRebind, rather than onBind, when clients bind again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up notifications and the current map, then registers one local receiver per helper
     * service. Each receiver is created only if its field is empty, so none is built or registered
     * twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8. Low importance, hidden on the lock screen, with no
        // badge, light or vibration, the download notice stays quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY placeholder, so this service writes to a map
        // of its own.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }

        currentCache.statusListener = itemListener;

        if (downloaderReceiver == null) {
            // FileDownloader reports through these five actions. Registration goes through
            // LocalBroadcastManager, so only broadcasts sent inside this process arrive.
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev137436.app218347.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev137436.app218347.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.mivorio.dev137436.app218347.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev137436.app218347.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev137436.app218347.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter saveFilter = new IntentFilter("com.mivorio.dev137436.app218347.AudioCacheSaver.broadcast.SAVED");
            saveFilter.addAction("com.mivorio.dev137436.app218347.AudioCacheSaver.broadcast.CANCELLED");
            saveFilter.addAction("com.mivorio.dev137436.app218347.AudioCacheSaver.broadcast.ERROR");
            saveFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saveFilter);
                // A freshly registered receiver has no save to track yet, so the guard name starts
                // empty; the same reset follows for loadingFileName.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loadFilter = new IntentFilter("com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.LOADED");
            loadFilter.addAction("com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadFilter.addAction("com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.CANCELLED");
            loadFilter.addAction("com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.ERROR");
            loadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loadFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updateFilter = new IntentFilter("com.mivorio.dev137436.app218347.AudioCacheUpdater.broadcast.SAVED");
            updateFilter.addAction("com.mivorio.dev137436.app218347.AudioCacheUpdater.broadcast.CANCELLED");
            updateFilter.addAction("com.mivorio.dev137436.app218347.AudioCacheUpdater.broadcast.ERROR");
            updateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updateFilter);
            }
        }
    }

    /**
     * Unregisters every receiver and resets the in-flight names first, then asks for a final save
     * if anything changed. Because the receivers are gone, this instance never hears how that save
     * ends. The map still reaches the saver through the static registry, which saveCache fills
     * before starting it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrentCache();

        // Detaching both listeners keeps the map from calling back into this service, since the
        // map may stay in the registry after the service is gone.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Saves under currentFileName only if something changed since the last confirmed save; with an
     * empty name, saveCache does nothing.
     */
    private void saveCurrentCache() {
        if (hasUnsavedChanges()) {
            saveCache(currentFileName, currentCache);
        }
    }

    /**
     * Compares the time of the last activity with the start of the last confirmed save.
     */
    private boolean hasUnsavedChanges() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Dispatches on the intent action. START needs no further work here, because delivering the
     * command is what starts the service. START_NOT_STICKY tells the system not to recreate the
     * service after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app218347.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev137436.app218347.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
            // Without a FILENAME extra, the command falls back to the current file name. If both
            // are empty, filename stays null or empty and saveCache ignores it.
            if ((filename == null || filename.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE always asks for a save;
            // with it set, the save happens only while hasUnsavedChanges is true. saveCache still
            // skips a name that is already being saved.
            if (!intent.getBooleanExtra("com.mivorio.dev137436.app218347.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.mivorio.dev137436.app218347.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null &&
                    currentFileName.length() > 0) {
                filename = currentFileName;
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(filename);
        } else if (action.equals("com.mivorio.dev137436.app218347.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.mivorio.dev137436.app218347.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FROM_URI");
            // OVERWRITE true skips the already-in-cache shortcut in startDownload and fetches the
            // file again.
            boolean overWrite = intent.getBooleanExtra("com.mivorio.dev137436.app218347.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent =
                    intent.getParcelableExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overWrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.mivorio.dev137436.app218347.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FROM_URI");
            // Removes the downloaded file of a ready item; the boolean result of deleteCache is
            // not used here.
            deleteCache(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Falls back to an empty string once onDestroy has set currentCache to null.
     */
    @Override
    public final String getCacheDirectory() {
        return currentCache != null ?
                currentCache.getCacheDirectory() : "";
    }

    /**
     * Makes the named file's cache current. A null name throws from length(), and an empty name is
     * ignored. Leaving an unnamed cache merges its entries into the new one. Leaving a named cache
     * first saves the old map under its old name and keeps the two maps apart.
     */
    @Override
    public final void setCurrentCache(String fileName) {
        if (fileName.length() > 0) {
            if (currentCache != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    switchCache(fileName, true);
                    return;
                }
                // Registering before the save lets the saver find the outgoing map by name, and
                // lets switchCache find it again if this name is chosen later.
                registerCache(currentFileName, currentCache);
                saveCacheFile(currentFileName);
            }
            switchCache(fileName, false);
        }
    }

    /**
     * With no map registered for the name, starts from a new empty map, registers it at once and
     * asks the loader for the file; the loaded state arrives later through LOADED. With a
     * registered map, takes it over and points both its listeners at this service. copy true
     * merges the current map's entries into the target.
     */
    private void switchCache(String filename, boolean copy) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
            currentCache.statusListener = itemListener;
            registerCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = itemListener;
            // The identity test stops a map from merging with itself. That is the case when the
            // registry entry for the name still holds the map registered before its load.
            if (copy && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // Set last, so currentFileName names the map just made current.
        currentFileName = filename;
    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
     * then merges it with the current cache and deletes the file. A name already marked not found
     * in preferences, or equal to the current file, is skipped. A null name throws from length().
     */
    @Override
    public final void loadAndMerge(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader for the name unless a load for it is already running.
     * loadingFileName is set before the start so the reply can be matched. A queued request for
     * the same name is dropped, because this call already covers it.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(this.loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.FILENAME", filename);
                this.loadingFileName = filename;
                startService(intent);
                if (filename.equals(this.queuedFileName)) {
                    this.queuedFileName = "";
                }
            }
        }
    }

    /**
     * The setters forward to the current map and do nothing once currentCache is null; any status
     * change they cause reaches itemListener through the map.
     */
    @Override
    public final void setSize(String fromUri, int size) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size);
        }
    }

    @Override
    public final void setSizeAndState(String fromUri, int size, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setSize(fromUri, size, state);
        }
    }

    @Override
    public final void setState(String fromUri, CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(fromUri, state);
        }
    }

    /**
     * Returns true when the URI is already pending, when it is already downloaded with its file
     * present, or when a new download was queued. Returns false for a missing map, an empty URI or
     * no connectivity. Example: with overWrite false and a ready item whose file exists, the item
     * is set READY and ALREADY_IN_CACHE is sent without using the network. If that file was
     * removed, the item is downloaded again.
     */
    @Override
    public final boolean startDownload(String fromUri, boolean overWrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(fromUri)) {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (!overWrite) {
                if (currentCache.isReady(fromUri)) {
                    String path = currentCache.getPath(fromUri);
                    File cachedFile = new File(path);
                    if (cachedFile.exists()) {
                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        return true;
                    }
                }
            }

            if (ConnectivityUtils.isConnected()) {
                // Only a download that is queued adds one to activeDownloads; its terminal
                // broadcast lowers it again.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);
                // The cache directory may not exist yet; mkdirs creates it along with any parents,
                // and does nothing if it already exists.
                File dir = new File(currentCache.getCacheDirectory());
                dir.mkdirs();
                // The download goes to a temporary path. It is stored on the item so that TO_PATH
                // below reads the same path back from the map.
                String path = currentCache.getTempPath(fromUri);
                currentCache.setPath(fromUri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev137436.app218347.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", autoPlay);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev137436.app218347.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoPlayIntent != null) {
                    intent.putExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }
                // The downloader is always told not to overwrite, whatever the caller passed; the
                // caller's flag only decides whether the cached copy above is reused.
                intent.putExtra("com.mivorio.dev137436.app218347.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<String>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app218347.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);

                // Recorded only after the downloader has been started; from now on, a second
                // request for this URI returns true at once through isPending.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }


    /**
     * A plain download request, with no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Generic failure notice: FILE is empty and no ERROR_MESSAGE is attached, unlike
     * broadcastFileError.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastFileError(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app218347.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null-safe membership test. A true result also means pendingDownloads is non-null, which
     * the updater receiver relies on before calling remove.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The request goes to FileDownloader by
     * intent, and the CANCELLED broadcast that follows lets FileDownloaderReceiver set the state
     * and adjust the count.
     */
    @Override
    public final void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev137436.app218347.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", fromUri);
                cancelIntent.putExtra("com.mivorio.dev137436.app218347.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev137436.app218347.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(cancelIntent);
            }
        }
    }

    /**
     * Returns true for any item that is ready in the current map, whether or not a file was found
     * or the deletion later succeeds, and false otherwise. An existing file is deleted by
     * FileDeleteTask off the calling thread. A missing file just has its item unpinned and set
     * READY at once.
     */
    @Override
    public final boolean deleteCache(final String fileUri) {
        boolean result = false;
        // The map is captured now so the task's callback updates this map, even if another cache
        // has become current by the time the task finishes.
        final AudioCacheMap cache = currentCache;
        if (currentCache != null && fileUri != null && fileUri.length() > 0) {
            if (currentCache.isReady(fileUri)) {
                final String path = currentCache.getPath(fileUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    cache.setPinned(fileUri, false);
                                    cache.setState(fileUri,
                                            CacheItem.CacheState.READY);
                                    broadcastDeleted(fileUri, path);
                                } else {
                                    broadcastFileError(fileUri, getString(R.string.unable_to_delete_file,
                                            path));
                                }
                            }
                        });
                        task.execute(path);

                    } else {
                        currentCache.setPinned(fileUri, false);
                        currentCache.setState(fileUri,
                                CacheItem.CacheState.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /**
     * The read-only queries fall back to an empty item, false or an empty string once currentCache
     * is null.
     */
    @Override
    public final CacheItem getCacheItem(String fromUri) {
        return currentCache != null ? currentCache.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean isCached(String fileUri) {
        return currentCache != null ? currentCache.isCached(fileUri) : false;
    }

    @Override
    public final boolean isReady(String fileUri) {
        return currentCache != null ? currentCache.isReady(fileUri) : false;
    }

    @Override
    public final String getCachePath(String key) {
        return currentCache != null ? currentCache.getPath(key) : "";
    }

    @Override
    public final String getCacheKey(String uri) {
        return currentCache != null ? currentCache.getKey(uri) : "";
    }

    @Override
    public final void setPinned(String fromUri, boolean pinned) {
        if (currentCache != null) {
            currentCache.setPinned(fromUri, pinned);
        }
    }

    /**
     * Handles the loader's four outcomes. Replies with MERGE_AND_DELETE belong to loadAndMerge and
     * never touch loadingFileName. The other replies act only when they name the load held in
     * loadingFileName, or, for LOADED, the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app218347.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean merged = false;
                        if (filename.length() > 0 &&
                                !filename.equals(currentFileName)) {
                            // The map registered under the loaded name takes in the current map's
                            // entries, becomes current, and is registered under the current file
                            // name. Example: with a.cache current, loadAndMerge("b.cache") leads
                            // on LOADED to the b map gaining a's entries, becoming current, and
                            // being stored under a.cache.
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = mapListener;
                                    cache.statusListener = itemListener;
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }
                                    currentCache = cache;
                                    registerCache(currentFileName, currentCache);
                                }

                                // The merged file is removed from the app's private files
                                // directory in the background; the result of the deletion is
                                // ignored.
                                File file = getFileStreamPath(filename);
                                final String deletePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(deletePath);
                                }
                                // Marking the name not found stops loadAndMerge from requesting it
                                // again, and dropping its registry entry leaves the map reachable
                                // under the current name only.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheRegistry != null) {
                                    cacheRegistry.remove(filename);
                                }
                                merged = true;
                            }
                        }

                        // Only an actual merge counts as activity, so the merged entries are saved
                        // with the current cache later.
                        if (merged) {
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                    } else if (filename.equals(currentFileName)) {
                        // copy true merges whatever the current map holds into the map the
                        // registry has under this name, when the two differ.
                        switchCache(filename, true);
                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared last, so a new loadCache for this name can start.
                        loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
                // Only the load this service is waiting for is reported; replies for other names
                // are dropped.
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
                // For a merge request, the missing file is remembered so loadAndMerge stops asking
                // for it. For the awaited load, it is reported as a generic error.
                if (intent.getBooleanExtra("com.mivorio.dev137436.app218347.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else if ("com.mivorio.dev137436.app218347.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
                // Failed merges produce no broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev137436.app218347.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome is acted on only when it names the save held in savingFileName; each one clears
     * that name and starts any queued load. Only SAVED moves lastSaveTime, and it uses the save's
     * start time rather than now.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218347.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    lastSaveTime = saveStartTime;
                    Intent saved = new Intent();
                    saved.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.mivorio.dev137436.app218347.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Updates item states from the downloader's broadcasts. A broadcast applies to the current map
     * when it carries the current file name, or when the current map already holds the URI though
     * another cache started the download. DOWNLOADED, CANCELLED and ERROR lower activeDownloads
     * only when the name is current or the URI is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = (filename != null && filename.equals(currentFileName));

            if ("com.mivorio.dev137436.app218347.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);

                        // Tracking the URI here makes isPending true, so a repeated startDownload
                        // for it returns without starting a second download.
                        addPendingDownload(fromUri);

                        Intent downloading = new Intent();
                        downloading.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.DOWNLOADING");
                        downloading.addCategory(Intent.CATEGORY_DEFAULT);
                        downloading.putExtra("com.mivorio.dev137436.app218347.extra.FROM_URI", fromUri);
                        downloading.putExtra("com.mivorio.dev137436.app218347.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(downloading);
                    }
                }
            }

            if ("com.mivorio.dev137436.app218347.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED before listeners
                        // hear of it.
                        currentCache.setPinned(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // With AUTOPLAY set, the caller's PendingIntent is fired; if it was
                        // cancelled in the meantime, the exception is swallowed.
                        if (intent.getBooleanExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false)) {

                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This must be computed before the URI is removed from pendingDownloads
                        // below. Otherwise isPending would be false here, and a download started
                        // for another cache would never lower the count.
                        boolean endActivity = isCurrentCache || isPending(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        if (endActivity) {
                            activeDownloads--;
                            // Example: with two downloads running, activeDownloads is 2. The first
                            // DOWNLOADED leaves 1, and the notification stays. The second leaves
                            // 0, so changes are saved and stopForeground(true) removes the
                            // notification. Clamping keeps an extra terminal broadcast from
                            // driving the count below zero.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs independently of the block above, even when the current map also holds
                    // the URI. It records the file in the cache named by the broadcast, which is
                    // not current, by starting AudioCacheUpdater with the key and path.
                    if (!isCurrentCache) {
                        String filePath = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.TO_PATH");
                        if (filename != null && !filename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                filePath != null && !filePath.isEmpty()) {

                            Intent updateIntent = new Intent("com.mivorio.dev137436.app218347.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every extra of the download broadcast into the request,
                                // so any AUTOPLAY settings the downloader sent travel with it; the
                                // specific extras are set afterwards.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.mivorio.dev137436.app218347.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.mivorio.dev137436.app218347.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev137436.app218347.extra.PATH", filePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }

                }
            } else if ("com.mivorio.dev137436.app218347.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app218347.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app218347.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.TO_PATH");
                        String text = "";
                        if (toPath != null) {
                            text = toPath;
                            String sign = "/";
                            // Shows only the file name: the text after the last '/', or after the
                            // last '\' if there is no '/'. Example: /data/cache/x.tmp gives x.tmp,
                            // and a path with neither separator is shown whole.
                            int pos = text.lastIndexOf(sign.charAt(0));
                            if (pos < 0) {
                                sign = "\\";
                                pos = text.lastIndexOf(sign.charAt(0));
                            }
                            if (pos >= 0) {
                                text = text.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reusing the foreground notification's id makes that same notification
                        // show the progress.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {
                        // A cancelled item stays in the map with state CANCELLED.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // isPending is tested before the URI is removed, for the same reason as in
                        // the DOWNLOADED branch.
                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentCache || currentCache.isCached(fromUri)) {
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);
                        String error = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE");

                        // A downloader message is passed on together with the URI; without one,
                        // the generic error with an empty FILE is sent.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev137436.app218347.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.mivorio.dev137436.app218347.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.mivorio.dev137436.app218347.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (isCurrentCache || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Hears from AudioCacheUpdater after it has recorded a download in a cache that is not
     * current. Accounting happens only for keys still pending here: the key is removed, and
     * activeDownloads is lowered with the same clamping as in FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app218347.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.PATH");

                    if (intent.getBooleanExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY", false)) {

                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.mivorio.dev137436.app218347.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // DOWNLOADED is announced whether or not the key is pending; only a pending
                    // key also lowers the count of active downloads.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.KEY");
                if (key != null && key.length() > 0) {
                    // CANCELLED and ERROR from the updater send no broadcast of their own; they
                    // only finish the accounting.
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app218347.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app218347.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
