/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. It reports each outcome as a local broadcast and records a PlaylistStatus in private
 * shared preferences, which the static getStatus helpers read back. A successful load or expand
 * stores its playlist in a static field, and later expand and save requests work on whatever that
 * field holds. Cancel intents are caught in onStartCommand on the main thread, where volatile
 * flags are set and the current loader or expander is cancelled. onHandleIntent checks those flags
 * after each long step, and saving can follow an expansion when a filename and the save flag are
 * supplied.
 */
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

public class Audio574838_PlaylistManager extends IntentService {

	/**
	 * getStatus opens this same preferences name, so renaming it makes previously stored status
	 * read as UNKNOWN.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.soltevo.carole_samaha.Audio574838.PlaylistManager";

	static final String ACTION_PREFIX = "com.soltevo.carole_samaha.Audio574838.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts
	static final String EXTRA_PREFIX = "com.soltevo.carole_samaha.PlaylistManager";

	static final String ACTION_LOAD_PLAYLIST = Audio574838_PlaylistManager.ACTION_PREFIX + ".action.LOAD";
	static final String ACTION_EXPAND_PLAYLIST = Audio574838_PlaylistManager.ACTION_PREFIX + ".action.EXPAND";
	static final String ACTION_SAVE_PLAYLIST = Audio574838_PlaylistManager.ACTION_PREFIX + ".action.SAVE";
	static final String ACTION_CANCEL = Audio574838_PlaylistManager.ACTION_PREFIX + ".action.CANCEL";

	static final String ACTION_PLAYLIST_LOADED = Audio574838_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	static final String ACTION_PLAYLIST_NOT_LOADED = Audio574838_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_PLAYLIST_EXPANDED = Audio574838_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_PLAYLIST_SAVED = Audio574838_PlaylistManager.ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = Audio574838_PlaylistManager.ACTION_PREFIX + ".broadcast.ERROR";

	static final String EXTRA_MAX_AGE_MILLISECS = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILENAME = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = Audio574838_PlaylistManager.EXTRA_PREFIX + ".extra.STATUS";

	static final String CATEGORY = Intent.CATEGORY_DEFAULT;

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; used as the load max age when the intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long ONE_DAY = 24 * 60 * 60 * 1000;

	static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives any single service instance for as long as the process lives, and
	 * setCurrentPlaylist can replace it from outside the worker thread.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * It is never reset, so any later load or expand handled by the same instance reports
	 * cancellation.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Mirrors the last value passed to setStatus; error and NOT_LOADED broadcasts send its name in
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Replaced on each request and read from the main thread by onStartCommand and onDestroy to
	 * cancel work in progress; savePlaylist also reuses the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Appends a dot, so every action and broadcast name declared above begins with the returned
	 * string.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs max_age > 0, so
	 * the saved playlist is accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(final Context context,final String filename) {
		final Intent intent = new Intent(Audio574838_PlaylistManager.ACTION_LOAD_PLAYLIST,null,context,Audio574838_PlaylistManager.class);
		intent.putExtra(Audio574838_PlaylistManager.EXTRA_FILENAME,filename);
		intent.putExtra(Audio574838_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		return intent;
	}

	// The status is also persisted so that other components can query it
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		final SharedPreferences sharedPreferences = this.getSharedPreferences(Audio574838_PlaylistManager.SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(Audio574838_PlaylistManager.STATUS_KEY,newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Null filename or playlist id are left out rather than sent as extras; the status name lets
	 * receivers tell which failure happened.
	 */
	private void broadcastError(final String filename,final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(Audio574838_PlaylistManager.ACTION_ERROR);
		intent.addCategory(Audio574838_PlaylistManager.CATEGORY);
		intent.putExtra(Audio574838_PlaylistManager.EXTRA_STATUS,this.status.name());
		if (filename != null) {
			intent.putExtra(Audio574838_PlaylistManager.EXTRA_FILENAME,filename);
		}
		if (playlistId != null) {
			intent.putExtra(Audio574838_PlaylistManager.EXTRA_PLAYLIST_ID,playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing was ever stored; a stored string that is not a PlaylistStatus
	 * name would make valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(Audio574838_PlaylistManager.SHARED_PREFERENCES_NAME,Context.MODE_PRIVATE);
		if ((sharedPreferences != null) && (sharedPreferences.contains(Audio574838_PlaylistManager.STATUS_KEY))) {
			result = PlaylistStatus.valueOf(sharedPreferences.getString(Audio574838_PlaylistManager.STATUS_KEY,PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Reads the persisted value, so if the process dies mid-load the stored LOADING still makes
	 * this return true.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio574838_PlaylistManager.getStatus(context);
		return (  (status == PlaylistStatus.LOADING)
				  || (status == PlaylistStatus.EXPANDING)
			   );
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = Audio574838_PlaylistManager.getStatus(context);
		return (  (status == PlaylistStatus.SAVING)
				  || (status == PlaylistStatus.EXPANDING)
			   );
	}

	static boolean isExpanding(final ContextWrapper context) {
		return Audio574838_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Audio574838_PlaylistManager.currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return Audio574838_PlaylistManager.currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// savePlaylist puts its writer in the loader field, so skipping the loader while SAVING
		// keeps a save in progress from being marked cancelled; the expander is cancelled in every
		// case.
		final boolean isSaving = this.status == PlaylistStatus.SAVING;
		if (!isSaving) {
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio574838_PlaylistManager.ACTION_LOAD_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Audio574838_PlaylistManager.EXTRA_FILENAME);
				// A missing extra falls back to ONE_DAY; createLoadIntent passes 0 to skip the age
				// check.
				final long max_age = intent.getLongExtra(Audio574838_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,Audio574838_PlaylistManager.ONE_DAY);
				if ((filename == null) || ("".equals(filename))) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename,null);
				} else {
					final Playlist playlist = this.loadPlaylist(filename,max_age);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even when loadPlaylist returned a playlist. The expander
					// checked here may belong to an earlier expand request.
					if (  (this.cancelled)
						  || ((this.loader != null) && (this.loader.isCancelled()))
						  || ((this.expander != null) && (this.expander.isCancelled()))
					   ) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename,null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio574838_PlaylistManager.ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Audio574838_PlaylistManager.CATEGORY);
							// The playlist is stored before the broadcast is sent, so a receiver
							// calling getCurrentPlaylist gets the new one.
							Audio574838_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Audio574838_PlaylistManager.EXTRA_FILENAME,filename);
							broadcastIntent.putExtra(Audio574838_PlaylistManager.EXTRA_PLAYLIST_ID,playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// EXTRA_STATUS carries whatever loadPlaylist left, for example STALE when
						// the saved copy is too old, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Audio574838_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Audio574838_PlaylistManager.CATEGORY);
						broadcastIntent.putExtra(Audio574838_PlaylistManager.EXTRA_STATUS,this.status.name());
						broadcastIntent.putExtra(Audio574838_PlaylistManager.EXTRA_FILENAME,filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			} else if (Audio574838_PlaylistManager.ACTION_EXPAND_PLAYLIST.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist originalPlaylist = Audio574838_PlaylistManager.currentPlaylist;
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if (originalPlaylist != null) {
					playlistId = originalPlaylist.id;
					// A missing id gives 0, which getStringArray rejects with
					// Resources.NotFoundException; nothing here catches it, so callers must supply
					// all four ids.
					final int files_res_id = intent.getIntExtra(Audio574838_PlaylistManager.EXTRA_FILES_RES_ID,0);
					final int titles_res_id = intent.getIntExtra(Audio574838_PlaylistManager.EXTRA_TITLES_RES_ID,0);
					final int descriptions_res_id = intent.getIntExtra(Audio574838_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,0);
					final int track_types_res_id = intent.getIntExtra(Audio574838_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(Audio574838_PlaylistManager.EXTRA_FILENAME);
					final boolean save_after_expanding;
					// A null filename passes this test too, because !"".equals(null) is true, and
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && (intent.getBooleanExtra(Audio574838_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,false))) {
						save_after_expanding = true;
					} else {
						save_after_expanding = false;
					}
					if (this.cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlistId);
						return;
					} else if (originalPlaylist != null) {
						final Resources resources = this.getResources();
						if (resources != null) {

							this.expander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.title
							);

							if(this.expander != null) {
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(descriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);
								// The existing entries are copied first so expand adds to
								// them rather than replacing them.
								this.expander.files = originalPlaylist.files;
								this.expander.titles = originalPlaylist.titles;
								this.expander.descriptions = originalPlaylist.descriptions;
								this.expander.trackTypes = originalPlaylist.trackTypes;
								expandedPlaylist = this.expander.expand(files,titles,descriptions,track_types).build();
							}
						}
					}
					// Cancellation outranks a built result, so an expansion that finished after a
					// cancel is still reported as CANCELLED_EXPANDING.
					if ((this.expander != null) && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null,playlistId);
					} else if (expandedPlaylist != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told first, then currentPlaylist is replaced and the
						// broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Audio574838_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Audio574838_PlaylistManager.CATEGORY);
							Audio574838_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(Audio574838_PlaylistManager.EXTRA_PLAYLIST_ID,expandedPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving runs after the EXPANDED broadcast, so the stored status moves on
						// to SAVING and then SAVED or ERROR_SAVING; a receiver reading status
						// later may see those values.
						if (save_after_expanding) {
							this.savePlaylist(expandedPlaylist,filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null,playlistId);
					}
				} else {
					// Without a current playlist there is nothing to expand, so no playlist id can
					// be reported.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null,null);
				}
			} else if (Audio574838_PlaylistManager.ACTION_SAVE_PLAYLIST.equals(action)) {
				// Saves whatever the last load or expand stored; savePlaylist checks for a null
				// playlist or filename and reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Audio574838_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(Audio574838_PlaylistManager.EXTRA_FILENAME);
				this.savePlaylist(playlist,filename);
			} else if (Audio574838_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent,int flags,int startId) {
		// This runs on the main thread before the intent is queued, so a cancel takes effect while
		// a request is still running on the worker. Every intent, cancel included, still goes to
		// super and is queued.
		if (intent == null) {}
		else if (Audio574838_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			// stopSelf() asks the system to stop the service, which leads to onDestroy.
			this.stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the copy is fresh
	 * enough, and then sets FRESH. Otherwise it returns null and leaves STALE, NOT_FOUND or
	 * ERROR_LOADING as the status.
	 */
	private Playlist loadPlaylist(final String filename,final long max_age) {
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader == null) {
			return null;
		}
		Playlist playlist = null;
		PlaylistStatus failStatus = null;
		try {
			// The time is taken before loading, so time spent reading the file does not add to the
			// playlist's age.
			final long currentTimeMillisecs = System.currentTimeMillis();
			this.loader.load(this,filename);
			// A cancelled load returns null without changing status so the caller reports the
			// cancellation; a failed load returns null with ERROR_LOADING.
			if(this.loader.isCancelled()) return null;
			if(this.loader.isFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}

			// For example, with max_age 86,400,000 and a timestamp 90,000,000 ms before now, the
			// age exceeds the limit and the result is STALE. A timestamp in the future gives a
			// negative age, which is also STALE.
			final long playlist_age = currentTimeMillisecs - this.loader.timestamp;
			if ((max_age > 0) && ((playlist_age < 0) || (playlist_age > max_age))) {
				this.setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = this.loader.getPlaylist(this);
			this.setStatus(PlaylistStatus.FRESH);
			// AudioService hears of the playlist before the caller stores it in currentPlaylist or
			// broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (final FileNotFoundException e1) {
			failStatus = PlaylistStatus.NOT_FOUND;
		} catch (final IOException e) {
			e.printStackTrace();
			failStatus = PlaylistStatus.ERROR_LOADING;
		}
		if (failStatus != null) {
			this.setStatus(failStatus);
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist,String filename) {
		if ( ((playlist != null) && (filename != null) && !("".equals(filename))) ) {
			this.setStatus(PlaylistStatus.SAVING);
			// A fresh loader wrapping the playlist does the write; it replaces the field that
			// onDestroy avoids cancelling while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this,filename);
				this.setStatus(PlaylistStatus.SAVED);
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Audio574838_PlaylistManager.ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Audio574838_PlaylistManager.CATEGORY);
				broadcastIntent.putExtra(Audio574838_PlaylistManager.EXTRA_FILENAME,filename);
				this.broadcastManager.sendBroadcast(broadcastIntent);
			} catch (final IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename,null);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename,null);
		}
	}

	public Audio574838_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio574838_PlaylistManager");
	}

}
