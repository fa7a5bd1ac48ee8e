/*
 * Runs the audio download cache as an Android service: a current AudioCacheMap, named by
 * currentFileName, holds per-item state, while downloading, loading, saving and cross-file updates
 * are delegated by intent to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Their local broadcasts reach four inner receivers, which update the map and
 * re-announce the results under this service's own actions. Maps are shared by name through the
 * static cacheMaps registry. activeDownloads and pendingDownloads keep the service in the
 * foreground while downloads run, and unsaved changes are saved when the count returns to zero.
 * onCreate must run first to set the broadcast manager, static context, cache directory and
 * receivers.
 */
package com.soltevo.carole_samaha;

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
 * The service can be bound through onBind or driven by action intents in onStartCommand; both
 * paths act on the same fields, and the receivers registered in onCreate change those fields as
 * the worker services report back.
 */
public class AudioCacheService extends Service implements PlaylistLoadTask
{
    /**
     * Besides naming the service, TAG is the name of the private SharedPreferences file where
     * markNotFound records the not-found flags and loadIfNeeded reads them.
     */
    private static final String TAG = "AudioCacheService";

    /**
     * Handled as a no-op in onStartCommand; sending it only starts the service if it is not
     * already running.
     */
    private static final String ACTION_START = "com.soltevo.carole_samaha.AudioCache.action.START";

    /**
     * The channel is created in onCreate on API 26 and up, and the shared notification builder
     * uses it.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Commands read in onStartCommand: DOWNLOAD calls startDownload with the FROM_URI, OVERWRITE,
     * AUTOPLAY and AUTOPLAY_INTENT extras, and DELETE calls deleteCached with FROM_URI.
     */
    private static final String ACTION_DOWNLOAD = "com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.soltevo.carole_samaha.AudioCache.action.DELETE";

    /**
     * Accepted by onStartCommand, but the branch for it performs no work.
     */
    private static final String ACTION_SET_ITEM = "com.soltevo.carole_samaha.AudioCache.action.SET_ITEM";

    /**
     * LOAD_CACHE and SAVE_CACHE take an optional FILENAME extra and fall back to currentFileName
     * when it is empty; SAVE_CACHE also reads ONLY_IF_CHANGED.
     */
    private static final String ACTION_LOAD_CACHE = "com.soltevo.carole_samaha.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SAVE_CACHE = "com.soltevo.carole_samaha.AudioCache.action.SAVE_CACHE";

    /**
     * Public broadcasts sent through LocalBroadcastManager, so they reach receivers in this
     * process only: DOWNLOADED carries FROM_URI and TO_PATH after a completed download, and
     * DELETED carries the same pair after a cached file is removed.
     */
    public static final String DOWNLOADED_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.DOWNLOADED";
    public static final String DELETED_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.DELETED";

    /**
     * DOWNLOADING is re-sent when the downloader reports that it has begun; STATUS_CHANGE goes out
     * for each state change the map reports, with STATUS and FILE extras.
     */
    public static final String DOWNLOADING_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.DOWNLOADING";
    public static final String STATUS_CHANGE_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Sent with a FILENAME extra when a cache file has been loaded or a save was confirmed; being
     * private, only this class names them.
     */
    private static final String LOADED_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.LOADED";
    private static final String SAVED_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.SAVED";

    /**
     * Sent instead of starting a download when the item is already recorded and its file still
     * exists, with FROM_URI and TO_PATH.
     */
    public static final String ALREADY_IN_CACHE_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.ALREADY_IN_CACHE";

    /**
     * ERROR is sent by broadcastErrorNoFile, by broadcastErrorMessage and by the downloader error
     * branch; CANCELLED carries the FILENAME of a load or save that was cancelled.
     */
    private static final String ERROR_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.ERROR";
    private static final String CANCELLED_ACTION = "com.soltevo.carole_samaha.AudioCache.broadcast.CANCELLED";

    /**
     * A service action rather than a broadcast: cancelDownload sends it to FileDownloader through
     * startService.
     */
    private static final String DOWNLOADER_CANCEL_ACTION = "com.soltevo.carole_samaha.FileDownloader.action.CANCEL";

    /**
     * Broadcast actions FileDownloaderReceiver listens for; the intent filter built in onCreate
     * lists all five.
     */
    private static final String DOWNLOADER_DOWNLOADED_ACTION = "com.soltevo.carole_samaha.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING_ACTION = "com.soltevo.carole_samaha.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS_ACTION = "com.soltevo.carole_samaha.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_CANCELLED_ACTION = "com.soltevo.carole_samaha.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_ERROR_ACTION = "com.soltevo.carole_samaha.FileDownloader.broadcast.ERROR";

    /**
     * Reported by AudioCacheSaver; AudioCacheSaverReceiver acts on them only when their FILENAME
     * matches savingFileName.
     */
    private static final String SAVER_SAVED_ACTION = "com.soltevo.carole_samaha.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_CANCELLED_ACTION = "com.soltevo.carole_samaha.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_ERROR_ACTION = "com.soltevo.carole_samaha.AudioCacheSaver.broadcast.ERROR";

    /**
     * Reported by AudioCacheLoader; the MERGE_AND_DELETE extra on them decides whether the reply
     * is for a merge started by loadIfNeeded or for an ordinary load.
     */
    private static final String LOADER_LOADED_ACTION = "com.soltevo.carole_samaha.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_FILE_NOT_FOUND_ACTION = "com.soltevo.carole_samaha.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED_ACTION = "com.soltevo.carole_samaha.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_ERROR_ACTION = "com.soltevo.carole_samaha.AudioCacheLoader.broadcast.ERROR";

    /**
     * SET_DOWNLOADED is the command sent to AudioCacheUpdater for downloads tagged with another
     * cache file; the three broadcasts after it are its replies, handled by
     * AudioCacheUpdaterReceiver.
     */
    private static final String UPDATER_SET_DOWNLOADED_ACTION = "com.soltevo.carole_samaha.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String UPDATER_SAVED_ACTION = "com.soltevo.carole_samaha.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_CANCELLED_ACTION = "com.soltevo.carole_samaha.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_ERROR_ACTION = "com.soltevo.carole_samaha.AudioCacheUpdater.broadcast.ERROR";

    /**
     * Carries CacheState.name() in STATUS_CHANGE broadcasts.
     */
    private static final String EXTRA_STATUS = "com.soltevo.carole_samaha.extra.STATUS";

    /**
     * Names the cache file in load and save commands, in loader and saver replies, and in LOADED,
     * SAVED and CANCELLED broadcasts.
     */
    private static final String EXTRA_FILENAME = "com.soltevo.carole_samaha.extra.FILENAME";

    /**
     * Error text read from downloader errors and put on the broadcasts sent by
     * broadcastErrorMessage.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.soltevo.carole_samaha.extra.ERROR_MESSAGE";

    /**
     * Read from DOWNLOAD commands; the command this service sends to FileDownloader always carries
     * false under it.
     */
    private static final String EXTRA_OVERWRITE = "com.soltevo.carole_samaha.extra.OVERWRITE";

    /**
     * Set to true by loadIfNeeded on the loader intent; the loader receiver reads the extra from
     * each loader reply to tell merges from ordinary loads.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.soltevo.carole_samaha.extra.MERGE_AND_DELETE";

    /**
     * When true, SAVE_CACHE saves only if hasUnsavedChanges; it defaults to false, so without it
     * the save always starts.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.soltevo.carole_samaha.extra.ONLY_IF_CHANGED";

    /**
     * The item key: the source URI under which an item is stored in the map and named in download
     * broadcasts.
     */
    private static final String EXTRA_FROM_URI = "com.soltevo.carole_samaha.extra.FROM_URI";

