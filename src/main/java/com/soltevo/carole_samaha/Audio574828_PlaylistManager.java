/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. onHandleIntent picks the work by intent
 * action. Load reads a playlist file and checks its age; expand builds a new playlist from the
 * current one plus four string-array resources; save writes the current playlist. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static query helpers can read the last status from any context. The static currentPlaylist is
 * replaced after a successful load or expand, and cancel requests are caught in onStartCommand on
 * the main thread.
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

public class Audio574828_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile; load and save each replace it with a new loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel request and not cleared afterwards, so any later load or expand handled by
     * the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast read
     * it to tell receivers why the work failed.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate; every broadcast goes through it, so replies stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.example.audioapp.Audio574828.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra.";
    private static final String FILES_RES_ID_EX = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String TITLES_RES_ID_EX = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String DESCS_RES_ID_EX = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String TYPES_RES_ID_EX = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String MAX_AGE_EX = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String FILENAME_EX = EXTRA_PREFIX + "FILENAME";
    private static final String SAVE_AFTER_EX = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EX = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String STATUS_EX = EXTRA_PREFIX + "STATUS";

    /**
     * Broadcast actions start with ACTION_PREFIX, so receivers can match them using
     * getActionPrefix.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Preferences file holding the status under PREF_STATUS; setStatus writes it and getStatus
     * reads it.
     */
    private static final String CM_PREFERENCES = "com.example.audioapp.Audio574828.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance; it is replaced after a successful load or
     * expand and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio574828_PlaylistManager() {
        super("Audio574828_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Falls back to UNKNOWN when the preferences or the key are absent; the stored name goes
     * through valueOf, which throws IllegalArgumentException for a name that PlaylistStatus does
     * not define.
     */
    static PlaylistStatus getStatus(ContextWrapper cw) {
        SharedPreferences prefs;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        if ((prefs = cw.getSharedPreferences(CM_PREFERENCES, MODE_PRIVATE)) != null) {
            if (prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * EXPANDING counts as loading here as well as LOADING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (getStatus(cw) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A maximum age of 0 disables the age check in loadPlaylist, so a load started this way
     * accepts a file of any age; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio574828_PlaylistManager.class);

        loadIntent.putExtra(FILENAME_EX, filename);
        loadIntent.putExtra(MAX_AGE_EX, 0L);

        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the file is young
     * enough; every other path returns null, with a status set here, except cancellation, which
     * onHandleIntent reports.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Kept in the field so a cancel request or onDestroy can reach the running load.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long created = loader.timestamp;
                    long diff = now - created;

                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillisecs > 0 && (diff < 0 || diff > maxAgeMillisecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }

            catch (FileNotFoundException fnfe) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            }

            catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * failed stays true unless the save and its broadcast both complete, so a null playlist, a
     * null or empty filename or an IOException each end as ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean failed = true;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist to write it; onDestroy leaves the loader alone
            // while the status is SAVING, so a save in progress is not cancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(FILENAME_EX, filename);
                    broadcastManager.sendBroadcast(intent);
                    failed = false;
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }

        if (failed) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated before the preferences; commit writes synchronously, so a getStatus
     * call made right after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs;

        if ((prefs = getSharedPreferences(CM_PREFERENCES, MODE_PRIVATE)) != null) {
            SharedPreferences.Editor editor;

            if ((editor = prefs.edit()) != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with every error, so one receiver can tell which step
     * failed; the filename and id extras are added only when present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EX, status.name());

        if (filename != null) {
            intent.putExtra(FILENAME_EX, filename);
        }

        if (playlistId != null) {
            intent.putExtra(PLAYLIST_ID_EX, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager needs a Context, so it is taken in onCreate, which runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is marked cancelled only when no save is in progress; the expander is cancelled
        // whenever it is still running or pending.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, handling queued intents one after another in arrival
        // order.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                Playlist playlist = null;

                // LOADING is written before the filename is checked, so a bad request still passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EX);
                // default maximum age: one day
                final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_EX, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // The load counts as cancelled if the service flag, the loader or an expander
                    // left from an earlier expand in this instance is cancelled.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {

                            if (playlist != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced before the broadcast goes out, so
                                // receivers calling getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcast.putExtra(FILENAME_EX, filename);
                                broadcast.putExtra(PLAYLIST_ID_EX, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else {
                            // No cancellation but no playlist: the status extra says whether it
                            // was STALE, NOT_FOUND or ERROR_LOADING.
                            Intent broadcast = new Intent();

                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(STATUS_EX, status.name());
                            broadcast.putExtra(FILENAME_EX, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        // A cancel reported here discards even a successful load; currentPlaylist
                        // keeps its previous value.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    // Reached only for a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Works from a snapshot of currentPlaylist, so a setCurrentPlaylist call during
                // expansion does not change the seed.
                final Playlist seed = currentPlaylist;

                if (seed != null) {
                    Playlist expanded = null;
                    final String playlistId = seed.id;
                    // Each id must name a string-array resource; the four arrays are passed to the
                    // expander together.
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EX, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EX, 0);
                    final int descsResId = intent.getIntExtra(DESCS_RES_ID_EX, 0);
                    final int typesResId = intent.getIntExtra(TYPES_RES_ID_EX, 0);
                    final String saveFile = intent.getStringExtra(FILENAME_EX);
                    // An empty filename turns saving off; a null filename passes this check and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(saveFile) && intent.getBooleanExtra(SAVE_AFTER_EX, false));

                    // A cancel already received skips expansion entirely and reports the seed's
                    // id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, seed.id);
                        return;
                    }
                    else {
                        if (seed != null) {
                            Resources resources;

                            if ((resources = getResources()) != null) {
                                // The new expander is stored in the field so a cancel can reach
                                // it, and it takes the seed's id, title, description, artist,
                                // album and cover art.
                                if ((expander = new Playlist.PlaylistExpander(seed.id, seed.title)) != null) {
                                    String[] files, titles, descs, types;

                                    files = resources.getStringArray(filesResId);
                                    titles = resources.getStringArray(titlesResId);
                                    descs = resources.getStringArray(descsResId);
                                    types = resources.getStringArray(typesResId);
                                    expander.description = seed.description;
                                    expander.artist = seed.artist;
                                    expander.album = seed.album;
                                    expander.coverArt = seed.coverArt;
                                    expanded = expander.expand(files, titles, descs, types).build();
                                }
                            }
                        }
                    }

                    // Cancellation is checked after expansion, so a cancel that arrives while
                    // expanding discards a playlist that was already built.
                    if (expander != null && expander.isCancelled()) {
                        expanded = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expanded != null) {
                            // The order is status, AudioService, currentPlaylist with its
                            // broadcast, then the optional save, so the file written holds the
                            // expanded playlist and a failed save does not undo the expanded
                            // broadcast.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expanded);

                            if (expanded != null) {
                                Intent broadcast = new Intent();

                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expanded;
                                broadcast.putExtra(PLAYLIST_ID_EX, expanded.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expanded, saveFile);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // No current playlist to expand, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // With a null currentPlaylist, savePlaylist moves the status straight from SAVING
                // to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME_EX));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        // The superclass queues every intent, the cancel one included; onHandleIntent ignores that
        // one.
        return super.onStartCommand(intent, flags, startId);
    }
}
