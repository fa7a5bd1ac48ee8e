/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Load, expand and save each record their progress as a
 * PlaylistStatus, both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static getStatus helpers without a service instance. A successful load
 * or expand stores its playlist in a static field that a later expand or save reads. Cancel
 * intents are handled in onStartCommand on the main thread and reach the worker through a volatile
 * flag and the loader or expander it created; onDestroy also cancels those.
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

public class Audio574827_PlaylistManager extends IntentService {

    /**
     * These action strings are built from getActionPrefix(), which is static so it can run in
     * static initializers; the extra keys below use their own literal prefix instead.
     */
    static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
    static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";

    static final String EXTRA_FILENAME = "com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Carries the current status as PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    static final String EXTRA_STATUS = "com.soltevo.carole_samaha.PlaylistManager.extra.STATUS";

    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";

    static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

    /**
     * Static, so it outlives each service instance and is shared with callers: a successful load
     * or expand replaces it, ACTION_EXPAND expands it and ACTION_SAVE writes it.
     */
    private static Playlist loadedPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker writes it through setStatus while onDestroy reads it on the main
     * thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader of the current load or save; the main thread marks it cancelled in onStartCommand
     * and onDestroy while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Created for each ACTION_EXPAND and cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set when a cancel intent arrives; the load path checks it after loading and the expand path
     * checks it before expanding.
     */
    private volatile boolean cancelled;

    public Audio574827_PlaylistManager() {

        // The name passed to IntentService names its worker thread.
        super("Audio574827_PlaylistManager");

    }

    /**
     * Creates an intent that starts this service to load the playlist stored in
     * {@code filename}. A maximum age of zero is supplied, so the stored playlist is used
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio574827_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Overrides the one-day default that onHandleIntent uses when this extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the stored playlist only when the load neither failed nor was cancelled and its
     * timestamp is within the maximum age, and then also hands it to
     * AudioService.onPlaylistLoaded. Failure, staleness and a missing file each set their own
     * status before null is returned; a cancelled load returns null with the status left
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        this.playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore == null) {
            return null;
        }
        try {
            // The time is taken before the load, so the time spent reading the file is not counted
            // in the age.
            long now = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (playlistStore.isCancelled() || playlistStore.isFailed()) {
                if (playlistStore.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            // Example: timestamp 1000 ms before now with a maximum age of 86400000 gives 1000,
            // which is fresh. A negative age, meaning a future timestamp, counts as stale unless
            // the maximum age is 0 or less.
            long storeAge = now - playlistStore.timestamp;
            if (maxAgeMillisecs <= 0 || storeAge >= 0 && storeAge <= maxAgeMillisecs) {
                Playlist playlist = playlistStore.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } else {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Public and static because the static action and broadcast constants are built from it during
     * class initialization.
     */
    public static String getActionPrefix() {
        return "com.soltevo.carole_samaha.Audio574827.PlaylistManager.";
    }