    /**
     * Destination path of a download, also sent on DOWNLOADED, DELETED and ALREADY_IN_CACHE
     * broadcasts.
     */
    private static final String EXTRA_TO_PATH = "com.soltevo.carole_samaha.extra.TO_PATH";

    /**
     * In STATUS_CHANGE broadcasts it holds the item key; error broadcasts also put a value under
     * it.
     */
    private static final String EXTRA_FILE = "com.soltevo.carole_samaha.extra.FILE";

    private static final String EXTRA_ACCEPT_HEADER = "com.soltevo.carole_samaha.extra.ACCEPT_HEADER";
    /**
     * The current time in milliseconds, put on download and cancel commands.
     */
    private static final String EXTRA_TIMESTAMP = "com.soltevo.carole_samaha.extra.TIMESTAMP";
    /**
     * Mime types the downloader is given as unacceptable; only "text/html" is listed.
     */
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.soltevo.carole_samaha.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Set to currentFileName on downloader commands; the downloader receiver compares the value on
     * each broadcast with currentFileName to decide whether the download belongs to this cache.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.soltevo.carole_samaha.extra.AUDIO_CACHE_FILENAME";

    /**
     * Byte counts read as longs from progress broadcasts, 0 when absent.
     */
    private static final String EXTRA_PROGRESS_BYTES = "com.soltevo.carole_samaha.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.soltevo.carole_samaha.extra.TOTAL_BYTES";

    /**
     * Key and path sent to AudioCacheUpdater and read back from its SAVED, CANCELLED and ERROR
     * replies.
     */
    private static final String EXTRA_KEY = "com.soltevo.carole_samaha.extra.KEY";
    private static final String EXTRA_PATH = "com.soltevo.carole_samaha.extra.PATH";

    // Defaults to not autoplaying
    private static final String EXTRA_AUTOPLAY = "com.soltevo.carole_samaha.extra.AUTOPLAY";
    /**
     * PendingIntent sent once the download completes, only when AUTOPLAY is true.
     */
    private static final String EXTRA_AUTOPLAY_INTENT = "com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT";

    /**
     * Static registry from cache file name to map; it outlives any one service instance and stays
     * null until the first registerMap, so findMap returns null before then.
     */
    private static Map <String, AudioCacheMap> cacheMaps;

    /**
     * Set in onCreate; every broadcast helper uses it, so none of them may be called before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the file cacheMap belongs to; empty means no file has been chosen, which
     * setCurrentFile treats as the case for carrying the current contents into the first chosen
     * map.
     */
    private String currentFileName = "";
    /**
     * When non-empty, a save that finishes, is cancelled or fails starts loading this name;
     * startLoader and the loader receiver clear it once that name is being loaded.
     */
    private String queuedFileName = "";

    /**
     * Names currently being saved and loaded; startSaver and startLoader drop a second request for
     * the same name while it is set. Both are reset to empty when their receivers register in
     * onCreate and when they are unregistered in onDestroy.
     */
    private String savingFileName;
    private String loadingFileName;

    /**
     * Dirty tracking in wall-clock milliseconds: lastChangeTime moves on each state change and
     * each load, while lastSaveTime moves only when a save is confirmed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Copy of lastChangeTime taken when a save starts; a confirmed save sets lastSaveTime to it,
     * so changes made during the save stay unsaved. Example: change at 100, save starts with
     * snapshot 100, change at 150, save confirmed, lastSaveTime becomes 100, and 150 > 100 still
     * counts as unsaved.
     */
    private long savingChangeTime;

    /**
     * Keys of downloads this service is waiting for; created on first use and set back to null
     * whenever it empties, so every reader checks for null first.
     */
    private Set <String> pendingDownloads;
    /**
     * Number of download requests holding the service in the foreground; raised in startDownload,
     * lowered by endDownloadRequest and by the completion branches of the receivers, and clamped
     * at zero.
     */
    private int activeDownloads;

    /**
     * The builder is created once by getNotificationBuilder and reused for both the foreground
     * notification and the progress updates; the manager is set in onCreate.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Registered in onCreate and unregistered in onDestroy; the null check in onCreate keeps it
     * from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Attached to every map this service creates or takes over; turns the map's delete results
     * into DELETED or ERROR broadcasts.
     */
    private AudioCacheMap.Listener mapListener = new AudioCacheMap.Listener ()
    {
        @Override
        public final void onDeleteResult (final String key, final String path, final boolean result)
        {
            if (result) // The file was successfully deleted
                // The delete broadcast action
                broadcastDeleted (key, path);
            else // Couldn't delete the file
                // Broadcast error
                broadcastErrorMessage (key, getString (R.string.unable_to_delete_file, path));
        }
    };

    /**
     * The current map, created here without a callback, which onCreate attaches. switchCache and
     * the loader receiver replace it, and onDestroy sets it to null, after which the query methods
     * return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap (mapListener);

    /**
     * Callback attached to the current map; each state change marks the cache dirty, is broadcast
     * as STATUS_CHANGE and is passed on to the optional listener.
     */
    private PlaylistLoadTask.Listener mapCallback = new Listener ()
    {
        @Override
        public final void onStateChanged (final String key, final CacheItem.CacheState state)
        {
            // Moving lastChangeTime past lastSaveTime is what makes hasUnsavedChanges true, so
            // every state change leads to a save the next time saveIfChanged runs.
            lastChangeTime = System.currentTimeMillis ();

            Intent changeIntent = new Intent ();

            changeIntent.setAction (STATUS_CHANGE_ACTION);

            changeIntent.addCategory (Intent.CATEGORY_DEFAULT);

            // The state goes out as the enum constant's name, a plain string, paired with the item
            // key.
            changeIntent.putExtra (EXTRA_STATUS, state.name ());
            changeIntent.putExtra (EXTRA_FILE, key);

            broadcastManager.sendBroadcast (changeIntent);

            // Forwarded only when an outside listener has been set.
            if (listener != null)
                listener.onStateChanged (key, state);
        }
    };

    /**
     * Optional outside listener for state changes; mapCallback checks it for null on every call.
     */
    private PlaylistLoadTask.Listener listener;

    /**
     * Android creates services through their public no-argument constructor; all setup happens in
     * onCreate.
     */
    public AudioCacheService ()
    {
    }

    /**
     * Adds, replaces or, when map is null, removes the registry entry for fileName; a null or
     * empty name is ignored. Example: registerMap("a", m) followed by registerMap("a", null)
     * leaves no entry for "a".
     */
    public static void registerMap (String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length () == 0)
            return;

        if (cacheMaps == null)
        {
            // FIXME: Should we use ReaderWriterLockSlim ?
            cacheMaps = new ConcurrentHashMap <> ();
        }

