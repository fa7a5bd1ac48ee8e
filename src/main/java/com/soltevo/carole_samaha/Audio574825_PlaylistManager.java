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

/**
 * Loads, expands, and saves audio playlists off the UI thread.
 */
public class Audio574825_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.soltevo.carole_samaha.Audio574825.PlaylistManager.";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_PREFIX = "com.soltevo.carole_samaha.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	public static final String PREF_STATUS = "STATUS";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Dropping the trailing dot from ACTION_PREFIX gives
	 * "com.soltevo.carole_samaha.Audio574825.PlaylistManager". This is the same name setStatus
	 * writes to, so getStatus reads what setStatus stores.
	 */
	public static final String SHARED_PREF_FILE = ACTION_PREFIX.substring(
			0, ACTION_PREFIX.length() - 1);

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL intent. Once true, it is never reset for the life of this service
	 * instance, so every later LOAD or EXPAND in the same instance reports a cancel.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist outlives any single service instance and can be read by
	 * getCurrentPlaylist and setCurrentPlaylist without a running service.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates the service with a named worker thread.
	 */
	public Audio574825_PlaylistManager() {
		super("Audio574825_PlaylistManager");
	}

	/**
	 * Returns an intent to use to load a playlist.
	 *
	 * @param context the context to build the intent with
	 * @param filename the filename to read
	 * @return an intent whose action is to load the playlist, set up with a set of default extras
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent startIntent = new Intent(ACTION_LOAD, null, context, Audio574825_PlaylistManager.class);
		startIntent.putExtra(EXTRA_FILENAME, filename);
		// Sets the age limit to 0, which means any age. Without this extra, onHandleIntent falls
		// back to a one-day limit.
		startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return startIntent;
	}

	/**
	 * Gets the current persisted status.
	 *
	 * @param wrapper the ContextWrapper to use to retrieve shared preferences
	 * @return the status
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Persisted status
		SharedPreferences prefs =
				wrapper.getSharedPreferences(SHARED_PREF_FILE,
						Context.MODE_PRIVATE);
		// With no stored status, the result stays UNKNOWN. A stored string that is not a
		// PlaylistStatus name makes valueOf throw IllegalArgumentException.
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Gets the action prefix for all actions.
	 *
	 * @return the prefix
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Overrides the remembered playlist.
	 *
	 * @param playlist the playlist to set as current
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Loads a playlist.
	 *
	 * @param filename the filename to read
	 * @param maxAgeMillis how old the file can be; 0 means any age
	 * @return the playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
			return playlist;
		}

		try {
			// The time is taken before reading, so the age reflects when the load started, not how
			// long the read took.
			long createTime = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// A cancelled read returns null without changing status, a failed one with
			// ERROR_LOADING. The caller then decides between the cancel broadcast and the
			// not-loaded broadcast.
			if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
				if (playlistLoader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}

			// For example, if the file timestamp is 1,000 ms after createTime, age is -1,000. With
			// a nonzero limit, a timestamp in the future is treated as stale.
			long age = createTime - playlistLoader.timestamp;

			// If maxAgeMillis is 0 or negative, the age check is skipped and any file is accepted.
			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				// Too old
				setStatus(PlaylistStatus.STALE);
			} else {
				playlist = playlistLoader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the LOADED broadcast goes out.
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException x) {
			// Must come before the IOException catch, because FileNotFoundException is a subclass
			// and would otherwise be reported as ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Gets the currently remembered playlist.
	 *
	 * @return the remembered playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Determines whether a playlist is in the process of expanding.
	 *
	 * @param wrapper the ContextWrapper to use for shared preference access
	 * @return true if a playlist is in the process of expanding
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		/*
		 * A save in progress is not aborted, so the file is not left half
		 * written.
		 */
		if (status != PlaylistStatus.SAVING) {
			// Loading is cancelled only when no save is running, because the same playlistLoader
			// field also holds the writer during a save.
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// Expansion is always cancelled on destroy, whether or not a save is in progress.
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService may hand over a null intent, for example after the process restarts. Such
		// a call does nothing.
		if (intent == null) {
			return;
		}

		String action = intent.getAction();

		/*
		 * BROADCAST">Loads the playlist specified by the file name param.
		 *
		 * PARAM FILENAME">the filename from which to read the playlist
		 * PARAM MAX_AGE_MILLISECS">the maximum age in milliseconds
		 *
		 * BROADCAST PLAYLIST_LOADED">file loaded successfully
		 * BROADCAST PLAYLIST_NOT_LOADED">file was not loaded successfully; the error goes in the STATUS extra
		 * BROADCAST ERROR">the load was cancelled or resulted in another error
		 */
		if (ACTION_LOAD.equals(action)) {
			// LOADING is persisted first, so isLoadingOrExpanding reports true while the read
			// runs.
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms. This value is used only when the intent carries
			// no max-age extra.
			final long MAX_DEFAULT_MILLISECS = 24 * 60 * 60 * 1000; // 1 day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					MAX_DEFAULT_MILLISECS);
			// Read a file
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// This cancel check runs before the null-playlist check, so a cancelled load sends
			// ERROR, not PLAYLIST_NOT_LOADED.
			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
					(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The loaded playlist becomes current only on success. A failed load leaves
					// the previous playlist in place.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is whichever of STALE, NOT_FOUND or ERROR_LOADING loadPlaylist
				// set.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			/*
			 * BROADCAST">Expands the playlist.
			 *
			 * PARAM FILES_RES_ID">the file resource ID
			 * PARAM TITLES_RES_ID">the title resource ID
			 * PARAM DESCRIPTIONS_RES_ID">the description resource ID
			 * PARAM TRACK_TYPES_RES_ID">the track type resource ID
			 * PARAM FILENAME">the filename to save to after the file loads
			 * PARAM SAVE_AFTER_EXPANDING">whether to save the playlist after
			 * expanding
			 *
			 * BROADCAST PLAYLIST_EXPANDED">the playlist has been expanded
			 * BROADCAST ERROR">an error occurred
			 */
			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = null;

			// A local copy of the static field, so a concurrent setCurrentPlaylist cannot swap the
			// playlist during expansion.
			Playlist currentPlaylist = Audio574825_PlaylistManager.currentPlaylist;
			if (currentPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			String playlistId = currentPlaylist.id;
			// The ids default to 0 when missing. getStringArray(0) then throws
			// Resources.NotFoundException, which is not caught here.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent
					.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent
					.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still enables saving here. savePlaylist then rejects it with
			// ERROR_SAVING.
			boolean save = !"".equals(filename)
					&&
					intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, currentPlaylist.id);
				return;
			} else if (currentPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
					playlistExpander =
							new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						playlistExpander.author = currentPlaylist.author;
						playlistExpander.imageUrl = currentPlaylist.imageUrl;
						playlistExpander.description = currentPlaylist.description;
						playlistExpander.copyright = currentPlaylist.copyright;
						playlist =
								playlistExpander.expand(files, titles,
										descriptions, trackTypes).build();
					}
				}
			}

			// This checks playlistExpander, which may still hold the expander from an earlier
			// EXPAND if this one did not create a new one.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the newly built playlist.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers that call getCurrentPlaylist see it.
					Audio574825_PlaylistManager.currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				if (save) {
					// The save runs after the EXPANDED broadcast, so the status moves from
					// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
					savePlaylist(playlist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			/*
			 * BROADCAST">Saves the playlist.
			 *
			 * PARAM FILENAME">the filename to which to save the playlist
			 *
			 * BROADCAST PLAYLIST_SAVED">the playlist was saved to the file name given
			 * BROADCAST ERROR">an error occurred
			 */
			setStatus(PlaylistStatus.SAVING);

			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current at this moment. If none is set, the result is
			// ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Terminate the current operation (handled in onStartCommand)
		}
	}

	/**
	 * Saves a playlist to a file.
	 *
	 * @param playlist the playlist to save
	 * @param filename the filename to write
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		/*
		 * BROADCAST">Saves a playlist to a file.
		 *
		 * BROADCAST PLAYLIST_SAVED">the playlist was saved successfully
		 * BROADCAST ERROR">the playlist could not be saved
		 */

		if (playlist == null || filename == null
				|| "".equals(filename)) {
			// The status is set before broadcasting, because broadcastError puts the current
			// status into the STATUS extra.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader field is reused as the writer. onDestroy relies on the SAVING status to avoid
		// cancelling it mid-write.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
		} catch (IOException x) {
			x.printStackTrace();
			// Error logged above
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Sets the current playlist status.
	 *
	 * @param status the new status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_FILE, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so getStatus called from another thread sees the
				// new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts that an error occurred.
	 * <p>
	 * The current status goes in the STATUS extra.
	 *
	 * @param filename   the filename involved, if any
	 * @param playlistId the ID of the playlist that was being loaded, expanded, or saved
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus first. This extra carries whatever status was last set.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			// Cancel is handled here, on the main thread, because onHandleIntent would only reach
			// the CANCEL intent after the running work had finished.
			cancelled = true;
			/*
			 * We cancel the loading by giving the loader a cue that it's been
			 * cancelled.
			 */
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			/*
			 * We cancel the expander as well.
			 */
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}

			// Stops the service once the queued work finishes. onDestroy then also cancels any
			// loader or expander still active.
			stopSelf();
		}

		// The CANCEL intent is still queued, so onHandleIntent receives it and does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
