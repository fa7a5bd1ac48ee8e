/*
 * Runs playlist work off the main thread: each intent whose action is the shared prefix plus a
 * load, expand, save or cancel suffix is handled in turn by a single IntentService worker. A load
 * reads a stored playlist through a PlaylistLoader, checks its age and publishes it in the static
 * currentPlaylist. An expand builds a new playlist from currentPlaylist plus four string-array
 * resources, and a save writes currentPlaylist to a file. Every step records its PlaylistStatus
 * both in a field and under the "STATUS" key of a private preferences file, so the static
 * isLoading, isExpanding and isSaving checks can read it from any component. Results go out as
 * local broadcasts whose actions use the same prefix.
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

/**
 * PlaylistManager loads, saves and expands {@linkplain Playlist playlist}s.
 */
public class Audio574878_PlaylistManager extends IntentService{
    /**
     * Filename of the preference file used by the PlaylistManager. It is opened in private mode.
     */
    private static final String PREFERENCES_FILENAME = "com.soltevo.carole_samaha.Audio574878.PlaylistManager";

    /**
     * Suffixes appended to getActionPrefix() to form broadcast actions, so a receiver must
     * register for the full prefixed string.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Suffixes appended to getActionPrefix(); onHandleIntent and onStartCommand compare the
     * intent's action against prefix plus suffix.
     */
    private static final String ACTION_LOAD_PLAYLIST = "action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "action.SAVE";
    private static final String ACTION_CANCEL_PLAYLIST = "action.CANCEL";

        /*
     * Intent extra IDs
     */

    /** The filename of the {@link Playlist} to load or save. */
    private static final String EXTRA_FILENAME = "com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME";

