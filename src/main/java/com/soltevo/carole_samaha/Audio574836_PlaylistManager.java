/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and rejects it
 * when it is older than a maximum age, EXPAND builds a larger playlist from the current one plus
 * four string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in the instance field and in shared preferences, so static helpers such as
 * readStatus and isLoadingOrExpanding can be queried by other components without a service
 * reference. Results go out as local broadcasts carrying the filename, playlist ID or status. The
 * static currentPlaylist links the actions: a successful LOAD or EXPAND sets it, and later EXPAND
 * or SAVE intents read it, so either of those with nothing loaded reports an error. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags the running loader or expander.
 */
package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio574836_PlaylistManager extends IntentService {
    /**
     * With its trailing dot removed, this prefix also names the shared preferences file that holds
     * the status, and it starts every broadcast action, so changing it also moves where the status
     * is stored.
     */
    private static final String ACTION_PREFIX = "com.soltevo.carole_samaha.Audio574836.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Extras use their own prefix rather than ACTION_PREFIX, so senders and receivers must use
     * these constants exactly as they stand.
     */
    private static final String EXTRA_PREFIX = "com.soltevo.carole_samaha.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    // Age of the file (in milliseconds, 0 means no max age)
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    /**
     * Resource IDs of the four string arrays that EXPAND reads; each defaults to 0 when the intent
     * lacks it.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    // If set to true, an expanded playlist will be saved to the file specified by EXTRA_FILENAME.
    // Ignored for LOAD.
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    // Used by PLAYLIST_NOT_LOADED and ERROR broadcast intents to report the status.
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * These are sent through LocalBroadcastManager, so only receivers in this process that are
     * registered for these actions get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // For cancelling loading/expanding/saving
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    // The last loaded or expanded playlist; used when expanding or saving.
    private static Playlist currentPlaylist = null;

    /**
     * Set in onCreate, which runs before any intent is handled; every broadcast depends on it.
     */
    private LocalBroadcastManager broadcastManager;
    // Current status. It's duplicated in shared preferences so the static status queries can read it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Set when a CANCEL action arrives.
    private volatile boolean cancelled;

    // Constructor
    public Audio574836_PlaylistManager() {
        // The IntentService uses this name for its worker thread.
        super("Audio574836_PlaylistManager");
    }

    /**
     * Creates an intent that makes this service perform the action LOAD for the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit component intent, so it always reaches this service whatever other apps
        // declare.
        Intent intent = new Intent(ACTION_LOAD,
                null, context, Audio574836_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // An explicit 0 turns off the age check; without this extra, onHandleIntent would default
        // to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from file unless the file exceeds maxAgeMillis.
     *
     * @param filename   is the name of the file.
     * @param maxAgeMillis is the maximum age of the file in milliseconds. 0 means ignore age.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Kept in the field before the slow load starts, so a CANCEL arriving on the main thread
        // can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before the load, so the age is measured against the time the load began,
                // not the time it ended.
                long now = System.currentTimeMillis();
                // This may take a long time.
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with the one-day default of 86,400,000 ms and a file stamped 25
                    // hours earlier, ageMillis is 90,000,000, which exceeds the limit, so the
                    // result is STALE.
                    long ageMillis = now - loader.timestamp;
                    // If the playlist is too old it's useless.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        // The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                        // with STALE as its status.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.isFailed()) {
                    // A cancelled load sets no status here; onHandleIntent sees the cancelled
                    // loader and records CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // The file doesn't exist.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // The file couldn't be read.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // Null whenever the file is stale, missing, unreadable, failed or cancelled; the caller
        // reads status to tell these cases apart.
        return playlist;
    }

    /**
     * Static method that read the current status of the loading service.
     *
     * @param context The context wrapper necessary to get the shared preferences.
     * @return The status of the loading service.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;
        // setStatus builds the same preferences name; the two expressions must stay identical or
        // readers will see only UNKNOWN.
        SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            // valueOf succeeds because setStatus stores only enum names; any other stored string
            // would throw IllegalArgumentException.
            ret = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return ret;
    }

    /**
     * Static method that returns the action prefix.
     *
     * @return the current action prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that the next EXPAND or SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Updates the saved status and saves the value to shared preferences.
     *
     * @param status The new status of the loading service.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads this.status to fill its status
        // extra.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so once this returns, readStatus in other
                // components sees the new value.
                editor.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty inputs fail before any file is touched, and the error broadcast carries
        // ERROR_SAVING.
        if (playlist == null || filename == null || "".equals(filename)) {
            // Bad start.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Set again here because the EXPAND path reaches this method with EXPANDED as the
            // status.
            setStatus(PlaylistStatus.SAVING);
            // Held in the loader field so CANCEL can reach it; onDestroy leaves it running while
            // the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // This may take a long time.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    // Sent only after the status is SAVED, so a receiver that calls
                    // isSavingOrExpanding sees the save as finished.
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    // The file couldn't be written.
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Sends an error broadcast with the specified filename and playlist ID as extras.
     */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is whatever setStatus last stored, so every caller sets the error
        // status before calling this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // It reads the persisted value, so it reports the last status written even after the
        // service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One instance serves every broadcast this service sends.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel an unfinished load unless a save is in progress, and any unfinished expansion.
        if (status != PlaylistStatus.SAVING) {
            // A save runs through the loader too, so the loader is left alone while saving to let
            // the write finish.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // An unfinished expansion is always cancelled, even during a save.
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the queued LOAD, EXPAND and SAVE actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on one worker thread, one intent at a time, in arrival order.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // && binds tighter than ||, so any one of the three signals counts as
                    // cancellation, and it wins even when a playlist was returned.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        // success.
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Keep it for later expanding or saving.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // failure!
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example NOT_FOUND,
                        // STALE or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Bad start.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Extract the extras.
                setStatus(PlaylistStatus.EXPANDING);
                // This takes a local copy of the static field, so a setCurrentPlaylist call made
                // during expansion does not change the input.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    String playlistId = (playlistToExpand != null ? playlistToExpand.id : null);
                    // The caller must supply all four array IDs, because each one is passed to
                    // getStringArray unchecked.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns the save off; a null filename passes this test,
                    // and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // A CANCEL that arrived before this point stops the expansion before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, (playlistToExpand != null ? playlistToExpand.id : null));
                        return;
                    } else if (playlistToExpand != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expand runs, so CANCEL and onDestroy can
                            // interrupt it.
                            expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the metadata of the one it was built
                                // from.
                                expander.title = playlistToExpand.title;
                                expander.author = playlistToExpand.author;
                                expander.description = playlistToExpand.description;
                                expander.artwork = playlistToExpand.artwork;
                                // This can take long; if it is cancelled, the check below reports
                                // CANCELLED_EXPANDING rather than success.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // We were cancelled.
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        // success.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service receives the expanded playlist, which
                        // currentPlaylist also becomes.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Store the new (expanded) playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Do the save, if it was requested.
                        if (saveAfterExpanding) {
                            // The status moves from EXPANDED to SAVING and then SAVED or
                            // ERROR_SAVING, and a separate PLAYLIST_SAVED or ERROR broadcast
                            // follows.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // failure.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist handles a null current playlist or a missing filename itself.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so CANCEL can reach work that is
     * running on the worker thread right now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Need this to interrupt work in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks this flag after loading and before expanding.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any unfinished expander.
                stopSelf();
            }
        }
        // CANCEL is still passed on and queued, and onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