    /**
     * Sets the shared playlist that ACTION_SAVE and ACTION_EXPAND then use.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio574827_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    /**
     * Reads the last playlist status stored in the supplied {@code context}'s
     * {@link android.content.SharedPreferences}, or {@link PlaylistStatus#UNKNOWN} if none
     * was stored.
     *
     * @return the stored playlist status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match those that setStatus writes.
        SharedPreferences prefs = context.getSharedPreferences(
            "com.soltevo.carole_samaha.Audio574827.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // A stored string that is not a PlaylistStatus constant name makes valueOf throw
            // IllegalArgumentException.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call even from
     * another component or after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Wraps the playlist in a new loader and writes it to filename. Success sets SAVED and sends
     * BROADCAST_PLAYLIST_SAVED with the filename. Bad input or an IOException sets ERROR_SAVING
     * and sends an error broadcast, which leaves out the filename when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves this loader's state alone, so stopping the
        // service does not mark a save as cancelled.
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that a cancel request also reaches this loader.
        playlistStore = new Playlist.PlaylistLoader(playlist);
        if (playlistStore == null) {
            return;
        }
        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is updated first for onDestroy and broadcastError, then the name is committed
     * synchronously to the same preferences file that getStatus reads. Every caller runs on the
     * worker thread, so the blocking write stays off the main thread.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = this.getSharedPreferences(
            "com.soltevo.carole_samaha.Audio574827.PlaylistManager",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status from the field, so callers must set the status first, as each shown caller
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before any start request is delivered, and every
        // handler sends through it; these broadcasts stay within the app's process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Runs on the main thread when the service stops, including after a cancel's stopSelf(). A
        // pending or running loader is marked cancelled unless the status is SAVING, and a pending
        // or running expander is cancelled.
        if (this.status != PlaylistStatus.SAVING
                && this.playlistStore != null
                && (this.playlistStore.isPending() || this.playlistStore.isRunning())) {
            this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null
                && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called by the service to handle queued intents synchronously on a single background thread
     * (different to the main 'UI' thread).
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Persisted before the filename is validated, so isLoadingOrExpanding reports true
            // from here until a final status is set.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; a value of 0 or less turns off the age
            // check in loadPlaylist.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // Null here means stale, not found, failed or cancelled. The cancel check below runs
            // first, so a cancelled load reports CANCELLED_LOADING instead of sending a not-loaded
            // broadcast.
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // This check also runs after a successful load: a cancel that arrived in the meantime
            // discards the playlist without storing it in loadedPlaylist, and the status moves
            // from FRESH to CANCELLED_LOADING.
            if (this.cancelled
                || (this.playlistStore != null && this.playlistStore.isCancelled())
                || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                // playlist was loaded
                if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before sending, so receivers that call getLoadedPlaylist see the new
                    // playlist.
                    loadedPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                return;
            }
            // unable to load playlist
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, this.status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expands the shared playlist from the last load or expand; if there is none, the
            // final else branch sets ERROR_EXPANDING and broadcasts with neither a filename nor an
            // id.
            Playlist selectedPlaylist = getLoadedPlaylist();
            if (selectedPlaylist != null) {
                String playlistId = selectedPlaylist.id;
                // Each array ID defaults to 0, which is never a valid resource ID, so
                // getStringArray throws Resources.NotFoundException unless the caller supplies all
                // four.
                int playlistFilesArrayId = intent.getIntExtra(
                    EXTRA_FILES_RES_ID, 0);
                int playlistTitlesArrayId = intent.getIntExtra(
                    EXTRA_TITLES_RES_ID, 0);
                int playlistDescriptionsArrayId = intent.getIntExtra(
                    EXTRA_DESCRIPTIONS_RES_ID, 0);
                int playlistTrackTypesArrayId = intent.getIntExtra(
                    EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: a filename of "" gives false whatever the extra says. A missing
                // filename with the extra set to true passes this test and reaches savePlaylist,
                // which rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expanded = null;
                // Checked before any resources are read, so a cancel that has already arrived
                // skips the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, selectedPlaylist.id);
                    return;
                } else if (selectedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        String[] files, titles, descriptions, trackTypes;
                        this.playlistExpander = new Playlist.PlaylistExpander(
                            selectedPlaylist.id,
                            selectedPlaylist.title);
                        if (this.playlistExpander != null) {
                            files = resources
                                .getStringArray(playlistFilesArrayId);
                            titles = resources
                                .getStringArray(playlistTitlesArrayId);
                            descriptions = resources
                                .getStringArray(playlistDescriptionsArrayId);
                            trackTypes = resources
                                .getStringArray(playlistTrackTypesArrayId);
                            this.playlistExpander.folder = selectedPlaylist.folder;
                            this.playlistExpander.subtitle = selectedPlaylist.subtitle;
                            this.playlistExpander.type = selectedPlaylist.type;
                            this.playlistExpander.count = selectedPlaylist.count;
                            // Runs on the worker thread; a cancel from onStartCommand during
                            // expand() is detected afterwards through isCancelled().
                            expanded = this.playlistExpander
                                .expand(files, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // The expander's cancel flag takes priority over a result, so a cancelled
                // expansion reports CANCELLED_EXPANDING even when build() returned a playlist.
                if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The expanded playlist is reported here.
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later ACTION_SAVE or ACTION_EXPAND
                        // works on the expanded version.
                        loadedPlaylist = expanded;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so the status moves on from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // Reached when no playlist was built, for example when getResources() returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // SAVING is set before the filename is read. savePlaylist sets it again once the input
            // passes its checks, and reports ERROR_SAVING if no shared playlist is loaded.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent() handles queued intents one at a time, so a cancel intent would
                // wait behind the one being handled. onStartCommand() runs as soon as the intent
                // arrives, so cancellation is done here: the volatile "cancelled" flag is set and
                // any running loader or expander is cancelled.
                this.cancelled = true;
                if (this.playlistStore != null) {
                    this.playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                // stopSelf() ends the service, so onDestroy runs and cancels any remaining work.
                this.stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on and queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