    /**
     * Resource IDs of string arrays used by an expand. An absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Maximum age of a stored playlist. A value of zero or less turns expiry off, because
     * loadPlaylist only expires when the value is above 0.
     */
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * If the file should be saved after the {@link Playlist} is expanded,
     * to the filename specified in {@link #EXTRA_FILENAME}.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Playlist id carried by the loaded and expanded broadcasts and by some error broadcasts.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID";

    /** The current status of the PlaylistManager. */
    private static final String EXTRA_STATUS = "com.soltevo.carole_samaha.PlaylistManager.extra.STATUS";

    /** The most recently loaded or expanded playlist. */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand, on the main thread, marks it cancelled while the worker
     * thread may be using it. Each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Volatile for the same reason as store. A new instance is created for each expand and
     * cancelled from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set in onCreate; every broadcast sent by this service goes through it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast report its name, and onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a cancel intent in onStartCommand; load and expand check it and report a cancelled
     * status when it is true.
     */
    private volatile boolean cancelled;

    /**
     * Creates the service, named after its class.
     */
    public Audio574878_PlaylistManager(){
        // IntentService uses this name for its worker thread.
        super(Audio574878_PlaylistManager.class.getSimpleName());
    }

    /**
     * Common prefix for every action and broadcast string used by this service.
     */
    public static String getActionPrefix(){
        return "com.soltevo.carole_samaha.Audio574878.PlaylistManager.";
    }

    /**
     * Builds a load intent with a max age of 0L, so loadPlaylist never treats the stored file as
     * expired for this request.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename){
        Intent loadIntent = new Intent(getActionPrefix() + ACTION_LOAD_PLAYLIST, null, context,
                Audio574878_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return loadIntent;
    }


    /**
     * Uses a PlaylistLoader to load and restore the playlist.
     * @param playlistFileName Filename of the playlist. This file can contain expansion
     *                         data from a previous expansion process.
     * @param maxAgeMilliSeconds maximum age, in milliseconds, of the saved file
     * @return non-null if the playlist was successfully loaded
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeMilliSeconds) {
        Playlist playlist = null;
        // Assigned to the field before loading starts so that a cancel arriving in onStartCommand
        // can mark this loader cancelled.
        store = new Playlist.PlaylistLoader();
        if(store != null){
            try {
                // Captured before the load so the age is measured from the start of the request.
                long currentTimeMilliseconds = System.currentTimeMillis();
                store.load(this, playlistFileName);
                if(!store.isCancelled() &&
                        !store.isFailed()) {
                    // Example: now = 10000 and timestamp = 4000 give an age of 6000; with a max
                    // age of 5000 the playlist expires as STALE. A negative age, from a timestamp
                    // later than now, also expires it.
                    long playlistStoredAge = currentTimeMilliseconds - store.timestamp;
                    if(maxAgeMilliSeconds > 0
                            && (playlistStoredAge < 0
                            || playlistStoredAge > maxAgeMilliSeconds)) {
                        //Expire the stored playlist
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        // Status becomes FRESH and AudioService is told before the caller
                        // broadcasts the result.
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if(!store.isCancelled()) {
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
     * EXPANDING counts as loading here, and as saving in isSaving, since an expand may save its
     * result afterwards. Reads the persisted status, not the service field, so it works from any
     * component.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns the current status of the playlist
     * @return the stored status, or {@link PlaylistStatus#UNKNOWN} if none is stored
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper){
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(preferences != null && preferences.contains("STATUS")) {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; setStatus only ever writes constant names.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

        }
        return status;
    }

    /**
     * Returns the current playlist if it is loaded, null otherwise.
     * @return non-null if the playlist is loaded, null otherwise
     */
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Lets other code publish a playlist that a later expand or save intent will use.
     */
    static void setCurrentPlaylist(Playlist playlist){ currentPlaylist = playlist; }

    /**
     * Saves the current playlist using a {@link Playlist.PlaylistLoader PlaylistLoader}.
     * @param playlistFileName Filename that the playlist will be saved to.
     * @param playlist (read-only) the playlist to save; null reports a saving error
     */
    private void savePlaylist(final Playlist playlist, final String playlistFileName) {
        // A null playlist, a null filename or an empty filename skips the save and falls through
        // to ERROR_SAVING and an error broadcast.
        if(playlist != null && playlistFileName != null && !"".equals(playlistFileName)){
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if(store == null) {
                return;
            }
            try {
                store.save(this, playlistFileName);
                // The status is SAVED before the broadcast, so a receiver that calls readStatus
                // sees the final state.
                setStatus(PlaylistStatus.SAVED);

                Intent playlistSavedIntent = new Intent();
                playlistSavedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFileName);

                broadcastManager.sendBroadcast(playlistSavedIntent);
                return;
            } catch (IOException e) {
                // An I/O failure leaves the try block without returning and falls through to the
                // error path below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
    }

    /**
     * Updates the field and persists the name with commit(), which writes synchronously, so a
     * static read right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus){
        status = newStatus;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null){

                editor.putString("STATUS", newStatus.name());

                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name plus whichever of the filename and id are non-null, so
     * receivers can tell which request failed.
     */
    private void broadcastError(final String playlistFileName, final String playlistId) {
        Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFileName != null)
            playlistErrorIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        if(playlistId != null)
            playlistErrorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(playlistErrorIntent);
    }

    @Override
    public void onCreate(){
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // A pending or running load is marked cancelled when the service is destroyed; a loader in
        // use while the status is SAVING is left alone.
        if(status != PlaylistStatus.SAVING && store != null &&
             (store.isPending() ||
              store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load flow: the status is LOADING first, then the file is read, then one of the
            // loaded, not-loaded or error broadcasts is sent.
            if ((getActionPrefix() + ACTION_LOAD_PLAYLIST).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFileName =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long playlistMaxAge =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, DateUtils.DAY_IN_MILLIS);
                if(playlistFileName != null && !"".equals(playlistFileName)) {
                    Playlist loadedPlaylist = loadPlaylist(playlistFileName, playlistMaxAge);
                    // Any of the cancel flag, a cancelled loader or a cancelled expander turns the
                    // result into CANCELLED_LOADING, even if a playlist was read.
                    if(!cancelled &&
                            (store == null || !store.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if(loadedPlaylist != null)
                        {
                            if (loadedPlaylist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Published before the broadcast so receivers calling
                                // getCurrentPlaylist get the new playlist.
                                currentPlaylist = loadedPlaylist;

                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        }
                        else{
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist set (STALE, NOT_FOUND or
                            // ERROR_LOADING), which lets receivers tell why nothing was loaded.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFileName, null);
                    }
                }
                else{
                    // A null or empty filename is reported as a loading error without touching
                    // storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                }
            }
            else if ((getActionPrefix() + ACTION_EXPAND_PLAYLIST).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // An expand works on whatever playlist a previous load or setCurrentPlaylist left
                // in currentPlaylist; with none, it fails with ERROR_EXPANDING.
                Playlist playlistSource = currentPlaylist;
                if (playlistSource != null) {
                    String playlistSourceId = playlistSource.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the save flag set
                    // savePlaylist is still called and reports ERROR_SAVING.
                    boolean doSave =
                            !"".equals(filename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist playlist;
                    // A cancel received before this point stops the expand before any resources
                    // are read.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSource.id);
                        return;
                    }
                    else if (playlistSource != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistSource.id,
                                    playlistSource.title);
                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] types = resources.getStringArray(typesResId);

                                // The expanded playlist keeps the source's config, options, flags
                                // and metadata; only the tracks come from the resource arrays.
                                expander.config = playlistSource.config;
                                expander.options = playlistSource.options;
                                expander.flags = playlistSource.flags;
                                expander.metadata = playlistSource.metadata;

                                // The four arrays are passed in the order files, titles,
                                // descriptions, types.
                                playlist = expander.expand(files, titles, descriptions, types).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }

                    } else {
                        playlist = null;
                    }
                    // Checked before the result, so a cancel during expansion is reported as
                    // cancelled even when a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        // The expansion was cancelled while it was running
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistSourceId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source as currentPlaylist, so a
                            // later save intent writes the expanded version.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the expanded broadcast, moving the status on to
                        // SAVED or ERROR_SAVING and sending its own broadcast.
                        if(doSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistSourceId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ((getActionPrefix() + ACTION_SAVE_PLAYLIST).equals(action)){
                // Set here as well as inside savePlaylist, so a null playlist or filename still
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, playlistFileName);
            }
            else if ((getActionPrefix() + ACTION_CANCEL_PLAYLIST).equals(action)) {
                //Job handled by onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel is handled here on the main thread because onHandleIntent would only reach
            // it after the running job finished. It sets the flags that the worker thread checks.
            if ((getActionPrefix() + ACTION_CANCEL_PLAYLIST).equals(action)) {
                cancelled = true;
                if(store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Still passes the intent to IntentService, which queues it; onHandleIntent then ignores
        // the cancel action.
        return super.onStartCommand(intent, flags, startId);
    }
}
