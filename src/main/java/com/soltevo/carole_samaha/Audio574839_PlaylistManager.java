/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught earlier, in onStartCommand on the main thread, and flag the running
 * loader or expander through volatile fields. Each step records its stage with setStatus, which
 * writes both the field and shared preferences, so other components can poll it through getStatus,
 * isLoading, isExpanding and isSaving. The static loadedPlaylist carries data between requests: a
 * successful load or expand stores into it, expand reads from it, and save writes it to a file.
 * Outcomes reach receivers as local broadcasts carrying the status, filename or playlist id.
 */
package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Audio574839_PlaylistManager
 * <p>
 * Loads, expands and saves the playlist in the background. The current status is kept in the
 * shared preferences and reported to receivers through local broadcasts.
 */
public class Audio574839_PlaylistManager extends IntentService {


    /**
     * Serves both as the shared-preferences file name used by setStatus and getStatus and as the
     * root of every action and broadcast string below.
     */
    private static final String PLAYLIST_MANAGER_NAME = "com.soltevo.carole_samaha.Audio574839.PlaylistManager";
    private static final String ACTION_PREFIX = PLAYLIST_MANAGER_NAME + ".";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    /**
     * Request actions: LOAD, EXPAND and SAVE are processed in onHandleIntent, and CANCEL is acted
     * on in onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Result actions are sent through the LocalBroadcastManager, so only receivers registered with
     * it in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String ACTION_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Obtained in onCreate; every broadcast path uses it, so none can run before onCreate.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX, so senders and receivers must
     * use these same constants.
     */
    private static final String EXTRA_PREFIX =
            "com.soltevo.carole_samaha.PlaylistManager.";
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID=
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID=
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID=
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID=
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum age of the cached file in milliseconds. onHandleIntent falls back to one day when
     * the extra is absent, and a value of zero or less accepts any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Honoured only together with a non-empty filename extra, as checked in the expand branch.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private final static String PREFKEY_STATUS = "STATUS";