        if (cacheMaps != null)
        {
            if (map != null)
            {
                // A second put for the same name replaces the earlier map.
                cacheMaps.put (fileName, map);
            }
            else
                cacheMaps.remove (fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any map was registered, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap findMap (String fileName)
    {
        if (fileName == null || fileName.length () == 0)
            return null;

        if (cacheMaps == null)
            return null;

        return cacheMaps.get (fileName);
    }

    /**
     * Saves only the current map under currentFileName; startSaver then ignores the call if that
     * name is empty or already being saved.
     */
    private void saveIfChanged ()
    {
        if (hasUnsavedChanges ()) // Only save if the cache has changed
        {
            startSaver (currentFileName, cacheMap);
        }
    }

    /**
     * Records in the TAG preferences, under the key "notfound_" plus the name, that fileName
     * should not be merged again, so loadIfNeeded stops starting loads for it. apply() writes to
     * disk in the background.
     */
    private static void markNotFound (Context context, String fileName)
    {
        if (fileName == null || fileName.length () == 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences (TAG, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor e = prefs.edit ();

            if (e != null)
            {
                e.putBoolean ("notfound_" + fileName, true);

                e.apply ();
            }
        }
    }

    /**
     * Starts AudioCacheSaver for fileName and records what the save covers. The saver is given
     * only the name, so the map is registered under it first. A second call for a name already
     * being saved is dropped; the changes it would have written stay unsaved, because lastSaveTime
     * only advances to the earlier snapshot.
     */
    private void startSaver (String fileName, AudioCacheMap map)
    {
        if (fileName == null || fileName.length () == 0)
            return;

        if (map == null)
            return;

        // Are we already saving this fileName?
        if (fileName.equals (savingFileName))
            return;

        Intent the_intent = new Intent (this, AudioCacheSaver.class);

        // Register the map for the saver
        registerMap (fileName, map);

        the_intent.putExtra (EXTRA_FILENAME, fileName);

        // Save the fileName
        savingFileName = fileName;
        // The snapshot is taken before the saver starts, so changes made while it runs are not
        // counted as saved.
        savingChangeTime = lastChangeTime;

        // ContextCompat calls startForegroundService on API 26 and up and startService below; on
        // the newer path the platform requires the started service to call startForeground soon.
        ContextCompat.startForegroundService (this, the_intent);
    }

    // If fileName doesn't have a map yet, a new one is created and loaded from disk.
    // If merge is true, then the contents of the existing cacheMap are merged with the one being switched to
    private void switchCache (String fileName, boolean merge)
    {
        // The registry decides whether the name is new: a registered map is reused, otherwise a
        // fresh one is made and filled by the loader.
        AudioCacheMap map = findMap (fileName);

        if (map == null)
        {
            // The fresh map gets the listener and callback and is registered before the loader
            // starts, so the LOADED branch of the loader receiver finds this same map through
            // switchCache. The merge flag has no effect on this path.
            cacheMap = new AudioCacheMap (mapListener);

            cacheMap.callback = mapCallback;

            registerMap (fileName, cacheMap);

            // Load the playlist from disk
            startLoader (fileName);
        }
        else
        {
            // Reattached because onDestroy clears both hooks on the map it held, while the map
            // itself can stay in the static registry.
            map.listener = mapListener;

            map.callback = mapCallback;

            // Merge the existing map into the new one
            if (merge && cacheMap != null && map != cacheMap)
            {
                map.mergeFrom (cacheMap);
            }

            // The old cacheMap is not unregistered here; setCurrentFile has already registered it
            // under its own name when that name was set.
            cacheMap = map;
        }

        // currentFileName changes even when a load has only just started, so until LOADED arrives
        // the current map is the fresh, empty one.
        currentFileName = fileName;
    }

    /**
     * Both times start at 0, so nothing counts as unsaved until the map reports its first change.
     */
    private boolean hasUnsavedChanges ()
    {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Settings made by callers, such as content text or a progress bar, stay on this shared
     * builder for later builds; startDownload resets only the text.
     */
    private NotificationCompat.Builder getNotificationBuilder ()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder =
                new NotificationCompat.Builder (getApplicationContext (), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle (getString (R.string.status_downloading))
                    .setCategory (Notification.CATEGORY_SERVICE)
                    .setSmallIcon (android.R.drawable.stat_sys_download)
                    .setTicker ("")
                    .setOnlyAlertOnce (true)
                    .setOngoing (true)
                    .setShowWhen (false)
                ;
        }

        return notificationBuilder;
    }

    /**
     * Pairs the given name with whatever map is current, so ACTION_SAVE_CACHE with another file
     * name writes the current map's contents under that name.
     */
    private void saveCache (String fileName)
    {
        // FIXME: Should we use a blocking call here???
        startSaver (fileName, cacheMap);
    }

    /**
     * A set, so adding a key that is already pending has no effect.
     */
    private void addPendingDownload (String fromUri)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet <> ();

        pendingDownloads.add (fromUri);
    }

    /**
     * ERROR broadcast with an empty FILE extra and no message, used when a load or save fails or a
     * download error comes without text.
     */
    final void broadcastErrorNoFile ()
    {
        Intent errorIntent = new Intent ();

        errorIntent.setAction (ERROR_ACTION);

        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra (EXTRA_FILE, "");

        broadcastManager.sendBroadcast (errorIntent);
    }

    /**
     * Starts AudioCacheLoader for fileName with startService, not as a foreground service. The
     * same name is not started twice while loadingFileName holds it; the loader receiver clears
     * loadingFileName when that name is loaded, cancelled, not found or fails.
     */
    final void startLoader (String fileName)
    {
        if (fileName == null || fileName.length () == 0)
            return;

        // Are we already loading this fileName?
        if (fileName.equals (loadingFileName))
            return;

        Intent the_intent = new Intent (this, AudioCacheLoader.class);

        the_intent.putExtra (EXTRA_FILENAME, fileName);

        // Save this so that we know we're loading it
        loadingFileName = fileName;

        startService (the_intent);

        // This queued fileName is now loading
        if (fileName.equals (queuedFileName))
            queuedFileName = "";
    }

    /**
     * This setter, setItemStatus and setDownloaded pass straight through to the current map and do
     * nothing once onDestroy has cleared it.
     */
    public final void setProgress2 (String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress (key, progress);
        }
    }

    public final void setItemStatus (String item, CacheItem.CacheState status)
    {
        if (cacheMap != null)
        {
            cacheMap.setState (item, status);
        }
    }

    /**
     * Sent after the downloader or the updater reports completion, with the key and destination
     * path.
     */
    final void broadcastDownloaded (String fromUri, String toPath)
    {
        Intent the_intent = new Intent ();

        the_intent.setAction (DOWNLOADED_ACTION);

        // TODO: Add UUID to tell us which request we've fulfilled ???
        // TODO: Add a flag to tell us if it was already there in the cache???

        the_intent.addCategory (Intent.CATEGORY_DEFAULT);

        the_intent.putExtra (EXTRA_FROM_URI, fromUri);
        the_intent.putExtra (EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast (the_intent);
    }

    /**
     * The same map call the DOWNLOADED branch and deleteCached use, so a state change it causes
     * also reaches mapCallback.
     */
    public final void setDownloaded (String fromUri, boolean downloaded)
    {
        if (cacheMap != null)
        {
            cacheMap.setDownloaded (fromUri, downloaded);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay; returns what startDownload returns.
     */
    public final boolean download (String fromUri)
    {
        return startDownload (fromUri, false, false, null);
    }

    /**
     * Only asks FileDownloader to cancel; the item state is left as it is, and it becomes
     * CANCELLED when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver, which
     * also releases the foreground count. Items in any other state, or calls with no map or an
     * empty key, are ignored.
     */
    public final void cancelDownload (String fromUri)
    {
        if (cacheMap == null || fromUri == null || fromUri.length () == 0)
            return;

        final CacheItem.CacheState state = cacheMap.getState (fromUri);

        // Only queued or running downloads can be cancelled
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            Intent the_intent = new Intent (DOWNLOADER_CANCEL_ACTION, null,
                getApplicationContext (), FileDownloader.class);

            the_intent.putExtra (EXTRA_FROM_URI, fromUri);
            the_intent.putExtra (EXTRA_TIMESTAMP, System.currentTimeMillis ());
            // Tagged with the current file name the same way as download commands.
            the_intent.putExtra (EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

            startService (the_intent);
        }
    }

    /**
     * Returns true when a download was started, was already pending, or the file is already
     * cached; returns false for a missing map, an empty key or no network. overWrite only decides
     * whether the already-cached shortcut is tried. Each request that gets past the pending check
     * raises activeDownloads, and a started download stays counted until a receiver sees it
     * finish, cancel or fail.
     */
    public final boolean startDownload (String fromUri, boolean overWrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A key that is already pending returns before the counter is raised, so repeated requests
        // for one item count once.
        if (isDownloadPending (fromUri))
        {
            return true;
        }

        // The notification starts with empty text; progress broadcasts fill it in later.
        final Notification notification = getNotificationBuilder ()
            .setContentText ("")
            .build ();

        // activeDownloads is raised and the service goes to the foreground before the argument
        // checks below; the early return paths and the already-cached path lower it again at
        // once. Downloads that reach addPendingDownload are lowered by the receivers.
        activeDownloads++;

        // Every request calls startForeground with the same id, which replaces the one
        // notification rather than adding another.
        startForeground (R.id.audio_download_notification, notification);

        if (cacheMap == null || fromUri == null || fromUri.length () == 0)
            return endDownloadRequest (false);

        // We're not overwriting and the file is known to the cache
        if (!overWrite && cacheMap.exists (fromUri))
        {
            // If the map knows the key but the file has gone, the shortcut is skipped and the item
            // is downloaded again.
            final String previousToPath = cacheMap.getPath (fromUri);
            final File previousFile = new File (previousToPath);

            if (previousFile.exists ()) // The file really exists
            {
                // The item is marked READY and ALREADY_IN_CACHE is announced instead of a
                // download.
                cacheMap.setState (fromUri, CacheItem.CacheState.READY);

                // Just broadcast that we're already downloaded
                Intent the_intent = new Intent ();

                the_intent.setAction (ALREADY_IN_CACHE_ACTION);

                the_intent.addCategory (Intent.CATEGORY_DEFAULT);

                the_intent.putExtra (EXTRA_FROM_URI, fromUri);
                the_intent.putExtra (EXTRA_TO_PATH, previousToPath);

                broadcastManager.sendBroadcast (the_intent);

                return endDownloadRequest (true);
            }
        }

        // Checked after the cache shortcut, so already-cached items are still reported when
        // offline.
        if (!NetworkState.isAvailable ())
        {
            return endDownloadRequest (false); // No Internet!!!
        }

        Intent the_intent = new Intent (this, FileDownloader.class);

        // QUEUED before the downloader runs; the downloader's DOWNLOADING broadcast moves the item
        // on.
        cacheMap.setState (fromUri, CacheItem.CacheState.QUEUED);

        File directory = new File (cacheMap.getDirectory ());

        // Creates the cache directory and any missing parents; nothing happens when they already
        // exist, and the result is not checked.
        directory.mkdirs ();

        // The map's temp path is stored as the item's path before the download starts, and that
        // stored value is what the downloader receives.
        final String toPath = cacheMap.getTempPath (fromUri);

        cacheMap.setPath (fromUri, toPath);

        // Build the intent to download the fromUri
        the_intent.putExtra (EXTRA_FROM_URI, fromUri);

        the_intent.putExtra (EXTRA_TO_PATH, cacheMap.getPath (fromUri));
        the_intent.putExtra (EXTRA_ACCEPT_HEADER, "audio/*");

        // Let the downloader know we want to autoplay this after downloading
        the_intent.putExtra (EXTRA_AUTOPLAY, autoplay);

        // Tell the downloader the current fileName so the broadcast can be filtered
        the_intent.putExtra (EXTRA_AUDIO_CACHE_FILENAME, currentFileName);

        // Add a timestamp
        the_intent.putExtra (EXTRA_TIMESTAMP, System.currentTimeMillis ());

        if (autoplayIntent != null)
            the_intent.putExtra (EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        // Always false for the downloader, whatever overWrite was.
        the_intent.putExtra (EXTRA_OVERWRITE, false);

        final ArrayList <String> unacceptableMimeTypes = new ArrayList <> ();
        // text/html is the only type passed as unacceptable.
        unacceptableMimeTypes.add ("text/html");

        the_intent.putStringArrayListExtra (EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);

        startService (the_intent);

        // Recorded only after the downloader has been started; from here on the request is
        // released by a receiver rather than by endDownloadRequest.
        addPendingDownload (fromUri);

        return true;
    }

    /**
     * Sent from deleteCached and from the map listener after a file is removed.
     */
    final void broadcastDeleted (String fromUri, String toPath)
    {
        Intent the_intent = new Intent ();

        the_intent.setAction (DELETED_ACTION);

        // TODO: Add UUID to tell us which request we've fulfilled ???

        the_intent.addCategory (Intent.CATEGORY_DEFAULT);

        the_intent.putExtra (EXTRA_FROM_URI, fromUri);
        the_intent.putExtra (EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast (the_intent);
    }

    /**
     * Returns true when the key is in the map, even if its path is empty (then nothing changes) or
     * its file is already gone; returns false when there is no map, the key is empty or unknown,
     * or there is no network. The network check comes before the map lookup, so offline calls fail
     * even for local files. The removal runs in FileDeleterTask, and its result arrives later
     * through the callback.
     */
    public final boolean deleteCached (final String fromUri)
    {
        if (cacheMap == null)
            return false;

        if (fromUri == null || fromUri.length () == 0)
            return false;

        if (!NetworkState.isAvailable ())
        {
            return false; // No Internet!!!
        }

        if (cacheMap.exists (fromUri))
        {
            final String filePath = cacheMap.getPath (fromUri);

            if (filePath != null && filePath.length () > 0)
            {
                // Check if the file really exists
                final File existing = new File (filePath);

                // A missing file is treated as already deleted: the item is reset at once and no
                // DELETED broadcast is sent.
                if (existing.exists ())
                {
                    // Try to delete the file in the background
                    final FileDeleterTask deleter = new FileDeleterTask (new FileDeleterTask.Callback ()
                    {
                        @Override
                        public void onResult (final boolean result)
                        {
                            if (result) // The file was successfully deleted
                            {
                                // Mark that the file is no longer downloaded
                                cacheMap.setDownloaded (fromUri, false);

                                // After a successful delete the item stays in the map as not
                                // downloaded, with state READY.
                                cacheMap.setState (fromUri, CacheItem.CacheState.READY);

                                // The delete broadcast action
                                broadcastDeleted (fromUri, filePath);
                            }
                            else // Couldn't delete the file
                            {
                                // Broadcast error
                                broadcastErrorMessage (fromUri, getString (R.string.unable_to_delete_file,  filePath));
                            }
                        }
                    });

                    // FIXME: Handle exceptions!!!
                    deleter.execute (filePath);
                }
                else // File doesn't exist
                {
                    // Mark that the file is no longer downloaded
                    cacheMap.setDownloaded (fromUri, false);

                    cacheMap.setState (fromUri, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Starts a merge load of another cache file into the current map. fileName must not be null,
     * since its length is read at once; an empty name returns. Names flagged not found in
     * preferences are skipped, as is the current file. The loader intent sets MERGE_AND_DELETE and
     * bypasses startLoader, so loadingFileName is not set and repeated calls are not deduplicated.
     */
    public final void loadIfNeeded (String fileName)
    {
        // Return if the fileName is empty
        // FIXME: Perhaps log this???
        if (fileName.length () <= 0)
            return;

        boolean skipLoad = false;

        if (fileName.length () > 0)
        {
            SharedPreferences prefs = getSharedPreferences (TAG, Context.MODE_PRIVATE);

            if (prefs != null)
            {
                // Flag written by markNotFound after a merge or a not-found merge reply; it
                // defaults to false.
                boolean notFound = prefs.getBoolean ("notfound_" + fileName, false);

                if (notFound)
                    skipLoad = true;
            }
        }

        // Only load if the preferred cache name is different ???
        if (!skipLoad && !fileName.equals (currentFileName))
        {
            // Start the AudioLoader to merge the old cacheMap
            Intent the_intent = new Intent (this, AudioCacheLoader.class);

            the_intent.putExtra (EXTRA_FILENAME, fileName);
            the_intent.putExtra (EXTRA_MERGE_AND_DELETE, true);

            startService (the_intent);
        }
    }

    /**
     * This and the three query methods after it answer from the current map and return false, an
     * empty path or CacheItem.empty() once onDestroy has cleared it.
     */
    public final boolean isTracked (final String key)
    {
        boolean result = false;

        if (cacheMap != null)
            result = cacheMap.isTracked (key);

        return result;
    }

    public final boolean isCached (final String key)
    {
        boolean result = false;

        if (cacheMap != null)
            result = cacheMap.exists (key);

        return result;
    }

    public final String getCachePath (final String key)
    {
        String result = "";

        if (cacheMap != null)
            result = cacheMap.getPath (key);

        return result;
    }

    public final CacheItem getCacheItem (final String key)
    {
        CacheItem result;

        if (cacheMap != null)
            result = cacheMap.getItem (key);
        else
            result = CacheItem.empty ();

        return result;
    }

    /**
     * Sent once a loaded or merged file has become part of the current map.
     */
    final void broadcastLoaded (String fileName)
    {
        Intent the_intent = new Intent ();

        the_intent.setAction (LOADED_ACTION);

        the_intent.addCategory (Intent.CATEGORY_DEFAULT);

        the_intent.putExtra (EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast (the_intent);
    }

    /**
     * Sent when a load or save for fileName was cancelled.
     */
    final void broadcastCancelled (String fileName)
    {
        Intent the_intent = new Intent ();

        the_intent.setAction (CANCELLED_ACTION);

        the_intent.addCategory (Intent.CATEGORY_DEFAULT);

        the_intent.putExtra (EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast (the_intent);
    }

    /**
     * Makes fileName the current cache file. fileName must not be null; an empty name or the
     * current name does nothing. When a current file exists, its map is registered and saved under
     * the old name before the switch, and the new file is taken without merging. Example: with
     * current "a", setCurrentFile("b") saves "a", then uses the map registered for "b" or creates
     * one and loads "b".
     */
    public final void setCurrentFile (String fileName)
    {
        if (fileName.length () <= 0)
            return;

        // We're switching, so we need to save what we have
        if (cacheMap != null)
        {
            // If we're already set to the preferred name, return
            if (fileName.equals (currentFileName))
                return;

            // No current fileName, so take the existing contents along
            if (currentFileName == null || currentFileName.length () <= 0)
            {
                // switchCache only merges when a map is already registered for fileName; otherwise
                // the fresh map starts empty.
                switchCache (fileName, true);

                return;
            }

            // Register the current map and start saving it
            registerMap (currentFileName, cacheMap);

            saveCache (currentFileName);
        }

        // Also reached after onDestroy, when cacheMap is null and there is nothing to save.
        switchCache (fileName, false);
    }

    @Override
    public IBinder onBind (Intent intent)
    {
        // Binders get a ServiceBinder wrapping this instance, so bound clients can reach the
        // public methods directly.
        return new ServiceBinder <> (this);
    }

    /**
     * Order matters: the broadcast manager is obtained before anything can broadcast, and the
     * static NetworkState.context and AudioCacheMap.directory are set before startDownload checks
     * the network or builds paths.
     */
    @Override
    public void onCreate ()
    {
        super.onCreate ();

        broadcastManager = LocalBroadcastManager.getInstance (this);

        NetworkState.context = getApplicationContext ();
        // Cache files go in an audio_cache folder under the app's private files directory.
        AudioCacheMap.directory = new File (getFilesDir (), "audio_cache").getAbsolutePath ();

        notificationManager = (NotificationManager) getSystemService (NOTIFICATION_SERVICE);

        // Channels exist only on API 26 and up; IMPORTANCE_LOW with no lights, vibration, badge or
        // lock-screen display keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final String channelName = getString (R.string.audio_manager_notification_channel);

            final NotificationChannel channel =
                new NotificationChannel (NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
            channel.setShowBadge (false);
            channel.enableLights (false);
            channel.enableVibration (false);

            notificationManager.createNotificationChannel (channel);
        }

        // The map held since construction is replaced only if it has been cleared or is the shared
        // EMPTY instance; otherwise it keeps its contents and just gets the callback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap (mapListener);

        // Update the map callback
        cacheMap.callback = mapCallback;

        // Each receiver is registered only while its field is null; onDestroy unregisters and
        // nulls them, so a later onCreate registers them again.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter (DOWNLOADER_DOWNLOADED_ACTION);

            filter.addAction (DOWNLOADER_DOWNLOADING_ACTION);
            filter.addAction (DOWNLOADER_PROGRESS_ACTION);
            filter.addAction (DOWNLOADER_CANCELLED_ACTION);
            filter.addAction (DOWNLOADER_ERROR_ACTION);

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver ();

            if (downloaderReceiver != null)
                broadcastManager.registerReceiver (downloaderReceiver, filter);
        }

        // Register for Saver events!!!
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter (SAVER_SAVED_ACTION);

            filter.addAction (SAVER_CANCELLED_ACTION);
            filter.addAction (SAVER_ERROR_ACTION);

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver ();

            if (saverReceiver != null)
            {
                // A fresh registration starts with no save in progress, so startSaver is not
                // blocked by a name left over from earlier.
                broadcastManager.registerReceiver (saverReceiver, filter);

                // Clear this
                savingFileName = "";
            }
        }

        // Register for Loader events!!!
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter (LOADER_LOADED_ACTION);

            filter.addAction (LOADER_FILE_NOT_FOUND_ACTION);
            filter.addAction (LOADER_CANCELLED_ACTION);
            filter.addAction (LOADER_ERROR_ACTION);

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver ();

            if (loaderReceiver != null)
            {
                // Likewise a fresh registration starts with no load in progress.
                broadcastManager.registerReceiver (loaderReceiver, filter);

                // Clear this
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null)
        {
            // The updater's replies are matched by their KEY extra rather than by a file name.
            IntentFilter filter = new IntentFilter (UPDATER_SAVED_ACTION);

            filter.addAction (UPDATER_CANCELLED_ACTION);
            filter.addAction (UPDATER_ERROR_ACTION);

            filter.addCategory (Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver ();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver (updaterReceiver, filter);
            }
        }
    }

    /**
     * Turns downloader broadcasts into map updates, client broadcasts and foreground bookkeeping.
     * Map updates happen only when the broadcast's cache file name equals currentFileName or the
     * current map tracks the key. Finished, cancelled and failed downloads that were pending leave
     * the pending set and lower activeDownloads; when it reaches zero, unsaved changes are saved
     * and the notification is removed.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver ()
        {
        }

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            final String fileName = intent.getStringExtra (EXTRA_AUDIO_CACHE_FILENAME);

            // False when the downloader's broadcast has no cache file name or names another file.
            final boolean isMyFile = fileName != null && fileName.equals (currentFileName);

            // Only handle files of the current cache or files we're tracking
            if (DOWNLOADER_DOWNLOADING_ACTION.equals (action))
            {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length () > 0 && (isMyFile || cacheMap.isTracked (fromUri)))
                {
                    final String toPath = intent.getStringExtra (EXTRA_TO_PATH);

                    // Marked pending here too, so that the item's later DOWNLOADED, CANCELLED or
                    // ERROR broadcast lowers the count.
                    cacheMap.setState (fromUri, CacheItem.CacheState.DOWNLOADING);

                    addPendingDownload (fromUri);

                    // Broadcast that we're downloading
                    Intent downloadingIntent = new Intent ();

                    downloadingIntent.setAction (DOWNLOADING_ACTION);

                    // TODO: Add UUID to tell us which request we've fulfilled ???

                    downloadingIntent.addCategory (Intent.CATEGORY_DEFAULT);

                    downloadingIntent.putExtra (EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra (EXTRA_TO_PATH, toPath);

                    broadcastManager.sendBroadcast (downloadingIntent);
                }
            }

            if (DOWNLOADER_DOWNLOADED_ACTION.equals (action))
            {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length () > 0)
                {
                    // Check to see that this file is ours or we're already tracking it
                    if (isMyFile || cacheMap.isTracked (fromUri))
                    {
                        final String toPath = intent.getStringExtra (EXTRA_TO_PATH);

                        // Downloaded flag and state change together; the state change also reaches
                        // mapCallback and so marks the cache dirty.
                        cacheMap.setDownloaded (fromUri, true);

                        cacheMap.setState (fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);

                        if (autoPlay)
                        {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);

                            if (autoPlayIntent != null)
                            {
                                try
                                {
                                    // A cancelled PendingIntent throws CanceledException, which is
                                    // ignored so the rest of the completion still runs.
                                    autoPlayIntent.send ();
                                }
                                catch (PendingIntent.CanceledException e)
                                {

                                }
                            }
                        }

                        // Read before the key is removed below; afterwards isDownloadPending would
                        // be false.
                        boolean pendingDownload = isMyFile || isDownloadPending (fromUri);

                        // Remove the fromUri from our pending downloads
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove (fromUri);

                            if (pendingDownloads.isEmpty ())
                                pendingDownloads = null;
                        }

                        // Broadcast before the count is lowered, so clients hear of the download
                        // before the service may leave the foreground.
                        broadcastDownloaded (fromUri, toPath);

                        if (pendingDownload)
                        {
                            activeDownloads--;

                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;

                                // Intelligently save any outstanding changes
                                saveIfChanged ();

                                // stopForeground(true) also removes the notification.
                                stopForeground (true);
                            }
                        }
                    }

                    // Runs for every download tagged with another cache file, whether tracked here
                    // or not, and hands the result to AudioCacheUpdater with SET_DOWNLOADED.
                    if (!isMyFile)
                    {
                        final String toPath = intent.getStringExtra (EXTRA_TO_PATH);

                        if (fileName != null && fileName.length () > 0 && fromUri != null && fromUri.length () > 0 && toPath != null && toPath.length () > 0)
                        {
                            // The downloader's extras are copied first; the three puts after the
                            // copy set the file name, key and path, overriding any copied values
                            // with the same names.
                            Intent the_intent = new Intent (UPDATER_SET_DOWNLOADED_ACTION, null,
                                getApplicationContext (), AudioCacheUpdater.class);

                            // Copy all extras from the downloader's intent
                            if (intent != null)
                                the_intent.putExtras (intent.getExtras  ());

                            the_intent.putExtra (EXTRA_AUDIO_CACHE_FILENAME, fileName);
                            the_intent.putExtra (EXTRA_KEY, fromUri);
                            the_intent.putExtra (EXTRA_PATH, toPath);

                            // Start updating
                            ContextCompat.startForegroundService (AudioCacheService.this, the_intent);
                        }
                    }
                }
            }

            if (DOWNLOADER_PROGRESS_ACTION.equals (action))
            {
                String fromUri = intent.getStringExtra (EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length () > 0 && (isMyFile || cacheMap.isTracked (fromUri)))
                {
                    // The long counts are cast to int for setProgress. Example: 2,500,000 of
                    // 10,000,000 bytes shows a bar one quarter full. Counts above
                    // Integer.MAX_VALUE do not fit the cast.
                    long progressBytes = intent.getLongExtra (EXTRA_PROGRESS_BYTES, 0);
                    long totalBytes = intent.getLongExtra (EXTRA_TOTAL_BYTES, 0);

                    final String fullPath = intent.getStringExtra (EXTRA_TO_PATH);

                    String text = "";

                    if (fullPath != null)
                    {
                        String path = fullPath;

                        // Only the file name part is shown: after the last '/', or after the last
                        // '\\' if there is no '/'. Example: "/files/audio_cache/song.tmp" shows
                        // "song.tmp"; a path with no separator is shown whole.
                        int lastSlash = path.lastIndexOf ('/');

                        if (lastSlash < 0)
                            lastSlash = path.lastIndexOf ('\\');

                        if (lastSlash >= 0)
                            path = path.substring (lastSlash + 1);

                        text = path;
                    }

                    // Show a progress notification
                    final Notification notification = getNotificationBuilder ()
                        .setContentText (text)
                        .setProgress ((int) totalBytes, (int) progressBytes, false)
                        .build ();

                    // Uses the foreground notification's id, so the progress replaces that same
                    // notification.
                    notificationManager.notify (R.id.audio_download_notification, notification);
                }
            }

            if (DOWNLOADER_CANCELLED_ACTION.equals (action))
            {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length () > 0 && (isMyFile || cacheMap.isTracked (fromUri)))
                {
                    // Every matching cancelled download is marked CANCELLED, but only pending ones
                    // lower the count.
                    cacheMap.setState (fromUri, CacheItem.CacheState.CANCELLED);

                    if (isMyFile || isDownloadPending (fromUri))
                    {
                        // Remove the fromUri from our pending downloads
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove (fromUri);

                            if (pendingDownloads.isEmpty ())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Intelligently save any outstanding changes
                            saveIfChanged ();

                            stopForeground (true);
                        }
                    }
                }
            }

            if (DOWNLOADER_ERROR_ACTION.equals (action))
            {
                final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length () > 0 && (isMyFile || cacheMap.isTracked (fromUri)))
                {
                    // Then ERROR is relayed, with the downloader's message when it has text and
                    // otherwise as an empty error from broadcastErrorNoFile.
                    cacheMap.setState (fromUri, CacheItem.CacheState.ERROR);

                    final String errorMessage = intent.getStringExtra (EXTRA_ERROR_MESSAGE);

                    if (errorMessage != null && errorMessage.length () > 0)
                    {
                        Intent errorIntent = new Intent ();

                        errorIntent.setAction (ERROR_ACTION);

                        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);

                        errorIntent.putExtra (EXTRA_FILE, errorMessage);

                        broadcastManager.sendBroadcast (errorIntent);
                    }
                    else
                        broadcastErrorNoFile ();

                    if (isMyFile || isDownloadPending (fromUri))
                    {
                        // Remove the fromUri from our pending downloads
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove (fromUri);

                            if (pendingDownloads.isEmpty ())
                                pendingDownloads = null;
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Intelligently save any outstanding changes
                            saveIfChanged ();

                            stopForeground (true);
                        }
                    }
                }
            }
        }
    }

    /**
     * ERROR broadcast with both the item key and the message; used for failed deletes.
     */
    final void broadcastErrorMessage (final String file, final String errorMessage)
    {
        Intent errorIntent = new Intent ();

        errorIntent.setAction (ERROR_ACTION);

        errorIntent.addCategory (Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra (EXTRA_ERROR_MESSAGE, errorMessage);
        errorIntent.putExtra (EXTRA_FILE, file);

        broadcastManager.sendBroadcast (errorIntent);
    }

    /**
     * False when nothing is pending or fromUri is null.
     */
    final boolean isDownloadPending (String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains (fromUri);
    }

    /**
     * Undoes the raise from startDownload for a request that ended without a download; unlike the
     * receivers, it does not save. The count is clamped at zero, and result is returned unchanged
     * so callers can return it directly. Example: with one active request, a request made with no
     * network drops the count to 0 and leaves the foreground.
     */
    private boolean endDownloadRequest (boolean result)
    {
        activeDownloads--;

        if (activeDownloads <= 0)
        {
            activeDownloads = 0;

            stopForeground (true);
        }

        return result;
    }

    /**
     * Handles AudioCacheUpdater replies, keyed by the KEY extra. SAVED finishes a download much as
     * the downloader's DOWNLOADED does, but without touching the current map; CANCELLED and ERROR
     * only release pending downloads and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver ()
        {
        }

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            if (UPDATER_SAVED_ACTION.equals (action))
            {
                final String fromUri = intent.getStringExtra (EXTRA_KEY);

                if (fromUri != null && fromUri.length () > 0)
                {
                    final String toPath = intent.getStringExtra (EXTRA_PATH);

                    boolean autoPlay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);

                    if (autoPlay)
                    {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);

                        if (autoPlayIntent != null)
                        {
                            try
                            {
                                autoPlayIntent.send ();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                            }
                        }
                    }

                    // Read before the removal below, for the same reason as in the downloader
                    // receiver.
                    boolean pendingDownload = isDownloadPending (fromUri);

                    // Remove the fromUri from our pending downloads
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove (fromUri);

                        if (pendingDownloads.isEmpty ())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded (fromUri, toPath);

                    if (pendingDownload)
                    {
                        activeDownloads--;

                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            // Intelligently save any outstanding changes
                            saveIfChanged ();

                            stopForeground (true);
                        }
                    }
                }
            }

            if (UPDATER_CANCELLED_ACTION.equals (action))
            {
                final String fromUri = intent.getStringExtra (EXTRA_KEY);

                // Keys that are not pending are ignored, so these replies never lower the count
                // for downloads this service was not waiting for.
                if (fromUri != null && fromUri.length () > 0 && isDownloadPending (fromUri))
                {
                    // Remove the fromUri from our pending downloads
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove (fromUri);

                        if (pendingDownloads.isEmpty ())
                            pendingDownloads = null;
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // Intelligently save any outstanding changes
                        saveIfChanged ();

                        stopForeground (true);
                    }
                }
            }

            if (UPDATER_ERROR_ACTION.equals (action))
            {
                final String fromUri = intent.getStringExtra (EXTRA_KEY);

                if (fromUri != null && fromUri.length () > 0 && isDownloadPending (fromUri))
                {
                    // Remove the fromUri from our pending downloads
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove (fromUri);

                        if (pendingDownloads.isEmpty ())
                            pendingDownloads = null;
                    }

                    activeDownloads--;

                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        // Intelligently save any outstanding changes
                        saveIfChanged ();

                        stopForeground (true);
                    }
                }
            }
        }
    }

    /**
     * Registered in onCreate, unregistered and nulled in onDestroy.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles loader replies. A LOADED reply with MERGE_AND_DELETE folds the current map into the
     * loaded one and drops the merged file; a plain LOADED reply adopts the map for the current
     * file. Not-found and error replies for merges are swallowed, a not-found merge being
     * remembered in preferences; otherwise cancelled, not-found and error replies act only for the
     * name in loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver ()
        {
        }

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            if (LOADER_LOADED_ACTION.equals (action))
            {
                final String fileName = intent.getStringExtra (EXTRA_FILENAME);

                if (fileName != null && fileName.length () > 0)
                {
                    boolean mergeAndDelete = intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);

                    // Example: with current file "b", loadIfNeeded("a") ends here; the map for "a"
                    // absorbs the items of "b", becomes current and is registered as "b", the file
                    // "a" is deleted and flagged not found, and the dirty mark makes the next save
                    // write the merged contents to "b".
                    if (mergeAndDelete)
                    {
                        if (fileName.length () > 0 && !fileName.equals (currentFileName))
                        {
                            // Check our maps
                            AudioCacheMap map = findMap (fileName);

                            // Needs a map registered under the loaded name; when there is none the
                            // reply is ignored.
                            if (map != null)
                            {
                                map.listener = mapListener;

                                map.callback = mapCallback;

                                // Merge the current map into the loaded one
                                if (map != cacheMap && cacheMap != null)
                                {
                                    // The current map's items go into the loaded map, which then
                                    // becomes current.
                                    map.mergeFrom (cacheMap);
                                }

                                cacheMap = map;

                                // Register the map under the current fileName
                                registerMap (currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; that file is removed in the background and the
                                // delete result is not used.
                                final File mergedFile = getFileStreamPath (fileName);

                                final String mergedPath = mergedFile.getAbsolutePath ();

                                // FIXME: Handle exceptions!!!
                                if (mergedFile.exists ())
                                {
                                    // Try to delete the file in the background
                                    final FileDeleterTask deleter = new FileDeleterTask (new FileDeleterTask.Callback ()
                                    {
                                        @Override
                                        public void onResult (final boolean result)
                                        {

                                        }
                                    });

                                    deleter.execute (mergedPath);
                                }

                                // Flagged so loadIfNeeded does not merge this name again.
                                markNotFound (AudioCacheService.this, fileName);

                                // Unregister the merged map
                                if (cacheMaps != null)
                                    cacheMaps.remove (fileName);

                                // If we've loaded a new map, then our state has changed
                                lastChangeTime = System.currentTimeMillis ();

                                // Broadcast that we've loaded!!!
                                broadcastLoaded (fileName);
                            }
                        }
                    }
                    else
                    {
                        // A plain load is adopted only when it is for the current file; a load
                        // that finishes after the current file changed is ignored.
                        if (fileName.equals (currentFileName))
                        {
                            // Picks up the map registered for the name when the load started; the
                            // merge step only runs if that map differs from the current one.
                            switchCache (fileName, true);

                            // Clear this
                            if (fileName.equals (queuedFileName))
                                queuedFileName = "";

                            // If we've loaded a new map, then our state has changed
                            lastChangeTime = System.currentTimeMillis ();

                            // Broadcast that we've loaded!!!
                            broadcastLoaded (fileName);

                            // Clear this
                            loadingFileName = "";
                        }
                    }
                }
            }

            if (LOADER_CANCELLED_ACTION.equals (action))
            {
                final String fileName = intent.getStringExtra (EXTRA_FILENAME);

                if (fileName != null && fileName.equals (loadingFileName))
                {
                    broadcastCancelled (fileName);

                    // Clear this
                    loadingFileName = "";
                }
            }

            if (LOADER_FILE_NOT_FOUND_ACTION.equals (action))
            {
                final String fileName = intent.getStringExtra (EXTRA_FILENAME);

                boolean mergeAndDelete = intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);

                if (mergeAndDelete) // Merging and deleting was not found (throw away the error)
                {
                    // Mark this fileName as not found so that we don't attempt to load it again
                    markNotFound (AudioCacheService.this, fileName);

                    return;
                }
                else if (fileName != null && fileName.equals (loadingFileName))
                {
                    broadcastErrorNoFile ();

                    // Clear this
                    loadingFileName = "";
                }
            }

            if (LOADER_ERROR_ACTION.equals (action))
            {
                final String fileName = intent.getStringExtra (EXTRA_FILENAME);

                // Unlike a not-found merge, a failed merge sets no preference flag, so
                // loadIfNeeded can start it again later.
                boolean mergeAndDelete = intent.getBooleanExtra (EXTRA_MERGE_AND_DELETE, false);

                if (mergeAndDelete) // Merging and deleting had an error (throw away the error)
                {
                    return;
                }
                else if (fileName != null && fileName.equals (loadingFileName))
                {
                    broadcastErrorNoFile ();

                    // Clear this
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Both registered in onCreate, unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles saver replies for the name in savingFileName; replies for other names are ignored.
     * Only SAVED moves lastSaveTime, so after a cancel or an error the cache stays unsaved. Each
     * of the three outcomes clears savingFileName and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver ()
        {
        }

        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction ();

            if (SAVER_SAVED_ACTION.equals (action))
            {
                final String fileName = intent.getStringExtra (EXTRA_FILENAME);

                if (fileName != null && fileName.equals (savingFileName))
                {
                    // Remember the last change covered by this save
                    lastSaveTime = savingChangeTime;

                    // Broadcast that we've saved
                    Intent the_intent = new Intent ();

                    the_intent.setAction (SAVED_ACTION);

                    the_intent.addCategory (Intent.CATEGORY_DEFAULT);

                    the_intent.putExtra (EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast (the_intent);

                    // Clear this
                    savingFileName = "";

                    // If we have a queuedFileName, then load it now!!!
                    if (queuedFileName != null && queuedFileName.length () > 0)
                    {
                        // The queued name starts loading only now that no save is in progress.
                        startLoader (queuedFileName);

                        queuedFileName = "";
                    }
                }
            }

            if (SAVER_CANCELLED_ACTION.equals (action))
            {
                final String fileName = intent.getStringExtra (EXTRA_FILENAME);

                if (fileName != null && fileName.equals (savingFileName))
                {
                    broadcastCancelled (fileName);

                    // Clear this
                    savingFileName = "";

                    // If we have a queuedFileName, then load it now!!!
                    if (queuedFileName != null && queuedFileName.length () > 0)
                    {
                        startLoader (queuedFileName);

                        queuedFileName = "";
                    }
                }
            }

            if (SAVER_ERROR_ACTION.equals (action))
            {
                final String fileName = intent.getStringExtra (EXTRA_FILENAME);

                if (fileName != null && fileName.equals (savingFileName))
                {
                    broadcastErrorNoFile ();

                    // Clear this
                    savingFileName = "";

                    // If we have a queuedFileName, then load it now!!!
                    if (queuedFileName != null && queuedFileName.length () > 0)
                    {
                        startLoader (queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Each command intent must carry an action, since getAction() is dereferenced in every test;
     * unknown actions fall through and nothing happens.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId)
    {
        if (intent.getAction ().equals (ACTION_START))
        {
            // Nothing to do, the service is already running
        }
        else if (intent.getAction ().equals (ACTION_SAVE_CACHE))
        {
            String fileName = intent.getStringExtra (EXTRA_FILENAME);

            if (fileName == null || fileName.length () == 0)
            {
                // Falls back to the current file; if that is empty too, saveCache gets an empty
                // name and startSaver ignores it.
                if (currentFileName != null && currentFileName.length () > 0)
                    fileName = currentFileName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra (EXTRA_ONLY_IF_CHANGED, false);

            // Only save if the playlists have changed
            if (!onlyIfChanged || hasUnsavedChanges ())
            {
                // With ONLY_IF_CHANGED absent or false, the save starts unconditionally.
                saveCache (fileName);
            }
        }
        else if (intent.getAction ().equals (ACTION_LOAD_CACHE))
        {
            final String fileName = intent.getStringExtra (EXTRA_FILENAME);

            // Example: with currentFileName "a", an empty FILENAME loads "a" and "b" loads "b";
            // when both are empty, startLoader gets the empty or null name and returns.
            startLoader ((fileName == null || fileName.length () == 0)
                && (currentFileName != null && currentFileName.length () > 0)
                    ? currentFileName : fileName);
        }
        else if (intent.getAction ().equals (ACTION_SET_ITEM))
        {
            // TODO: Check if the task for the fileName has been cancelled???

            // TODO: Check if the task for the fileName has timed out???

            // TODO: Add some more parameters???
        }
        else if (intent.getAction ().equals (ACTION_DOWNLOAD))
        {
            final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);

            final boolean overwrite = intent.getBooleanExtra (EXTRA_OVERWRITE, false);
            final boolean autoplay = intent.getBooleanExtra (EXTRA_AUTOPLAY, false);

            PendingIntent autoplayIntent = intent.getParcelableExtra (EXTRA_AUTOPLAY_INTENT);

            // The result of startDownload is not used here; the outcome is visible only through
            // the broadcasts.
            startDownload (fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (intent.getAction ().equals (ACTION_DELETE))
        {
            // Delete the cached copy of the file specified in this URI
            final String fromUri = intent.getStringExtra (EXTRA_FROM_URI);

            // The return value of deleteCached is not used here.
            deleteCached (fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new command arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory ()
    {
        // Only the default behaviour; no cache data is released here.
        super.onLowMemory ();
    }

    /**
     * Unregisters the receivers first, so no more worker replies reach this instance, then starts
     * a last save if needed and detaches the map. savingFileName is cleared before that save, so
     * an unconfirmed earlier save cannot block it, and the SAVED reply for it is no longer
     * received here.
     */
    @Override
    public void onDestroy ()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver (downloaderReceiver);

            // Clear this!!!
            downloaderReceiver = null;
        }

        // Unregister from Saver events
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver (saverReceiver);

            // Clear this!!!
            saverReceiver = null;
            savingFileName = "";
        }

        // Unregister from Loader events
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver (loaderReceiver);

            // Clear this
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver (updaterReceiver);

            // Clear this
            updaterReceiver = null;
        }

        // Intelligently save any outstanding changes
        saveIfChanged ();

        // The map may stay reachable through the static registry, so its hooks are cleared to stop
        // it calling back into a destroyed service.
        if (cacheMap != null)
        {
            cacheMap.callback = null;
            cacheMap.listener = null;
        }

        cacheMap = null;

        super.onDestroy ();
    }

    @Override
    public boolean onUnbind (Intent intent)
    {
        // Returning true makes the platform call onRebind when clients bind again; onRebind is not
        // overridden, so nothing extra happens then.
        return true;
    }

    @Override
    public void onTaskRemoved (Intent intent)
    {
        // Only the default behaviour; nothing is cancelled or saved here.
        super.onTaskRemoved (intent);
    }
}
