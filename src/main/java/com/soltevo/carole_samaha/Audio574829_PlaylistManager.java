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
 * An {@link IntentService} subclass for loading, expanding and saving playlists in the background.
 * <p>
 * A single playlist is loaded or saved at a time.
 */
public class Audio574829_PlaylistManager extends IntentService {
	
	/**
	 * Prefix of the Playlist Manager names (actions, broadcasts and shared preferences).
	 */
	private static final String MANAGER_PREFIX = Audio574829_PlaylistManager.class.getPackage().getName()
			+ ".Audio574829.PlaylistManager."; //$NON-NLS-1$
	
	/**
	 * String used as a prefix for Intent {@code action} Strings.
	 */
	private static final String ACTION_PREFIX = MANAGER_PREFIX + "action."; //$NON-NLS-1$
	
	/**
	 * String used as a prefix for broadcast Intent {@code action} Strings.
	 */
	private static final String BROADCAST_PREFIX = MANAGER_PREFIX + "broadcast."; //$NON-NLS-1$
	
	/**
	 * String used as a prefix for Intent extra names.
	 */
	private static final String EXTRA_PREFIX = Audio574829_PlaylistManager.class.getPackage().getName()
			+ ".PlaylistManager.extra."; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} to load a new playlist from a file.
	 */
	public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD"; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} to expand the playlist.
	 */
	public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND"; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} to save the created or loaded playlist to a file.
	 */
	public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE"; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} to cancel loading, expanding, or saving the playlist.
	 */
	public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL"; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} broadcast after the playlist has been loaded successfully.
	 * <p>
	 * The filename and the playlist ID are provided in the extras bundle.
	 */
	public static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} broadcast when the playlist could not be loaded.
	 * <p>
	 * The status and the filename are provided in the extras bundle.
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} broadcast after the playlist has been expanded successfully.
	 * <p>
	 * The playlist ID is provided in the extras bundle.
	 */
	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} broadcast after the playlist has been saved successfully.
	 * <p>
	 * The filename is provided in the extras bundle.
	 */
	public static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED"; //$NON-NLS-1$
	
	/**
	 * Intent {@code action} broadcast when an operation failed or was cancelled.
	 */
	public static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR"; //$NON-NLS-1$
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; //$NON-NLS-1$
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS"; //$NON-NLS-1$
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; //$NON-NLS-1$
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; //$NON-NLS-1$
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	
	/**
	 * Shared preferences key of the saved operation status.
	 */
	private static final String STATUS_KEY = "STATUS"; //$NON-NLS-1$
	
	/**
	 * Default maximum playlist age when loading (one day).
	 */
	private static final long DEFAULT_MAX_PLAYLIST_AGE = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Status of the loaded Playlist or the current playlist load() or save().
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * {@code true} when the loader process is cancelled, {@code false} otherwise.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Current Playlist loader (a new one is created for each load or save operation).
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Current Playlist expander (a new one is created for each expansion).
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Android Local Broadcast Manager.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/**
	 * Loaded playlist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Creates the service.
	 */
	public Audio574829_PlaylistManager() {
		// The name given to the superclass becomes the name of the worker thread that runs
		// onHandleIntent().
		super("Audio574829_PlaylistManager"); //$NON-NLS-1$
	}
	
	/**
	 * @param context Application context.
	 * @param filename Filename of the playlist.
	 * @return Built LOAD intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio574829_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check in loadPlaylist() off, so a load started from this intent never
		// reports STALE. Without this extra, onHandleIntent() falls back to the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads a Playlist from a file.
	 * 
	 * @param filename Playlist filename. 
	 * @param maxAgeMillis Maximum age in milliseconds of the playlist file; 0 or less disables the check.
	 * @return An instance of Playlist, or {@code null} if it was not loaded.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// stop if the loader was cancelled or failed
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					return pl;
				}
				// A negative age means the file's creation time lies after the current clock. It
				// is treated as stale as well, so a file from a clock that was set back is not
				// accepted.
				long age = now - loader.timestamp;
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					// file is too old, so need to refresh it
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// The status becomes FRESH only after getPlaylist() returns. An IOException thrown from
				// getPlaylist() leaves ERROR_LOADING instead.
				pl = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;
	}
	
	/**
	 * Gets the Playlist manager status saved for the specified application context.
	 * 
	 * @param app Application context for getting the saved status.
	 * @return Operation status.
	 */
	static PlaylistStatus getStatus(final ContextWrapper app) {
		PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the prefix without its trailing dot. setStatus()
		// builds the same name, and the two must stay the same or the saved status will not be
		// found.
		SharedPreferences pref = app.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		return pref != null && pref.contains(STATUS_KEY)
				? PlaylistStatus.valueOf(pref.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name())) : defaultStatus;
	}
	
	/**
	 * Gets the name prefix of the Playlist Manager actions, broadcasts and shared preferences.
	 * 
	 * @return The name prefix.
	 */
	public static String getPrefix() {
		return MANAGER_PREFIX;
	}
	
	/**
	 * Gets the loaded playlist.
	 * 
	 * @return The playlist instance.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Set the playlist.
	 * 
	 * @param playlist Playlist instance.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Checks if the Play List Manager is expanding the playlist.
	 * 
	 * @param app Application context to check status from.
	 * @return {@code true} if the Play List Manager is expanding the current playlist.
	 */
	static boolean isExpanding(final ContextWrapper app) {
		return getStatus(app) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Checks if the Play List Manager is loading or expanding the playlist.
	 * 
	 * @param app Application context to check status from.
	 * @return {@code true} if the Play List Manager is loading or expanding the current playlist.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Checks if the Play List Manager is saving or expanding the playlist.
	 * 
	 * @param app Application context to check status from.
	 * @return {@code true} if the Play List Manager is saving or expanding the current playlist.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper app) {
		PlaylistStatus status = getStatus(app);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Saves a playlist to the specified filename.
	 * 
	 * @param playlist Playlist to save.
	 * @param filename Filename of the playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, skips the save and falls through to the
		// ERROR_SAVING broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);	
				setStatus(PlaylistStatus.SAVED);
				// send a broadcast to notify completion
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
		// any errors end up here
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Saves the current operation status value to the shared preferences.
	 * 
	 * @param status Operation status.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit() writes synchronously, so a getStatus() call made right after this one
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an ERROR Intent.
	 * <p>
	 * Any of the parameters can be passed as {@code null}.
	 * 
	 * @param filename Filename of the playlist.
	 * @param playlistId Playlist ID.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// No cancellation happens while the status is SAVING, so destroying the service does not
		// interrupt a save that is under way.
		if (status != PlaylistStatus.SAVING
				&& loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // set the loader to cancelled
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel(); // cancel the expander
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			long maxAgeMillis;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_PLAYLIST_AGE);
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					Playlist pl = loadPlaylist(filename, maxAgeMillis);
					// This check runs after loading, so a cancel that arrives during the read
					// reports CANCELLED_LOADING even when a playlist was returned.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (pl != null) {
						// playlist loaded successfully
						if (pl != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers that call getLoadedPlaylist() get the new one.
							loadedPlaylist = pl;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, pl.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else {
						// playlist could not be loaded for some reason
						final Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is the one loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					// no filename given
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} // end LOAD
			
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist pl = loadedPlaylist;
				String playlistId = null;
				if (pl != null) {
					playlistId = pl.id;
					Playlist plExpanded = null;
					// A missing extra gives 0, which is not a valid resource ID. getStringArray()
					// then throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename disables saving here. A null filename with the flag
					// set still reaches savePlaylist(), which reports ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); //$NON-NLS-1$
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					else if (pl != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies its IDs and attributes from the loaded playlist,
							// so the expanded result keeps the same playlistId.
							expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								// copy items from the original playlist for the expander
								expander.folder = pl.folder;
								expander.name = pl.name;
								expander.ownerId = pl.ownerId;
								expander.type = pl.type;
								plExpanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked before the result, so a cancelled expansion is
					// reported even if build() returned a playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (plExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the expanded playlist.
						AudioService.onPlaylistExpanded(plExpanded);
						// send a broadcast to notify completion
						if (plExpanded != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one before the broadcast,
							// and before any save that follows.
							loadedPlaylist = plExpanded;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, plExpanded.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (save) {
							// notifies result back the calling instance
							savePlaylist(plExpanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// no playlist loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} // end EXPAND
			
			else if(ACTION_SAVE.equals(action)) {
				// savePlaylist() sets SAVING again, but only when the playlist and filename are
				// valid. Otherwise it sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist pl = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
			} // end SAVE
			
			else if(ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand()
			} // end CANCEL
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// onStartCommand() runs on the main thread while the job runs on the worker
				// thread. The volatile flag lets the worker see the change. It is never reset, so
				// it stays set for the life of this service instance.
				cancelled = true;
				if (loader != null) {
					// immediately set the loader to cancelled
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					// cancel the expander
					expander.cancel();
				}
				// Stopping the service ends the IntentService's worker looper, so intents still
				// queued behind the current one are dropped.
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
		
}
