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
 * IntentService runs each queued intent one at a time on a single worker thread; only
 * ACTION_CANCEL is also handled on the main thread in onStartCommand, so it can reach work already
 * in progress.
 */
public class Audio574834_PlaylistManager
extends IntentService {
	//
	// Action prefix that is prepended to Intent actions
	// {@see getActionPrefix()}
	private static final String ACTION_PREFIX =
		"com.soltevo.carole_samaha.Audio574834.PlaylistManager.";
	// Action: Load playlist from internal file
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
	// Action: Expand the current playlist from string array resources
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	// Action: Save the current playlist
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	// Action: Cancel any asynchronous tasks that are still running
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";
	//
	// Extra prefix that is prepended to Intent extras
	private static final String EXTRA_PREFIX =
			"com.soltevo.carole_samaha.PlaylistManager.";
	// Extra: Name of internal file to use when loading or saving Playlist
	static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
	// Extra: The resource id of the string array resource holding file names
	public static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX+"extra.FILES_RES_ID";
	// Extra: The resource id of the string array resource holding file titles
	public static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX+"extra.TITLES_RES_ID";
	// Extra: The resource id of the string array resource holding file descriptions
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
	// Extra: The resource id of the string array resource holding track types
	public static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
	// Extra: Save Playlist after expanding?
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";
	// Extra: Maximum allowable age for a playlist before it should be considered too old to use
	static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
	// Extra: Status code
	public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
	// Extra: Playlist id
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
	//
	// Shared preferences name for storing state
	private static final String PREFS_NAME =
		"com.soltevo.carole_samaha.Audio574834.PlaylistManager";
	// Status key used by shared preferences
	private static final String PREF_STATUS = "STATUS";
	//
	// Broadcast action prefix that is prepended to Intent broadcast actions
	private static final String BROADCAST_ACTION_PREFIX =
		ACTION_PREFIX+"broadcast.";
	// Broadcast loaded playlist
	static final String BROADCAST_PLAYLIST_LOADED =
		BROADCAST_ACTION_PREFIX+"PLAYLIST_LOADED";
	// Broadcast playlist not loaded
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_ACTION_PREFIX+"PLAYLIST_NOT_LOADED";
	// Broadcast expanded playlist
	static final String BROADCAST_PLAYLIST_EXPANDED =
		BROADCAST_ACTION_PREFIX+"PLAYLIST_EXPANDED";
	// Broadcast saved playlist
	static final String BROADCAST_PLAYLIST_SAVED =
		BROADCAST_ACTION_PREFIX+"PLAYLIST_SAVED";
	// Broadcast error
	static final String  BROADCAST_ERROR = BROADCAST_ACTION_PREFIX+"ERROR";
	//
	// The current playlist
	private static Playlist currentPlaylist;
	//
	// A reference to the class responsible for storing/retrieving playlists
	// This is volatile only because of cancellation;
	// otherwise all usage should be in our worker thread
	private volatile Playlist.PlaylistLoader playlistStorage;
	//
	// A reference to the class responsible for expanding playlists
	// This is volatile only because of cancellation;
	// otherwise all usage should be in our worker thread
	private volatile Playlist.PlaylistExpander playlistExpander;
	//
	// How we report results
	private LocalBroadcastManager broadcaster;
	//
	// Playlists may take time to load or expand,
	// so we use a volatile boolean to cancel the operation
	volatile private boolean cancelled;
	//
	// The current status of the service
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//
	// Create the intent to load the playlist
	static Intent createLoadIntent(final Context context,
								   final String filename) {
		// The action, context and class are all set, so the intent is explicit and goes only to
		// this service.
		final Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio574834_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so an intent built here
		// loads a playlist of any age; the one-day default in onHandleIntent applies only when
		// this extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}
	//
	// Load playlist from internal file
	// Returns a new Playlist if load was successful, null otherwise
	// If status is not FRESH then the playlist will be null
	private Playlist loadPlaylist(final String filename,
								  final long maxAge_millisecs) {
		// The loader is stored in the field before loading starts, so a cancel arriving on the
		// main thread can mark it CANCELLED while load() is still running.
		playlistStorage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (playlistStorage != null) {
			long timestamp;
			try {
				final long current_time = System.currentTimeMillis();
				playlistStorage.load(
					this,
					filename);
				// A cancelled load leaves the playlist null and the status at whatever the caller
				// last set, usually LOADING; a failed one sets ERROR_LOADING.
				if (!playlistStorage.isCancelled()
					&& !playlistStorage.isFailed()) {
					timestamp = playlistStorage.timestamp;
					// Calculate age of playlist based on timestamps
					long age_millisecs = current_time - timestamp;
					// A negative age means the saved timestamp is later than now, as after a clock
					// change, so it counts as stale. Example: with maxAge 86400000 and age
					// 90000000 the playlist is STALE and null is returned.
					if ((maxAge_millisecs > 0)
						&& ((age_millisecs < 0)
							|| (age_millisecs > maxAge_millisecs))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStorage.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStorage.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf_ex) {
				// File does not exist, so we cannot load playlist
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	// Retrieve the stored status of the service
	static PlaylistStatus getStoredStatus(final ContextWrapper context)
	{
		// With no stored value, or no preferences, the result is UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Restore preferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if ((settings != null)
				&& settings.contains(PREF_STATUS)) {
			final String status_name = settings.getString(PREF_STATUS,
					PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(status_name);
		}
		return status;
	}
	//
	// Get action prefix
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	//
	// Set current playlist
	static void setCurrentPlaylist(final Playlist new_playlist) {
		currentPlaylist = new_playlist;
	}
	//
	// Save the given playlist to an internal file
	private void savePlaylist(final Playlist playlist,
							  final String filename) {
		// A null playlist or a null or empty filename skips saving and goes straight to
		// ERROR_SAVING and an error broadcast.
		boolean ok = ((playlist != null)
				&& (filename != null) && !"".equals(filename));
		if (ok) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStorage = new Playlist.PlaylistLoader(
					playlist);
			if (this.playlistStorage != null) {
				try {
					this.playlistStorage.save(this,
									 filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					// SAVED is stored before the broadcast, so a receiver that reads the stored
					// status sees the final state.
					broadcaster.sendBroadcast(intent);
				} catch (IOException ex) {
					ex.printStackTrace();
					ok = false;
				}
			}
		}
		if (!ok) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		}
	}
	//
	// Set status of the service
	private void setStatus(final PlaylistStatus new_status) {
		// The status is kept both in memory and in preferences; the static isLoading, isSaving and
		// isExpanding read only the stored copy.
		status = new_status;
		// Store the status in the preferences
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// commit writes synchronously on the calling thread, so the stored status is
				// current before the next step runs.
				editor.putString(PREF_STATUS, new_status.name());
				// Commit the edits!
				editor.commit();
			}
		}
	}
	//
	// Broadcast an error
	private void broadcastError(final String filename,
			final String playlist_id) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The error carries whatever status was set just before this call, so setStatus must come
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(intent);
	}
	//
	// Get the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	//
	// Is the playlist currently expanding?
	static boolean isExpanding(final ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	//
	// Is the playlist currently loading?
	static boolean isLoading(final ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);
		// EXPANDING counts as loading here, and as saving in isSaving, because an expand can
		// finish with a save.
		return (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	//
	// Is the playlist currently saving?
	static boolean isSaving(final ContextWrapper context)
	{
		final PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
	}
	
	public Audio574834_PlaylistManager() {
		super("Audio574834_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so a write already in progress is allowed to
		// finish.
		if (this.status != PlaylistStatus.SAVING) {
			// Interrupt any async tasks that are running
			if ((this.playlistStorage != null)
					&& (this.playlistStorage.isPending()
					|| this.playlistStorage.isRunning())) {
				this.playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((this.playlistExpander != null)
			&& (this.playlistExpander.isPending()
				|| this.playlistExpander.isRunning())) {
			this.playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				final long max_age_millisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							DateUtils.DAY_IN_MILLIS);
				boolean ok = ((filename != null)
					&& !"".equals(filename));
				Playlist playlist = null;
				if (ok) {
					playlist = loadPlaylist(
								filename, max_age_millisecs);
					// This may have been canceled during load
					ok = !cancelled
							&& ((this.playlistStorage == null)
								|| !this.playlistStorage.isCancelled())
							&& ((this.playlistExpander == null)
								|| !this.playlistExpander.isCancelled());
					if (ok) {
						if (playlist != null) {
							// Broadcast the playlist that was loaded
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
						} else {
							// A null playlist with no cancel means STALE, NOT_FOUND or
							// ERROR_LOADING; EXTRA_STATUS tells the receiver which.
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs an earlier load or setCurrentPlaylist; without one the result is
				// ERROR_EXPANDING with no ids.
				final Playlist genericPlaylist = currentPlaylist;
				if (genericPlaylist != null) {
					final String genericPlaylistId = genericPlaylist.id;
					final int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it as
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
										false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								genericPlaylist.id);
						return;
					} else {
						if (genericPlaylist != null) {
							final Resources resources =
									getResources();
							if (resources != null) {
								// The expander is published before tracks are added, so cancel can
								// reach it during expand.
								this.playlistExpander =
									new Playlist.PlaylistExpander(
											genericPlaylist.id,
											genericPlaylist.title);
								if (this.playlistExpander != null) {
									// A missing resource id defaults to 0, and getStringArray
									// throws Resources.NotFoundException for an id that does not
									// exist.
									final String[] files = resources
									.getStringArray(filesResId);
									final String[] titles = resources
									.getStringArray(titlesResId);
									final String[] descriptions = resources
									.getStringArray(descriptionsResId);
									final String[] trackTypes = resources
									.getStringArray(trackTypesResId);
									this.playlistExpander.description =
											genericPlaylist.description;
									this.playlistExpander.imageName =
											genericPlaylist.imageName;
									this.playlistExpander.category =
											genericPlaylist.category;
									this.playlistExpander.tags =
											genericPlaylist.tags;
									playlist =
										this.playlistExpander
											.expand(
												files,
												titles,
												descriptions,
												trackTypes)
											.build();
								}
							}
						}
					}
					// Cancellation is checked again after expanding, because expand may have
					// been cancelled partway through.
					if ((this.playlistExpander != null)
							&& this.playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								genericPlaylistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								final Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the current one, so a later
								// ACTION_SAVE saves the expanded version.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(broadcast);
							}
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null,
										   genericPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,
								   null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename =
					intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel work is done in onStartCommand on the main thread; by the time this
				// queued intent runs, there is nothing left to do.
				;
			}
		}
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// This runs on the main thread before the intent is queued, so it can interrupt a load or
		// expand still running on the worker thread.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// Interrupt any async tasks that are running
			this.cancelled = true;
			if (this.playlistStorage != null) {
				this.playlistStorage.state =
					Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.playlistExpander != null) {
				this.playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still handed to the superclass and queued, where onHandleIntent
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
