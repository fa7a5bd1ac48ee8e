package com.soltevo.carole_samaha;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltevo.carole_samaha.AudioService.PlaybackState;
import com.soltevo.carole_samaha.Playlist.ExpandMode;
import com.soltevo.carole_samaha.Playlist.RepeatMode;
import com.soltevo.carole_samaha.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio574825 extends AndromoActivity implements OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * These request codes also serve as the sound-type ids kept in permissionRequestType;
	 * requestSoundPermission passes that field as the permission request code, so
	 * onRequestPermissionsResult can map each code back to a RingtoneManager type.
	 */
	private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult checks only this code
	 * before carrying on to the storage permission step.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;
	/**
	 * One of the REQUEST_WRITE_STORAGE_* codes while a sound-setting flow is waiting on a
	 * permission answer, or -1 when none is in progress; each cancel, denial or completion puts it
	 * back to -1.
	 */
	private int permissionRequestType = -1;
    /**
     * Playlist index the pending sound-setting flow applies to once permission arrives; -1 when
     * nothing is pending, and kept in step with permissionRequestType.
     */
    private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;

	private Toast toast = null;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_GETTING_INFO shows a
	 * spinner while a fetch runs and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	// Context menu groups.
	private static final int MENU_GROUP_RINGTONE = 1;
	/**
	 * Each entry added by onCreateContextMenu uses one of these as its group id and the playlist
	 * index as its item id, so onContextItemSelected picks the action from the group and the track
	 * from the item id.
	 */
	private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_QUEUE_DOWNLOAD = 12;
	private static final int MENU_GROUP_REMOVE_CACHED_FILE = 13;
	private static final int MENU_GROUP_PLAY = 14;
	private static final int MENU_GROUP_TRACK_TITLE = 15;
	private static final int MENU_GROUP_PAUSE_PLAYBACK = 16;
	private static final int MENU_GROUP_STOP_PLAYBACK = 17;
	private static final int MENU_GROUP_PROGRESS_RESET = 18;
	private static final int MENU_GROUP_REMOVE_DATA_FILE = 19;

	/**
	 * Tints for active and inactive control icons; both start as the same translucent white and
	 * applyTheme replaces them from the toolbar theme or swatch colour.
	 */
	private int activeIconColor = 0xdfffffff;
	private int inactiveIconColor = 0xdfffffff;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();
	private static boolean initialized = true;

	/**
	 * The list this screen shows; it can be replaced by the manager's loaded copy in
	 * PlaylistManagerReceiver or by the service's own object in onServiceConnected, so other code
	 * must re-read this field rather than hold its value.
	 */
	private Playlist playlist;

	private PlaylistLoadTask playlistLoadTask;
	/**
	 * serviceBound is true between onServiceConnected and unbind or disconnect; serviceBindPending
	 * marks a bind already requested, so onStart does not bind twice while a connection is still
	 * on its way.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindPending = false;

	/**
	 * Feature switches that decide which context-menu entries onCreateContextMenu adds and whether
	 * the share action stays in the options menu; all are on here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/** Allows us to talk to the AudioService. */
	private AudioService audioService;

	/** Allows us to talk to the AudioCacheService. */
	private AudioCacheService cacheService;
	/**
	 * Set when AudioCacheService connects and cleared when it disconnects.
	 */
	private boolean cacheBound;

	/** Used for managing cache state. */
	private CacheSyncTask cacheTask;

	/** Blinks current time text view when paused. */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Next visibility the blinker applies; stopBlinking forces the view visible without resetting
	 * this flag.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed, so it posts onto the main thread; showTrackInfo
	 * and the asset-error path use it to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	/**
	 * recyclerView is assumed non-null after onCreate; several methods call getAdapter on it
	 * without a check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/** Displays the seek position of playback and allows user to change it. */
	private SeekBar seekBar;

	/** Displays the current playback time. */
	private TextView currentTimeView;

	/** The total playback time. */
	private TextView totalTimeView;

	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	/** Content view of the track info dialog. */
	private View trackInfoView;

	/*
	 * Track info dialog state. Used to keep information in views
	 * in case of dialog being dismissed and restored by a configuration
	 * change.
	 */
	boolean showingTrackInfo;

	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * pendingItem is the track whose info is being fetched and pendingTask the running fetch; the
	 * progress dialog's cancel listener and onDestroy cancel the task, and showTrackInfo clears
	 * both.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	/** URL of the last item whose track info could not be retrieved. */
	volatile String lastFailedUrl;

	/**
	 * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu starts
	 * the animation once refreshItem is found; it is kept across rotation in the saved state.
	 */
	private boolean refreshAnimationPending;
	/**
	 * Whether the options menu keeps its refresh entry; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	/**
	 * True when the resource track list can be expanded through the playlist manager; it decides
	 * between loading through the manager and building the list directly, and whether onStop and
	 * onRestart save or reload.
	 */
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * autoPlayPending asks for track 0 and autoPlayTrackIndex for a given track once both playlist
	 * and service are ready; whichever of onServiceConnected and refreshPlaylistAdapter runs with
	 * both present consumes them.
	 */
	private boolean autoPlayPending;
	private int autoPlayTrackIndex = -1;
	/**
	 * Display rotation captured in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	private int toolbarColor;

	/** Text last shown in the track title view. */
	private String statusText;

	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Named preferences file holding the shuffle and repeat modes; list position, player state and
	 * current index use the activity's own getPreferences file.
	 */
	private static final String AUDIO_ACTIVITY_PREFS = "com.soltevo.carole_samaha.AudioActivity";
	private static final String PREF_PLAYLIST_CURRENT_ITEM = "currentTrack";
	private static final String PREF_LIST_POSITION_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
	private static final String PREF_PLAYLIST_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * -1 until onCreate resolves the default theme colour, which the share text uses to look up
	 * the app name.
	 */
	int themeColor = -1;

	// -------------------------------------------------------------------------
	// Start nested class AudioCacheServiceReceiver
	// -------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	// -------------------------------------------------------------------------
	// End nested class AudioCacheServiceReceiver
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Start nested class AudioServiceReceiver
	// -------------------------------------------------------------------------
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Every broadcast is dropped unless the service currently holds a playlist matching this
		 * one, so playback of another list leaves this screen's controls alone.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore the broadcast if this is for a different playlist.
			if (!isPlayingThisPlaylist()) {
				return;
			}

			// PlaybackState.valueOf throws IllegalArgumentException for an unknown name and
			// NullPointerException when the state extra is missing.
			if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {
				String state;

				state = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
				intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

				switch (PlaybackState.valueOf(state)) {
					// A new track starts from zero: title from the service, pause button shown,
					// blinking stopped, seek bar and current time reset.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getCurrentTitle());
						}

						updatePlayPauseButtons(true);
						stopBlinking();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");
						break;

					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// The blinker begins toggling the current-time text; the Preparing, Playing
					// and Stopped branches end it with stopBlinking.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						// onStop nulls seekBar, so it is looked up again before being reset.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}

						setCurrentTime("0:00");

						// Make sure buttons and animation are updated correctly.
						updatePlayPauseButtons(false);
						stopBlinking();

						// The title is blanked only when it is not already the no-track
						// placeholder, so that placeholder stays visible after a stop.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
				}

				// Every state change refreshes all rows so per-track playback markers follow the
				// new state.
				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {
				// The broadcast position drives both the seek bar and the current-time label,
				// independent of the 1-second progressUpdater loop.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track placeholder; a non-empty one is blanked when
				// the service is stopped and a real title is showing, which keeps the title in
				// step with the Stopped branch above.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					if (audioService != null &&
							audioService.getState() == PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)) {
				// Ignored.
			} else if ("com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {
				// Errors reuse the title line; a broadcast without a message leaves the title as
				// it was.
				String errorMessage = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	// -------------------------------------------------------------------------
	// End nested class AudioServiceReceiver
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Start nested class PlaylistManagerReceiver
	// -------------------------------------------------------------------------
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                RepeatMode repeatMode;
                ShuffleMode shuffleMode;
                Playlist dataPlaylist;
                boolean autoUpdateService;

                // Stored modes overwrite whatever the loaded list carried, so the preferences file
                // stays the one source of shuffle and repeat state.
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();

                // Computed before playlist is replaced, so matches compares the service's list
                // with the list this screen showed before the load; it is true when the service
                // has no list or already plays this one.
                autoUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // The manager's loaded list comes through this static slot rather than the intent;
                // a null slot leaves the screen unchanged.
                dataPlaylist = Audio574825_PlaylistManager.getCurrentPlaylist();

                if (dataPlaylist != null) {
                    playlist = dataPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Writes the list back with the stored modes applied.
                    savePlaylist();

                    if (autoUpdateService) {
						// This runs after syncServicePlaylist, which may already have handed the
						// playlist over. Resetting startIndex to 0 means the service does not
						// resume at an offset saved for the old list.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

                    refreshPlaybackUi();

					// A paused service left from before the load restarts the blinking so the
					// paused look matches the Paused broadcast.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
                }
			} else if ("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing usable was stored, so the list is rebuilt from the resource arrays; the
				// answer comes back as PLAYLIST_EXPANDED or an expanding ERROR.
				expandPlaylist();
			} else if ("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as PLAYLIST_LOADED, but without a save here because expandPlaylist
				// already asks the manager to save after expanding.
				boolean autoUpdateService;
				autoUpdateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
				RepeatMode repeatMode;
				ShuffleMode shuffleMode;
				repeatMode = loadRepeatMode();
				shuffleMode = loadShuffleMode();
				Playlist dataPlaylist = Audio574825_PlaylistManager.getCurrentPlaylist();
				if (dataPlaylist != null) {
					playlist = dataPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistAdapter();
					updateShuffleIcon(loadShuffleMode());
					updateRepeatIcon(loadRepeatMode());

					// Only update service loaded playlist if it was already loaded
					// with this playlist.
					if (autoUpdateService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// Runs whether or not a list came back, so the animation ends even when the slot
				// is empty.
				stopRefreshAnimation();
			} else if ("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.ERROR".equals(action)) {
				PlaylistStatus status;
				String s;

				// PlaylistStatus.valueOf throws for an unknown name; only an expanding failure has
				// a visible effect here, ending the refresh animation.
				s = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
				if (s != null) {
					status = PlaylistStatus.valueOf(s);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
					}
				}
			}
		}
	}
	// -------------------------------------------------------------------------
	// End nested class PlaylistManagerReceiver
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Start nested class SetRingtoneReceiver
	// -------------------------------------------------------------------------
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	// -------------------------------------------------------------------------
	// End nested class SetRingtoneReceiver
	// -------------------------------------------------------------------------

	// -------------------------------------------------------------------------
	// Start nested class CacheSyncTask
	// -------------------------------------------------------------------------
	/**
	 * Synchronizes the list item caching display state with the actual cache.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Must be set before execute; the task reads owner's playlist and both services directly
		 * from its background thread.
		 */
		Audio574825 owner;

		@Override
		protected final Boolean doInBackground(Void... params) {
			boolean changedState = false;
			if (owner.playlist != null && owner.cacheService != null) {
				boolean isCellular, isWifi;
				// Network state is sampled once per run, so every item in a pass is judged against
				// the same values.
				isCellular = NetworkState.isCellular();
				isWifi = NetworkState.isWifi();
				if (owner.audioService != null) {
					Playlist servicePlaylist = owner.audioService.getPlaylist();
					// Only when the service plays this list is its current item used; otherwise
					// the comparison is made against AudioItem.empty().
					boolean autoUpdateCache = owner.playlist.matches(servicePlaylist);
					AudioItem currentItem = autoUpdateCache ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						// Checked per item so cancel(true) from onStop ends the walk early.
						if (isCancelled()) {
							break;
						}

						AudioItem item;
						item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							CacheItem cacheItem;
							boolean isCurrentItem = item.isSame(currentItem);
							if (owner.cacheService.isTracked(uri)) {
								cacheItem = owner.cacheService.getCacheItem(uri);
								boolean reset = false;
								// A downloaded entry is reset unless isCellular is true, a file
								// name is set and the cached file exists; for example, with
								// isCellular false every downloaded entry is reset and the run
								// reports a change.
								if (cacheItem.downloaded) {
									if (!isCellular || owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
										reset = true;
									}

									if (reset) {
										owner.cacheService.setDownloaded(uri, false);
										changedState = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCellular && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changedState = true;
								}
								// Read from the cacheItem fetched above, so the queued and playing
								// checks use the entry as it was when the item was visited.
								CacheItem.CacheState cacheState = cacheItem.state;

								// Queued entries start downloading only on Wi-Fi, and only for
								// cacheable items that are not streams.
								if (isWifi && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										owner.cacheService.download(item.url);
									}
								} else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
									if (!autoUpdateCache || !isCurrentItem) {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changedState = true;
									}
								}
							}

							// The current item takes STREAMING or PLAYING from the service, or
							// PAUSED when paused; a stopped service leaves its status as it was.
							if (autoUpdateCache && isCurrentItem) {
								if (owner.audioService.isPlaying() == true) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changedState = true;
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changedState = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the downloaded flags are reconciled;
					// playback statuses are left alone.
					int itemCount = owner.playlist.size();
					for (int i = 0; i < itemCount; ++i) {
						if (isCancelled()) {
							break;
						}

						AudioItem item;
						item = owner.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							CacheItem cacheItem;
							if (owner.cacheService.isTracked(uri)) {
								cacheItem = owner.cacheService.getCacheItem(uri);
								boolean reset = false;
								if (cacheItem.downloaded) {
									if (!isCellular || owner.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() == 0 || !new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
										reset = true;
									}

									if (reset) {
										owner.cacheService.setDownloaded(uri, false);
										changedState = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isCellular && owner.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(owner.cacheService.getCachePath(cacheItem.fileName)).exists()) {
										owner.cacheService.setDownloaded(uri, true);
									} else {
										owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changedState = true;
								}
							}
						}
					}
				}
			}
			return new Boolean(changedState);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean changedState) {
			if (!isCancelled()) {
				if (changedState && owner.recyclerView != null) {
					RecyclerView.Adapter<?> adapter;
					adapter = owner.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
	// -------------------------------------------------------------------------
	// End nested class CacheSyncTask
	// -------------------------------------------------------------------------

	private ServiceConnection playbackConnection = new ServiceConnection() {
		// Picks up the bound service, brings the controls in step with it, then decides which
		// playlist object both sides use and performs any pending auto-play.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the AudioService, cast the IBinder and get
			// AudioService instance
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			// Runs before the playlist handover, so the controls reflect the service's state as it
			// was when binding finished.
			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no list or an empty one takes this screen's list, starting at
				// index 0 without auto-start.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Always tell service to update playlist if it hasn't been set.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// When the service already plays an equal list, this screen adopts the
					// service's object so current index and playback state are shared instead of
					// copied.
					if (playlist.matches(servicePlaylist)) {
						// Same playlist as the service's, take over the service's copy.
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter;
						adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}

				// An explicit track from the launch intent wins; otherwise track 0 plays only when
				// the service is stopped or paused on another list, so running playback of this
				// list is not restarted.
				if (autoPlayTrackIndex >= 0) {
					playTrack(autoPlayTrackIndex);
					autoPlayTrackIndex = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			// Icons are redrawn from the preferences file, not from either playlist object.
			updateShuffleIcon(loadShuffleMode());
			updateRepeatIcon(loadRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to the AudioCacheService, cast the IBinder and get
			// AudioCacheService instance
			ServiceBinder binder = (ServiceBinder) service;
			// setCurrentFile and loadIfNeeded are handed different file names; the second includes
			// this screen's name.
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfNeeded("Audio574825" + "_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache service disconnecting also drops playlistLoadTask.
			playlistLoadTask = null;
		}
	};

	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Refresh playback UI controls based on whether or not we're playing this
	 * playlist. If audio service isn't playing moves SeekBar to 0, sets status
	 * text, updates time per song, etc.
	 */
	private void refreshPlaybackUi() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			// Seeking is enabled only while the service holds this list; any other case resets all
			// controls to the idle look below.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack() == true) {
					int position = 0;
					seekBar.setMax(audioService.getDuration());
					// The service title replaces the shown one only when nothing or the
					// placeholder is showing, so an error message or streamed now-playing text is
					// kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}

					position = audioService.getPosition();
					// -1 from the service means no position yet, shown as 0:00; the same rule
					// applies to the duration below.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the 1-second progress loop; progressUpdater keeps re-posting itself
					// while the service plays.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Installed on every refresh; only drags by the user reach the service, and only
				// when this list is the one being played.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								// Seek to the desired position
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying() ? true : false);
			} else {
				// Not service playlist.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);

				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is stored even when the view cannot be found, so saved state and the receivers'
	 * placeholder checks still see the latest text.
	 */
	private void setTrackTitle(String text) {
		statusText = text;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The view is looked up lazily and cached; a layout without it makes this a no-op.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The flag is combined with isPlayingThisPlaylist, so the pause button shows only when the
	 * service plays this list; for example, a service playing another list passes true here but
	 * still leaves play visible and pause hidden.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean isPlayingThisPlaylist;
		isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlayingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlayingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Needs a bound service and a local list; Playlist.matches decides whether the service's list
	 * is this screen's, and a service with no list gives false only if matches rejects null.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Posted on the seek bar once per second while the service plays; each run refreshes the seek
	 * position and current-time label.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;

				if (seekBar != null) {
					// Track position has changed, update seekbar
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					// Only continue if music is still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Needs currentTimeView; before that view is found the blinker is left running, and once it
	 * stops the text is forced visible so it is not stuck hidden.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	// /////////////////////////////////////////////////////////////////////////

	private void savePlaylist() {
		Intent intent;
		intent = new Intent("com.soltevo.carole_samaha.Audio574825.PlaylistManager.action.SAVE", null, this, Audio574825_PlaylistManager.class);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574825" + "_playlist.json");
		Audio574825_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	// /////////////////////////////////////////////////////////////////////////

	private void expandPlaylist() {
		Intent intent;
		intent = new Intent("com.soltevo.carole_samaha.Audio574825.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574825_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio574825/playlist_1014848_865048_574825";
		expander.expandMode = ExpandMode.AUTOMATIC;
		expander.shuffleMode = loadShuffleMode();
		expander.repeatMode = loadRepeatMode();
		expander.ownerClass = getClass().getName();
		Playlist p = expander.build();
		Audio574825_PlaylistManager.setCurrentPlaylist(p);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574825_track_files);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574825_track_titles);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574825_track_descriptions);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574825_track_types);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574825" + "_playlist.json");
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * maxAge is in milliseconds; callers pass 0 when a track info dialog was open and 86400000 (24
	 * hours) otherwise, and the manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent;
		intent = new Intent("com.soltevo.carole_samaha.Audio574825.PlaylistManager.action.LOAD", null, this, Audio574825_PlaylistManager.class);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574825" + "_playlist.json");
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Hands a newly loaded playlist to the audio service, moving it to the
	 * track the service is currently on.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service or a new list; a service with no list simply
		// takes the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkState();
				// When the service's list differs from the one this screen showed but matches the
				// new one, the service's position carries over; a non-matching service list
				// returns here and keeps its own list.
				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.matches(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// If the service list's current slot does not hold the service's current item,
					// that item is looked up in the new list first by identity and then by URL; a
					// missing item gives -1.
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// Only a valid index is applied; for -1 the new list keeps its own current
					// index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copies the service's state so rows of the new list show whether it is playing,
				// paused or stopped.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter on first use or hands it the new list, restores the saved scroll
	 * position, then performs any pending auto-play once both list and service are present.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574825));
		} else {
			PlaylistAdapter adapter;
			adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs;
		prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listPosition;
			// Reads the position stored by savePlaybackPosition; 0 when none was saved.
			listPosition = prefs.getInt(PREF_LIST_POSITION_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listPosition);
			}
		}

		// Returning here leaves the auto-play request pending so onServiceConnected can perform it
		// once the service binds.
		if (playlist == null || audioService == null) {
			return;
		}

		// The requested index is consumed whether or not it played; it plays only when the service
		// is stopped or paused on another list.
		if (autoPlayTrackIndex >= 0) {
			boolean isSamePlaylist;
			isSamePlaylist = playlist.matches(audioService.getPlaylist());

			if ((audioService.isStopped()) ||
				(audioService.isPaused() && !isSamePlaylist)) {
				playTrack(autoPlayTrackIndex);
			}
			autoPlayTrackIndex = -1;
		} else if (autoPlayPending) {
			boolean isSamePlaylist;
			isSamePlaylist = playlist.matches(audioService.getPlaylist());

			if ((audioService.isStopped()) ||
				(audioService.isPaused() && !isSamePlaylist)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	// /////////////////////////////////////////////////////////////////////////

	// Called when a track in the list is selected.
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Returns "audio_event".
	 */
	private static String analyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Named file, so the shuffle and repeat modes are shared by every instance of this screen.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(AUDIO_ACTIVITY_PREFS, MODE_PRIVATE);
	}

	/**
	 * The stored name defaults to OFF and valueOf throws for an unknown stored name; the fallbacks
	 * below apply only when no preferences object comes back.
	 */
	private RepeatMode loadRepeatMode() {
		SharedPreferences prefs;
		RepeatMode repeatMode = null;
		prefs = getPrefs();
		if (prefs != null) {
			repeatMode = RepeatMode.valueOf(prefs.getString(PREF_PLAYLIST_REPEAT_MODE, RepeatMode.OFF.name()));
		}

		if (repeatMode == null) {
			if (playlist != null) {
				return playlist.repeatMode;
			} else if (audioService != null) {
				return audioService.getRepeatMode();
			} else {
				return RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Mirrors loadRepeatMode with SEQUENTIAL as the default stored name.
	 */
	private ShuffleMode loadShuffleMode() {
		SharedPreferences prefs;
		ShuffleMode shuffleMode = null;
		prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_SHUFFLE_MODE, ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			} else if (audioService != null) {
				return audioService.getShuffleMode();
			} else {
				return ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/** Stores the current playback state to allow session restore. */
	private void savePlaybackPosition() {
		SharedPreferences prefs;
		if (layoutManager != null) {
			int listPosition;
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully visible, for
			// example with an empty list. The saved position then becomes 0.
			listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listPosition == RecyclerView.NO_POSITION) {
				listPosition = 0;
			}

			// Saved to the activity's own preferences, where refreshPlaylistAdapter reads the list
			// position; nothing is saved before layoutManager exists.
			prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				Editor editor;
				editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_LIST_POSITION_INDEX, listPosition);
					if (playlist != null) {
						// State and current index are written only when a list is present.
						editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(PREF_PLAYLIST_CURRENT_ITEM, playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are on disk before onPause
					// returns.
					editor.commit();
				}
			}
		}
	}

	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton button;
		button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null) {
			// SHUFFLE only changes the tint and keeps whatever drawable the button already has.
			switch (shuffleMode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					button.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the local list and the service's list, shuffling each when turned
	 * on, then updates the icon, stores the mode and shows statusText if non-empty.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String statusText) {
		Playlist servicePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				boolean shuffleServicePlaylist;
				// The service list is shuffled only when it is not the same list as the local one,
				// so a shared list is not shuffled a second time.
				shuffleServicePlaylist = playlist != null ? !servicePlaylist.isSameList(playlist) : true;
				if (shuffleServicePlaylist) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null) {
			Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView indicator;
		indicator = (ImageView) findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			// ONE_TRACK switches to the repeat-one drawable; OFF and unknown modes use the plain
			// drawable in the inactive tint.
			switch (repeatMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service takes the mode through its setter and the local list through its field, so both
	 * follow even when they are different objects.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String statusText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs;
		prefs = getPrefs();
		if (prefs != null) {
			Editor editor;
			editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (statusText != null && statusText.length() > 0) {
			showToast(statusText);
		}
	}

	/**
	 * Moves the list's current index before checking the service, so without a service the
	 * selection still moves but nothing plays.
	 */
	private void playTrack(int playlistIndex) {
		PlaylistAdapter adapter;
		AudioItem item;
		if (playlist != null) {
			playlist.setCurrentIndex(playlistIndex);
		}
		adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item is read from the adapter; without an adapter or item at that index the method
		// returns after updating the index.
		item = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;

		if (item == null || audioService == null) {
			return;
		}

		// The service gets this list before the play intent so TRACK_INDEX refers to this list's
		// positions.
		audioService.setPlaylist(playlist);
		audioService.startIndex = 0;
		audioService.setAutoStart(false);

		Intent intent;
		intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", playlistIndex);
		startService(intent);

		// Dropping the cached view makes the next setTrackTitle look it up again.
		trackTitleView = null;

		// When not bound, the play intent itself is used to bind; onServiceConnected later
		// refreshes the controls.
		if (!serviceBound) {
			serviceBindPending = true;
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	private String getSoundTypeName(int soundType) {
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				// Only the three RingtoneManager types used by this screen are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
	}

	/**
	 * Stores the pending type and track, then asks the user to open the system write-settings
	 * screen; onActivityResult continues the flow and a negative answer or cancel clears it.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex) {
		permissionRequestType = type;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int btn) {
				Intent intent;
				switch (btn) {
					case DialogInterface.BUTTON_POSITIVE:
						intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the settings page for this package.
						intent.setData(Uri.parse("package:com.soltevo.carole_samaha"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						permissionRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
				return;
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				permissionRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Second step of setting a sound: asks for storage write permission with the pending type as
	 * request code, showing a rationale first when the platform suggests one; if the permission is
	 * already held, the sound is set at once and the pending state cleared.
	 */
	private void requestSoundPermission(final int type, final int trackIndex) {
		permissionRequestType = type;
		pendingTrackIndex = trackIndex;

		if  (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int btn) {
						switch (btn) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio574825.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
						return;
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						permissionRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequestType);
			}
		} else {
			// Permission has already been granted
			switch (type) {
				// Maps the request code back to the RingtoneManager type.
				case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
					setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
					setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
			}
			permissionRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks mounted external storage, a playlist and a valid index, refuses live streams and
	 * refuses ringtones on devices without a phone radio, then hands item, folder and type to
	 * SetRingtoneService; each refusal shows a toast naming the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		AudioItem item;
		// Any other storage state shows the no-external-storage toast.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isStream()) {
						(Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
								Toast.LENGTH_LONG))
								.show();
						return;
					} else if (!isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
						(Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)).show();
						return;
					} else {
						Intent intent;
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					(Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)).show();
				}
			} else {
				(Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)).show();
			}
		} else {
			(Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG))
					.show();
		}
	}

	/**
	 * One Toast is reused, so quick toggles replace its text instead of queuing several toasts.
	 */
	private void showToast(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * False for a null URL or one equal to lastFailedUrl.
	 */
	private boolean isDifferentFromLastFailed(String url) {
		return (url != null && !url.equals(lastFailedUrl));
	}

	/**
	 * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URL
	 * when the item shows it and wraps the result in the listening_to string; for example title
	 * Song, no album, artist X and year 1999 gives "Song (X, 1999)". Without a title the URL alone
	 * is used.
	 */
	private String buildNowPlayingText(AudioItem audio) {
		String nowPlayingText = "";
		String shareText;
		if (audio != null && audio.title != null && audio.title.length() > 0) {
			String title, album, artist, year;

			title = audio.title;
			album = audio.album;
			artist = audio.artist;
			year = audio.year;

			// Prepare to build the string from components...
			boolean hasAlbum;
			boolean hasArtist;
			boolean hasYear;

			if (album != null && album.length() > 0) {
				hasAlbum = true;
			} else {
				hasAlbum = false;
			}
			if (artist != null && artist.length() > 0) {
				hasArtist = true;
			} else {
				hasArtist = false;
			}
			if (year != null && year.length() > 0) {
				hasYear = true;
			} else {
				hasYear = false;
			}
			if (hasAlbum || hasArtist || hasYear) {
				// We have album, artist or year
				nowPlayingText = title + " ";
				nowPlayingText = nowPlayingText + "(";
				if (hasAlbum) {
					nowPlayingText = nowPlayingText + album;
					if (hasArtist) {
						nowPlayingText = nowPlayingText + ", ";
						nowPlayingText = nowPlayingText + artist;
					}
					if (hasYear) {
						nowPlayingText = nowPlayingText + ", ";
						nowPlayingText = nowPlayingText + year;
					}
				} else if (hasArtist) {
					nowPlayingText = nowPlayingText + artist;
					if (hasYear) {
						nowPlayingText = nowPlayingText + ", ";
						nowPlayingText = nowPlayingText + year;
					}
				} else if (hasYear) {
					nowPlayingText = nowPlayingText + year;
				}
				nowPlayingText = nowPlayingText + ")";
			} else {
				// Simplest case, we just have a track title
				nowPlayingText = title;
			}
			nowPlayingText = audio.showsUrl() && nowPlayingText.length() > 0 ? nowPlayingText + " " : nowPlayingText;
			nowPlayingText = audio.showsUrl() ? nowPlayingText + audio.url : nowPlayingText;
		} else {
			if (audio != null && audio.url != null && audio.url.length() > 0) {
				nowPlayingText = audio.url;
			}
		}
		shareText = getString(R.string.listening_to, nowPlayingText);
		return shareText;
	}
	// /////////////////////////////////////////////////////////////////////////

	/**
	 * Checks whether the device has a phone radio.
	 *
	 * @return false only if the device reports no phone type.
	 */
	@SuppressWarnings("deprecation")
	private boolean isCellularPhone() {
		TelephonyManager telephonyManager;
		telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));

		// A missing telephony service is treated as a phone, so the ringtone entry is not hidden
		// for that reason.
		if (telephonyManager == null) {
			return true;
		}
		return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private boolean canWriteSettings() {
		// Before Android M, writing system settings needs no runtime grant.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Clears the pending fetch and posts the dialog update to the main thread, since callers
	 * include background task callbacks.
	 */
	private void showTrackInfo(final AudioItem audio, final TrackMetadata metadata) {
		pendingTask = null;
		pendingItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					String shoutcastText;

					removeDialog(DIALOG_GETTING_INFO);

					// TrackMetadata.empty() is compared by reference, so only that exact object
					// selects the plain branch.
					if (metadata != null && metadata != TrackMetadata.empty()) {
						TrackMetadata track = metadata;
						String breakLine = System.getProperty("line.separator");
						// Display the title.
						if (track.getSongTitle().length() > 0) {
							// A stream song title is shown below the playlist title, separated by
							// a blank line.
							trackInfoTitle = audio.title + breakLine + breakLine + track.getSongTitle();
						} else {
							trackInfoTitle = audio.title;
						}

						// Show the shoutcast info
						shoutcastText = "";
						// Five lines: online or offline status, current and unique listeners, peak
						// listeners, maximum listeners and bitrate.
						shoutcastText += getString(track.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcastText += breakLine;
						shoutcastText += getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners);
						shoutcastText += breakLine;
						shoutcastText += getString(R.string.metadata_peak_listeners, track.peakListeners);
						shoutcastText += breakLine;
						shoutcastText += getString(R.string.metadata_max_listeners, track.maxListeners);
						shoutcastText += breakLine;
						shoutcastText += getString(R.string.metadata_bitrate, track.bitrate);
						trackInfoShoutcast = shoutcastText;

						// Clear ID3 text fields
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoDescription = audio.description;
					} else {
						trackInfoTitle = audio.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = audio.description;
					}
					// A new dialog starts at the top rather than at a saved scroll position.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastFailed(audio.url);
				}
			});
		}
	}

	// /////////////////////////////////////////////////////////////////////////

	@Override
	protected boolean isParentReachable() {
		return parentResolver.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio574825_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
		// -1 means no swatch colour, leaving the controls background unchanged; applyTheme runs
		// either way.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyTheme(swatchTitleColor);
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button code it receives.
	 */
	private void showConfirmDialog(String questionText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(questionText)
				.setPositiveButton(clickListener)
				.setNegativeButton(clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * If the menu is not built yet, the flag lets onCreateOptionsMenu start the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshAnimationPending = false;
		} else {
			refreshAnimationPending = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshAnimationPending = false;
	}

	/**
	 * Inflates and wires the controls, sets up the list, restores dialog state, decides auto-play,
	 * then either waits for the playlist manager or builds the list straight from resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		boolean wasDisplayingInfo, skipAutoplay, fromNotification;
		Display display;
		int displayRotation;

		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio574825_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id from its own XML instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null){
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null){
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null){
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null){
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ThemeColors.getDefaultColor(this);
		}

		wasDisplayingInfo = false;
		if (savedInstanceState != null) {
			// A pending fetch counts as an open dialog, which makes loadPlaylist below request
			// maxAge 0.
			showingTrackInfo = wasDisplayingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

			if (pendingItem != null) {
				wasDisplayingInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshAnimationPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		intent = getIntent();

		fromNotification = false;
		if (intent != null) {
			// Auto-play from the intent applies only to a fresh start, not to recreation after a
			// configuration change.
			autoPlayTrackIndex = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Recreation and launches from the playback notification skip auto-play, so existing
		// playback is not restarted.
		skipAutoplay = savedInstanceState != null || fromNotification;
		autoPlayPending = !skipAutoplay;

		// The manager is already busy, so no second load is started; its broadcast will deliver
		// the list.
		if (Audio574825_PlaylistManager.isLoadingOrExpanding(this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio574825_track_types, R.array.Audio574825_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio574825_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio574825_track_types, R.array.Audio574825_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// A stored list older than 24 hours is rejected; with an open info dialog any age
				// is rejected.
				loadPlaylist(showingTrackInfo || wasDisplayingInfo ? 0 : 86400000);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// This id must equal the one used in expandPlaylist, since matches decides
				// whether the service is playing this screen's list.
				expander.key = "Audio574825/playlist_1014848_865048_574825";
				Playlist.PlaylistExpander loader = expander.withResources(this, R.array.Audio574825_track_files, R.array.Audio574825_track_titles, R.array.Audio574825_track_descriptions, R.array.Audio574825_track_types);
				loader.expandMode = ExpandMode.AUTOMATIC;
				loader.shuffleMode = loadShuffleMode();
				loader.repeatMode = loadRepeatMode();
				loader.ownerClass = getClass().getName();
				// A non-expandable list is built synchronously, so the adapter can be filled at
				// once.
				playlist = loader.build();
				refreshPlaylistAdapter();
			}
		}

		// Hardware volume keys adjust the music stream on this screen.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		display = wm.getDefaultDisplay();
		if (display != null) {
			// Writes the field; the local variable of the same name only holds the value on the
			// way.
			displayRotation = display.getRotation();
			this.displayRotation = displayRotation;
		}
		// -1 makes applyTheme derive the icon colours from the toolbar theme.
		applyTheme(-1);
	}

	/**
	 * Keeps the share action visible with its icon when enabled, keeps the refresh item only for
	 * expandable lists, and starts a deferred refresh animation now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater;
		menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshAnimationPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Handled items return true; the shuffle entries leave result false, so after changing the
	 * mode the selection also goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id;
		boolean result;

		result = false;

		id = item.getItemId();
		switch (id) {
			// Repeat changes need a local list; without one the selection falls through to the
			// superclass.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_on:
				this.setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				this.setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.goto_current_track:
				// Scrolls to the current track only when this list is the one being played and its
				// index is valid; otherwise a toast explains there is no current track.
				if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					(Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)).show();
				}
				result = true;
				break;
			case R.id.refresh:
				// The list position is saved first, so refreshPlaylistAdapter can restore it once
				// the expanded list arrives.
				savePlaybackPosition();
				expandPlaylist();
				analyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.share: {
				String nowPlayingText = "";
				String shareText;

				// With a loaded track the text comes from the service's title and URL; otherwise
				// it is built from the local list's current item, and an empty result falls back
				// to a listening-to text naming the app.
				if (audioService != null && audioService.hasTrack() == true) {
					String playingText = audioService.getCurrentTitle();
					if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, playingText);
					}

					AudioItem audio = audioService.getCurrentItem();
					if (audio != null && audio.showsUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += audio.url;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
					}
				}

				shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, ThemeColors.getAppName(this, themeColor)) : nowPlayingText;

				android.content.Intent sendIntent = new android.content.Intent(android.content.Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
				this.startActivity(sendIntent);
				result = true;
				break;
			}
		}
		return (result == false) ? super.onOptionsItemSelected(item) : true;
	}

	/**
	 * Binds to the service once, registers the three local receivers and refreshes the controls;
	 * onStop undoes each step, so broadcasts are received only while the screen is started.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to AudioService
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent intent = new Intent("com.soltevo.carole_samaha.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		// The null checks stop double registration; onStop unregisters each receiver and nulls its
		// field.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
			filter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
			filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
			filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			filter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			filter = new IntentFilter("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.soltevo.carole_samaha.Audio574825.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * -1 derives the active colour from the toolbar theme's text colour; if the theme attribute is
	 * missing the previous active colour is kept, and the inactive colour is derived from it.
	 */
	private void applyTheme(int titleTextColor) {
		int toolbarTheme;

		if (titleTextColor == -1) {
			toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				activeIconColor = titleTextColor;
			}
		} else {
			activeIconColor = titleTextColor;
		}

		inactiveIconColor = activeIconColor;
		toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeIconColor);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat indicators start in the inactive tint; updateShuffleIcon and
		// updateRepeatIcon retint them for the current mode.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeIconColor);
		}
	}

	/**
	 * Saves the list, cancels the cache task, unbinds, unregisters receivers and drops cached
	 * views, so the next onStart starts from a clean state.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopBlinking();

		// Saving is skipped while the manager is still saving or expanding, so a half-built
		// playlist is not written.
		if (playlistExpandable && !Audio574825_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from AudioService
		if (serviceBound) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBindPending = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable lists are refreshed on return: an expanded list is rebuilt and a saved
		// one reloaded.
		if (playlistExpandable) {
			AdManager.resume();

			PlaylistStatus status = Audio574825_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// Saved playlists are reloaded when older than 24 hours.
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int playlistIndex) {
		if (playlist != null && playlist.isValidIndex(playlistIndex)) {
			AudioItem audio;
			audio = playlist.getItem(playlistIndex);
			if (audio != null) {
				menu.setHeaderTitle(audio.title);
				menu.add(MENU_GROUP_TRACK_INFO, playlistIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices with a phone radio, matching the check
			// in setAsSound.
			if (ringtoneEnabled && isCellularPhone()) {
				menu.add(MENU_GROUP_RINGTONE, playlistIndex, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled) {
				menu.add(MENU_GROUP_NOTIFICATION_SOUND, playlistIndex, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled) {
				menu.add(MENU_GROUP_ALARM_SOUND, playlistIndex, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled) {
				menu.add(MENU_GROUP_SHARE, playlistIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The group id selects the action and the item id is the playlist index; -1 and unknown groups
	 * go to the superclass, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AudioItem audio;
		Intent intent;

		String shareText;
		shareText = "";

		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		// Set when the selection should be reported to analytics.
		boolean reportToAnalytics = false;

		switch (item.getGroupId()) {
			case MENU_GROUP_PLAY:
			case MENU_GROUP_TRACK_TITLE:
				playTrack(itemId);
				reportToAnalytics = true;
				break;

			// Storing pendingItem before showDialog lets onPrepareDialog start the fetch for it.
			case MENU_GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem;
					audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_INFO);
					}
				}
				break;

			// Download-and-play builds a play intent wrapped in a PendingIntent, together with a
			// pending manager load intent, and hands it to the cache service to fire after the
			// download; streams and non-cacheable items are skipped.
			case MENU_GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem downloadItem;
					downloadItem = playlist.getItem(itemId);
					if (downloadItem != null) {
						if (downloadItem.isCacheable()) {
							if (!downloadItem.type.isStream()) {
								int requestId = IdGenerator.next();
								Playlist playlist = this.playlist;
								String title = downloadItem.title;
								Intent playIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
								if (playlist != null) {
									playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", playlist.id);
								}
								playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX", Audio574825_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", title);
								}
								Intent loadIntent = Audio574825_PlaylistManager.createLoadIntent(this, "Audio574825_playlist.json");
								PendingIntent pendingIntent;
								// Each PendingIntent gets its own IdGenerator request code, so the
								// two are kept apart.
								pendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
								playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
								pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
								if (pendingIntent != null) {
									// A bound cache service is called directly; otherwise the
									// request goes through a DOWNLOAD intent with autoplay on.
									if (cacheService != null) {
										cacheService.startDownload(downloadItem.url, false, true, pendingIntent);
									} else {
										Intent cacheIntent;
										cacheIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", downloadItem.url);
										cacheIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT", pendingIntent);
										startService(cacheIntent);
									}
									reportToAnalytics = true;
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
				break;

			// Same checks as download-and-play, but nothing is played when the download ends.
			case MENU_GROUP_QUEUE_DOWNLOAD:
				if (playlist != null) {
					audio = playlist.getItem(itemId);
					if (audio != null) {
						if (audio.isCacheable()) {
							if (!audio.type.isStream()) {
								if (cacheService != null) {
									cacheService.download(audio.url);
								} else {
									intent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audio.url);
									intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
				}
				break;

			case MENU_GROUP_REMOVE_CACHED_FILE:
				if (playlist != null && cacheService != null) {
					audio = playlist.getItem(itemId);
					if (audio != null) {
						cacheService.cancelDownload(audio.url);
					}
				}
				break;

			case MENU_GROUP_REMOVE_DATA_FILE:
				if (playlist != null) {
					audio = playlist.getItem(itemId);
					if (audio != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audio.url);
						} else {
							intent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audio.url);
							startService(intent);
						}
					}
				}
				break;

			// For the track the service is on, playback seeks to 0 and the stored progress is
			// zeroed; for other tracks only the stored progress is zeroed, which needs the cache
			// service. Rows refresh only if something was reset.
			case MENU_GROUP_PROGRESS_RESET:
				if (playlist != null && audioService != null) {
					if (playlist.matches(audioService.getPlaylist()) &&
						playlist.isCurrent(itemId)) {
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress2(playlist.getUrl(itemId), 0);
						}
						result = true;
					} else if (cacheService != null) {
						cacheService.setProgress2(playlist.getUrl(itemId), 0);
						result = true;
					}
					if (result) {
						RecyclerView.Adapter<?> adapter;
						adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Write-settings permission is asked first when missing; onActivityResult then
			// continues to the storage step.
			case MENU_GROUP_RINGTONE:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, itemId);
					}
				}
				break;

			case MENU_GROUP_NOTIFICATION_SOUND:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND, itemId);
					}
				}
				break;

			case MENU_GROUP_ALARM_SOUND:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestSoundPermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, itemId);
					} else {
						requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND, itemId);
					}
				}
				break;

			// Pause and stop act only on the service's current track of this list; other rows are
			// ignored.
			case MENU_GROUP_PAUSE_PLAYBACK:
				if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_GROUP_STOP_PLAYBACK:
				if (audioService != null && playlist != null && (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))) {
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					audio = null;
					intent = null;
					if (playlist != null) {
						audio = playlist.getItem(itemId);
						if (audio != null) {
							shareText = buildNowPlayingText(audio);
							// Falls back to a listening-to text naming the app when the built text
							// is empty.
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, themeColor));
							}

							intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		if (reportToAnalytics) {
			analyticsEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		boolean granted = false;
		switch (requestCode) {
			case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION_SOUND:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case REQUEST_WRITE_STORAGE_FOR_ALARM_SOUND:
				granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
				if (granted) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		permissionRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The settings screen returns no grant result, so permission is checked again; if it now
		// holds, the storage step runs for the pending track.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			boolean granted = canWriteSettings();
			if (granted) {
				if (permissionRequestType != -1 && pendingTrackIndex != -1) {
					requestSoundPermission(permissionRequestType, pendingTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save track info dialog state information
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimationPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause resets it to false.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Saved on every pause so list position and current track survive the process being
		// stopped.
		savePlaybackPosition();

		retainingConfig = false;
	}


	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Play hands this list to the service and plays its current index, or 0 without a list; prev
	 * and next use the service when it plays this list and otherwise only move the local
	 * selection; shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS.
	 */
	@Override
	public void onClick(View view) {
		if(view != null) {
			Intent intent;
			int id;
			id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Without a local list the service is asked for index 0.
					intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
					startService(intent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter<?> adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					(Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter<?> adapter;
					adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					(Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				ShuffleMode shuffleMode;
				shuffleMode = loadShuffleMode();
				if (shuffleMode == ShuffleMode.SEQUENTIAL) {
					this.setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					this.setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					default:
						break;
				}
			}
		}
	}

	/**
	 * The progress dialog's cancel stops the fetch; the track info dialog keeps its inflated view
	 * in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it, and closing it
	 * clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_GETTING_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (pendingTask != null) {
							pendingTask.cancel(true);
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
						}
					}
				});
				return progressDialog;

			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				AlertDialog dlg = builder.create();
				return dlg;

			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * For track info, each section with its heading and rule is shown only when its text is
	 * non-empty; for the progress dialog, the fetch for pendingItem starts here, so it also
	 * restarts after the dialog is recreated.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView textView;
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				View sectionHeading = trackInfoView.findViewById(R.id.artist_heading);
				View sectionLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.album_heading);
				sectionLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.year_heading);
				sectionLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				sectionLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}

				sectionHeading = trackInfoView.findViewById(R.id.description_heading);
				sectionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.VISIBLE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Set the scroll position (by posting to view in the event
						// we set desc after a rotation occurs)
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (sectionHeading != null) {
						sectionHeading.setVisibility(View.GONE);
					}
					if (sectionLine != null) {
						sectionLine.setVisibility(View.GONE);
					}
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_GETTING_INFO) {
			final AudioItem audio = pendingItem;
			if (audio != null) {
				// Live streams get their info from the stream metadata.
				if (audio.type.isStream()) {
					// A stream whose URL last failed skips the fetch and shows the basic info at
					// once.
					if (isDifferentFromLastFailed(audio.url)) {
						pendingItem = audio;

						MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
							@Override
							public void onMetadataFetched(TrackMetadata metadata) {
								showTrackInfo(audio, metadata);
							}
						};

						MetadataFetchTask task = new MetadataFetchTask(callback);
						pendingTask = task;
						task.execute(new String[]{audio.url});
					} else {
						// Show empty notice instead.
						showTrackInfo(audio, TrackMetadata.empty());
					}
				} else {
					this.pendingItem = audio;

					ResultListener callback = new ResultListener() {
						@Override
						public void onResult(TagParser tags) {
							// Runs on the main thread. A file shows its tags under the playlist title.
							pendingTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_INFO);
							trackInfoTitle = audio.title;
							trackInfoArtist = tags.artist;
							trackInfoAlbum = tags.album;
							trackInfoYear = tags.year;
							trackInfoShoutcast = "";
							trackInfoDescription = audio.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog(DIALOG_TRACK_INFO);
						}

						@Override
						public void onUnableToRetrieve(String message) {
							showTrackInfo(audio, TrackMetadata.empty());
						}
					};

					if (audio.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						pendingTask = assetTask;

						try {
							String path;
							String uri;
							String folder;

							uri = audio.url;
							folder = playlist != null ? playlist.folder : null;
							// An empty or missing folder uses the URL as the asset path; otherwise
							// the two are joined, as in folder music and file a.mp3 giving
							// music/a.mp3.
							if (folder == null || "".equals(folder)) {
								path = uri;
							} else {
								path = folder + "/" + uri;
							}
							AssetFileDescriptor afd;
							afd = getAssets().openFd(path);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();

							pendingTask = null;
							pendingItem = null;

							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audio, TrackMetadata.empty());
									}
								});
							}
						}
					} else {
						// Items that are not assets are read from their URL by a remote task with
						// the same callback.
						RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
						pendingTask = remoteTask;
						String[] params = new String[] { audio.url };
						remoteTask.execute(params);
					}
				}
			} else {
				// With nothing pending, for example after a restore, the spinner is removed on the
				// next main-thread turn.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_INFO);
						}
					});
				}
			}
		}
	}

	/**
	 * Checks the shuffle and repeat sub-menu entries from the stored modes, so the menu agrees
	 * with the icons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		SubMenu subMenu;
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				menuItem = subMenu.findItem(loadShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int itemId;
				RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						itemId = R.id.repeat_mode_off;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
}
