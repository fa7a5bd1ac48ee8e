/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent dispatches on the intent
 * action. LOAD reads a file through a Playlist.PlaylistLoader and checks its age, EXPAND rebuilds
 * the current playlist from four string-array resources with a Playlist.PlaylistExpander, and SAVE
 * writes the current playlist through a loader. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so static helpers such as isExpanding can query progress
 * without a service instance. The last loaded or expanded playlist is kept in a static field
 * shared with callers, and CANCEL is acted on in onStartCommand on the main thread while the
 * worker may still be busy.
 */
package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574826_PlaylistManager extends IntentService {

    /**
     * Request actions read by onHandleIntent. CANCEL is acted on in onStartCommand and reaches
     * onHandleIntent only as a no-op.
     */
    private static final String ACTION_LOAD = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this process
     * get them. ERROR and PLAYLIST_NOT_LOADED carry the current status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the actions (no Audio574826 segment), so the prefix
     * from getActionPrefix matches the actions but not these keys.
     */
    private static final String EXTRA_FILENAME = "com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.soltevo.carole_samaha.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays an EXPAND request passes to the expander. Each
     * defaults to 0 when the extra is absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance. LOAD, EXPAND and setLoadedPlaylist write
     * it; EXPAND, SAVE and getLoadedPlaylist read it.
     */
    private static Playlist loadedPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these objects while onHandleIntent works on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus. The static query helpers read the copy persisted in
     * SharedPreferences, not this field.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio574826_PlaylistManager() {
        super("Audio574826_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0, which turns off the staleness check in loadPlaylist.
     * An intent without this extra would get the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, ctx, Audio574826_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Returns the parsed playlist, or null on cancel, failure, staleness or a missing file, with
     * the reason left in the status. The loader is stored in the field first so that a CANCEL
     * arriving meanwhile can mark it cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the age is measured from the time loading started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns without touching the status, so it keeps whatever
                // value was set before the call; a failed load records ERROR_LOADING.
                if (loader.isCancelled() || loader.isFailed()) { //Cancelled or error
                    if (!loader.isCancelled())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // For example, now = 100000 and timestamp = 40000 give age 60000, which is
                // stale when maxAgeMillisecs is 50000. A negative age means a future timestamp and
                // is treated as stale too.
                long age = now - loader.timestamp;
                // A max age of 0 or less skips the age check entirely.
                if (maxAgeMillisecs > 0
                        && (age < 0
                        || age > maxAgeMillisecs))
                { //File is older than the max age or was last modified in the future
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Grab the parsed playlist elements.
                playlist = loader.getPlaylist(this);
                // FRESH is stored before AudioService is told, so the persisted status already
                // reads FRESH while onPlaylistLoaded runs.
                setStatus(PlaylistStatus.FRESH);

                // AudioService receives the playlist here, before onHandleIntent stores it in
                // loadedPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                // The local status variable holds the error so that one setStatus call after the
                // catch blocks records it. A missing file is kept apart as NOT_FOUND.
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(status);
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been written yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences("com.soltevo.carole_samaha.Audio574826.PlaylistManager",
                ctx.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
            status = PlaylistStatus.valueOf(
                    prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Matches the start of every ACTION_ constant above, so receivers can recognise this service's
     * actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.soltevo.carole_samaha.Audio574826.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests act on.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves only when the playlist is non-null and the filename is non-empty. In any other case,
     * or when save throws IOException, the status becomes ERROR_SAVING and an ERROR broadcast
     * carries the filename. On success, SAVED is stored before PLAYLIST_SAVED goes out.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null
                && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared loader field. onDestroy leaves it alone while the status is
            // SAVING, so destroying the service does not mark a save in progress as cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);

        //Broadcast the error
        broadcastError(filename, null);
    }

    /**
     * Updates the field, then persists the name with commit, which writes synchronously. A
     * getStoredStatus call right after this returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.soltevo.carole_samaha.Audio574826.PlaylistManager",
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", status.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends the status current at call time, so every caller sets the failing status before
     * calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers use the persisted status, which keeps its last value after the service stops.
     * They report the last status written, not whether work is actually running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return getStoredStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStoredStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set up before any intent is handled, because every broadcast goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled by setting its state directly, except
        // while SAVING, because saving uses the same loader field. An unfinished expansion is
        // cancelled too.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isPending()
                || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null
                && (expander.isPending()
                || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            // Stored before the filename check, so even a request without a filename briefly
            // reports LOADING before ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra means 24 hours. createLoadIntent always passes 0, which turns off
            // the age check.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24L * 60L * 60L * 1000L); //24h
            if (filename != null
                    && !"".equals(filename)) {
                //Load the playlist
                playlist = loadPlaylist(filename, maxAge);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            //If the load was cancelled
            if (cancelled
                    || (loader != null
                    && loader.isCancelled())
                    || (expander != null
                    && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            //If a playlist was returned
            if (playlist != null) {
                if (playlist != null) {

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // loadedPlaylist is set before the broadcast, so a receiver that calls
                    // getLoadedPlaylist sees the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                return;
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or
                // ERROR_LOADING, so receivers can tell why nothing was loaded.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);

                return;
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on whatever loadedPlaylist holds at this moment; nothing is read
            // from a file here.
            Playlist playlist = loadedPlaylist, newPlaylist = null;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = null;
            if (playlist != null)
                playlistId = playlist.id;
            int filesId = 0, titlesId = 0, descriptionsId = 0, trackTypesId = 0;
            String filename = null;
            boolean save = false;
            filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // Only an empty filename turns saving off. With a null filename the extra still
            // applies, and savePlaylist then rejects the request with ERROR_SAVING.
            if (!"".equals(filename))
                save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            //If the expansion was cancelled before starting
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Assigned to the field before expand runs, so a CANCEL from onStartCommand
                    // can reach it mid-expansion. Metadata is copied from the current playlist,
                    // while the track lists come from the four resource arrays.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files, titles, descriptions, tracktypes;
                        files = resources.getStringArray(filesId);
                        titles = resources.getStringArray(titlesId);
                        descriptions = resources.getStringArray(descriptionsId);
                        tracktypes = resources.getStringArray(trackTypesId);
                        expander.creator = playlist.creator;
                        expander.info = playlist.info;
                        expander.annotation = playlist.annotation;
                        expander.image = playlist.image;
                        newPlaylist = expander.expand(files, titles, descriptions, tracktypes).build();
                    }
                }
            }

            //If the expansion was cancelled during expansion
            if (expander != null
                    && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (newPlaylist != null) {
                // EXPANDED is stored before AudioService is told and before an optional save
                // switches the status to SAVING.
                setStatus(PlaylistStatus.EXPANDED);

                // This passes the expanded playlist; loadedPlaylist is replaced with the new one
                // only below.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    loadedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs inside the same request, so the status goes from EXPANDED to
                // SAVING and then to SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(newPlaylist, filename);
                    return;
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);

                //Broadcast the error
                broadcastError(null, playlistId);
            }
            return;
        } else if (ACTION_SAVE.equals(action)) {
            // The status reads SAVING from here on, even if savePlaylist then rejects a null
            // playlist or filename.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = loadedPlaylist;
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so the flag and the cancelled
            // states reach work the worker is already doing. Nothing in this class resets
            // cancelled, so later requests on this instance see it as well.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which also cancels any unfinished
                // loader or expander. The CANCEL intent is still passed to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
