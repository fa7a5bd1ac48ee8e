/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each request moves a PlaylistStatus through
 * setStatus, which keeps it in a field and in shared preferences so that the static readStatus,
 * isLoading, isSaving and isExpanding can query it from any context. A successful load or
 * expansion replaces the static currentPlaylist. A later expand uses it as its base, and a later
 * save writes it out. A cancel request is acted on in onStartCommand on the main thread: it flags
 * the instance, cancels any live loader or expander, then stops the service.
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
 * An {@link IntentService} subclass for handling asynchronous playlist
 * loading, expanding and saving requests in a service on a separate handler thread.
 */
public class Audio574841_PlaylistManager extends IntentService {
	/**
	 * Action strings share the prefix returned by getActionPrefix; only the load action is
	 * private, and callers build it through createLoadIntent.
	 */
	private static final String ACTION_LOAD = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.action.LOAD";
	protected static final String ACTION_EXPAND = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.action.EXPAND";
	protected static final String ACTION_SAVE = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.action.SAVE";
	protected static final String ACTION_CANCEL = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys use a shorter prefix than the actions and broadcasts, without the Audio574841
	 * segment.
	 */
	protected static final String EXTRA_FILENAME = "com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME";
	/**
	 * The four resource-id extras name string-array resources read in the expand branch; each
	 * defaults to 0 when absent.
	 */
	protected static final String EXTRA_FILES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Maximum age in milliseconds of a stored playlist; 0 or less turns off the age check.
	 */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this process
	 * see them.
	 */
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.ERROR";

	protected static final String EXTRA_STATUS = "com.soltevo.carole_samaha.PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = "com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Preferences file holding the last status under PREF_STATUS, stored as the enum constant
	 * name.
	 */
	protected static final String PREFS_NAME = "com.soltevo.carole_samaha.Audio574841.PlaylistManager";
	protected static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives each service instance; set after a load or expansion succeeds, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * once set it stays set for this instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Mirrors the value last written to preferences, so broadcastError can attach it without
	 * reading them back.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Audio574841_PlaylistManager() {
		super("Audio574841_PlaylistManager");
	}

	/**
	 * An explicit 0 max age overrides the one-day default in onHandleIntent, so the stored
	 * playlist is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574841_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for a string
	 * that names no constant, which setStatus never stores since it writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREF_STATUS))
				result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, because an expansion can end with a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Matches the start of every ACTION_ and BROADCAST_ constant, but not the EXTRA_ keys.
	 */
	public static String getActionPrefix() {
		return "com.soltevo.carole_samaha.Audio574841.PlaylistManager.";
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and passed the age
	 * check; otherwise null, with the reason left in status. A cancelled load leaves status
	 * unchanged here, and onHandleIntent records the cancellation.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it while it runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long started = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = started - loader.timestamp;
					// Example: maxAge 86,400,000 and a timestamp 90,000,000 ms before start gives
					// age 90,000,000, so STALE and null; a timestamp after the start gives a
					// negative age, which is also stale.
					if (maxAge > 0l && (age < 0l || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist before the loaded broadcast goes out
						// in onHandleIntent.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once, without touching the loader.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// SAVED is committed before the broadcast, so receivers calling readStatus
					// already see it.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				}
				catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is current before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Attaches the status field, so setStatus must run first for the broadcast to carry the
	 * reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every branch of onHandleIntent broadcasts through this; IntentService calls onCreate
		// before delivering any intent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is only marked cancelled when no save is in progress, so a save under way is
		// left to finish; a pending or running expander is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is missing; createLoadIntent always puts 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if (filename != null && !"".equals(filename)) {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checks the flag from onStartCommand, the loader's state and any expander this
				// instance last created; any of them marks the load cancelled even if a playlist
				// was read.
				if (cancelled
						|| (loader != null && loader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else {
					if (playlist != null) {
						if (playlist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before broadcasting, so receivers can call
							// getCurrentPlaylist straight away.
							currentPlaylist = playlist;
							completeIntent.putExtra(EXTRA_FILENAME, filename);
							completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(completeIntent);
						}
					}
					else {
						// Reached when loadPlaylist returned null without cancellation; the status
						// extra carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
						Intent completeIntent = new Intent();
						completeIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						completeIntent.putExtra(EXTRA_STATUS, status.name());
						completeIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(completeIntent);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Read once so the whole expansion works from one base.
			Playlist base = currentPlaylist;
			if (base != null) {
				String baseId = base.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty test, so with the flag set savePlaylist
				// receives null and records ERROR_SAVING.
				boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
					return;
				}
				else if (base != null) {
					Resources resources = getResources();
					if (resources != null) {
						// Create the expander.
						playlistExpander = new Playlist.PlaylistExpander(base.id, base.title);
						if (playlistExpander != null) {
							// Each id must name a string-array resource; getStringArray throws
							// Resources.NotFoundException otherwise, including for the default 0.
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the base playlist's properties.
							playlistExpander.folder = base.folder;
							playlistExpander.title = base.title;
							playlistExpander.description = base.description;
							playlistExpander.trackType = base.trackType;

							expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Tested after expansion because a cancel can arrive while expand runs; it wins
				// even if a playlist was built.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
				}
				else {
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Notified with the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent completeIntent = new Intent();
							completeIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist becomes the base for later expands and what a
							// later SAVE writes.
							currentPlaylist = expandedPlaylist;
							completeIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(completeIntent);
						}

						// Saving moves the status on from EXPANDED to SAVED or ERROR_SAVING and
						// sends its own broadcast.
						if (saveAfterExpansion) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, baseId);
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if there is no playlist or filename.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel reaches a load or expansion
	 * already running on the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
