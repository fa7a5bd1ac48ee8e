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
import com.soltevo.carole_samaha.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 *
 * Manages saving, loading and expanding of the playlist.
 * 
 */
public class Audio574831_PlaylistManager extends IntentService {
	
	/** The status of the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/** The logical local broadcaster, to talk within an app. */
	private LocalBroadcastManager broadcastManager;
	
	/** The loader we use to load playlists. */
	private volatile PlaylistLoader loader;
	
	/** The expander we use to expand playlists. */
	private volatile PlaylistExpander expander;
	
	/** True if a cancel request has been received. */
	private volatile boolean cancelled;
	
	/** The current playlist. */
	private static Playlist currentPlaylist;
	
	/** The constructor. */
	 public Audio574831_PlaylistManager() {
	        super("Audio574831_PlaylistManager");
	 }
	 
	 /**
	  * Creates an Intent for loading a playlist.
	  * 
	  * @param context The caller's context.
	  * @param filename The name of the saved playlist.
	  * @return The Intent to start loading the playlist.
	  */
	 static Intent createLoadIntent(Context context, String filename) {
		 Intent loadIntent = new Intent("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.LOAD", null, context,  Audio574831_PlaylistManager.class);
		 loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
		 // Zero disables the age check in loadPlaylist, so a load started from this intent accepts
		 // a saved playlist of any age; onHandleIntent only falls back to one day when the extra
		 // is absent.
		 loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		 return loadIntent;
	 }
	 
