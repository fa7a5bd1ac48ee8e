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
 * IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts.
 */
public class Audio574835_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.soltevo.carole_samaha.Audio574835.PlaylistManager.";

	private static final String EXTRA_PREFIX = "com.soltevo.carole_samaha.PlaylistManager.";
	
	public static final class Actions {
		
		public static final String 
		    /** Expands the currently loaded playlist.
		     *  <p/>Params:
		     *  <ul>
		     *  <li>{@link Extras#EXTRA_FILES_RES_ID}</li>
		     *  <li>{@link Extras#EXTRA_TITLES_RES_ID}</li>
		     *  <li>{@link Extras#EXTRA_DESCRIPTIONS_RES_ID}</li>
		     *  <li>{@link Extras#EXTRA_TRACK_TYPES_RES_ID}</li>
		     *  <li>{@link Extras#EXTRA_FILENAME}</li>
		     *  <li>{@link Extras#EXTRA_SAVE_AFTER_EXPANDING}</li>
		     *  </ul>*/
			ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
			         
			/** Loads a playlist with the file name specified in the intent as the {@link Extras#EXTRA_FILENAME} extra. */
			ACTION_LOAD = ACTION_PREFIX + "action.LOAD",					
			
			ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",					
					
			/** Saves the loaded playlist to the file named by the {@link Extras#EXTRA_FILENAME} extra. */
			ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
		
		public static final String
		    /** Broadcasted when playlist is not loaded after an attempted load operation. */
		    BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",

			/** Broadcasted when playlist has been successfully expanded into a new {@link Playlist} instance. */
			BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
			
			BROADCAST_PLAYLIST_LOADED  = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
			
			BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
			
			/** Broadcasted when {@link Audio574835_PlaylistManager} has stopped working because of error. */
			BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
		
	   private Actions() {}
	}

	
	public static final class Extras {
		
		public static final String
		    /** Extra specifying the resource ID of the string array containing the list of files. */		    
		    EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		    
		    /** Extra specifying the resource ID of the string array containing the list of titles. */
			EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
			
	    	/** Extra specifying the resource ID of the string array containing the list of descriptions. */
			EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",

	    	/** Extra specifying the resource ID of the string array containing the list of track types. */
			EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
					    	
			EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING",
			
			EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
			
			EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
						
			EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
			
			EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
		private Extras() {}
	}
	
	static final String PREFS_NAME = "com.soltevo.carole_samaha.Audio574835.PlaylistManager";	
	static final String Pref_STATUS = "STATUS";
	
	/**
	 * Mirrored into shared preferences by setStatus so that activities can read it through
	 * getStatus without binding to the service.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, which is why it is
	 * volatile; it is never reset, so it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;
	
	/** The local broadcast manager. */
	private LocalBroadcastManager broadcastManager;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static so that the playlist outlives this service instance, which stops itself once its
	 * queue is empty.
	 */
	private static Playlist loadedPlaylist;
	
    public Audio574835_PlaylistManager() {
		super(Audio574835_PlaylistManager.class.getSimpleName());
	}

    /** Returns an intent that loads the given playlist file regardless of its age. */
    static Intent newLoadIntent(Context context, String fileName) {
    	Intent intent = new Intent(Actions.ACTION_LOAD, null, context, Audio574835_PlaylistManager.class);
    	intent.putExtra(Extras.EXTRA_FILENAME, fileName);
    	// A maximum age of zero switches off the freshness check in loadPlaylist, so any saved
    	// file is accepted.
    	intent.putExtra(Extras.EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /** Returns the current status of the PlaylistManager object. */
    static PlaylistStatus getStatus(ContextWrapper activity) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = activity.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null && settings.contains(Pref_STATUS))
    		result = PlaylistStatus.valueOf(settings.getString(Pref_STATUS, PlaylistStatus.UNKNOWN.name()));    		
    	return result;
    }

    /** Returns a boolean value indicating whether the Playlist Manager is currently expanding a playlist. */
    static boolean isExpanding(ContextWrapper activity) {
       	return getStatus(activity) == PlaylistStatus.EXPANDING; 
    }
    
    /** Returns a boolean value indicating whether the Playlist Manager is currently loading a playlist file. */
    static boolean isLoading(ContextWrapper activity) {
    	PlaylistStatus status = getStatus(activity);
    	// EXPANDING counts as loading, since an expansion may go on to save its result.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING; 
    }
    
    /** Returns a boolean value indicating whether the Playlist Manager is currently saving a playlist file. */
    static boolean isSaving(ContextWrapper activity) {
    	PlaylistStatus status = getStatus(activity);
    	// EXPANDING also counts as saving, since EXTRA_SAVE_AFTER_EXPANDING can make an expansion
    	// end with a save.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING; 
    }
    
	
    static Playlist getLoadedPlaylist() {
    	return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
    	loadedPlaylist = playlist;
    }
    
    
    /** Returns the namespace to prefix to the name of any Intent action being sent
     *  to a PlaylistManager object.
     */
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the broadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone here, so a destroy during a save does not cancel
		// the write.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loader if it's running
			if (loader != null && (loader.isRunning() || loader.isPending()))
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();		
	}
	
	/** Cancel requests are handled here rather than in the worker queue, so that
	 *  they take effect while a load or an expansion is still running.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if (Actions.ACTION_CANCEL.equals(action)) {
				// Every later request handled by this instance sees this flag and reports itself
				// cancelled.
				cancelled  = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			}
		}
        // The cancel intent is still queued, and onHandleIntent ignores it when it reaches the
        // worker.
        return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {			
			final String action = intent.getAction();
			if (Actions.ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(Extras.EXTRA_FILENAME);
				// Without the extra, a file older than one day (86400000 ms) is treated as stale
				// and not returned.
				long maxAgeMilliSecs = intent.getLongExtra(Extras.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					// A cancellation takes priority over a playlist that did load, so a late
					// result is dropped and reported as an error.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
					else if (playlist != null) {		    
						if (playlist != null) {
			            	Intent broadcast = new Intent();
			            	broadcast.setAction(Actions.BROADCAST_PLAYLIST_LOADED);
			            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);    		
			            	// Update this "local" playlist object to the newly loaded one
			            	loadedPlaylist = playlist;
			            	broadcast.putExtra(Extras.EXTRA_FILENAME, fileName);
			            	broadcast.putExtra(Extras.EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcast);		            		
						}
					} else {
				    	Intent broadcast = new Intent();
				    	broadcast.setAction(Actions.BROADCAST_PLAYLIST_NOT_LOADED);
				    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);    		
				    	// The status tells receivers why nothing was loaded, for example STALE or
				    	// NOT_FOUND.
				    	broadcast.putExtra(Extras.EXTRA_STATUS, status.name());
				    	broadcast.putExtra(Extras.EXTRA_FILENAME, fileName);
	                    broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			}
			else if (Actions.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion uses the most recently loaded playlist as its template; without one,
				// it fails with ERROR_EXPANDING.
				Playlist templatePlaylist = loadedPlaylist;
				if (templatePlaylist != null) {
					String templateId = templatePlaylist.id;
					Playlist playlist = null;
									
					// A resource ID of 0 is not a valid resource, so getStringArray throws for any
					// array extra that is missing.
					int filesResId = intent.getIntExtra(Extras.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Extras.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Extras.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Extras.EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(Extras.EXTRA_FILENAME);
					// A null file name still passes this test; savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean save = !"".equals(fileName)
							                        && intent.getBooleanExtra(Extras.EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templatePlaylist.id);
						return;
					}
					else if (templatePlaylist != null) {
						Resources resources = getResources();		
						if (resources != null) {
		        			expander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
		        			if (expander != null) {
		        				String[] fileNames = resources.getStringArray(filesResId);
		    					String[] titles = resources.getStringArray(titlesResId);
		    					String[] descriptions = resources.getStringArray(descriptionsResId);
		    					String[] trackTypes = resources.getStringArray(trackTypesResId);
		    					
		        		        // The expanded playlist takes its playlist-level fields from the
		        		        // template.
		        		        expander.creator = templatePlaylist.creator;	        				
		        		        expander.info = templatePlaylist.info;
		        		        expander.location = templatePlaylist.location;
		        		        expander.image = templatePlaylist.image;
		    					
		    					playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
		        			}
						}
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, templateId);
					}
					else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// The new expanded playlist is passed here, since loadedPlaylist is
						// replaced only afterwards.
						AudioService.onPlaylistExpanded(playlist);
							
						if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction(Actions.BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // Update the loadedPlaylist object with the new expanded one
	    			    	loadedPlaylist = playlist;
					        broadcast.putExtra(Extras.EXTRA_PLAYLIST_ID, playlist.id);
		                    broadcastManager.sendBroadcast(broadcast);					
						}
							
						if (save)
							savePlaylist(playlist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, templateId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Actions.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(Extras.EXTRA_FILENAME));
			}
			else if (Actions.ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand.
			}
		}
	}
	
	private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// The current time is read before load, so the age is measured from the start
					// of the load. A negative age means the file's timestamp is later than now,
					// and such a file is treated as stale.
					long ageMilliSecs  = now - loader.timestamp;
					// Playlist is younger than the maximum allowed age or we're not considering age
					if (maxAgeMilliSecs <= 0  || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException e) {
	   			setStatus(PlaylistStatus.NOT_FOUND);
	    	}
			catch (IOException e) {
			   // An IOException leaves the status at ERROR_LOADING, and the caller then broadcasts
			   // BROADCAST_PLAYLIST_NOT_LOADED with that status.
			   result = null;
			   e.printStackTrace();
			   setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
    	boolean success = false;
    	if (playlist != null && fileName != null && !"".equals(fileName)) {    	    
    		setStatus(PlaylistStatus.SAVING);
    		// Replaces the field that onDestroy checks, so during a save the running loader is the
    		// saving one.
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
    				loader.save(this, fileName);
    				setStatus(PlaylistStatus.SAVED);
    				success = true;
			    	Intent broadcast = new Intent();
			    	broadcast.setAction(Actions.BROADCAST_PLAYLIST_SAVED);
			    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			    	broadcast.putExtra(Extras.EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcast);
    			} catch (IOException e) {
    				e.printStackTrace();			    				
    			}
    		}    				
    	}
    	// A missing playlist, an empty file name and an IOException all end up here with
    	// ERROR_SAVING.
    	if (!success) {
   	      setStatus(PlaylistStatus.ERROR_SAVING);
   	      broadcastError(fileName, null);
    	}
    }
	
    /** Sets the current status of the PlaylistManager object and stores it in the preferences. */
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (settings != null) {
	        SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(Pref_STATUS, newStatus.name());
	        	// commit writes synchronously, so the stored status is updated before any
	        	// broadcast that follows it.
	        	editor.commit();
	        }
    	}
    }
    
    private void broadcastError(String fileName, String playlistId) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(Actions.BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Receivers read the failure kind from this extra, so setStatus must run before each call.
    	broadcast.putExtra(Extras.EXTRA_STATUS, status.name());
    	if (fileName != null)
    		broadcast.putExtra(Extras.EXTRA_FILENAME, fileName);
    	if (playlistId != null)
    		broadcast.putExtra(Extras.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
    }
}
