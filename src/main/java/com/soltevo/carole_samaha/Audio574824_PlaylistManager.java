/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread and reports each outcome through local broadcasts. Every step writes its
 * PlaylistStatus both to a volatile field and to private SharedPreferences, so the static status
 * helpers can read the last value from any Context. A loaded or expanded playlist becomes the
 * static currentPlaylist, which later expand and save requests read. CANCEL is handled in
 * onStartCommand on the main thread by flagging the shared loader and expander, so the running
 * request can see the flag and stop.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.PlaylistStatus.*;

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

public class Audio574824_PlaylistManager extends IntentService {

  /**
   * Obtained in onCreate; every broadcast sent below depends on it already being set.
   */
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread; this field and loader are the handles a cancel reaches.
   */
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set to true by a CANCEL intent and never reset here, so it stays set for the rest of this
   * service instance's life.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives any one service instance: a later EXPAND or SAVE request reads whatever
   * the last load or expand stored here.
   */
  private static Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the status last written by setStatus; the broadcasts read it for their
   * STATUS extra.
   */
  private volatile PlaylistStatus status = UNKNOWN;

  public Audio574824_PlaylistManager() {
    super("Audio574824_PlaylistManager");
  }

  /**
   * Builds a LOAD intent with a max age of 0, which loadPlaylist treats as no age limit, so a
   * stored playlist of any age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(
      "com.soltevo.carole_samaha.Audio574824.PlaylistManager.action.LOAD",
      null,
      context,
      Audio574824_PlaylistManager.class
    );
    loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
    loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return loadIntent;
  }

  /**
   * Loads through a new PlaylistLoader, kept in the field so that a cancel can reach it. On
   * success it sets FRESH and passes the playlist to AudioService. A null return comes with
   * ERROR_LOADING, STALE or NOT_FOUND, or with the status unchanged when the loader was cancelled.
   */
  private Playlist loadPlaylist(String filename, long playlistMaxAgeMillis) {
    Playlist resultPlaylist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long started = System.currentTimeMillis();
        loader.load(this, filename);
        // A failed load sets ERROR_LOADING; a cancelled load leaves the status for the caller to set.
        if (loader.isCancelled() || loader.isFailed()) {
          if (loader.isFailed()) {
            setStatus(ERROR_LOADING);
          }
          return resultPlaylist;
        }
        // Age is the time from the loader's timestamp to the start of this load. For example, with
        // a one-day limit of 86400000 ms, a timestamp 90000000 ms old is STALE. A negative age
        // passes only when the limit is 0 or below.
        long age = started - loader.timestamp;
        if (playlistMaxAgeMillis <= 0L || (age >= 0L && age <= playlistMaxAgeMillis)) {
          resultPlaylist = loader.getPlaylist(this);
        } else {
          setStatus(STALE);
          return null;
        }
        setStatus(FRESH);
        AudioService.onPlaylistLoaded(resultPlaylist);
      } catch (FileNotFoundException fileNotFoundException) {
        setStatus(NOT_FOUND);
      } catch (IOException ioException) {
        ioException.printStackTrace();
        setStatus(ERROR_LOADING);
      }
    }
    return resultPlaylist;
  }

  /**
   * Reads the persisted status by name and falls back to UNKNOWN when none is stored; Enum.valueOf
   * throws IllegalArgumentException for a string that is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper ctxt) {
    final PlaylistStatus defaultVal = UNKNOWN;
    SharedPreferences prefs = ctxt.getSharedPreferences("com.soltevo.carole_samaha.Audio574824.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains("STATUS")) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", UNKNOWN.name()));
    }
    return defaultVal;
  }

  /**
   * Common prefix of every action and broadcast name used in this service.
   */
  public static String getActionPrefix() {
    return "com.soltevo.carole_samaha.Audio574824.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio574824_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Writes the playlist and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null
   * or empty filename, or an IOException all end as ERROR_SAVING with an ERROR broadcast, and the
   * return inside try keeps a success from reaching that tail.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) return;
      try {
        loader.save(this, filename);
        setStatus(SAVED);

        // broadcast that we've saved the file
        Intent broadcast = new Intent();
        broadcast.setAction("com.soltevo.carole_samaha.Audio574824.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
        return;
      } catch (IOException ioException) {
        ioException.printStackTrace();
      }
    }
    setStatus(ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Updates the field first, then persists the name with the synchronous commit, so a getStatus
   * call after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("com.soltevo.carole_samaha.Audio574824.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * The ERROR broadcast carries the current status name, and carries filename and playlistId only
   * when they are non-null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcast = new Intent();
    broadcast.setAction("com.soltevo.carole_samaha.Audio574824.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
    if (playlistId != null) broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    broadcastManager.sendBroadcast(broadcast);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * These helpers read the persisted status rather than the field, so they reflect the last
   * setStatus from any instance, even one that has since been destroyed.
   */
  static boolean isExpanding(ContextWrapper ctxt) {
    return getStatus(ctxt) == EXPANDING;
  }

  static boolean isLoading(ContextWrapper ctxt) {
    PlaylistStatus status = getStatus(ctxt);
    return status == LOADING
      || status == EXPANDING;
  }

  static boolean isSaving(ContextWrapper ctxt) {
    PlaylistStatus status = getStatus(ctxt);
    return status == SAVING
      || status == EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // cancel everything if the entire service is destroyed
    if (status != SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * Dispatches on the action string; an intent with any other action is ignored.
   */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }

    final String action = intent.getAction();

    // -- LOAD THE PLAYLIST ----------------------------------------------------

    if ("com.soltevo.carole_samaha.Audio574824.PlaylistManager.action.LOAD".equals(action)) {

      // set state
      setStatus(LOADING);

      // go
      final String filename = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");
      // A missing max-age extra defaults to one day, while createLoadIntent always puts 0, which
      // means no limit.
      final long playlistMaxAgeMillis =
        intent.getLongExtra(
          "com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS",
          DateUtils.DAY_IN_MILLIS
        );
      if (filename == null || "".equals(filename)) {
        setStatus(ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      final Playlist newPlaylist = loadPlaylist(filename, playlistMaxAgeMillis);

      // Cancellation is checked before the null result, so a cancelled load reports
      // CANCELLED_LOADING through ERROR instead of PLAYLIST_NOT_LOADED.
      if (
        cancelled
        || ((loader != null && loader.isCancelled()))
        || ((expander != null && expander.isCancelled()))
      ) {
        setStatus(CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      // At this point status holds the reason set in loadPlaylist, such as STALE or NOT_FOUND, and
      // the broadcast carries it in its STATUS extra.
      if (newPlaylist == null) {
        Intent failedToLoadBroadcast = new Intent();
        failedToLoadBroadcast.setAction(
          "com.soltevo.carole_samaha.Audio574824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
        );
        failedToLoadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        failedToLoadBroadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS", status.name());
        failedToLoadBroadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(failedToLoadBroadcast);
        return;
      }

      if (newPlaylist != null) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.soltevo.carole_samaha.Audio574824.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // save as current playlist
        currentPlaylist = newPlaylist;

        // notify about what just loaded
        broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
        broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
        broadcastManager.sendBroadcast(broadcast);
      }
    }

    // -- EXPAND THE PLAYLIST ----------------------------------------------------

    else if ("com.soltevo.carole_samaha.Audio574824.PlaylistManager.action.EXPAND".equals(action)) {

      // set state
      setStatus(EXPANDING);

      // get the playlist to expand
      Playlist playlistToExpand = currentPlaylist;

      // no playlist to expand?
      if (playlistToExpand == null) {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      String expandingId = playlistToExpand.id;
      boolean saveAfterExpanding = false;
      // Resource ids of four string arrays that are all passed to the expander; each must name a
      // string array resource for getStringArray to resolve it.
      int filesResId = intent.getIntExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String savePlaylistAs = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");
      // The save flag is read only when FILENAME is not empty; a null filename still passes this
      // check, and savePlaylist then reports ERROR_SAVING.
      if (!"".equals(savePlaylistAs)) {
        saveAfterExpanding = intent.getBooleanExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
      }

      // -----------------------------------------------------------------
      // do it
      // -----------------------------------------------------------------

      final Playlist resultingPlaylist;

      // cancelled?
      if (cancelled) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, playlistToExpand.id);
        return;
      }

      // expand
      else {
        // do it
        Resources resources = getResources();
        if (resources == null) {
          resultingPlaylist = null;
        } else {
          // The new expander is stored in the volatile field before any work starts, so a CANCEL
          // that arrives mid-expansion can reach it.
          expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
          if (expander == null) {
            resultingPlaylist = null;
          } else {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            // The expander is built from the id and title only, so artist, description, album and
            // artwork are copied from the source playlist before expanding.
            Playlist.PlaylistExpander expander = this.expander;
            expander.artist = playlistToExpand.artist;
            expander.description = playlistToExpand.description;
            expander.album = playlistToExpand.album;
            expander.artwork = playlistToExpand.artwork;
            // If resources or the expander is null, resultingPlaylist stays null and the request
            // ends as ERROR_EXPANDING below.
            resultingPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // Checked after the work is done, so a cancel during expansion wins over any result it
      // produced.
      if (expander != null && expander.isCancelled()) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, expandingId);
        return;
      }

      if (resultingPlaylist != null) {
        setStatus(EXPANDED);
        // The audio service gets the expanded result.
        AudioService.onPlaylistExpanded(resultingPlaylist);

        if (resultingPlaylist != null) {
          Intent broadcast = new Intent();
          broadcast.setAction("com.soltevo.carole_samaha.Audio574824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);

          // save as current playlist
          currentPlaylist = resultingPlaylist;

          // notify about what just expanded
          broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID", resultingPlaylist.id);
          broadcastManager.sendBroadcast(broadcast);
        }

        // -----------------------------------------------------------------
        // save the playlist?
        // -----------------------------------------------------------------

        if (saveAfterExpanding) {
          savePlaylist(resultingPlaylist, savePlaylistAs);
        }

      } else {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, expandingId);
      }
    }

    // -- SAVE THE PLAYLIST ----------------------------------------------------

    else if ("com.soltevo.carole_samaha.Audio574824.PlaylistManager.action.SAVE".equals(action)) {
      // set state
      setStatus(SAVING);

      // get the playlist and filename
      Playlist playlistToSave = currentPlaylist;
      String saveFilename = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");

      // do it
      savePlaylist(playlistToSave, saveFilename);
    }

    // -----------------------------------------------------------------
    // cancel
    // -----------------------------------------------------------------

    else if ("com.soltevo.carole_samaha.Audio574824.PlaylistManager.action.CANCEL".equals(action)) {
      // cancelling is handled in onStartCommand
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
    // request is still running on the worker thread. stopSelf then asks the service to stop, and
    // the CANCEL intent is still passed to super and queued.
    if (intent != null && "com.soltevo.carole_samaha.Audio574824.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