    /**
     * Static, so the playlist survives between worker runs and between service instances. It is
     * set by a successful load or expand and by setLoadedPlaylist, and read by expand, save and
     * getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never cleared. After one cancel, every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio574839_PlaylistManager() {
        super("Audio574839_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent addressed to this service class; the filename names the
     * cached playlist file that loadPlaylist reads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent =
                new Intent(Audio574839_PlaylistManager.ACTION_LOAD, null, context,
                        Audio574839_PlaylistManager.class);
        intent.putExtra(Audio574839_PlaylistManager.EXTRA_FILENAME, filename);
        // a max age of 0 accepts the cached file regardless of its age:
        intent.putExtra(Audio574839_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Marks an unfinished loader or expander as cancelled so the worker thread drops its result.
     * While saving, the loader field holds the saving loader, which is left alone so the save is
     * not flagged as cancelled.
     */
    @Override
    public void onDestroy() {
        // cancel loading or expanding:
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, one queued intent at a time in the order received, so an
     * EXPAND sent after a LOAD sees whatever that load stored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // attempt to load the playlist from the cached file:
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // createLoadIntent always sets 0 here, so only intents built some other way get
                // the one-day default.
                final long maxAgeMillis =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A cancel may arrive while loadPlaylist runs, so all three cancel signals are
                    // checked before the result is used; a cancelled load never stores into
                    // loadedPlaylist.
                    if (!this.cancelled &&
                            (this.loader == null || !this.loader.isCancelled()) &&
                            (this.expander == null || !this.expander.isCancelled())) {
                        if (playlist != null) {
                            // load complete:
                            if (playlist != null) {
                                // tell receivers about it:
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio574839_PlaylistManager.ACTION_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


                                // keep a reference in the static field:
                                Audio574839_PlaylistManager.loadedPlaylist = playlist;


                                // The static field is set before the broadcast goes out, so a
                                // receiver that calls getLoadedPlaylist gets this playlist; the
                                // broadcast itself carries only the filename and id.
                                broadcastIntent.putExtra(Audio574839_PlaylistManager
                                        .EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(Audio574839_PlaylistManager
                                        .EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            // load not complete
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(Audio574839_PlaylistManager
                                    .ACTION_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent is the one loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing
                            // loaded.
                            broadcastIntent.putExtra(Audio574839_PlaylistManager
                                    .EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(Audio574839_PlaylistManager
                                    .EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // loading cancelled:
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // The error broadcast carries CANCELLED_LOADING together with the
                        // filename.
                        this.broadcastError(filename, null);
                    }
                } else {
                    // no filename!!!
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // filename is null or empty here, and broadcastError adds it only when it is
                    // non-null.
                    this.broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // attempt to expand the playlist loaded via the load action with the tracks
                // listed in the string array resources given in the intent.

                // get the playlist:

                this.setStatus(PlaylistStatus.EXPANDING);

                // Requires an earlier successful load or a call to setLoadedPlaylist. Otherwise
                // the final else reports ERROR_EXPANDING with neither a filename nor an id.
                Playlist playlistToExpand = Audio574839_PlaylistManager.loadedPlaylist;

                if (playlistToExpand != null) {

                    // The id is kept separately because the cancel and error broadcasts below
                    // still need it when expandedPlaylist stays null.
                    String playlistId = playlistToExpand.id;
                    Playlist expandedPlaylist = null;
                    // Each of the four ids must name a string-array resource; an absent extra
                    // yields 0.
                    int filesResId = intent.getIntExtra(
                            Audio574839_PlaylistManager.EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(
                            Audio574839_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            Audio574839_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            Audio574839_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename =
                            intent.getStringExtra(Audio574839_PlaylistManager.EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and then reports ERROR_SAVING. An empty filename
                    // skips saving entirely.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                                    intent.getBooleanExtra(
                                            Audio574839_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                                            false);
                    // A cancel received before this point ends the request before any resources
                    // are read.
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // The expander starts from the loaded playlist's id and title, and the
                            // lines below copy its creator, info, annotation and image.
                            this.expander =
                                    new Playlist.PlaylistExpander(playlistToExpand.id,
                                            playlistToExpand.title);
                            if (this.expander != null) {
                                String[] playlistFiles =
                                        resources.getStringArray(filesResId);
                                String[] playlistTitles =
                                        resources.getStringArray(titlesResId);
                                String[] playlistDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                String[] playlistTrackTypes =
                                        resources.getStringArray(trackTypesResId);
                                // Reads the volatile field once into a local for the setters and
                                // the expand call.
                                Playlist.PlaylistExpander expander = this.expander;
                                expander.creator = playlistToExpand.creator;
                                expander.info = playlistToExpand.info;
                                expander.annotation = playlistToExpand.annotation;
                                expander.image = playlistToExpand.image;
                                expandedPlaylist =
                                        expander.expand(playlistFiles,
                                                playlistTitles, playlistDescriptions,
                                                playlistTrackTypes).build();
                            }
                        }
                    }
                    // A cancel from onStartCommand or onDestroy during expand marks the expander,
                    // so its result is dropped here: loadedPlaylist is not replaced and nothing is
                    // saved.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // cancelled!!!
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);

                            // The service is told about the expanded playlist.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            // tell receivers about it:
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        Audio574839_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);


                                // keep a reference in the static field:
                                Audio574839_PlaylistManager.loadedPlaylist = expandedPlaylist;


                                // The expanded playlist has already replaced loadedPlaylist, so
                                // receivers fetch it with getLoadedPlaylist; the broadcast carries
                                // only its id.
                                broadcastIntent.putExtra(Audio574839_PlaylistManager
                                        .EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Saving runs on the same worker thread after the broadcast, moving
                            // the status from EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // expanding failed:
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // attempt to expand a playlist that hasn't been loaded yet:
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. With no loaded playlist, or with a null
                // or empty filename, it switches to ERROR_SAVING and broadcasts the error.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio574839_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(Audio574839_PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand():
            }

        }
    }

    /**
     * Runs on the main thread before super queues the intent, so a cancel reaches a load or expand
     * that is already running on the worker thread. If the cancel intent later reaches
     * onHandleIntent, it does nothing there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf asks the system to stop the service, and its onDestroy repeats the
                // loader and expander cancellation.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the cached playlist only when it loaded, was not cancelled and is fresh enough.
     * Other outcomes return null and, except on cancellation, set a status naming the reason. For
     * example, with the one-day limit of 86,400,000 ms and a file stamped two days earlier,
     * elapsed is 172,800,000, which is above the limit, so the status becomes STALE and null is
     * returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age is measured from the start of this
                // call.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                // A load that was cancelled but did not fail leaves the status at LOADING;
                // onHandleIntent then turns it into CANCELLED_LOADING.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    // cancelled or failed before it could complete
                    if (this.loader.isFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // is the cached file stale?
                    long elapsed = now - this.loader.timestamp;
                    // A negative elapsed time, where the stored timestamp is later than now,
                    // counts as stale unless the age limit is zero or less.
                    if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
                        playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about fresh playlists; stale ones are not
                        // passed on.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // no cached playlist
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }


    /**
     * Replaces the loader field with one wrapping the playlist, which is why onDestroy skips the
     * loader while the status is SAVING. Success is broadcast with the filename; an IOException, a
     * null playlist or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);

                    // tell receivers about it:
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            Audio574839_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Audio574839_PlaylistManager.EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * Each status change is written under PREFKEY_STATUS with commit, which writes synchronously,
     * so a getStatus call from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        // save in shared prefs:
        SharedPreferences sharedPrefs = this.getSharedPreferences(PLAYLIST_MANAGER_NAME, Context
                .MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFKEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status last written by setStatus and falls back to UNKNOWN when the key is absent.
     * The stored values are enum names written by setStatus, so valueOf maps them back.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // read from shared prefs!!!
        SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_NAME,
                Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREFKEY_STATUS)) {
            status =
                    PlaylistStatus.valueOf(sharedPrefs.getString(PREFKEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code put a playlist in place for a later expand or save without a load.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        Audio574839_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * Sends the current status name with an optional filename and playlist id. Every caller sets
     * the failing status first, so the extra names the reason.
     */
    private void broadcastError(String filename, String playlistId) {
        // tell receivers:
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                Audio574839_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Audio574839_PlaylistManager.EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(Audio574839_PlaylistManager.EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(Audio574839_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }


    /**
     * Returns the playlist last stored by a load, an expand or setLoadedPlaylist, or null if none;
     * a failed or cancelled request does not clear it.
     */
    static Playlist getLoadedPlaylist() {
        return Audio574839_PlaylistManager.loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio574839_PlaylistManager.getStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading, in addition to LOADING.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio574839_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING along with SAVING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio574839_PlaylistManager.getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * All action and broadcast strings begin with this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
