package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.soltevo.carole_samaha.Playlist.PlaylistExpander;
import com.soltevo.carole_samaha.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time. It keeps its status in SharedPreferences so that other components can read it, and it
 * reports each outcome through local broadcasts.
 */
public class Audio574832_PlaylistManager extends IntentService {
	
	public static final String ACTION_PREFIX =
			"com.example.carole_samaha.Audio574832.PlaylistManager.";
	
	// Name of the SharedPreferences file that holds the current status
	private static final String PREFS_NAME =
			"com.example.carole_samaha.Audio574832.PlaylistManager";
	
	// Prefix of the extra keys for Intents
	private static final String EXTRA_PREFIX =
			"com.example.carole_samaha.PlaylistManager.";
	
	static final String ACTION_LOAD_PLAYLIST =
			ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST =
			ACTION_PREFIX + "action.EXPAND";
	
	static final String ACTION_SAVE_PLAYLIST =
			ACTION_PREFIX + "action.SAVE";
	
	static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	// Broadcasts:
	static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	/**
	 * This is static, so the playlist outlives a single service instance. It is replaced only
	 * after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * This field mirrors the value persisted by setStatus. onDestroy and broadcastError read it,
	 * and they may run on a different thread from the worker.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	// Set when an ACTION_CANCEL request arrives, so that a running
	// load or expand operation stops.
	private volatile boolean cancelled;
	
	// Key used to access the current status value in SharedPreferences
	static final String STATUS_KEY = "STATUS";
	
	// Extra keys for Intents:
	// Name of the parameter whose value is the name of the playlist file
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	// Name of the parameter whose value is the maximum accepted age, in milliseconds, of the saved playlist
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	// Name of the parameter whose value is the current status of the PlaylistManager
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	// Name of the parameter whose value is the ID of the new playlist
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Name of the parameter whose value is the R.array.* resource of the file
	// paths for the playlist to be expanded
	public static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	// Name of the parameter whose value is the R.array.* resource of the titles
	// for the playlist to be expanded
	public static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	// Name of the parameter whose value is the R.array.* resource of the
	// descriptions for the playlist to be expanded
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	// Name of the parameter whose value is the R.array.* resource of the track
	// types for the playlist to be expanded
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	// Name of the parameter whose value is true if the playlist is to be saved after
	// expanding it.
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms. This is the default only when the intent carries no
	 * max-age extra. Since createLoadIntent always puts 0, intents built there skip the age check.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audio574832_PlaylistManager() {
		super("Audio574832_PlaylistManager");
	}
	
	/**
	 * A max age of 0 disables the staleness check in loadPlaylist, so a saved playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null /* data */, context, Audio574832_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/**
	 * Returns null on every path that does not build a playlist. In those cases the status tells
	 * why: STALE, NOT_FOUND or ERROR_LOADING, and after a cancel it stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new PlaylistLoader();
		loader: if (loader != null) {
			try {
				final long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
					break loader;
				}
				
				// A negative age means the timestamp lies in the future, for example after the
				// clock was changed. That case is treated as stale as well.
				final long age = now - loader.timestamp;
				
				// Only a positive max age enables the check. With max = 86,400,000 and age =
				// 90,000,000, the playlist is STALE.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					break loader;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				// Let the Audio service know that a new/fresh playlist has been loaded:
				AudioService.onPlaylistLoaded(playlist);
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
	 * Falls back to UNKNOWN when no status has been stored yet. A stored string that no longer
	 * matches an enum name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null && sp.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or a missing playlist, is reported as ERROR_SAVING without
		// touching storage.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * commit() writes synchronously, so a status read through getStatus from another component
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status name is always included. The filename and playlist id are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, not the field. They can therefore be called without
	 * a service instance.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish, so a partly written file is not abandoned. Loads and
	 * expansions are cancelled.
	 */
	@Override
	public void onDestroy() {
		// These will force the loader and the expander to "give up", so to speak,
		// so that the service can be stopped ASAP. If we're in the middle
		// of saving the playlist, the loader is not interrupted:
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// Status becomes LOADING before validation, so observers see it even if the
				// request fails immediately.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra falls back to one day. An explicit 0 turns the age check off.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Let's load it:
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Cancelled through ACTION_CANCEL or by the service being stopped:
				if (cancelled
						|| (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())
				) {
					// Any of these conditions overrides a successfully built playlist, so nothing
					// is published or broadcast as loaded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						// Broadcast the fact that a new playlist has been loaded:
						Intent localIntent = new Intent();
						
						localIntent.setAction(ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The static current playlist is set before the broadcast, so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(localIntent);
					}
				} else {
					Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status tells receivers why nothing was loaded, for example STALE or
					// NOT_FOUND.
					localIntent.putExtra(EXTRA_STATUS, status.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs a playlist that is already current, and it fails at once without
				// one.
				Playlist basePlaylist = currentPlaylist;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = basePlaylist.id;
				// These resource ids default to 0 when absent. getStringArray on id 0 throws
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test. In that case savePlaylist later rejects it
				// with ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist playlist = null;
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				} else if (basePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							
							// The expander is seeded with the base playlist's arrays, and expand
							// then adds the resource arrays to them.
							expander.files = basePlaylist.files;
							expander.titles = basePlaylist.titles;
							expander.descriptions = basePlaylist.descriptions;
							expander.trackTypes = basePlaylist.trackTypes;
							
							playlist = expander
									.expand(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				
				// Cancelled through ACTION_CANCEL or by the service being stopped:
				if (expander != null && expander.isCancelled()) {
					// A cancelled expansion takes precedence over any result, so currentPlaylist
					// is left unchanged.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					// Let the Audio service know that the playlist has been expanded:
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null) {
						// Broadcast the fact that a new playlist has been expanded:
						Intent localIntent = new Intent();
						
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						currentPlaylist = playlist;
						
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						broadcastManager.sendBroadcast(localIntent);
					}
					// The save runs only after the EXPANDED broadcast, and it overwrites the
					// status with SAVING, then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Just ignore it
			}
		}

	}

	/**
	 * CANCEL is handled here, on the main thread, rather than being queued. The worker is busy
	 * with the running intent and would only see the cancel after that intent finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if (loader != null) {
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// Stopping the service triggers onDestroy, which also cancels the loader and the
			// expander. The queued CANCEL intent is ignored by onHandleIntent.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
