/*
 * Loads, expands and saves playlists on the IntentService worker thread, and reports each outcome
 * as a local broadcast through LocalBroadcastManager. onHandleIntent picks a branch by intent
 * action: loading goes through loadPlaylist with a Playlist.PlaylistLoader and a cache-age check,
 * expansion feeds string-array resources into a Playlist.PlaylistExpander seeded from the static
 * currentPlaylist, and saving hands a playlist to savePlaylist. Each status change goes through
 * setStatus, which sets the volatile field and commits the status to private SharedPreferences, so
 * static helpers such as readStatus can query it without a service instance. A cancel intent is
 * handled in onStartCommand: it sets a flag and cancels the loader or expander, and the worker
 * checks these after its own step.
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

public class Audio574830_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are prefixed with the Java package name; getActionPrefix exposes
     * this prefix to other code.
     */
    private static final String INTENT_ACTION_PREFIX =
            Audio574830_PlaylistManager.class.getPackage().getName() + ".Audio574830.PlaylistManager.";

    private static final String ACTION_LOAD = INTENT_ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = INTENT_ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = INTENT_ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = INTENT_ACTION_PREFIX + "action.SAVE";

    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_PREFIX =
            Audio574830_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * Read only by the load branch; a value of 0 or less switches off the age check in
     * loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MSECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    // One day.
    private static final long EXTRA_MAX_AGE_MSECS_DEFAULT = DateUtils.DAY_IN_MILLIS;
    /**
     * Honoured only when the filename extra is not the empty string, so a save after expanding
     * needs a destination as well as the flag.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_ACTION_PREFIX = INTENT_ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Preferences file shared by setStatus and readStatus; PREF_STATUS holds the enum constant's
     * name.
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES =
            Audio574830_PlaylistManager.class.getPackage().getName() + ".Audio574830.PlaylistManager";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Written only by setStatus on the worker thread, and copied into NOT_LOADED and error
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy reach them from
     * the main thread while onHandleIntent uses them on the worker.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a cancel intent; once true, later loads in the same service instance are
     * reported as cancelled, and later expansions stop before building.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives each service instance; set by a successful load, a successful
     * expansion or setCurrentPlaylist, and read by expansion and saving.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * The max age of 0 disables the staleness check, so a cached file dated a week ago still loads
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio574830_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MSECS, 0L);
        return intent;
    }

    public Audio574830_PlaylistManager() {
        super(Audio574830_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Has to be set before onHandleIntent runs, because every result and error goes out
        // through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During SAVING the loader holds the playlist being written, so it is not marked;
        // otherwise a running or pending load has its state set straight to CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                long playlistMaxAgeMsecs = intent.getLongExtra(EXTRA_MAX_AGE_MSECS, EXTRA_MAX_AGE_MSECS_DEFAULT);

                // A null or empty filename skips the load and goes straight to ERROR_LOADING plus
                // an error broadcast.
                if (playlistFileName != null && !"".equals(playlistFileName)) {
                    playlist = loadPlaylist(playlistFileName, playlistMaxAgeMsecs);

                    // Cancellation wins over the result: a playlist loaded before the cancel
                    // arrived is dropped. The expander check can also catch an expander left over
                    // from an earlier expansion in this instance.
                    if (cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_LOADED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sendBroadcast, so receivers that
                            // call getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_FILENAME, playlistFileName);
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    } else {
                        // The broadcast carries the status loadPlaylist left, such as STALE or
                        // NOT_FOUND, so receivers can tell an outdated cache from a missing file.
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        result.putExtra(EXTRA_STATUS, status.name());
                        result.putExtra(EXTRA_FILENAME, playlistFileName);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever load or setCurrentPlaylist last stored; with nothing
                // stored it ends in ERROR_EXPANDING and an error broadcast that carries only the
                // status.
                Playlist unexpanded = currentPlaylist;
                if (unexpanded != null) {
                    String playlistId = unexpanded.id;
                    // All four extras must be array resource ids; the four arrays are passed
                    // together to expand.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String destFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null destFileName passes this test, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(destFileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked only once before building; a cancel that arrives
                    // during the build is seen through playlistBuilder.isCancelled after expand
                    // returns.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpanded.id);
                        return;
                    } else {
                        if (unexpanded != null) {
                            Resources res = getResources();

                            if (res != null) {
                                // Kept in a field rather than a local so onStartCommand and
                                // onDestroy can cancel it in the middle of a build; the id, title
                                // and copied metadata carry over from the unexpanded playlist.
                                playlistBuilder = new Playlist.PlaylistExpander(unexpanded.id, unexpanded.title);

                                if (playlistBuilder != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);

                                    playlistBuilder.description = unexpanded.description;
                                    playlistBuilder.author = unexpanded.author;
                                    playlistBuilder.imageName = unexpanded.imageName;
                                    playlistBuilder.category = unexpanded.category;

                                    playlist = playlistBuilder
                                            .expand(files, titles, descriptions, trackTypes)
                                            .build();
                                } else {
                                    playlist = null;
                                }
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    }

                    // playlistId was taken before the build, so cancel and error broadcasts still
                    // name the playlist when playlist is null.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told about the expanded playlist, before
                        // currentPlaylist is replaced by it below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }

                        // The save runs on the same worker thread after the EXPANDED broadcast, so
                        // status moves on from EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, destFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If nothing has been loaded or expanded, currentPlaylist is null and savePlaylist
                // reports ERROR_SAVING.
                playlist = currentPlaylist;

                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Should have been taken care of earlier.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
        // a load or expansion that is still running. The cancel intent is still passed to super
        // and later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels the loader and expander once
            // more.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field while status is SAVING, which is how onDestroy knows to leave
            // this loader alone.
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null) {
                return;
            }

            // On success the method sends SAVED and returns early; an IOException, a null playlist
            // or a null or empty filename falls through to ERROR_SAVING and an error broadcast
            // naming the file.
            try {
                playlistLoader.save(this, playlistFileName);

                setStatus(PlaylistStatus.SAVED);

                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, playlistFileName);
                broadcastManager.sendBroadcast(result);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    private Playlist loadPlaylist(String playlistFileName, long playlistMaxAgeMsecs) {
        Playlist playlist = null;

        // A new loader per load, kept in the field so a cancel can mark it.
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null) {
            try {
                // The time is taken before the load, so time spent reading does not add to the
                // cache age.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, playlistFileName);

                // A cancelled load returns null without changing status; a failed one sets
                // ERROR_LOADING.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    // Example: with a one-day max age of 86,400,000 ms and a timestamp two days
                    // old, cacheAge is 172,800,000, which is above the limit, so the result is
                    // STALE and null; a timestamp after now gives a negative age and is also
                    // STALE.
                    long cacheAge = (now - playlistLoader.timestamp);

                    // Too old, or dated in the future.
                    if (playlistMaxAgeMsecs > 0 && (cacheAge < 0 || cacheAge > playlistMaxAgeMsecs)) {
                        setStatus(PlaylistStatus.STALE);

                        playlist = null;
                    } else {
                        playlist = playlistLoader.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only on the FRESH path; stale, failed and cancelled
                        // loads do not notify it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * The field is set first for this instance's broadcasts; commit writes synchronously, so a
     * readStatus from another component right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise it returns the persisted name
     * turned back into the enum.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);

        if (settings != null && settings.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Copies the current status into the broadcast, so callers run setStatus first; the filename
     * and id are added only when non-null.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) {
            result.putExtra(EXTRA_FILENAME, playlistFileName);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * This helper and the ones below read the persisted status, not the field, so they work from
     * any ContextWrapper and reflect the last status written by any service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return INTENT_ACTION_PREFIX;
    }
}
