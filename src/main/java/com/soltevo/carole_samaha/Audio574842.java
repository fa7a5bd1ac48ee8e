/*
 * Drives a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and turns play, pause, stop, seek, skip, shuffle and repeat requests into calls on
 * AudioService, mostly by starting the service with action intents. Playback updates come back as
 * local broadcasts to AudioServiceReceiver. That receiver refreshes the seek bar, time labels,
 * title and play/pause buttons only while the service holds a playlist matching this one. Saved or
 * expanded playlists arrive as Audio574842_PlaylistManager broadcasts and are handed to the
 * service so its current track carries over. Context menu entries open a track info dialog, share
 * text, drive downloads through AudioCacheService, or set a track as ringtone, notification or
 * alarm sound once write-settings and storage permissions are granted. onStart binds the service
 * and registers the receivers and onStop undoes both, so most methods must cope with a null
 * audioService or playlist.
 */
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
import android.content.pm.PackageManager;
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
import android.support.v4.view.MenuItemCompat;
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
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control bar buttons and as the row click and context menu
 * callback for PlaylistAdapter, so taps and long presses on rows come back into onItemClick and
 * onCreateContextMenu here.
 */
public class Audio574842 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
	 * music control bar.
	 */
	private int toolbarColor;
	/**
	 * Tint for the play, pause, prev and next icons and the title and time labels;
	 * applyToolbarColors replaces it with the toolbar theme's text color or with the swatch
	 * foreground color.
	 */
	private int iconColor = 0xdfffffff;
	/**
	 * Dimmer tint used for the shuffle and repeat indicators when they are off; applyToolbarColors
	 * derives it from iconColor through ThemeUtils.getInactiveColor when a toolbar theme exists,
	 * otherwise it equals iconColor.
	 */
	private int iconColorInactive = 0xdfffffff;

	/**
	 * Mirrors the last text passed to setTrackTitle; comparing it with the no_track string tells
	 * whether a real title is showing, and it is saved in the instance state so the title survives
	 * recreation.
	 */
	private String statusText;

	private static boolean defaultEnabled = true;
	/**
	 * Static, so one resolver is shared by every instance; isParentReachable asks it whether the
	 * parent screen can be reached under the "material" key.
	 */
	private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();

	/**
	 * Lowercases the activity type and appends a suffix, so the result is "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio574842_activity_title);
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
	public String[] getParentClassNamesArray() {
		// The parent screen candidates come from a string array resource rather than being hard
		// coded.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared resolver; the answer depends on this activity instance and the
		// "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// show error or notice messages on the screen
	private Toast toast = null;

	/**
	 * Reuses one Toast so that quick repeated shuffle or repeat announcements replace the text
	 * already on screen instead of queuing new toasts; null or empty messages show nothing.
	 */
	private void showToast(String messageText) {
		if (messageText != null && messageText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(messageText);
				toast.show();
			}
		}
	}

	/**
	 * Set by serviceConnection once the binder arrives and cleared in onServiceDisconnected and
	 * onStop after unbinding.
	 */
	private boolean serviceBound = false;
	/**
	 * Marks a bindService call already in flight, so onStart and playTrack do not issue a second
	 * bind before the first connects; onStop resets it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share context menu entries, both when
	 * the menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * When false, onCreateOptionsMenu removes the share action instead of pinning it to the
	 * toolbar.
	 */
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled by each blinkTimer tick to alternate the current time label between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created during activity construction on the main thread, so runnables posted to it from
	 * fetch callbacks, as in showTrackInfo, run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configChanging;

	/**
	 * Each receiver field is non-null only while registered; onStart creates and registers it when
	 * null and onStop unregisters it and sets it back to null.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Every action is ignored unless the service's playlist matches this screen's playlist, so
	 * playback started from another screen never moves this seek bar or title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
					intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
					// valueOf throws IllegalArgumentException if the state extra names no
					// PlaybackState constant, and NullPointerException if the extra is missing.
					switch (AudioService.PlaybackState.valueOf(stateName)) {
						case Playing:
							// updateControls reads the new duration and position and posts
							// progressRunnable, which keeps the time label ticking while playing.
							updateControls();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							// A paused track makes the current time label blink until the next
							// Playing, Stopped or Preparing state.
							if (blinkTimer != null) {
								blinkTimer.start();
							}
							break;
						case Stopped:
							// onStop clears the seekBar field, so it may need a fresh lookup when
							// a broadcast arrives before updateControls runs again.
							if (seekBar == null) {
								//noinspection ResourceType
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							stopBlinking();

							// remove the title if we are stopped
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						// The title is shown as soon as the track starts preparing, and the pause
						// button appears even before audio is heard, so the user can cancel right
						// away.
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
						default:
							break;
					}
					// Every state change rebinds the rows so each row's playing or paused marker
					// follows the service.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra is in milliseconds, the same unit as the seek bar
						// maximum set from getDuration in updateControls.
						int position = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
				} else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
					// An empty text falls back to the no_track string; a real text is blanked
					// while the service is stopped and a real title is already showing, which
					// keeps the stopped screen free of a stale title.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
					   statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// don't show the text if we are stopped
						nowPlayingText = "";
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {
					// Errors reuse the title line rather than a toast, so the message stays
					// visible until the next title change.
					String errorMessage = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	// set silent device option
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this remembers which sound request and which playlist index
	 * wait on a permission grant; -1 in either means nothing is pending, and every permission path
	 * clears both when it finishes.
	 */
	private int pendingSoundTrack = -1;

	/**
	 * These values double as permission request codes, so onRequestPermissionsResult can tell from
	 * the code alone which sound type the grant was for.
	 */
	private static final int REQUEST_RINGTONE = 1;
	private static final int REQUEST_NOTIFICATION = 2;
	private static final int REQUEST_ALARM = 3;

	/**
	 * All three receivers register with this local manager in onStart, so only broadcasts sent
	 * inside this app's process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;

	// blinking status display (if paused)
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick flips visibility; stopBlinking forces the label back to VISIBLE so it is
			// never left hidden when blinking ends.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// the RecyclerView in the audio track selector
	private int lastRotation = -1;
	/**
	 * The track list; onCreate gives it a LinearLayoutManager and refreshPlaylistView attaches or
	 * updates its PlaylistAdapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Index taken from the AutoPlayTrack launch extra on a fresh start, or -1; it is consumed
	 * once, by whichever of serviceConnection or refreshPlaylistView first runs with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * These views live in the control bar inflated from a ViewStub, so each setter looks its view
	 * up lazily and onStop clears seekBar and trackTitleView to force a fresh lookup.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	private ImageButton playButton;
	private ImageButton pauseButton;

	// tracking state of the currently playing item
	private boolean autoPlayPending;
	/**
	 * True when the playlist is expandable; it keeps the refresh menu item and is saved in the
	 * instance state.
	 */
	private boolean refreshNeeded;
	/**
	 * Remembers that a refresh animation was requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once the refresh item is available.
	 */
	private boolean progressActive;

	// current playlist and audio service
	private Playlist playlist;
	/**
	 * Pulled from the binder in serviceConnection; null until the first connection and set back to
	 * null in onDestroy, so every use is guarded.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheServiceConnection connects; when null, download and delete requests fall back
	 * to starting AudioCacheService with an action intent.
	 */
	private AudioCacheService audioCacheService;

	// syncs the download cache state of the playlist items
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Outer activity whose playlist, services and list view the task reads; it must be set
		 * before execute because the task dereferences it in both callbacks.
		 */
		Audio574842 owner;

		@Override
		protected final Object doInBackground(Object[] args) {
			// Records whether any cache record was changed, so onPostExecute only rebinds the rows
			// when something differs.
			boolean changed = false;
			if (owner.playlist != null && owner.audioCacheService != null) {
				// A downloaded file counts as valid only while NetworkState.isWifi() is true, so
				// when it is false every downloaded item is marked as not downloaded.
				boolean allowDownloads = NetworkState.isWifi();
				boolean allowQueued = NetworkState.isAvailable();
				// With a bound audio service the loop also fixes play states; without one only the
				// downloaded flags can be checked.
				if (owner.audioService != null) {
					// check play state of items by linking them to the audio service
					boolean isPlayingPlaylist = owner.playlist.matches(owner.audioService.getPlaylist());
					// When the service plays some other playlist, a placeholder item from
					// AudioItem.empty() stands in for the current one, so no row here is treated
					// as current.
					AudioItem currentItem = isPlayingPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int len = owner.playlist.size();
					// isCancelled is checked on each pass so that cancel(true) from onStop stops
					// the scan early.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String mediaPath = item.url;
							boolean isCurrentAudioItem = item.isSame(currentItem);
							if (owner.audioCacheService.isTracked(mediaPath)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaPath);
								// A record marked downloaded whose file is gone, or that is not
								// valid right now, is reset to not downloaded.
								if (cacheItem.downloaded) {
									boolean cacheValid = allowDownloads && owner.isCached(cacheItem.fileName);
									if (!cacheValid) {
										// sync the data state to match reality
										owner.audioCacheService.setDownloaded(mediaPath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid = allowDownloads && owner.isCached(cacheItem.fileName);
									if (cacheValid) {
										owner.audioCacheService.setDownloaded(mediaPath, true);
									} else {
										// downloaded file is gone
										owner.audioCacheService.setItemStatus(mediaPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState newState = cacheItem.state;
								// Queued items are handed to the downloader once the network is
								// available, but only when the item is cacheable and not a live
								// stream.
								if (allowQueued && newState == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isStream()) {
										owner.audioCacheService.download(item.url);
									}
								} else if (newState == CacheItem.CacheState.PLAYING || newState == CacheItem.CacheState.STREAMING) {
									// an item that is not the current one cannot still be playing
									if (!isPlayingPlaylist || !isCurrentAudioItem) {
										owner.audioCacheService.setItemStatus(mediaPath, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's status is rewritten from the live service state,
							// STREAMING or PLAYING while playing and PAUSED while paused; a
							// stopped service leaves it unchanged.
							if (isPlayingPlaylist && isCurrentAudioItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.audioCacheService.setItemStatus(mediaPath, CacheItem.CacheState.STREAMING);
									} else {
										owner.audioCacheService.setItemStatus(mediaPath, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (owner.audioService.isPaused()) {
									owner.audioCacheService.setItemStatus(mediaPath, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// without the audio service only the download state can be checked
					int len = owner.playlist.size();
					// Same download checks as the branch above, minus the play state fixes that
					// need the service.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String mediaPath = item.url;
							if (owner.audioCacheService.isTracked(mediaPath)) {
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaPath);
								if (cacheItem.downloaded) {
									boolean cacheValid = allowDownloads && owner.isCached(cacheItem.fileName);
									if (!cacheValid) {
										owner.audioCacheService.setDownloaded(mediaPath, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean cacheValid = allowDownloads && owner.isCached(cacheItem.fileName);
									if (cacheValid) {
										owner.audioCacheService.setDownloaded(mediaPath, true);
									} else {
										owner.audioCacheService.setItemStatus(mediaPath, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			// Boxed because the raw AsyncTask signature returns Object; onPostExecute unboxes it
			// again.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean status = (Boolean)result;
			// No rebinding after cancellation or when nothing changed; the recyclerView null check
			// covers a view that is not yet set up.
			if (!isCancelled() && status && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
	private CacheSyncTask cacheSyncTask;

	/**
	 * Decides whether onCreate loads a saved playlist through the playlist manager or builds one
	 * straight from the track resources, and whether onRestart reloads and onStop saves it.
	 */
	private boolean playlistExpandable;

	/**
	 * -1 is a sentinel that onCreate replaces with the theme default color; the value feeds
	 * ThemeColors.getAppName for the fallback share text.
	 */
	int accentColor = -1;

	/**
	 * True while the track info dialog is shown; cleared by its OK button or cancel, saved in the
	 * instance state, and checked by onPrepareDialog before filling the dialog.
	 */
	private boolean showingTrackInfo;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private PlaylistLoadTask pendingCacheLoader;
	/**
	 * Re-read from PodcastPreferences each time the activity starts.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// for track info dialog
	private View trackInfoView;
	/**
	 * The dialog's contents are held in fields so onSaveInstanceState can store them and
	 * onPrepareDialog can fill a recreated dialog from them after a rotation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/* TRACK INFO */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once per id and then reused, so the text is filled in
		// onPrepareDialog rather than here.
		switch (id) {
			case DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(Audio574842.this)
				       .setTitle(R.string.track_info_dialog_title)
				       .setView(trackInfoView)
				       .setPositiveButton(new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
						// Clearing the flag on OK or cancel stops a closed dialog from being
						// restored after recreation.
						showingTrackInfo = false;
					}
				})
				       .setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						showingTrackInfo = false;
					}
				})
				       .create();
			}
			case DIALOG_BUSY: {
				// Indeterminate busy dialog shown while track info is fetched; the fetch itself
				// starts in onPrepareDialog.
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the dialog cancels the running fetch and forgets the item,
						// and removeDialog discards the dialog so the next request builds a new
						// one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							removeDialog(DIALOG_BUSY);
						}
					}
				});
				return dialog;
			}
		}
		// Any other id goes to the superclass.
		return super.onCreateDialog(id);
	}

	/**
	 * Item whose info is being fetched; set when DIALOG_BUSY is requested and saved as a
	 * parcelable across recreation, and onCreate counts a restored item as a dialog being
	 * restored.
	 */
	AudioItem pendingItem;
	/**
	 * The running info task, kept so cancelling the busy dialog or onDestroy can cancel it;
	 * showTrackInfo clears it once a result arrives.
	 */
	TrackInfoTask infoTask;

	/**
	 * True for a non-null url that differs from lastBadHtml; onPrepareDialog skips the stream
	 * metadata fetch when this is false.
	 */
	private boolean isNotLastBadUrl(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Url compared by isNotLastBadUrl; restored from the instance state under the LastBad7Html
	 * key. volatile makes a write from any thread visible to readers on the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * A file counts as cached only when the cache service is bound, the name is non-empty and a
	 * file exists at the path the service builds for it.
	 */
	private boolean isCached(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Fetch callbacks may arrive off the UI thread, so the task fields are cleared at once while
	 * the dialog work is posted to the main handler.
	 */
	private void showTrackInfo(final AudioItem currentItem, final TrackMetadata data) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_BUSY);
					// A null result or the value returned by TrackMetadata.empty(), compared by
					// reference, leaves only the item's own title and no stream status section.
					if (data != null && data != TrackMetadata.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						// The song title goes under the item title after a blank line; for example
						// the title "Radio" and song "Song A" give "Radio", an empty line, then
						// "Song A".
						if (data.getSongTitle().length() > 0) {
							trackInfoTitle = currentItem.title + lineSeparator + lineSeparator + data.getSongTitle();
						} else {
							trackInfoTitle = currentItem.title;
						}
						// Builds the stream status text: online or offline from a non-zero
						// streamStatus, then current and unique listeners, peak, maximum and
						// bitrate, one per line.
						trackInfoShoutcast =
							getString((data.streamStatus != 0) ? R.string.metadata_status_online :
							          R.string.metadata_status_offline) + lineSeparator +
							getString(R.string.metadata_current_listeners, data.currentListeners, data.uniqueListeners) + lineSeparator +
							getString(R.string.metadata_peak_listeners, data.peakListeners) + lineSeparator +
							getString(R.string.metadata_max_listeners, data.maxListeners) + lineSeparator +
							getString(R.string.metadata_bitrate, data.bitrate);
					} else {
						trackInfoTitle = currentItem.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always emptied here, so onPrepareDialog hides
					// their sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = currentItem.description;
					// A fresh dialog starts scrolled to the top; only a dialog restored after
					// recreation uses a saved scroll offset.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog runs as part of showDialog and fills the dialog from the
					// fields set above.
					showDialog(DIALOG_TRACK_INFO);
					isNotLastBadUrl(currentItem.url);
				}
			});
		}
	}

	/**
	 * Polls the service position and updates the seek bar and time label; it reposts itself every
	 * 1000 ms only while the service is playing, so once playback pauses or stops it ends and
	 * updateControls has to post it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar == null) {
				return;
			}

			int timeMilliSecs = audioService.getPosition();
			// -1 means the service has no position; the time label then reads 0:00.
			if (timeMilliSecs != -1) {
				seekBar.setProgress(timeMilliSecs);
				setCurrentTime(TimeFormatter.format(timeMilliSecs));
			} else {
				seekBar.setProgress(timeMilliSecs);
				setCurrentTime("0:00");
			}

			if (audioService.isPlaying()) {
				// repost self every second to update the time display
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};

	/**
	 * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
	 * save it afterwards; the rebuilt list comes back later as a PLAYLIST_EXPANDED broadcast
	 * handled by PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("com.soltevo.carole_samaha.Audio574842.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574842_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio574842/playlist_1014848_865048_574842";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		// The expander carries the saved shuffle and repeat modes so the rebuilt list keeps the
		// user's choices.
		expander.shuffleMode = getSavedShuffleMode();
		expander.repeatMode = getSavedRepeatMode();
		expander.ownerClass = getClass().getName();
		// Stored on the manager before startService so the expander is in place when the manager
		// handles the intent.
		Audio574842_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574842_track_files);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574842_track_titles);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574842_track_descriptions);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574842_track_types);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574842_playlist.json");
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops
		// it.
		startService(intent);
		startRefreshAnimation();
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The menu item id carries the playlist index and the group id picks the action; -1 means
		// no row, which goes straight to the superclass.
		int index = menuItem.getItemId();
		if (index != -1) {
			int groupId = menuItem.getGroupId();
			// Group 6 is track info: the item is parked in pendingItem and DIALOG_BUSY is shown,
			// and onPrepareDialog then starts the fetch.
			if (groupId == 6) {
				// track info
				if (playlist != null) {
					AudioItem item = playlist.getItem(index);
					if (item != null) {
						item.type.isStream();
						pendingItem = item;
						showDialog(DIALOG_BUSY);
					}
				}
				return true;
			}
			Intent intent;
			switch (groupId) {
				case 1: {
					// On API 23 and later the write-settings grant is needed first;
					// requestWriteSettings asks for it and onActivityResult retries, while
					// requestAndSetSound still checks storage permission before setting the sound.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestAndSetSound(REQUEST_RINGTONE, index);
						} else {
							requestWriteSettings(REQUEST_RINGTONE, index);
						}
					}
					return true;
				}
				case 2: {
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestAndSetSound(REQUEST_NOTIFICATION, index);
						} else {
							requestWriteSettings(REQUEST_NOTIFICATION, index);
						}
					}
					return true;
				}
				case 3: {
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestAndSetSound(REQUEST_ALARM, index);
						} else {
							requestWriteSettings(REQUEST_ALARM, index);
						}
					}
					return true;
				}
				case 4: {
					// Shares the row's now-playing text as plain text through a chooser of
					// ACTION_SEND handlers, or shows an error toast when the item or playlist is
					// missing.
					if (shareAllowed) {
						intent = null;
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(index);
							if (currentItem != null) {
								String nowPlaying = buildNowPlayingText(currentItem);
								if (nowPlaying.length() == 0) {
									nowPlaying = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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
					return true;
				}
				case 11: {
					// download, then play automatically
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isStream()) {
							// A fresh request code keeps this PendingIntent distinct from earlier
							// ones, so an older download's autoplay intent is not reused or
							// overwritten.
							int requestCode = IdGenerator.next();
							PendingIntent onDownloadComplete;
							Intent loadIntent;
							Playlist currentPlaylist = playlist;
							String track = currentItem.title;
							// The PLAY intent is built first and wrapped as a PendingIntent that
							// the cache service fires when the download completes; it carries the
							// track index, playlist id, manager prefix and a load intent so the
							// service can reload the saved playlist.
							intent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", index);
							intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
							if (currentPlaylist != null) {
								intent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", currentPlaylist.id);
							}
							intent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX", Audio574842_PlaylistManager.getActionPrefix());
							if (track != null && !track.isEmpty()) {
								intent.putExtra("com.soltevo.carole_samaha.extra.TITLE", track);
							}
							loadIntent = Audio574842_PlaylistManager.createLoadIntent(this, "Audio574842_playlist.json");
							intent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							onDownloadComplete = PendingIntent.getService(this, requestCode, intent, 0);
							// Without a PendingIntent the autoplay cannot be delivered, so the
							// download is not started.
							if (onDownloadComplete == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
							// A bound cache service is called directly; otherwise the service is
							// started with a DOWNLOAD action carrying the url and autoplay extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(currentItem.url, false, true, onDownloadComplete);
							} else {
								intent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", currentItem.url);
								intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
								intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT", onDownloadComplete);
								startService(intent);
							}
							// Breaking instead of returning falls through to the analytics calls
							// after the switch.
							break;
						}
					}
					return true;
				}
				case 12: {
					// Group 12 downloads without autoplay, again only for cacheable items that are
					// not live streams.
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null && currentItem.isCacheable() && !currentItem.type.isStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(currentItem.url);
							} else {
								intent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", currentItem.url);
								intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
								startService(intent);
							}
							return true;
						}
					}
					return true;
				}
				case 13: {
					// Cancelling needs the bound cache service; without it the entry does nothing.
					if (playlist != null && audioCacheService != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							audioCacheService.cancelDownload(currentItem.url);
							return true;
						}
					}
					return true;
				}
				case 14:
				case 15: {
					// Groups 14 and 15 both play the row and then fall through to the analytics
					// calls.
					playTrack(index);
					break;
				}
				case 16: {
					// Pause and stop only act when the row is the current item of this playlist in
					// the service; otherwise nothing is sent.
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						// pause the track that is playing from this playlist
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					return true;
				}
				case 17: {
					if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
						// stop the track that is playing from this playlist
						audioService.startIndex = 0;
						audioService.setAutoStart(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
					return true;
				}
				case 18: {
					// For the current row the service seeks to 0 and the stored progress is reset;
					// for any other row only the stored progress is reset, and either way the rows
					// are rebound.
					if (audioService != null && playlist != null) {
						boolean needRefresh = false;
						if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
							// rewind the track that is playing from this playlist
							audioService.startIndex = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress2(playlist.getUrl(index), 0);
							}
							needRefresh = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress2(playlist.getUrl(index), 0);
							needRefresh = true;
						}
						if (needRefresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					return true;
				}
				case 19: {
					if (playlist != null) {
						AudioItem currentItem = playlist.getItem(index);
						if (currentItem != null) {
							if (audioCacheService != null) {
								// Deletes the cached file through the bound cache service, or by
								// starting it with a DELETE action when it is not bound.
								audioCacheService.deleteCached(currentItem.url);
							} else {
								intent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", currentItem.url);
								startService(intent);
							}
							return true;
						}
					}
					return true;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
			// Reached only by cases that break out of the switch: download-and-play once its
			// download starts, and play.
			getEventName();
			getActivityTitleForAnalytics();
			return true;
		}
		// Index -1 reaches here.
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, int index) {
		// The group ids added here (6 for info, 1 to 4 for the sound and share actions) are the
		// ones onContextItemSelected switches on, so both must change together.
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem item = playlist.getItem(index);
				if (item != null) {
					contextMenu.setHeaderTitle(item.title);
					contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				// The ringtone entry also needs a telephony radio, which hasPhone checks.
				if (ringtoneAllowed && hasPhone()) {
					contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationAllowed) {
					contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmAllowed) {
					contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareAllowed) {
					contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// callback delegate
	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as a row with no adapter position, are ignored.
		if (index < 0) {
			return;
		}

		// play track at current index in this playlist
		playTrack(index);

		// track playback in analytics
		getEventName();
		getActivityTitleForAnalytics();
	}

	/* SERVICE CONNECTION */
	private boolean cacheBound;
	/**
	 * Connection for AudioService, bound with BIND_AUTO_CREATE from onStart or playTrack; the
	 * binder holds a reference from which the service instance is taken.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// this is called from the main thread
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();

			serviceBound = true;

			// make sure we are up to date with the most current playback status
			updateControls();
			// Resumes the blinking time label if this playlist was left paused while the screen
			// was away.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkTimer != null) {
						blinkTimer.start();
					}
				}
			}

			// handle pending actions (i.e. autoplay)
			if (playlist != null && audioService != null) {
				// An empty service gets this playlist without autostart; if the service already
				// holds a matching playlist, this screen adopts the service's copy so both share
				// one current index and state, and the adapter is switched to it.
				Playlist newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else {
					// use the service version of the same playlist
					if (playlist.matches(newPlaylist)) {
						playlist = newPlaylist;
						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						// update the view with the new playlist
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(newPlaylist);
						}
					}
				}

				// A launch-time track index wins; otherwise a pending autoplay starts track 0 only
				// if the service is stopped, or paused on a different playlist, so running
				// playback is never interrupted.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					// play now, unless that would interrupt playback
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Icons follow the saved preferences, not the service's own modes.
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}

		public void onServiceDisconnected(ComponentName name) {
			// this is called from the main thread
			serviceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService, bound elsewhere; it selects the cache file and loads this
	 * screen's cache data if needed.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// this is called from the main thread
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// The current file is set before loadIfNeeded runs with this screen's own cache file
			// name.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.loadIfNeeded("Audio574842_cache.dat");
		}

		public void onServiceDisconnected(ComponentName name) {
			// this is called from the main thread
			cacheBound = false;
			pendingCacheLoader = null;
		}
	};

	/**
	 * Exactly one of play and pause is visible; the pause button shows only when playback is on
	 * and the service holds this playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// only display pause button if the currently playing track is actually this playlist
		playing = (playing && isPlayingThisPlaylist());

		if (playButton == null) {
			//noinspection ResourceType
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			//noinspection ResourceType
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True whenever the service holds a playlist matching this one, even while paused or stopped.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.matches(audioService.getPlaylist());
		}
		return false;
	}

	/**
	 * Always looks the seek bar up again, then either syncs every control with the service for
	 * this playlist or resets them all to the idle state.
	 */
	private void updateControls() {
		//noinspection ResourceType
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					// The seek bar range is the track duration in milliseconds, so progress values
					// and position broadcasts use the same unit.
					seekBar.setMax(audioService.getDuration());

					// The service title replaces the label only when no real title is showing, so
					// an error message or the blank of a stopped track is kept.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getCurrentTitle());
					}
					int timeMilliSecs = audioService.getPosition();
					if (timeMilliSecs != -1) {
						seekBar.setProgress(timeMilliSecs);
						setCurrentTime(TimeFormatter.format(timeMilliSecs));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int dur = audioService.getDuration();
					if (dur != -1) {
						setTotalTime(TimeFormatter.format(dur));
					} else {
						setTotalTime("0:00");
					}
					// Starts the once-a-second position updates; progressRunnable keeps reposting
					// itself while the service plays.
					if (audioService.isPlaying()) {
						// change current time every second
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is reattached on each call; fromUser keeps progress set by code
				// from seeking the player, and the time label follows the thumb while dragging.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// The service's isPlaying decides the button, and updatePlayPauseButtons checks
				// the playlist match again.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				// With no service or another playlist playing, the controls are disabled and reset
				// to zero and no_track, and the rows are rebound.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * statusText is updated even when the label view cannot be found, so saved state and later
	 * comparisons still see the new text.
	 */
	private void setTrackTitle(String trackTitle) {
		statusText = trackTitle;
		if (trackTitleView == null) {
			//noinspection ResourceType
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(trackTitle);
		}
	}

	private void setCurrentTime(String timeStr) {
		if (currentTimeView == null) {
			//noinspection ResourceType
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeStr);
		}
	}

	private void setTotalTime(String timeStr) {
		if (totalTimeView == null) {
			//noinspection ResourceType
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeStr);
		}
	}

	/**
	 * The label must exist so it can be made visible again after the timer stops.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * If the refresh item does not exist yet, progressActive stays true and onCreateOptionsMenu
	 * starts the animation later; otherwise the item's action view expands at once and the flag is
	 * cleared.
	 */
	private void startRefreshAnimation() {
		progressActive = true;
		if (refreshMenuItem != null) {
			progressActive = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Collapses the refresh action view and clears the pending flag, so a menu rebuilt later does
	 * not restart the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressActive = false;
	}

	/**
	 * -1 means take the text color of the toolbar theme; any other value, such as the swatch
	 * foreground from onToolbarSwatchReady, is used as is. The inactive tint is then derived from
	 * the result when a toolbar theme exists.
	 */
	private void applyToolbarColors(int iconColor) {
		if (iconColor == -1) {
			int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				this.iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
			}
		} else {
			this.iconColor = iconColor;
		}
		iconColorInactive = this.iconColor;
		int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0) {
			iconColorInactive = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), this.iconColor);
		}

		ImageView icon;
		//noinspection ResourceType
		icon = (ImageView)findViewById(R.id.play);
		if (icon != null) {
			// SRC_IN replaces each icon's own color with the tint while keeping its shape.
			icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		//noinspection ResourceType
		icon = (ImageView)findViewById(R.id.pause);
		if (icon != null) {
			icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text;
		//noinspection ResourceType
		text = (TextView)findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(this.iconColor);
		}
		//noinspection ResourceType
		text = (TextView)findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(this.iconColor);
		}
		//noinspection ResourceType
		icon = (ImageView)findViewById(R.id.prev);
		if (icon != null) {
			icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		//noinspection ResourceType
		icon = (ImageView)findViewById(R.id.next);
		if (icon != null) {
			icon.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
		}
		//noinspection ResourceType
		icon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null) {
			icon.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
		}
		//noinspection ResourceType
		icon = (ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null) {
			icon.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
		}
		//noinspection ResourceType
		text = (TextView)findViewById(R.id.time_total);
		if (text != null) {
			text.setTextColor(this.iconColor);
		}
	}

	/**
	 * Checks in order that external storage is mounted, the index is valid, the item is not a live
	 * stream and, for ringtones, that the device has a phone; only then does SetRingtoneService
	 * get the item, folder and RingtoneManager type. Each failed check shows a toast.
	 */
	private void setAsSound(int index, int type) {
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = null;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			}
			if (item != null) {
				if (item.type.isStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				} else if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name for error toasts; any other type throws
	 * IllegalArgumentException, and every caller here passes one of the three mapped types.
	 */
	private String getSoundTypeName(int type) {
		String typeName;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeName;
	}

	/**
	 * Marks the index current in the playlist first, then takes the item from the adapter. Without
	 * a bound service nothing plays; with one, the service receives this playlist and a play
	 * intent for the index.
	 */
	private void playTrack(int audioIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(audioIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem currentItem = adapter != null ? (AudioItem)adapter.getItem(audioIndex) : null;
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setAutoStart(false);

				// execute the service and ask it to start playing the track
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", audioIndex);
				startService(intent);
				// Forces the next setTrackTitle to look the label up again.
				trackTitleView = null;
				// this will update the interface when it returns
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			int id = v.getId();
			// Play restarts from the playlist's current index, or 0 without a playlist, after
			// giving the service this playlist.
			if (id == R.id.play) { // play
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					// execute the service and ask it to start playing this track in the playlist
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
					startService(intent);

					// track playback in analytics
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) { // pause
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) { // stop
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) { // prev
				// When the service is on another playlist, prev and next only move this playlist's
				// current index and rebind the rows without playing anything.
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) { // next
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The shuffle button toggles between sequential and shuffle based on the saved
				// preference, not on the playlist field.
				if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
				// announcing each new mode in a toast.
				switch (getSavedRepeatMode()) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_BUSY = 3;

	/**
	 * Creates the adapter on first use or points it at the current playlist, scrolls to the saved
	 * list position, then runs any pending autoplay when a service is bound.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// update the list adapter
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter == null) {
			adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio574842);
			recyclerView.setAdapter(adapter);
		} else {
			adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		if (settings != null) {
			// scroll the list to the most recently played position
			int restoredPosition = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(restoredPosition);
			}
		}

		if (playlist != null && audioService != null) {
			// handle any pending autoplay actions
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean sameList = playlist.matches(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
					playTrack(0);
				}
			} else {
				// nothing to do
				return;
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAudioPreferences() {
		// A fixed preferences name, unlike getPreferences used for the list position, which is
		// scoped to this activity class.
		return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE with OFF as default; valueOf throws on a stored name that matches no
	 * constant. The fallbacks to the playlist, then the service, then OFF apply only when no
	 * preferences object is returned.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedRepeatMode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			String repeatMode = settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedRepeatMode = Playlist.RepeatMode.valueOf(repeatMode);
		}
		if (savedRepeatMode == null) {
			if (playlist != null) {
				savedRepeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				savedRepeatMode = audioService.getRepeatMode();
			} else {
				savedRepeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return savedRepeatMode;
	}

	/**
	 * Same scheme as getSavedRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedShuffleMode = null;
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			String shuffleMode = settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			savedShuffleMode = Playlist.ShuffleMode.valueOf(shuffleMode);
		}
		if (savedShuffleMode == null) {
			if (playlist != null) {
				savedShuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				savedShuffleMode = audioService.getShuffleMode();
			} else {
				savedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return savedShuffleMode;
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, commits the preference
	 * synchronously and shows the announcement when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String announcement) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (announcement != null && announcement.length() > 0) {
			showToast(announcement);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the activity is being kept across a configuration change before deferring to
		// the superclass.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// do standard activity init
		super.onCreate(savedInstanceState);

		// register local broadcast receiver
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// setContentView has already run inside super.onCreate, which is why views can be looked
		// up from here on.
		setToolbarTitle(R.string.Audio574842_activity_title);

		// set up the control bar
		ViewStub vs = (ViewStub)findViewById(R.id.music_controls);

		if (vs != null) {
			// The control bar layout is chosen at runtime and inflated in place of the stub; if
			// inflation yields no view the stub is hidden.
			vs.setLayoutResource(R.layout.music_controls);
			// The inflated bar keeps the id set in its own layout.
			vs.setInflatedId(View.NO_ID);
			View v = vs.inflate();
			if (v == null) {
				vs.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			//noinspection ResourceType
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			//noinspection ResourceType
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button;
		//noinspection ResourceType
		button = (ImageButton)findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		//noinspection ResourceType
		button = (ImageButton)findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		//noinspection ResourceType
		button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		//noinspection ResourceType
		button = (ImageButton)findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}

		// content area

		//noinspection ResourceType
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (accentColor == -1) {
			accentColor = ThemeColors.getDefaultColor(this);
		}

		boolean restoringTrackInfo = false;
		// A non-null bundle means recreation, so dialog contents, title and refresh flags are
		// restored; a restored pendingItem counts as a dialog being restored.
		if (savedInstanceState != null) {
			// restore state after a rotation or process restart
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoringTrackInfo = true;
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
			progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startupIntent = getIntent();
		boolean fromNotification = false;
		if (startupIntent != null) {
			// did intent say to autoplay?
			autoPlayTrack = savedInstanceState == null ? startupIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			// intent invoked by notification area controls?
			fromNotification = startupIntent.getBooleanExtra("fromNotification", false);
		}
		// A fresh launch that did not come from the notification controls tries to autoplay track
		// 0 once the service and playlist are ready.
		autoPlayPending = (savedInstanceState == null && !fromNotification);

		// While the manager is already loading, a second load is not started; the pending result
		// arrives through PlaylistManagerReceiver.
		if (!Audio574842_PlaylistManager.isLoading(this)) {
			playlistExpandable =
				Playlist.isExpandable(this, R.array.Audio574842_track_types, R.array.Audio574842_track_files);
			if (playlistExpandable) {
				// load the saved playlist, expanding it if needed
				refreshNeeded = true;
				// The maximum age is 86400000 ms, which is 24 hours, for a normal launch, and 0
				// when the track info dialog is being restored.
				loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
			} else {
				// build the playlist from the resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio574842/playlist_1014848_865048_574842";
				Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio574842_track_files, R.array.Audio574842_track_titles, R.array.Audio574842_track_descriptions, R.array.Audio574842_track_types);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getSavedShuffleMode();
				builder.repeatMode = getSavedRepeatMode();
				builder.ownerClass = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh launch during a load, the expandable check still sets both flags, so
				// the refresh item appears.
				playlistExpandable =
					refreshNeeded = Playlist.isExpandable(this, R.array.Audio574842_track_types, R.array.Audio574842_track_files);
			}

			if (Audio574842_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// load and show the ad
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the display rotation at creation in lastRotation.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks for the toolbar theme's text color, since no swatch is known yet.
		applyToolbarColors(-1);
	}

	/**
	 * The playlist is placed on the manager before the SAVE intent is sent, and the manager writes
	 * it to the private playlist file.
	 */
	private void savePlaylist() {
		// save the playlist to private storage
		Intent intent = new Intent("com.soltevo.carole_samaha.Audio574842.PlaylistManager.action.SAVE", null, this, Audio574842_PlaylistManager.class);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574842_playlist.json");
		Audio574842_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * playback state and current index, all in this activity's own preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					// store the first visible index for later
					editor.putInt("listIndex", listIndex);

					// save the playback state of the current list
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * SEQUENTIAL and unknown modes show the shuffle drawable in the inactive tint; SHUFFLE keeps
	 * the current drawable and switches to the full icon color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffle) {
		ImageButton indicator;
		//noinspection ResourceType
		indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (shuffle) {
				case SEQUENTIAL:
					// Sequential shows the shuffle icon in the inactive color and shuffle shows it
					// in the plain icon color.
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable; ALL_TRACKS uses the plain repeat drawable like
	 * OFF but in the full icon color, which is how the two are told apart.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeat) {
		ImageView indicator;
		//noinspection ResourceType
		indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (repeat) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(iconColorInactive, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The superclass runs first so the base activity's state is stored before the fields
		// below.
		super.onSaveInstanceState(outState);

		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is read only while it is showing, so a closed dialog restores
		// at the top.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		// The refresh flags and playlistExpandable are saved so a recreated activity rebuilds the
		// same options menu.
		outState.putBoolean("StartProgressWhenActionReady", progressActive);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saving the list position here means it is stored even when the activity is only paused.
		savePlaybackState();
		configChanging = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; both flags prevent a second bind while one is pending or
		// live.
		if (!serviceBound && !serviceBinding) {
			// bind to Service (from main thread)
			serviceBinding = true;
			Intent intent = new Intent("com.soltevo.carole_samaha.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when null, which onStop guarantees by clearing each one it
		// unregisters.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		// update Service controls in element
		updateControls();
	}

	// hand the loaded playlist to the audio service, keeping the current track position
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		// When the service holds a different but matching list, the loaded list takes over its
		// current track; a non-matching list makes this return early and leave the service alone.
		if (audioService != null && loadedPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.checkState();
				if (!currentList.equalsPlaylist(playlist)) {
					if (!currentList.matches(loadedPlaylist)) {
						return;
					}
					// restore current track index
					int currentIndex = currentList.getCurrentIndex();
					// If the service list's current index no longer points at the service's
					// current item, the item is searched for in the loaded list, first as an item
					// and then by url; for example an item moved from index 3 to 5 ends up current
					// at 5.
					if (currentIndex == -1 || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = loadedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = loadedPlaylist.indexOfUrl(currentItem.url);
							}
						} else {
							currentIndex = -1;
						}
					}
					// An index that stays invalid, such as -1, leaves the loaded list's own
					// current index unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex)) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// transfer state
				loadedPlaylist.playbackState = audioService.getState();
			}
			// When the service had no playlist, the loaded list is handed over directly.
			audioService.setPlaylist(loadedPlaylist);
			audioService.startIndex = 0;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen, a manager status of EXPANDED triggers a new expansion and SAVED
		// reloads the saved file with a 24 hour maximum age.
		if (playlistExpandable) {
			AdManager.resume();
			PlaylistStatus status = Audio574842_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	/**
	 * The LOAD request carries the file name and maximum age; the manager answers with
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
	 */
	private void loadPlaylist(long cacheAgeMilliSecs) {
		Intent intent;
		// restore saved playlist
		intent = new Intent("com.soltevo.carole_samaha.Audio574842.PlaylistManager.action.LOAD", null, this, Audio574842_PlaylistManager.class);
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574842_playlist.json");
		intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheAgeMilliSecs);
		startService(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Share is pinned to the toolbar with its icon when enabled, otherwise removed from the
		// menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refresh button and progress action view, if needed
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressActive) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The checked shuffle and repeat submenu entries are recomputed from the saved preferences
		// each time the menu opens.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId = R.id.repeat_mode_off;
				switch (getSavedRepeatMode()) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private MenuItem refreshMenuItem;

	/**
	 * Joins the title with artist, album and year in parentheses, appends the url when the item
	 * shows it, and wraps the result in listening_to. For example title "Song", artist "A" and
	 * year "1999" give "Song (A, 1999)"; an item with no title falls back to its url.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String name = item.title;

			if (name != null && name.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean validArtist = (artist != null && artist.length() > 0);
				boolean validAlbum = (album != null && album.length() > 0);
				boolean validYear = (year != null && year.length() > 0);
				if (validArtist || validAlbum || validYear) {
					name += " (";
					if (validArtist) {
						name += artist;
						if (validAlbum) {
							name += ", " + album;
						}
						if (validYear) {
							name += ", " + year;
						}
					} else if (validAlbum) {
						name += album;
						if (validYear) {
							name += ", " + year;
						}
					} else if (validYear) {
						name += year;
					}
					name += ")";
				}
				if (item.showsUrl()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += item.url;
				}
				result = name;
			} else {
				if (item.url != null && item.url.length() > 0) {
					result = item.url;
				}
			}
		}
		return getString(R.string.listening_to, result);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// result false hands the item to the superclass after the handling here.
		boolean result = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				// Scrolls only when the service holds this playlist and its current index is
				// valid; otherwise a toast says there is no current track.
				if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track,
								   Toast.LENGTH_LONG).show();
				}
				result = true;
				break;
			}
			case R.id.shuffle_mode_off: {
				// The shuffle entries return false even after applying the mode, so the superclass
				// also sees them.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			}
			case R.id.repeat_mode_off: {
				result = false;
				// Repeat entries act only with a playlist loaded; otherwise the superclass gets
				// the item.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			} // end case

			case R.id.repeat_mode_single: {
				result = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			} // end case

			case R.id.repeat_mode_all: {
				result = false;
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.refresh: {
				// The list position is saved before the expansion starts.
				savePlaybackState();

				// reload the playlist contents
				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			}
			case R.id.share: {
				String nowPlaying = "";

				// The service's current title takes priority; a no_track title becomes empty, and
				// the url is appended when the item shows it. Without a service track, the
				// playlist's current item is used.
				if (audioService != null && audioService.hasTrack()) {
					nowPlaying = audioService.getCurrentTitle();
					if (nowPlaying == null || nowPlaying.length() == 0 || nowPlaying.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					} else {
						nowPlaying = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (nowPlaying.length() > 0) {
							nowPlaying += " ";
						}
						nowPlaying += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// default to the current playlist track even if
					// we aren't playing music
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlaying = buildNowPlayingText(currentItem);
				}
				// With nothing else to say, the text names the app instead.
				if (nowPlaying.length() == 0) {
					nowPlaying = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
				startActivity(intent);
				result = true;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			} // end case
			default: {
				result = false;
				break;
			}
		} // end switch
		if (!result) {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Sets the mode on this playlist and on the service's playlist and shuffles each when turning
	 * shuffle on; the service list is not shuffled again when isSameList reports it is the same
	 * list as this one. Then the icon, the preference and the optional toast follow.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist playerPlaylist = null;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !playerPlaylist.isSameList(playlist)) {
					playerPlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences settings = getAudioPreferences();
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stops blinking, saves an expandable playlist unless the manager is already saving, cancels
	 * the cache task, unbinds the service, unregisters all three receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		stopBlinking();

		// Skipping the save while the manager is already saving avoids queuing a second save
		// request.
		if (playlistExpandable && !Audio574842_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// kill pending cache tasks
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are reset so the next onStart binds afresh.
		if (serviceBound) {
			// unbind from Service
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// clear local view references
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * Below API 23 the system settings write permission needs no runtime grant, so this reports
	 * true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// 50 is the request code used for the write-settings screen in requestWriteSettings;
			// on return the stored sound request is retried if access was granted, otherwise
			// dropped.
			case 50:
				if (canWriteSettings()) {
					// retry the command
					if (pendingRequestCode != -1 && pendingSoundTrack != -1) {
						requestAndSetSound(pendingRequestCode, pendingSoundTrack);
					}
				} else {
					// no access to system settings, clear pending actions
					pendingRequestCode = -1;
					pendingSoundTrack = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the request as pending, then either asks for storage permission, showing a rationale
	 * dialog first when the system suggests one, or sets the sound right away. The result arrives
	 * in onRequestPermissionsResult under the same REQUEST_ code.
	 */
	private void requestAndSetSound(int requestCodeBase, final int index) {
		pendingRequestCode = requestCodeBase;
		pendingSoundTrack = index;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// The rationale dialog requests the permission only on the positive button; the
				// negative button and cancel drop the pending request.
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio574842.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSoundTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingSoundTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCodeBase);
			}
		} else {
			// Permission is already held, so the matching RingtoneManager type is set at once and
			// the pending values are cleared.
			switch (requestCodeBase) {
				case REQUEST_RINGTONE: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_NOTIFICATION: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_ALARM: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestCode = -1;
			pendingSoundTrack = -1;
		}
	}

	/**
	 * Stores the request, then explains the need for system settings access; the positive button
	 * opens the app's write-settings screen for result code 50, while the negative button or
	 * cancel drops the request.
	 */
	private void requestWriteSettings(final int code, final int index) {
		pendingRequestCode = code;
		pendingSoundTrack = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + "com.soltevo.carole_samaha"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingSoundTrack = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingSoundTrack = -1;
			}
		});
	}

	/**
	 * The same listener handles both buttons and tells them apart by the which argument.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener callback, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(callback)
		.setNegativeButton(callback)
		.setOnCancelListener(cancelListener)
		.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes 1, 2 and 3 are the REQUEST_ codes passed to requestPermissions.
		switch (requestCode) {
			// A grant applies the sound type named by the request code to the index saved in
			// pendingSoundTrack.
			case REQUEST_RINGTONE: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_NOTIFICATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_ALARM: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingSoundTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// pending actions are cleared in every case
		pendingRequestCode = -1;
		pendingSoundTrack = -1;
	}

	/**
	 * Assumes a phone when the telephony service is missing, and reports none only when it says
	 * PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {
		boolean phone = true;
		TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (tManager != null) {
			if (tManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				phone = false;
			}
		}
		return phone;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces this screen's
	 * list and is handed to the service, a missing one triggers expansion, and an expansion error
	 * stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// should the service get the rebuilt playlist?
				boolean serviceTakesPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						serviceTakesPlaylist = true;
					}
				}

				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();

				Playlist loadedPlaylist = Audio574842_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					// The loaded list keeps the saved repeat and shuffle modes rather than the
					// ones stored with it.
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncPlaylistWithService(playlist);

					// refresh any element in the UI that shows playback state
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// The loaded list is written back so the saved file matches what is shown.
					savePlaylist();

					// update the background service with the rebuilt playlist
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// Controls and blinking are synced at once so a paused track still shows as
					// paused after the reload.
					updateControls();

					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinkTimer != null) {
								blinkTimer.start();
							}
						}
					}
				}
			} else if ("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Without a saved playlist the list is rebuilt from the resources.
				expandPlaylist();
			} else if ("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// should the service get the rebuilt playlist?
				boolean serviceTakesPlaylist = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist)) {
						serviceTakesPlaylist = true;
					}
				}

				Playlist.RepeatMode repeat = getSavedRepeatMode();
				Playlist.ShuffleMode shuffle = getSavedShuffleMode();
				Playlist loadedPlaylist = Audio574842_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncPlaylistWithService(playlist);

					// refresh any element in the UI that shows playback state
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());

					// update the background service with the rebuilt playlist
					if (serviceTakesPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}
				// The animation stops even when no expanded playlist was returned.
				stopRefreshAnimation();
			} else if ("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.soltevo.carole_samaha.Audio574842.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws if the status extra names no PlaylistStatus constant; only
					// ERROR_EXPANDING changes the screen.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default: {
							break;
						}
					}
				}
			}
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// A delayed ad load refills the same ad container used in onCreate.
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// -1 means no background color; the foreground value still goes to applyToolbarColors,
		// where -1 picks the theme color.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(fgColor);
	}

	@Override
	protected void onDestroy() {
		// A running info task is cancelled and the service reference dropped as the activity is
		// destroyed.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// DIALOG_BUSY starts the fetch for pendingItem; DIALOG_TRACK_INFO fills the dialog from
		// the saved fields.
		switch (id) {
			case DIALOG_BUSY: {
				final AudioItem item = pendingItem;
				if (item != null) {
					// Live streams fetch stream metadata unless the url equals lastBadHtml; files
					// read tags from an asset or a remote url. Every path ends in showTrackInfo,
					// and only the stream path passes real metadata.
					if (item.type.isStream()) {
						if (isNotLastBadUrl(item.url)) {
							pendingItem = item;
							MetadataFetchTask.ResultListener callback = new MetadataFetchTask.ResultListener() {
								@Override
								public void onMetadataFetched(TrackMetadata data) {
									showTrackInfo(item, data);
								}
							};
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							infoTask = metadataTask;
							metadataTask.execute(item.url);
						} else {
							showTrackInfo(item, TrackMetadata.empty());
						}
					} else {
						pendingItem = item;

						ResultListener callback = new ResultListener() {
							@Override
							public void onResult(TagParser tags) {
								showTrackInfo(item, TrackMetadata.empty());
							}

							@Override
							public void onUnableToRetrieve(String message) {
								showTrackInfo(item, TrackMetadata.empty());
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							infoTask = assetTask;
							try {
								String itemUri = item.url;
								// Assets are opened relative to the playlist folder when it is
								// non-empty; for example folder "music" and url "a.mp3" give
								// "music/a.mp3".
								String assetUri =
									(playlist != null && playlist.folder != null && !"".equals(playlist.folder)) ?
									playlist.folder + "/" + itemUri : itemUri;
								assetTask.execute(getAssets().openFd(assetUri));
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, TrackMetadata.empty());
										}
									});
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							infoTask = remoteTask;
							remoteTask.execute(item.url);
						}
					}
				} else {
					// With no pending item the busy dialog is removed in a posted runnable, after
					// preparation has finished.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_BUSY);
							}
						});
					}
				}
				break;
			}
			case DIALOG_TRACK_INFO: {
				// Each section's heading, divider and text are shown only when its text is
				// non-empty; after showTrackInfo only the title, stream status and description can
				// appear.
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (text != null) {
						// An empty title falls back to the track_has_no_title string.
						text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View heading;
					View divider;
					heading = trackInfoView.findViewById(R.id.artist_heading);
					divider = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					text = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					text = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					text = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (divider != null) {
							divider.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							// scroll to the saved position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the dialog is laid out,
								// when the scroll view knows its content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (divider != null) {
							divider.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}
}
