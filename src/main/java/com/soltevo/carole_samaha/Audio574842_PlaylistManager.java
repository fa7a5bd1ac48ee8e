/*
 * Runs playlist work off the main thread as an IntentService: LOAD reads a saved playlist file and
 * checks its age, EXPAND rebuilds the current playlist from string-array resources named in the
 * intent, SAVE writes the current playlist, and CANCEL stops work in progress. Each step records a
 * PlaylistStatus both in a field and in shared preferences, so the static isLoading, isExpanding
 * and isSaving checks can be answered from any component. Results go out as local broadcasts whose
 * action names start with getActionPrefix(), and the finished playlist is kept in a static field
 * shared by all callers. Cancellation arrives through onStartCommand on the main thread and
 * reaches the worker through the volatile loader, expander and cancelled fields.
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

public class Audio574842_PlaylistManager extends IntentService {
    /**
     * Mirror of the last value written by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only in onStartCommand when a CANCEL intent arrives; nothing in this class resets it, so
     * later LOAD and EXPAND intents handled by the same instance also see it.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives service instances between intents; it is replaced after each
     * successful load or expansion and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    
    public Audio574842_PlaylistManager() {
        super("Audio574842_PlaylistManager");
    }
    
    /**
     * Every action name, broadcast name and the preferences file name are built from this prefix,
     * so changing it changes all three.
     */
    public static String getActionPrefix() {
		return "com.soltevo.carole_samaha.Audio574842.PlaylistManager.";
	}
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so a caller sees both as
     * true during an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.LOADING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return status == PlaylistStatus.SAVING
    		|| status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    
    /**
     * Reads the persisted status rather than the field, so it works without a service instance,
     * and returns UNKNOWN when no status has been stored yet. The file name is the prefix without
     * its trailing dot: lastIndexOf('.') finds the final character, so "...PlaylistManager."
     * becomes "...PlaylistManager".
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = context.getSharedPreferences(getActionPrefix()
    			.substring(0, getActionPrefix().lastIndexOf('.')), 
    			Context.MODE_PRIVATE);
    	if (pref != null && pref.contains("STATUS")) {
    		String statusName = pref.getString("STATUS", 
    				PlaylistStatus.UNKNOWN.name());
    		result = PlaylistStatus.valueOf(statusName);
    	}
		return result;
    }
    
    /**
     * Writes the field and the preference together, using commit() so the value is written before
     * the method returns and a following readStatus from another component sees it.
     */
    private void setStatus(final PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences pref = getSharedPreferences(getActionPrefix()
    			.substring(0, getActionPrefix().lastIndexOf('.')), 
    			Context.MODE_PRIVATE);
    	if (pref != null) {
    		SharedPreferences.Editor editor = pref.edit();
    		if (editor != null) {
    			editor.putString("STATUS", status.name());
    			editor.commit();
    		}
    	}
    }

    /**
     * Sends the error broadcast with the current status name; filename and playlist ID are
     * attached only when non-null, so receivers must treat both extras as optional.
     */
    private void broadcastError(final String filename, 
    		final String playlistID) {
    	Intent broadcast = new Intent();
    	broadcast.setAction(Audio574842_PlaylistManager.getActionPrefix()
    			+ "broadcast.ERROR");
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS", 
    			status.name());
    	if (filename != null) {
    		broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", 
    				filename);
    	}
    	if (playlistID != null) {
    		broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID", 
    				playlistID);
    	}
		broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the playlist only when the loader finishes without cancel or failure and the file
     * age fits maxAgeMilliseconds; otherwise it returns null with STALE, NOT_FOUND or
     * ERROR_LOADING as the status, or with the status unchanged after a cancel.
     */
    private Playlist loadPlaylistFile(final String filename, 
    		final long maxAgeMilliseconds) {
        Playlist result = null;
        
        // Stored in the field before loading so onStartCommand and onDestroy can cancel it while
        // load() runs.
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
        	PlaylistStatus errorStatus;
            try {
            	// Taken before load() so the time spent reading does not count toward the file's
            	// age.
            	long nowTimestamp = System.currentTimeMillis();
            	this.loader.load(this, filename);
            	if (!this.loader.isCancelled() && !this.loader.isFailed()) {
	                long fileAge = nowTimestamp - this.loader.timestamp;
	                // A max age of zero or less accepts any age. Example: with the default of one
	                // day (86,400,000 ms), a timestamp two days old gives fileAge 172,800,000,
	                // which fails the check and yields STALE; a timestamp in the future gives a
	                // negative age and is also STALE.
	                if (maxAgeMilliseconds <= 0 
	                		|| (fileAge >= 0 && fileAge <= maxAgeMilliseconds)) {
	                	result = this.loader.getPlaylist(this);
		                this.setStatus(PlaylistStatus.FRESH);
		                // AudioService hears about the playlist here, before onHandleIntent stores
		                // it and broadcasts PLAYLIST_LOADED.
		                AudioService.onPlaylistLoaded(result);
	                } else {
	                	this.setStatus(PlaylistStatus.STALE);
	                }
            	} else if (!this.loader.isCancelled()) {
            		this.setStatus(PlaylistStatus.ERROR_LOADING);
            	}
            	// Returning inside the try means the setStatus(errorStatus) below runs only after
            	// one of the caught exceptions.
            	return result;
                
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException is caught before IOException because it is a subclass; the
                // reverse order would not compile.
                errorStatus = PlaylistStatus.NOT_FOUND;

            } catch (IOException ioe) {
                ioe.printStackTrace();
                errorStatus = PlaylistStatus.ERROR_LOADING;
            }
            this.setStatus(errorStatus);
        }
        
        return result;
    }
    
    /**
     * A null playlist, a null filename or an empty filename skips the write and falls through to
     * ERROR_SAVING with an error broadcast, as does an IOException from save().
     */
    private void savePlaylistFile(Playlist playlist, 
            final String filename) {
        boolean success = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING set here also keeps onDestroy from cancelling the loader during the write.
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                success = true;
                this.setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(Audio574842_PlaylistManager.getActionPrefix() 
                		+ "broadcast.PLAYLIST_SAVED");
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", 
            			filename);
        		this.broadcastManager.sendBroadcast(broadcast);
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (!success) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
        	this.broadcastError(filename, null);
        }
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent, which runs only
        // after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time, so LOAD, EXPAND and SAVE
     * never overlap; CANCEL is acted on earlier in onStartCommand and does nothing here.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	final String action = intent.getAction();
            if ((Audio574842_PlaylistManager.getActionPrefix() 
            		+ "action.LOAD").equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                		"com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");
                // When the extra is absent the age limit defaults to one day; createLoadIntent
                // always sends 0, which turns the age check off.
                long maxAgeMilliseconds = intent.getLongExtra(
                		"com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                		DateUtils.DAY_IN_MILLIS);
                // A null or empty filename moves the status straight from LOADING to
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = this.loadPlaylistFile(filename, 
                    		maxAgeMilliseconds);

                    // If this task was cancelled then broadcast an error 
                    // and don't do anything more
                    if (this.cancelled 
                    		|| (this.loader != null && this.loader.isCancelled())
                    		|| (this.expander != null && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	this.broadcastError(filename, null);
                    	
                    } else {
                    	// If we were provided a result...
                        if (playlist != null) {
                            if (playlist != null) {
                            	Intent broadcast = new Intent();
                                broadcast.setAction(Audio574842_PlaylistManager
                                		.getActionPrefix() 
                                		+ "broadcast.PLAYLIST_LOADED");
                            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            	// The static playlist is replaced before the broadcast is sent, so
                            	// receivers calling getCurrentPlaylist see the new one.
                            	Audio574842_PlaylistManager.setCurrentPlaylist(
                            			playlist);
                            	broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", 
                            			filename);
                            	broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID",
                            			playlist.id);
                    			this.broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                        	Intent broadcast = new Intent();
                        	broadcast.setAction(Audio574842_PlaylistManager
                        			.getActionPrefix()  
                        			+ "broadcast.PLAYLIST_NOT_LOADED");
                        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	// Carries the status left by loadPlaylistFile, such as STALE,
                        	// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist
                        	// came back.
                        	broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS", 
                        			this.status.name());
            				broadcast.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", 
            						filename);
            				this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                	this.broadcastError(filename, null);
                }

            } else if ((Audio574842_PlaylistManager.getActionPrefix() 
            		+ "action.EXPAND").equals(action)) {
            	this.setStatus(PlaylistStatus.EXPANDING);
            	Playlist currentValue = Audio574842_PlaylistManager
            			.getCurrentPlaylist();
            	Playlist playlist = null;
            	// Expansion works on the current playlist; with none loaded it goes straight to
            	// ERROR_EXPANDING with an error broadcast that has neither filename nor ID.
            	if (currentValue != null) {
                	// Captured before expansion so error broadcasts name the playlist that was
                	// being expanded.
                	String errorPlaylistID = currentValue.id;
                	
                	// Each of the four resource IDs defaults to 0 when its extra is missing.
                	int filenamesResID 
                		= intent.getIntExtra(
                				"com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", 
                				0);
                	int trackTitlesResID 
            			= intent.getIntExtra(
            					"com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", 
            					0);
                	int trackDescriptionsResID 
            			= intent.getIntExtra(
            					"com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
            					0);
                	int trackTypesResID 
        				= intent.getIntExtra(
        						"com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
        						0);

                	String filename = intent.getStringExtra(
                			"com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");
                	// Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                	// other than the empty string.
                	boolean saveAfterExpanding = (!"".equals(filename) 
                			&& intent.getBooleanExtra(
	                	"com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                	
                	// Get the playlist contents
                	if (cancelled) {
                    	// A cancel that arrived before expansion starts returns here without
                    	// building anything.
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, currentValue.id);
                    	return;
                	} else {
                		if (currentValue != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                            	// Stored in the field before expand() so a CANCEL handled in
                            	// onStartCommand can reach it mid-run.
                            	this.expander = new Playlist.PlaylistExpander(
                            			currentValue.id, 
                            			currentValue.title);
                            	if (this.expander != null) {
	                            	final String[] files = res.getStringArray(
	                            			filenamesResID);
	                            	final String[] trackTitles 
	                            		= res.getStringArray(
	                            				trackTitlesResID);
	                            	final String[] trackDescriptions 
	                            		= res.getStringArray(
	                            				trackDescriptionsResID);
	                            	final String[] trackTypes 
	                            		= res.getStringArray(trackTypesResID);
	                            	// Copied from the current playlist so the expanded playlist is
	                            	// built with the same metadata.
	                            	this.expander.description = currentValue.description;
	                            	this.expander.artworkName = currentValue.artworkName;
	                            	this.expander.author = currentValue.author;
	                            	this.expander.copyright = currentValue.copyright;
	                                playlist = this.expander.expand(files, 
	                                			trackTitles, 
	                                			trackDescriptions, 
	                                			trackTypes)
	                                		.build();
                            	}
                            }
                		}
                	}
                    
                    // If this task was cancelled then broadcast an error 
                    // and don't do anything more
                    if (this.expander != null && this.expander.isCancelled()) {
                    	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	this.broadcastError(null, errorPlaylistID);
                    	
                    } else {
                    	// If we were provided a result...
                        if (playlist != null) {
                            // Success notifies AudioService, replaces the current playlist and
                            // broadcasts PLAYLIST_EXPANDED before any save, so when saving is
                            // requested EXPANDED is then overwritten by SAVING and then SAVED or
                            // ERROR_SAVING.
                            this.setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (playlist != null) {
                            	Intent broadcast = new Intent();
                                broadcast.setAction(
                                		Audio574842_PlaylistManager
                                			.getActionPrefix() 
                                		+ "broadcast.PLAYLIST_EXPANDED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                Audio574842_PlaylistManager.setCurrentPlaylist(
                                		playlist);
                            	broadcast.putExtra(
                            			"com.soltevo.carole_samaha.PlaylistManager.extra.PLAYLIST_ID",
                            			playlist.id);
                    			this.broadcastManager.sendBroadcast(broadcast);
                            }
                            
                            if (saveAfterExpanding) {
                            	savePlaylistFile(playlist, filename);
                            }
                        } else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        	this.broadcastError(null, errorPlaylistID);
                        }
                    }
                    
            	} else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                	this.broadcastError(null, null);
            	}
            
            	
            } else if ((Audio574842_PlaylistManager.getActionPrefix() 
            		+ "action.SAVE").equals(action)) {
            	// Saves whatever playlist is current; if none has been loaded, savePlaylistFile
            	// reports ERROR_SAVING.
            	this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(
                		"com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME");
            	savePlaylistFile(
            			Audio574842_PlaylistManager.getCurrentPlaylist(), 
            			filename);
            	
            } else if ((Audio574842_PlaylistManager.getActionPrefix() 
            		+ "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            	
            }
        }
    }

    /**
     * Runs on the main thread when an intent is delivered, before it is queued for the worker, so
     * CANCEL takes effect while an earlier intent is still being handled. The cancel intent is
     * still passed to super and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && (Audio574842_PlaylistManager.getActionPrefix() 
        		+ "action.CANCEL").equals(intent.getAction())) {
        	this.cancelled = true;
        	if (this.loader != null) {
        		// The loader is cancelled by setting its state directly.
        		this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (this.expander != null) {
        		this.expander.cancel();
        	}
            // stopSelf leads to onDestroy, which repeats the cancellation for any loader or
            // expander still pending or running.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy() {
        // During SAVING the loader is left alone; with no loader, or one neither pending nor
        // running, there is nothing to cancel.
        if (this.status == PlaylistStatus.SAVING 
        		|| this.loader == null 
        		|| !(this.loader.isPending() || this.loader.isRunning())) {
        	// Saving is not interruptible
        } else {
        	this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null 
        		&& (this.expander.isPending() || this.expander.isRunning())) {
        	this.expander.cancel();
        }
        super.onDestroy();
    }
    
    /**
     * Builds an explicit LOAD intent for this service with max age 0, so a file that loads without
     * error is accepted however old it is.
     */
    static Intent createLoadIntent(Context context, final String filename) {
    	Intent loadIntent = new Intent(
    			Audio574842_PlaylistManager.getActionPrefix() 
    			+ "action.LOAD", 
    			null, 
    			context, 
    			Audio574842_PlaylistManager.class);
        loadIntent.putExtra(
        		"com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", 
        		filename);
        loadIntent.putExtra(
        		"com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", 
        		0L);        
		return loadIntent;
    }
}