	 /** 
	  * Loads the saved playlist.
	  * 
	  * @param filename The name of the saved playlist.
	  * @param maxAge The maximum age of the saved playlist, in milliseconds.
	  * @return The playlist, or null.
	  */
	 private Playlist loadPlaylist(String filename, long maxAge) {
	        Playlist playlist = null;
	        loader = new PlaylistLoader();
	        if (loader != null) {
		        try {
		            long now = System.currentTimeMillis();
		        	loader.load(this, filename);
		        	
		        	// Cancelled?
		        	if (loader.isCancelled() || loader.isFailed()) {
		        		if (loader.isFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		        		return null;
		        	}
		        	
		        	// Has it expired?
		        	long loaded = loader.timestamp;
	        		long age = now - loaded;
	        		// A negative age means the saved timestamp lies in the future; with maxAge
	        		// above zero that is treated as stale too, so a clock change cannot keep an
	        		// old playlist alive.
	        		if (maxAge > 0 && (age < 0 || age > maxAge)) {
	        			setStatus(PlaylistStatus.STALE);
	        			return null;
	        		}
		        	
		        	playlist = loader.getPlaylist(this);
		        	setStatus(PlaylistStatus.FRESH);
		        	// The audio service is told before currentPlaylist is set and before
		        	// PLAYLIST_LOADED is broadcast, which onHandleIntent does afterwards.
		        	AudioService.onPlaylistLoaded(playlist);
		        	
		        }
		        catch (FileNotFoundException ex) {
		        	// No saved playlist with this name.
		        	setStatus(PlaylistStatus.NOT_FOUND);
		        }
		        catch (IOException ex) {
		        	ex.printStackTrace();
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        }
	        }
	        return playlist;   	
	 }
	 
	/**
	 * Reads the playlist condition from the playlist management service.
	 * 
	 * @param context The caller's context.
	 * @return The playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Status lives in shared preferences so that activities can read it through the static
		// helpers without binding to the service.
		SharedPreferences prefs = context.getSharedPreferences("com.soltevo.carole_samaha.Audio574831.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws if the stored name matches no PlaylistStatus constant, so renaming context
			// constant breaks readers of an older stored value.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", 
				PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Gets the package prefix identifying this package and should
	 * be used as a prefix for action messages.
	 * 
	 * @return The package prefix.
	 */
	public static String getPrefix() {
		return "com.soltevo.carole_samaha.Audio574831.PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist list) {
		currentPlaylist = list;
	}
	
	/**
	 * Saves the playlist.
	 * 
	 * @param current The current playlist.
	 * @param filename The filename of the playlist.
	 */
	private void savePlaylist(Playlist current, String filename) {
		// A null or empty filename or a missing playlist fails at once with ERROR_SAVING and an
		// error broadcast, before the loader is touched.
		if (current == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		loader = new PlaylistLoader(current);
        if (loader == null) {
        	return;
        }
        try {
        	loader.save(this, filename);
        	setStatus(PlaylistStatus.SAVED);

        	// Send a message to broadcast receivers to say that the 
        	// playlist has been saved. Only BroadcastReceivers within the same
    		// application will get this message.
    	    Intent send = new Intent();
    	    send.setAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_SAVED");
    	    send.addCategory(Intent.CATEGORY_DEFAULT);
    	    send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
    	    // The saved notice goes only through the local broadcaster, so it stays inside this
    	    // app.
    	    broadcastManager.sendBroadcast(send);
    	    return;
        }
        catch (IOException ex) {
        	ex.printStackTrace();
        }
   		// Reached only when write threw an IOException; the success path returns before this.
   		setStatus(PlaylistStatus.ERROR_SAVING);
   		broadcastError(filename, null);
	}
	
	/**
	 * Saves the playlist condition in the playlist management service. This is
	 * used by activties that use the service to know what is going on so they
	 * can adjust their displays accordingly.
	 * 
	 * @param status The playlist condition.
	 */
	private void setStatus(PlaylistStatus status) {
		// The volatile field is set first so onDestroy sees the new status even if the preference
		// write is slow.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.soltevo.carole_samaha.Audio574831.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS",   status.name());
				// commit writes synchronously, so a caller of readStatus on another thread sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error to other services or activties within the app.
	 * 
	 * @param filename The filename of the playlist or null.
	 * @param playlistId The playlist ID of the playlist or null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent send = new Intent();
		send.setAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.ERROR");
		send.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is taken from the field, so setStatus must run before each call for
		// receivers to see the matching error.
		send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(send);
	}
	
	/**
	 * Returns the current playlist.
	 * 
	 * @return The current playlist, or null.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the playlist is expanding.
	 * 
	 * @param ctx The caller's context.
	 * @return True if the playlist is expanding.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist is loading or expanding.
	 * 
	 * @param ctx The caller's context.
	 * @return True if the playlist is loading.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// EXPANDING counts as loading as well as busy, so both checks hold while an expansion
		// runs.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist is being saved or expanded.
	 * 
	 * @param ctx The caller's context.
	 * @return True if the playlist is busy.
	 */
	static boolean isBusy(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Called when the manager is being created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when the manager is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// A load or expand in progress is cancelled on destroy, but a save is left to finish so
		// the file is not cut short.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Called when an Intent is received which will start this service if it is
	 * not already running or pass it to this service already running.
	 * 
	 * @param intent The intent passed by the service caller.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
            if ("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.LOAD".equals(action)) {
				// Load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAge = intent.getLongExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", 
		        		DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load the playlist.
				Playlist current = loadPlaylist(filename, maxAge);
				
				// Cancelled?
				if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (current != null) {
					if (current != null) {
						// Send a message to broadcast receivers to say that the 
						// playlist has been loaded. Only BroadcastReceivers within the same
						// application will get this message.
					    Intent send = new Intent();
					    send.setAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    send.addCategory(Intent.CATEGORY_DEFAULT);
					    // currentPlaylist is replaced before the broadcast goes out, so receivers
					    // that call getCurrentPlaylist see the new list.
					    currentPlaylist = current;
					    send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
					    send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID", current.id);
					    broadcastManager.sendBroadcast(send);
					}
					return;
				}
				else {
					// No, playlist did not load.
					Intent send = new Intent();
	    	        send.setAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	        send.addCategory(Intent.CATEGORY_DEFAULT);
	                // The status carried here is whatever loadPlaylist left, such as STALE,
	                // NOT_FOUND or ERROR_LOADING, so receivers can tell why loading failed.
	                send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS", status.name());
	                send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", filename);
	    	        broadcastManager.sendBroadcast(send);
					return;
				}
			}
            else if ("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.EXPAND".equals(action)) {
				// Expand.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist current = currentPlaylist;
				Playlist expanded = null;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = current.id;
				// Each resource id defaults to 0 when absent; getStringArray on id 0 throws
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descrResId = intent.getIntExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");
				boolean save = false;
				// A null filename also passes this test, so save can be requested with no
				// filename; savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					save = intent.getBooleanExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				
				// Cancelled?
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.id);
					return;
				}

				// Use the data within the current playlist to expand it.
				else if (current != null) {
					final Resources res = getResources();
					if (res != null) {		
						// Expand the playlist from the resources file.
						expander = new PlaylistExpander(current.id, 
								current.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descr = res.getStringArray(descrResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.artist = current.artist;
							expander.artUrl = current.artUrl;
							expander.album = current.album;
							expander.genre = current.genre;
							expanded = expander.expand(files, titles, descr, 
									trackTypes).build();
						}
					}
				}
				
				// Cancelled?
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
				else if (expanded != null) {
					// Yes, the playlist was expanded.
					setStatus(PlaylistStatus.EXPANDED);
	        		// The audio service gets the expanded list, and currentPlaylist is
	        		// replaced with the expanded list below.
	        		AudioService.onPlaylistExpanded(expanded);
	        		
	                if (expanded != null) {
	        			// Send a message to broadcast receivers to say that the 
	        			// playlist has been expanded. Only BroadcastReceivers within the same
	        			// application will get this message.
	                	Intent send = new Intent();
	                	send.setAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	                	send.addCategory(Intent.CATEGORY_DEFAULT);
	                	currentPlaylist = expanded;
	                	send.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
	                	broadcastManager.sendBroadcast(send);
			        	
	                }
	                if (save) {
	                	savePlaylist(expanded, filename);
	                }
				}
				else {
					// No, the playlist wasn't expanded.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			}
            else if ("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.SAVE".equals(action)) {
				// Save.
				setStatus(PlaylistStatus.SAVING);
				Playlist current = currentPlaylist;
				String filename = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");
				savePlaylist(current, filename);
				return;
			}
            else if ("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.CANCEL".equals(action)) {
            	// Nothing to do here; the cancel takes effect in onStartCommand().
			}
		}
	}

	/**
	 * Called for each start request; handles cancel requests immediately.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.CANCEL".equals(action)) {
				// Set on the main thread while onHandleIntent may be working on the worker thread;
				// the field is volatile so the worker sees it.
				cancelled = true;
				if (loader != null) {
					loader.state = LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels a running loader or expander.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
