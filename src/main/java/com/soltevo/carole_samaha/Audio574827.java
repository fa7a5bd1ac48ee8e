/*
 * Runs an audio playlist screen that lists tracks in a RecyclerView and drives a bound
 * AudioService by sending it play, pause, stop, previous and next Intents, while an
 * AudioCacheService records which tracks are downloaded. Loading, expanding and saving the
 * playlist go to Audio574827_PlaylistManager through startService, and its results come back as
 * local broadcasts that PlaylistManagerReceiver applies; the playback service reports state,
 * position and titles through AudioServiceReceiver. onStart binds the audio service and registers
 * the receivers, and onStop unbinds and unregisters them, so service-driven UI updates happen only
 * between those two calls. Repeat and shuffle modes are stored in SharedPreferences and copied
 * into both the activity's playlist and the service's playlist. Context menu entries set a track
 * as ringtone, notification or alarm sound after permission steps, share it, show its tag or
 * stream metadata, or start, cancel and delete cached downloads.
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
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so taps on rows arrive in onItemClick and long
 * presses in onCreateContextMenu(ContextMenu, int), whose menu ids are decoded again in
 * onContextItemSelected.
 */
public class Audio574827 extends AndromoActivity
   implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

// Private types.

   final class CacheSyncTask extends AsyncTask {
      /**
       * Must be set before execute(), because doInBackground reads the activity's playlist and
       * both service references through it with no null check of its own.
       */
      Audio574827 activity;

      @Override
      protected void onCancelled() {
      }

      /**
       * Runs off the UI thread and walks every playlist item, bringing the cache service's record
       * for each tracked URL in line with the files on disk and with what the audio service is
       * doing. It returns Boolean.TRUE when at least one record was changed, which onPostExecute
       * turns into a list refresh; with no playlist or no cache service nothing is checked and
       * FALSE comes back.
       */
      @Override
      protected Object doInBackground(Object params[]) {
         boolean itemChanged = false;
         if (activity.playlist != null && activity.audioCacheService != null) {
            // A downloaded file only counts as cached while on Wi-Fi; on any other connection the
            // checks below treat every file as absent, while queued downloads still start whenever
            // any network is available.
            final boolean cachingAvailable = NetworkState.isWifi();
            final boolean downloadingAvailable = NetworkState.isAvailable();
            AudioItem serviceItem = null;
            final int nItems;
            if (activity.audioService != null) {
               // When the service is playing another list, serviceItem is AudioItem.empty(), so
               // isSame below fails for every item and no row is treated as the service's current
               // track.
               final boolean servicePlayingList = activity.playlist.matches(activity.audioService.getPlaylist());
               serviceItem = servicePlayingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
               nItems = activity.playlist.size();
               // The loop also checks isCancelled() so that a cancel from onStop ends the walk
               // early instead of finishing every item.
               for (int index = 0;
                    index < nItems && !this.isCancelled();
                    ++index) {
                  final AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     final String fromUri = item.url;
                     final boolean isServiceItem = item.isSame(serviceItem);
                     if (activity.audioCacheService.isTracked(fromUri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        // The record says downloaded but the file is missing (or caching is
                        // unavailable), so the flag is cleared and the row must be redrawn.
                        if (cacheItem.downloaded) {
                           final boolean cached =
                              cachingAvailable &&
                              activity.isCached(cacheItem.fileName);
                           if (!cached) {
                              activity.audioCacheService.setDownloaded(fromUri, false);
                              itemChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           // The state says DOWNLOADED but the downloaded flag is not set: an
                           // existing file sets the flag, otherwise the state falls back to NONE;
                           // both outcomes change the record, so itemChanged is set before the
                           // branch.
                           final boolean cached =
                              cachingAvailable &&
                              activity.isCached(cacheItem.fileName);
                           itemChanged = true;
                           if (cached) {
                              activity.audioCacheService.setDownloaded(fromUri, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                        }

                        final CacheItem.CacheState currentState = cacheItem.state;
                        // Queued items are handed to the downloader only when some network is up
                        // and the item is cacheable and not a live stream; otherwise they stay
                        // QUEUED for a later pass.
                        if (downloadingAvailable && currentState == CacheItem.CacheState.QUEUED) {
                           if (item.isCacheable()) { // Streams not eligible for download
                              if (!item.type.isStream()) {
                                 activity.audioCacheService.download(item.url);
                              }
                           }
                        }
                        else if (currentState == CacheItem.CacheState.PLAYING ||
                                 currentState == CacheItem.CacheState.STREAMING) {
                           // A row still marked PLAYING or STREAMING that the service is no longer
                           // playing, because it plays another list or another item, is reset to
                           // STOPPED.
                           if (!servicePlayingList || !isServiceItem) {
                              activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                              itemChanged = true;
                           }
                        }
                     }
                     // The service's current item takes its state from the service: STREAMING or
                     // PLAYING while playing, PAUSED while paused; in any other service state the
                     // stored state is left alone because state stays null.
                     if (servicePlayingList && isServiceItem) {
                        CacheItem.CacheState state = null;
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              state = CacheItem.CacheState.STREAMING;
                           }
                           else {
                              state = CacheItem.CacheState.PLAYING;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           state = CacheItem.CacheState.PAUSED;
                        }
                        if (state != null) {
                           activity.audioCacheService.setItemStatus(fromUri, state);
                           itemChanged = true;
                        }
                     }
                  }
               }
            }
            else {
               // With no audio service bound, only the downloaded-file reconciliation runs; queued
               // downloads and play-state marks are left for a pass made after the service
               // connects.
               nItems = activity.playlist.size();
               for (int index = 0;
                    index < nItems && !this.isCancelled();
                    ++index) {
                  final AudioItem item = activity.playlist.getItem(index);
                  if (item != null) {
                     final String fromUri = item.url;
                     if (activity.audioCacheService.isTracked(fromUri)) {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                        if (cacheItem.downloaded) {
                           final boolean cached =
                              cachingAvailable &&
                              activity.isCached(cacheItem.fileName);
                           if (!cached) {
                              activity.audioCacheService.setDownloaded(fromUri, false);
                              itemChanged = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           final boolean cached =
                              cachingAvailable &&
                              activity.isCached(cacheItem.fileName);
                           if (cached) {
                              activity.audioCacheService.setDownloaded(fromUri, true);
                           }
                           else {
                              activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                           }
                           itemChanged = true;
                        }
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            final AudioCacheService service = activity.audioCacheService;
         }
         return new Boolean(itemChanged);
      }

      @Override
      protected void onPostExecute(Object result) {
         // Runs on the UI thread; the adapter is refreshed only when the task was not cancelled,
         // something changed and the list view still exists.
         final Boolean itemChanged = (Boolean)result;
         if (!this.isCancelled() &&
             itemChanged &&
             activity.recyclerView != null) {
            final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Handles playback broadcasts from the audio service; every broadcast is ignored unless the
    * service is playing this activity's playlist, so another list's playback never moves this
    * screen's seek bar or title.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {

// Public methods.
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if (!isServicePlayingList()) {
            return; // The broadcast concerns another playlist.
         }

         if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {
            final String extraState = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
            intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

            // The STATE extra must be the name of a PlaybackState constant, since Enum.valueOf
            // throws on an unknown name or a null.
            switch (AudioService.PlaybackState.valueOf(extraState)) {
               // Stopped resets the seek bar and elapsed time, shows the play button, stops the
               // pause blink and clears the title.
               case Stopped:
                  if (seekBar == null) {
                     seekBar = (SeekBar)findViewById(R.id.seekbar);
                  }
                  if (seekBar != null) {
                     seekBar.setProgress(0);
                  }

                  setCurrentTime("0:00");
                  updatePlayPauseButtons(false);
                  stopBlinking();
                  // A title that already reads "no track" is kept; any other title is blanked so a
                  // finished track's name does not linger.
                  if (statusText != null &&
                      !statusText.equals(getString(R.string.no_track))) {
                     setTrackTitle("");
                  }
                  break;
               // Playing reloads duration, position and title through refreshPlayerUi, which also
               // restarts the one-second progress updater.
               case Playing:
                  refreshPlayerUi();
                  updatePlayPauseButtons(true);
                  stopBlinking();
                  break;
               // Paused shows the play button and starts blinking the elapsed-time label until
               // playback resumes or stops.
               case Paused:
                  updatePlayPauseButtons(false);
                  startBlinking();
                  break;
               // Preparing shows the incoming track's title at once and resets position to zero
               // before the service reports real progress.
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
            // Every state change refreshes the whole list so each row's playing or paused mark
            // follows the service; recyclerView is expected to exist here.
            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
         else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {
            if (seekBar != null) {
               // The same position value drives both the seek bar and the elapsed-time text, so
               // the two cannot disagree.
               final int position =
                  intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTime(TimeFormatter.format(position));
            }
         }
         else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            String nowPlayingText =
               intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
            // A non-empty text is blanked when the service is stopped and the title shows
            // something other than "no track"; a null or empty text is replaced by the "no track"
            // string. For example, an empty extra always yields the no-track title.
            if (nowPlayingText != null && nowPlayingText.length() != 0) {
               if (audioService != null &&
                   audioService.getState() == AudioService.PlaybackState.Stopped &&
                   statusText != null &&
                   !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
            }
            else {
               nowPlayingText = getString(R.string.no_track);
            }
            setTrackTitle(nowPlayingText);
         }
         else if ("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)) {
         }
         else if ("com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {
            // A non-null error message takes the place of the track title; a missing message
            // leaves the title unchanged.
            final String errorMessage = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
            if (errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   } // class AudioServiceReceiver

   public class AudioCacheServiceReceiver extends BroadcastReceiver {

// Public methods.
      @Override
      public void onReceive(Context context, Intent intent) {
      }

   } // class AudioCacheServiceReceiver

   /**
    * Applies the results of the playlist manager's load, expand and error broadcasts to this
    * activity's playlist, adapter, service and refresh spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {

// Public methods.
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced, so matches() compares the service's list with
            // the old playlist; the service is only handed the new list if it had none or was
            // playing this one.
            final boolean playlistNeedsService =
               audioService != null &&
               (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
            // Modes are read before the swap so that a repeat or shuffle change made while loading
            // overrides whatever the loaded file carried.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // The manager passes the playlist through its static holder rather than the broadcast
            // Intent.
            final Playlist newPlaylist = Audio574827_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               // Make sure it has the latest repeat and shuffle
               // mode, which might have been changed before we
               // loaded the playlist.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               // syncServicePlaylist moves the service's current track into the new list before
               // the adapter and indicators are refreshed from it.
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateModeIndicators();

               // The freshly loaded list, with the current modes, is written back at once through
               // the manager.
               savePlaylist();

               if (playlistNeedsService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
               refreshPlayerUi();
               // Restarts the pause blink if the service is paused on this list, since
               // refreshPlayerUi stops it.
               if (audioService != null &&
                   isServicePlayingList() &&
                   audioService.getState() == AudioService.PlaybackState.Paused) {
                  startBlinking();
               }
            }
         }
         else if ("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // When no saved playlist could be loaded, the list is rebuilt from the resource arrays
            // instead.
            expandPlaylist();
         }
         else if ("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            final boolean playlistNeedsService =
               audioService != null &&
               (audioService.getPlaylist() == null ||
                audioService.getPlaylist().matches(playlist));
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            final Playlist newPlaylist = Audio574827_PlaylistManager.getLoadedPlaylist();
            if (newPlaylist != null) {
               playlist = newPlaylist;
               // Make sure it has the latest repeat and shuffle
               // mode, which might have been changed before we
               // loaded the playlist.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshAdapter();
               updateModeIndicators();

               if (playlistNeedsService) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
               }
            }
            // The refresh spinner is hidden whether or not the manager produced a playlist.
            hideRefreshItem();
         }
         else if ("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.ERROR".equals(action)) {
            final String extraStatus = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
            if (extraStatus != null) {
               // Only an expanding error changes the UI by hiding the spinner; load and save
               // errors are ignored here.
               switch (PlaylistStatus.valueOf(extraStatus)) {
                  case ERROR_EXPANDING:
                     hideRefreshItem();
                     break;
                  case ERROR_LOADING:
                     break;
                  case ERROR_SAVING:
                     break;
                  default:
                     break;
               }
            }
         }
      }
   } // class PlaylistManagerReceiver

   /**
    * Receives the outcome of SetRingtoneService; both the success and the error broadcast are
    * accepted without any UI change.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver {

// Public methods.
      @Override
      public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();
         if ("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
         }
         else if ("com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action)) {
         }
      }
   } // class SetRingtoneReceiver

// Private variables.

// Package-private because inner classes access them.
   String trackInfoTitle;
   /**
    * With trackInfoTitle above, these fields hold the text of the track info dialog; fillTrackInfo
    * or the tag reader fills them, onPrepareDialog shows each non-empty one, and
    * onSaveInstanceState keeps them across recreation.
    */
   String trackInfoArtist;
   String trackInfoAlbum;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * True while the track info dialog is open; its button and cancel listeners clear it, and a
    * restored true makes onCreate load the playlist with a maximum age of 0 instead of one day.
    */
   boolean showingTrackInfo;
   /**
    * Whether the playlist comes from expandable resources; it enables loading from file in
    * onCreate, reloading in onRestart and saving in onStop.
    */
   private boolean playlistExpandable;

// Package-private because inner classes access them.
   int accentColor = -1;
   /**
    * Scroll offset of the dialog's description; captured in onSaveInstanceState and reapplied by a
    * posted scrollTo in onPrepareDialog.
    */
   int trackInfoScrollY;
   /**
    * The lookup running for the progress dialog; the dialog's cancel listener and onDestroy cancel
    * it, and the result paths clear it.
    */
   TrackInfoTask currentTrackTask;
   /**
    * Item whose info is being fetched; onPrepareDialog reads it to start the lookup, and it is
    * parcelled into the saved state so a recreated activity keeps it.
    */
   AudioItem pendingTrackItem;

   protected LinearLayoutManager layoutManager;

   private static boolean defaultEnabled = true;

   /**
    * Shared by every instance and used only by isParentReachable.
    */
   private static AndromoActivity.ParentActivityResolver parentActivityResolver =
      new AndromoActivity.ParentActivityResolver();

   protected RecyclerView recyclerView;

   private AudioServiceReceiver audioServiceReceiver;
   private boolean cacheServiceBound;
   private AudioCacheService audioCacheService;
   private boolean alarmEnabled = true;
   /**
    * Set on a fresh launch not opened from a notification; the service connection or
    * refreshAdapter, whichever first has both a playlist and a service, plays track 0 and clears
    * it.
    */
   private boolean autoPlayFirst;
   /**
    * Track index passed in the launch Intent's "AutoPlayTrack" extra, or -1 for none; it takes
    * precedence over autoPlayFirst and is cleared after one use.
    */
   private int autoPlayTrack = -1;
   /**
    * Current phase of the pause blink; the blink runnable flips it each tick.
    */
   private boolean blinkOn = false;
   private LocalBroadcastManager broadcastManager;
   private boolean ringtoneEnabled = true;
   private boolean shareEnabled = true;

   /**
    * URI for which the last track info lookup ran; isDifferentFromLastFailed compares against it, and it is kept
    * across recreation.
    */
   private volatile String lastFailedUrl;

   private boolean notificationEnabled = true;
   private boolean showShareAction = true;
   /**
    * Cancelled and dropped in onStop so a pending result does not touch a stopped activity.
    */
   private CacheSyncTask cacheSyncTask;
   /**
    * Display rotation captured in onCreate, -1 when the display is unavailable.
    */
   private int displayRotation = -1;

   /**
    * Whether the options menu keeps its refresh item; true for expandable playlists, and kept
    * across recreation.
    */
   private boolean refreshNeeded;
   /**
    * The refresh menu item, or null before the menu is built and whenever refreshNeeded removed
    * it.
    */
   private MenuItem refreshItem;
   /**
    * Set when showRefreshItem ran before the menu existed, so onCreateOptionsMenu can expand the
    * refresh action once it has the item.
    */
   private boolean progressPending;

// Set while the activity is being recreated after a configuration change.
   private boolean retainingInstance;
   private SetRingtoneReceiver setRingtoneReceiver;
   /**
    * True from bindService until onStop, so onStart does not bind a second time while a connection
    * is pending.
    */
   private boolean serviceBinding = false;
   /**
    * Set in onServiceConnected and cleared on disconnect or in onStop; onStop unbinds only when it
    * is true.
    */
   private boolean serviceBound = false;

   /**
    * Icon and text color for active controls; applyToolbarColors replaces it when a title color or
    * a toolbar theme is available.
    */
   private int activeColor = -536870913;
   /**
    * With pendingSoundType, remembers which track and sound type were requested while permission
    * dialogs or the settings screen are open; -1 means none, and every outcome resets both.
    */
   private int pendingItemIndex = -1;
   private int pendingSoundType = -1;
   private int inactiveColor = -536870913;
   /**
    * The list shown by the adapter; it may be replaced by a loaded playlist or by the service's
    * matching instance on connect.
    */
   private Playlist playlist;
   private PlaylistLoadTask playlistLoadTask;
   private PlaylistManagerReceiver playlistManagerReceiver;
   /**
    * Read from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;
   /**
    * One Toast is reused so a new message replaces the one on screen instead of queueing behind
    * it.
    */
   private Toast toast = null;

   private TextView currentTimeView;
   private SeekBar seekBar;
   private TextView totalTimeView;
   /**
    * Mirror of the title text, set by setTrackTitle even when the view is missing, kept across
    * recreation and compared with the "no track" string.
    */
   private String statusText;
   private TextView trackTitleView;
   private View trackInfoView;

   private ImageButton pauseButton;
   private ImageButton playButton;

// Background color of the music controls, taken from the toolbar swatch.
   private int toolbarColor;

   /**
    * Null until onServiceConnected and set back to null in onDestroy; nearly every playback action
    * checks it first.
    */
   private AudioService audioService;

   /**
    * Created during activity construction on the main thread, so posted runnables run on the UI
    * thread; the lookup results use it to update dialogs.
    */
   private final Handler handler = new Handler();

   private ServiceConnection audioServiceConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName comp, IBinder service) {
            // The binder holds the service through serviceRef, whose get() may give null; the
            // checks below guard against that.
            audioService =
               (AudioService)(((ServiceBinder)service).serviceRef.get());
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null &&
                isServicePlayingList() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
               startBlinking();
            }

            if (playlist != null && audioService != null) {
               final Playlist servicePlaylist = audioService.getPlaylist();
               // A service with no list, or an empty one, is given this playlist without starting
               // playback.
               if (servicePlaylist == null ||
                   servicePlaylist.size() == 0) {
                  audioService.setPlaylist(playlist);
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false); // Do not start playing yet.
               }
               else if (playlist.matches(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  final PlaylistAdapter adapter =
                     (PlaylistAdapter)recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }

               // A pending auto-play request is honoured once, with a specific track taking
               // precedence over the first track.
               if (autoPlayTrack >= 0) {
                  playTrack(autoPlayTrack);
                  autoPlayTrack = -1;
                  autoPlayFirst = false;
               }
               else if (autoPlayFirst) {
                  playTrack(0);
                  autoPlayFirst = false;
               }
            }
            updateModeIndicators();
         }

         @Override
         public void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
         }
      }; // audioServiceConnection

   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName comp, IBinder service) {
            audioCacheService =
               (AudioCacheService)(((ServiceBinder)service).serviceRef.get());
            cacheServiceBound = true;

            // Names the cache file the service writes and the one it loads records from when it
            // has none loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio574827_cache.dat");
         }

         @Override
         public void onServiceDisconnected(ComponentName comp) {
            cacheServiceBound = false;
            playlistLoadTask = null;
         }
      };

   /**
    * Toggles the visibility of the elapsed-time
    * label to make it blink while paused.
    */
   private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
      // Each tick flips the label between visible and invisible; stopBlinking stops the
      // timer and leaves the label visible.
      @Override
      public void run() {
         if (currentTimeView != null) {
            currentTimeView.setVisibility(
               blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
         }
      }
   });

   /**
    * Moves the seek bar and elapsed time to the service's position and reposts itself every 1000
    * ms while playing, so it stops by itself once playback ends or pauses; a position of -1 shows
    * "0:00".
    */
   private Runnable progressUpdater = new Runnable() {
         @Override
         public void run() {
            if (audioService != null) {
               if (seekBar != null) {
                  final int position = audioService.getPosition();

                  if (position != -1) {
                     seekBar.setProgress(position);
                     setCurrentTime(TimeFormatter.format(position));
                  }
                  else {
                     seekBar.setProgress(position);
                     setCurrentTime("0:00");
                  }
                  if (audioService.isPlaying()) {
                     seekBar.postDelayed(this, 1000L);
                  }
               }
            }
         }
      };

   /**
    * Gives "audio_event"; the lower-casing only affects the fixed prefix.
    */
   private static String analyticsEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the URL when
    * the item shows it, and uses the URL alone when the title is empty. For example title "Song",
    * album "A", no artist and year "1999" gives "Song (A, 1999)"; the result is always passed
    * through R.string.listening_to.
    */
   private String buildNowPlayingText(AudioItem item) {
      String nowPlayingText = "";
      if (item != null) {

         final String name = item.title;
         if (name != null && name.length() > 0) {
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            final boolean withAlbum =
               album != null && album.length() > 0;
            final boolean withArtist =
               artist != null && artist.length() > 0;
            final boolean withYear =
               year != null && year.length() > 0;

            if (withAlbum || withArtist || withYear) {
               String fullName = name + " (";
               if (withAlbum) {
                  fullName += album;
                  if (withArtist) {
                     fullName += ", " + artist;
                     if (withYear) {
                        fullName += ", " + year;
                     }
                  }
                  else {
                     if (withYear) {
                        fullName += ", " + year;
                     }
                  }
               }
               else {
                  if (withArtist) {
                     fullName += artist;
                     if (withYear) {
                        fullName += ", " + year;
                     }
                  }
                  else {
                     if (withYear) {
                        fullName += year;
                     }
                  }
               }
               fullName += ")";
               nowPlayingText = fullName;
            }
            else {
               nowPlayingText = name;
            }

            if (item.showsUrl()) {
               if (nowPlayingText.length() > 0) {
                  nowPlayingText += " ";
               }
               nowPlayingText += item.url;
            }
         }
         else {
            final String fromUri = item.url;
            if (fromUri != null && fromUri.length() > 0) {
               nowPlayingText = item.url;
            }
         }
      }
      return getString(R.string.listening_to, nowPlayingText);
   }

   /**
    * Types 1, 2 and 3 mean ringtone, notification and alarm; the type doubles as the permission
    * request code so onRequestPermissionsResult can map the answer back. Without write-storage
    * permission it shows a rationale dialog or asks directly; with permission it sets the sound at
    * once and clears the pending request.
    */
   private void requestSaveToStorage(int type, int itemIndex) {
      final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

      pendingSoundType = type;
      pendingItemIndex = itemIndex;
      if (ContextCompat.checkSelfPermission(
            this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
          PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request),
               new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int button) {
                     switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                           // The stored type is reused as the request code, matching the direct
                           // request below.
                           ActivityCompat.requestPermissions(Audio574827.this,
                              permissions, pendingSoundType);
                           break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                           pendingSoundType = -1;
                           pendingItemIndex = -1;
                           break;
                     }
                  }
               },
               new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     pendingSoundType = -1;
                     pendingItemIndex = -1;
                  }
               });
         }
         else {
            ActivityCompat.requestPermissions(this, permissions, type);
         }
      }
      else {
         // With permission already granted, the type is translated into the RingtoneManager
         // constant that setAsSound and getSoundTypeName expect.
         switch (type) {
            case 1: {
               setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
               break;
            }
            case 2: {
               setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
               break;
            }
            case 3: {
               setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
               break;
            }
            default:
               break;
         }
         pendingSoundType = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * The playlist goes through the manager's static holder, so setLoadedPlaylist must run before
    * startService or the manager would save an older list.
    */
   private void savePlaylist() {
      final Intent intent = new Intent("com.soltevo.carole_samaha.Audio574827.PlaylistManager.action.SAVE", null,
         this, Audio574827_PlaylistManager.class);
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      Audio574827_PlaylistManager.setLoadedPlaylist(playlist);
      startService(intent);
   }

   /**
    * Negative indexes come from rows without a position and are ignored.
    */
   @Override
   public void onItemClick(int index) {
      if (index < 0) {
         return;
      }
      playTrack(index);
      analyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * Each entry's group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6
    * track info) and its item id is the playlist index, which onContextItemSelected decodes again;
    * invalid indexes get no menu.
    */
   @Override
   public void onCreateContextMenu(final ContextMenu menu, final int index) {
      if (playlist != null &&
          playlist.isValidIndex(index)) {
         final AudioItem item = playlist.getItem(index);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // The ringtone entry appears only on devices reporting a phone radio, matching the check
         // in setAsSound.
         if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, index, 0,
               R.string.audio_context_menu_ringtone);
         }

         if (notificationEnabled) {
            menu.add(2, index, 0,
               R.string.audio_context_menu_notification_sound);
         }

         if (alarmEnabled) {
            menu.add(3, index, 0,
               R.string.audio_context_menu_alarm_sound);
         }

         if (shareEnabled) {
            menu.add(4, index, 0,
               R.string.audio_context_menu_share);
         }
      }
   }

   /**
    * Sets the mode on the activity's playlist and on the service's, shuffling each when turning
    * shuffle on, updates the indicator, stores the mode under "PLAYLIST_MODE" with a synchronous
    * commit, and shows the toast text if any.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
      if (playlist != null) {
         playlist.shuffleMode = mode;
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
         }
      }
      final Playlist servicePlaylist =
         audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         // The service list is shuffled separately only when there is no activity list or
         // isSameList reports it as a different list, so one shared list is not shuffled twice.
         if (mode == Playlist.ShuffleMode.SHUFFLE) {
            if (playlist == null) {
               servicePlaylist.shuffle();
            }
            else if (!servicePlaylist.isSameList(playlist)) {
               servicePlaylist.shuffle();
            }
         }
      }
      updateShuffleIndicator(mode);
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Only the three RingtoneManager types are valid; any other value throws
    * IllegalArgumentException.
    */
   private String getSoundTypeName(int soundType) {
      final int resId;
      switch (soundType) {
         case RingtoneManager.TYPE_RINGTONE: {
            resId = R.string.ringtone;
            break;
         }
         case RingtoneManager.TYPE_NOTIFICATION: {
            resId = R.string.notification_sound;
            break;
         }
         case RingtoneManager.TYPE_ALARM: {
            resId = R.string.alarm_sound;
            break;
         }
         default: {
            throw new IllegalArgumentException("Invalid type: " + soundType);
         }
      }
      return getString(resId);
   }

   /**
    * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
    * item is not a live stream, and for ringtones that the device has a phone; then hands item,
    * asset folder and type to SetRingtoneService. Each failed check shows its own toast instead.
    */
   private void setAsSound(int itemIndex, int type) {

      final String state = Environment.getExternalStorageState();
      if (Environment.MEDIA_MOUNTED.equals(state)) {
         final AudioItem item;
         if (playlist != null) {
            item =
               playlist.isValidIndex(itemIndex) ?
                  playlist.getItem(itemIndex) :
                  null;
            if (item != null) {
               if (item.type.isStream()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)),
                     Toast.LENGTH_LONG).show();
                  return;
               }
               else if (hasPhoneService() ||
                        type != RingtoneManager.TYPE_RINGTONE) {
                  final Intent ringtoneIntent =
                     new Intent(this, SetRingtoneService.class);
                  ringtoneIntent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
                  ringtoneIntent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                  ringtoneIntent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", type);
                  startService(ringtoneIntent);
               }
               else {
                  Toast.makeText(Audio574827.this,
                     R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG).show();
               }
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
               .show();
         }
      }
      else {
         Toast.makeText(this,
           getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)),
           Toast.LENGTH_LONG).show();
      }
   }

   /**
    * Shared test for whether playback actions and broadcasts concern this screen: the service must
    * exist and play a list that matches this playlist.
    */
   private boolean isServicePlayingList() {
      return
         audioService != null &&
         playlist != null &&
         playlist.matches(audioService.getPlaylist());
   }

   /**
    * A track is cached only when the cache service is bound, the name is non-empty and the file
    * exists at the path the service gives for it.
    */
   private boolean isCached(String fileName) {
      return
         audioCacheService != null &&
         fileName != null &&
         fileName.length() > 0 &&
         new File(audioCacheService.getCachePath(fileName)).exists();
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio574827_activity_title);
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
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentActivityResolver.isReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request code 50 comes from the write-settings screen opened by
    * requestWriteSettingsPermission; once writing is allowed the saved request moves on to the
    * storage-permission step, otherwise it is dropped.
    */
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (pendingSoundType != -1 &&
                pendingItemIndex != -1) {
               requestSaveToStorage(pendingSoundType, pendingItemIndex);
            }
         }
         else {
            pendingSoundType = -1;
            pendingItemIndex = -1;
         }
      }
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands this playlist to the service and asks it to play the playlist's current index (0
    * when there is none); pause and stop go straight to the service's actions.
    */
   @Override
   public void onClick(View view) {
      if (view != null) {
         final int id = view.getId();
         if (id == R.id.play) {
            if (audioService != null) {
               audioService.setPlaylist(playlist);
               audioService.startIndex = 0;
               final Intent intent =
                  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
               intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", trackIndex);
               intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
               startService(intent);
               analyticsEventName();
               getActivityTitleForAnalytics();
            }
         }
         else if (id == R.id.pause) {
            if (audioService != null) {
               final Intent intent =
                  new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.stop) {
            if (audioService != null) {
               final Intent intent =
                  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
         }
         else if (id == R.id.prev) {
            // When the service plays another list, previous and next only move this playlist's
            // cursor and redraw the rows without starting playback.
            if (isServicePlayingList()) {
               final Intent intent =
                  new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.previous();
               {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.next) {
            if (isServicePlayingList()) {
               final Intent intent =
                  new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(intent);
            }
            else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         }
         else if (id == R.id.indicator_shuffle) {

            // Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
               setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                  getString(R.string.audio_shuffle_is_on));
            }
            else {
               setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                  getString(R.string.audio_shuffle_is_off));
            }
         }
         else if (id == R.id.indicator_repeat) {

            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new
            // mode.
            final Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
               case OFF: {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                     getString(R.string.repeating_current_song));
                  break;
               }
               case ONE_TRACK: {
                  setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                     getString(R.string.repeating_all_songs));
                  break;
               }
               case ALL_TRACKS: {
                  setRepeatMode(Playlist.RepeatMode.OFF,
                     getString(R.string.repeat_is_off));
                  break;
               }
               default:
                  break;
            }
         }
      }
   }

   /**
    * The menu item's id carries the playlist index and its group id the action. Groups 1 to 3 pass
    * through the write-settings and storage permission steps; 4 shares, 6 shows track info, 11
    * downloads and then plays, 12 downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17
    * stops, 18 rewinds and 19 deletes the cached file.
    */
   @Override
   public boolean onContextItemSelected(MenuItem item) {

      final int index = item.getItemId();
      // Items with id -1 do not carry a playlist index and are left to the base class.
      if (index == -1) {
         return super.onContextItemSelected(item);
      }

      switch (item.getGroupId()) {
         case 1: {
            if (ringtoneEnabled) {
               // Setting a system sound needs permission to write settings first; only once that
               // is granted does the storage-permission step run.
               if (canWriteSettings()) {
                  requestSaveToStorage(1, index);
               }
               else {
                  requestWriteSettingsPermission(1, index);
               }
            }
            break;
         }
         case 2: {
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestSaveToStorage(2, index);
               }
               else {
                  requestWriteSettingsPermission(2, index);
               }
            }
            break;
         }
         case 3: {
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestSaveToStorage(3, index);
               }
               else {
                  requestWriteSettingsPermission(3, index);
               }
            }
            break;
         }
         case 4: {
            if (shareEnabled) {
               Intent shareIntent = null;
               if (playlist != null) {
                  final AudioItem audioItem = playlist.getItem(index);
                  if (audioItem != null) {

                     String nowPlayingText = buildNowPlayingText(audioItem);
                     if (nowPlayingText.length() == 0) {
                        nowPlayingText =
                           getString(R.string.listening_to,
                              ThemeColors.getAppName(this, accentColor));
                     }
                     shareIntent = new Intent(Intent.ACTION_SEND);
                     shareIntent.setType("text/plain");
                     shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                  }
                  else {
                     Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               if (shareIntent != null) {
                  startActivity(shareIntent);
               }
            }
            break;
         }
         case 6: {
            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  audioItem.type.isStream();
                  pendingTrackItem = audioItem;
                  // showDialog creates the progress dialog and calls onPrepareDialog, which is
                  // where the lookup for pendingTrackItem actually starts.
                  showDialog(DIALOG_GETTING_TRACK_INFO);
               }
            }
            break;
         }
         case 11: {

// Download the track and play it when the download completes.

            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                  // Separate ids from IdGenerator keep the two PendingIntents from matching each
                  // other or earlier ones, since PendingIntents with the same request code and an
                  // equal Intent are reused.
                  final int autoPlayIntentId = IdGenerator.next();
                  final Playlist uiPlaylist = playlist;
                  final String trackTitle = audioItem.title;
                  final Intent autoPlayIntent =
                     new Intent("com.soltevo.carole_samaha.audio.action.PLAY", null, this, AudioService.class);
                  autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", index);
                  autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

                  if (uiPlaylist != null) {
                     autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID",
                        uiPlaylist.id);
                  }
                  autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX",
                     Audio574827_PlaylistManager.getActionPrefix());
                  if (trackTitle != null && !trackTitle.isEmpty()) {
                     autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", trackTitle);
                  }
                  // The reload intent goes inside the play intent so the service can load the
                  // saved playlist file itself when it plays the downloaded track.
                  final Intent loadPlaylistIntent = Audio574827_PlaylistManager.createLoadIntent(
                        this, PLAYLIST_FILENAME);
                  final int reloadPlaylistIntentId = IdGenerator.next();
                  final PendingIntent reloadPlaylistPendingIntent =
                     PendingIntent.getService(this, reloadPlaylistIntentId,
                        loadPlaylistIntent, 0);
                  autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT",
                     reloadPlaylistPendingIntent);
                  final PendingIntent pendingIntent =
                     PendingIntent.getService(this, autoPlayIntentId, autoPlayIntent, 0);

                  if (pendingIntent == null) {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                        Toast.LENGTH_LONG).show();
                     break;
                  }
                  // A bound cache service is called directly; otherwise the same URL and auto-play
                  // intent go to it as a DOWNLOAD Intent.
                  if (audioCacheService != null) {
                     audioCacheService.startDownload(audioItem.url, false, true,
                        pendingIntent);
                  }
                  else {
                     final Intent downloadIntent =
                        new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT",
                        pendingIntent);
                     startService(downloadIntent);
                  }
                  analyticsEventName();
                  getActivityTitleForAnalytics();
               }
            }
            break;
         }
         case 12: {

            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                  if (audioCacheService != null) {
                     audioCacheService.download(audioItem.url);
                  }
                  else {
                     final Intent downloadIntent =
                        new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null,
                           getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                     downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
                     startService(downloadIntent);
                  }
               }
            }
            break;
         }
         case 13: {

            if (playlist != null &&
                audioCacheService != null) {
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  audioCacheService.cancelDownload(audioItem.url);
               }
            }
            break;
         }
         case 14:
         case 15: {
            playTrack(index);
            analyticsEventName();
            getActivityTitleForAnalytics();
            break;
         }
         case 16: {

            // Pause applies only when the service plays this list and the selected row is its
            // current track.
            if (audioService == null ||
                playlist == null ||
                !playlist.matches(audioService.getPlaylist()) ||
                !playlist.isCurrent(index)) {
               break;
            }

            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent =
               new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
            break;
         }
         case 17: {

            if (audioService == null ||
                playlist == null ||
                !playlist.matches(audioService.getPlaylist()) ||
                !playlist.isCurrent(index)) {
               break;
            }
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            final Intent intent =
               new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
            break;
         }
         case 18: {
            if (audioService != null && playlist != null) {
               boolean changed = false;
               // Rewinding the current track seeks the service to 0 as well; for any other track
               // only the stored progress is reset, and rows redraw only when something changed.
               if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                  audioService.startIndex = 0;
                  audioService.setAutoStart(false);
                  audioService.seekTo(0);
                  if (audioCacheService != null) {
                     audioCacheService.setProgress2(playlist.getUrl(index), 0);
                  }
                  changed = true;
               }
               else if (audioCacheService != null) {
                  audioCacheService.setProgress2(playlist.getUrl(index), 0);
                  changed = true;
               }
               if (changed) {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
            }
            break;
         }
         case 19: {

            if (playlist != null) {
               final AudioItem audioItem = playlist.getItem(index);
               if (audioItem != null) {
                  if (audioCacheService != null) {
                     audioCacheService.deleteCached(audioItem.url);
                  }
                  else {
                     final Intent deleteIntent =
                        new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE", null,
                           getApplicationContext(), AudioCacheService.class);
                     deleteIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                     startService(deleteIntent);
                  }
               }
            }
            break;
         }
         default: {
            return super.onContextItemSelected(item);
         }
      }
      return true;
   }

   /**
    * Builds the views and wires the buttons, restores saved dialog and menu state, reads the
    * auto-play requests from the launch Intent, then gets the playlist: it waits for the manager's
    * broadcast when the manager is busy, starts a file load for expandable playlists, or builds
    * the list from resources at once.
    */
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      broadcastManager = LocalBroadcastManager.getInstance(this);

      setToolbarTitle(R.string.Audio574827_activity_title);

      final ViewStub musicControls =
         (ViewStub)findViewById(R.id.music_controls);
      if (musicControls != null) {
         musicControls.setLayoutResource(R.layout.music_controls);
         // NO_ID keeps the inflated layout's own id, so the later lookups of R.id.music_controls
         // still find it.
         musicControls.setInflatedId(View.NO_ID);
         if (musicControls.inflate() == null) {
            musicControls.setVisibility(View.GONE);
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
      final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
      if (prevButton != null) {
         prevButton.setOnClickListener(this);
      }
      final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
      if (nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      final ImageButton shuffleIndicator = (ImageButton)findViewById(
         R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setOnClickListener(this);
      }
      final ImageButton repeatIndicator = (ImageButton)findViewById(
         R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setOnClickListener(this);
      }

      recyclerView = (RecyclerView)findViewById(R.id.recycler);
      // The layout must contain the recycler view; later code dereferences it without checking.
      recyclerView.setHasFixedSize(true);

      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // accentColor starts at -1, so the theme default is fetched once per instance.
      if (accentColor == -1) {
         accentColor = ThemeColors.getDefaultColor(this);
      }

      boolean restoringTrackInfo;
      // A saved pending lookup counts as restoring track info, which later chooses a maximum age
      // of 0 for the playlist load.
      if (savedInstanceState != null) {
         restoringTrackInfo =
            savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
         showingTrackInfo = restoringTrackInfo;
         lastFailedUrl = savedInstanceState.getString(STATE_BAD_HTML);

         pendingTrackItem =
            (AudioItem)savedInstanceState.getParcelable(STATE_PENDING_TRACK_ITEM);
         if (pendingTrackItem != null) {
            restoringTrackInfo = true;
         }
         trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
         trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
         trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
         trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
         trackInfoShoutcast =
            savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
         trackInfoDescription =
            savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
         trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

         statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
         if (statusText != null) {
            setTrackTitle(statusText);
         }

         progressPending =
            savedInstanceState.getBoolean(STATE_REFRESH_PROGRESS_PENDING);
         refreshNeeded =
            savedInstanceState
               .getBoolean(STATE_REFRESH_NEEDED);
         playlistExpandable =
            savedInstanceState
               .getBoolean(STATE_PLAYLIST_EXPANDABLE);
      }
      else {
         restoringTrackInfo = false;
      }

      final Intent intent = getIntent();
      boolean fromNotification = false;
      if (intent != null) {
         // Auto-play requests apply only to a fresh creation; a recreation after a configuration
         // change never restarts playback, and a launch from the notification does not play the
         // first track.
         autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
         fromNotification =
            intent.getBooleanExtra("fromNotification", false);
      }
      autoPlayFirst = savedInstanceState == null && !fromNotification;

      // While the manager is loading or expanding, only the expandable flag is worked out on a
      // fresh start and the spinner shown if it is expanding; the result then arrives through
      // PlaylistManagerReceiver.
      if (Audio574827_PlaylistManager.isLoadingOrExpanding(this)) {
         if (savedInstanceState == null) {
            playlistExpandable =
               Playlist.isExpandable(this, R.array.Audio574827_track_types,
                  R.array.Audio574827_track_files);
            refreshNeeded = playlistExpandable;
         }
         if (Audio574827_PlaylistManager.isExpanding(this)) {
            showRefreshItem();
         }
      }
      else {
         playlistExpandable = Playlist.isExpandable(this,
                 R.array.Audio574827_track_types,
                 R.array.Audio574827_track_files);
         if (playlistExpandable) {
            refreshNeeded = true;
            // The saved file may be at most one day old (86400000 ms) unless the track info dialog
            // is being shown or restored, in which case 0 is passed as the maximum age.
            final long maxAge =
               !showingTrackInfo && !restoringTrackInfo ?
                  MILLISECS_PER_DAY :
                  0L;
            startPlaylistLoad(maxAge);
         }
         else {
            // A non-expandable playlist is built synchronously from the resource arrays, with
            // modes from preferences, and shown immediately.
            final Playlist.PlaylistExpander expander =
               new Playlist.PlaylistExpander(this);
            expander.key = "Audio574827/playlist_1014848_865048_574827";
            final Playlist.PlaylistExpander loadedExpander =
               expander.withResources(this, R.array.Audio574827_track_files,
                  R.array.Audio574827_track_titles,
                  R.array.Audio574827_track_descriptions,
                  R.array.Audio574827_track_types);
            loadedExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            loadedExpander.shuffleMode = getShuffleMode();
            loadedExpander.repeatMode = getRepeatMode();
            loadedExpander.ownerClass = getClass().getName();
            playlist = loadedExpander.build();
            refreshAdapter();
         }
      }

      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

      final Display display =
         ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      // Theme colors are applied now; onToolbarSwatchReady applies the swatch colors later.
      applyToolbarColors(-1);
   }

   /**
    * The progress dialog can be cancelled to abort the running lookup; the info dialog's view is
    * inflated once and kept so onPrepareDialog and onSaveInstanceState can reach its fields.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      final Dialog dialog;

      switch (id) {
         case DIALOG_GETTING_TRACK_INFO: {

            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  // Cancelling only acts when a lookup is running; removeDialog discards the
                  // dialog so the next request builds a fresh one.
                  if (currentTrackTask != null) {
                     currentTrackTask.cancel(true);
                     currentTrackTask = null;
                     pendingTrackItem = null;
                     removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
               }
            });
            dialog = progressDialog;
            break;
         }

         case DIALOG_TRACK_INFO: {
            trackInfoView =
               LayoutInflater.from(this).
                  inflate(R.layout.audio_track_info, null);

            dialog =
               new android.support.v7.app.AlertDialog.Builder(this)
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                           showingTrackInfo = false;
                        }
                     })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                        }
                     })
                  .create();
            break;
         }
         default: {
            dialog = super.onCreateDialog(id);
            break;
         }
      }
      return dialog;
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      final MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // The share action is forced into the toolbar with its icon; otherwise the item is removed.
      if (showShareAction) {
         final MenuItem item = menu.findItem(R.id.share);
         if (item != null) {
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item != null) {
               item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               item.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }
      // With refreshNeeded the item is kept and, if an expand started before the menu existed, its
      // progress is shown now; without it the item is removed and refreshItem cleared.
      if (refreshNeeded) {
         refreshItem = menu.findItem(R.id.refresh);
         if (progressPending) {
            showRefreshItem();
         }
      }
      else {
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }
      return super.onCreateOptionsMenu(inflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   /**
    * Cancels any running lookup and drops the service reference so later callbacks find no
    * service.
    */
   @Override
   protected void onDestroy() {
      if (currentTrackTask != null) {
         currentTrackTask.cancel(true);
         currentTrackTask = null;
      }

      pendingTrackItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Shuffle entries leave handled false, so after changing the mode they are still passed to the
    * base class; the other entries return true without it.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.shuffle_mode_on: {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
         }
         case R.id.shuffle_mode_off: {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
         }
         case R.id.repeat_mode_all: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_single: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
         }
         case R.id.repeat_mode_off: {
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;
         }
         case R.id.goto_current_track: {
            // Scrolls to the current row only when the service plays this list and the index is
            // valid.
            if (isServicePlayingList() && playlist.isValidIndex(playlist.getCurrentIndex())) {
               layoutManager.scrollToPosition(playlist.getCurrentIndex());
            }
            else {
               Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
         }
         case R.id.share: {
            String nowPlayingText = "";
            // Shares the service's current title, plus its URL when the item shows it; otherwise
            // the activity's current item; otherwise the app name in the listening_to text.
            if (audioService != null &&
                audioService.hasTrack()) {
               final String nowPlaying = audioService.getCurrentTitle();
               if (nowPlaying != null &&
                   nowPlaying.length() > 0 &&
                   !nowPlaying.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, nowPlaying);
               }
               final AudioItem currentItem = audioService.getCurrentItem();
               if (currentItem != null &&
                   currentItem.showsUrl()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += currentItem.url;
               }
            }
            else if (playlist != null &&
                     playlist.getCurrentIndex() != -1) {
               nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
               nowPlayingText =
                  getString(R.string.listening_to,
                     ThemeColors.getAppName(this, accentColor));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(shareIntent);
            handled = true;
            break;
         }
         case R.id.stop: {
            if (audioService != null) {
               final Intent intent =
                  new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(intent);
            }
            handled = true;
            break;
         }
         case R.id.refresh: {
            // The scroll position is saved before the manager rebuilds the list, so refreshAdapter
            // can restore it.
            savePlaybackState();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
         }
         default:
            break;
      }
      if (handled == false) {
         if (super.onOptionsItemSelected(item)) {
            return true;
         }
         else {
            return false;
         }
      }
      return true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      // Saves the scroll position and playback state, and clears retainingInstance.
      savePlaybackState();
      retainingInstance = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      // Each info section (artist, album, year, stream status, description) is hidden when its
      // text is empty and shown with that text otherwise; a missing title falls back to the "no
      // title" string.
      if (id == DIALOG_TRACK_INFO) {
         if (showingTrackInfo &&
             trackInfoView != null) {

            TextView titleText = (TextView)trackInfoView.findViewById(
                  R.id.title_text);
            if (titleText != null) {
               String title =
                     trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle;
               titleText.setText(title);
            }

            View artistHeading =
               trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
               trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(
                  R.id.artist_text);
            if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }
               if (artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }
            else {
               if (artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }
               if (artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }
               if (artistText != null) {
                  artistText.setText(trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            }

            View albumHeading =
               trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
               trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(
                  R.id.album_text);
            if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }
               if (albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }
            else {
               if (albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }
               if (albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }
               if (albumText != null) {
                  albumText.setText(trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            }

            View yearHeading =
               trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
               trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(
               R.id.year_text);
            if (trackInfoYear == null || trackInfoYear.length() == 0) {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }
               if (yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }
            else {
               if (yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }
               if (yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }
               if (yearText != null) {
                  yearText.setText(trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            }

            View shoutcastHeading =
               trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
               trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
               (TextView)trackInfoView.findViewById(
                  R.id.shoutcast_text);
            if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }
            else {
               if (shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }
               if (shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }
               if (shoutcastText != null) {
                  shoutcastText.setText(trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            }

            View descriptionHeading =
               trackInfoView.findViewById(
                  R.id.description_heading);
            View descriptionLine =
               trackInfoView.findViewById(
                  R.id.description_line);
            TextView descriptionText =
               (TextView)trackInfoView.findViewById(
                  R.id.description_text);
            if (trackInfoDescription == null ||
                trackInfoDescription.length() == 0) {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }
               if (descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }
            else {
               if (descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }
               if (descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }
               if (descriptionText != null) {
                  descriptionText.setText(trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);

                  final ScrollView scrollView =
                     (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null) {
                     // The scroll is posted so it runs after the dialog lays out its description;
                     // otherwise scrollTo would act on an unmeasured view.
                     scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                  }
               }
            }
         }
      }
      else if (id == DIALOG_GETTING_TRACK_INFO) {

         // With no pending item the dialog is removed through a post, outside the prepare call.
         final AudioItem item = pendingTrackItem;
         if (item == null) {
            if (handler != null) {
               handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                     }
                  });
            }
         }
         else if (item.type.isStream()) {
            // Streams fetch metadata unless their URL equals lastFailedUrl, in which case the
            // dialog opens at once with empty metadata.
            if (isDifferentFromLastFailed(item.url)) {
               this.pendingTrackItem = item;
               final MetadataFetchTask task =
                  new MetadataFetchTask(new MetadataFetchTask.ResultListener() {
                        @Override
                        public void onMetadataFetched(TrackMetadata metadata) {
                           showTrackInfo(item, metadata);
                        }
                     });
               currentTrackTask = task;
               task.execute(new String[] {item.url});
            }
            else {
               showTrackInfo(item, TrackMetadata.empty());
            }
         }
         else {
            this.pendingTrackItem = item;
            final ResultListener listener =
               new ResultListener() {
                     @Override
                     public void onResult(final TagParser tags) {
                        // The tag result clears the lookup fields, then on the handler fills the
                        // dialog as showTrackInfo does and adds artist, album and year from the
                        // tags.
                        currentTrackTask = null;
                        pendingTrackItem = null;
                        // As showTrackInfo, with the file's artist, album and year from its tags.
                        handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                                 fillTrackInfo(item, null);
                                 trackInfoArtist = tags.artist;
                                 trackInfoAlbum = tags.album;
                                 trackInfoYear = tags.year;
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(DIALOG_TRACK_INFO);
                              }
                           });
                     }

                     @Override
                     public void onUnableToRetrieve(String message) {
                        showTrackInfo(item, null);
                     }
                  };

            // Assets open from the playlist's folder when it has one; for example folder "audio"
            // and URL "a.mp3" open "audio/a.mp3".
            if (item.isAsset()) {
               final AssetInfoTask task = new AssetInfoTask(listener);
               this.currentTrackTask = task;
               try {
                  String filename = item.url;
                  final String assetFolder =
                     playlist != null ? playlist.folder : null;
                  if (assetFolder != null && !"".equals(assetFolder)) {
                     filename = assetFolder + "/" + filename;
                  }
                  task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
               }
               catch (IOException exception) {
                  exception.printStackTrace();
                  currentTrackTask = null;
                  pendingTrackItem = null;
                  if (handler != null) {
                     handler.post(new Runnable() {
                           @Override
                           public void run() {
                              showTrackInfo(item, null);
                           }
                        });
                  }
               }
            }
            else {
               // Other files have their tags read remotely from the item's URL.
               final RemoteInfoTask task = new RemoteInfoTask(listener);
               this.currentTrackTask = task;
               task.execute(new String[] {item.url});
            }
         }
      }
   }

   /**
    * Checks the submenu entries that match the modes stored in preferences each time the menu is
    * shown.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      final MenuItem shuffleModeItem =
         menu.findItem(R.id.shuffle_mode);
      if (shuffleModeItem != null) {
         final SubMenu subMenu = shuffleModeItem.getSubMenu();
         if (subMenu != null) {
            final Playlist.ShuffleMode mode = getShuffleMode();
            final int checkId;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
               checkId = R.id.shuffle_mode_off;
            }
            else {
               checkId = R.id.shuffle_mode_on;
            }
            final MenuItem subMenuItem = subMenu.findItem(checkId);
            if (subMenuItem != null) {
               subMenuItem.setChecked(true);
            }
         }
      }
      final MenuItem repeatModeItem =
         menu.findItem(R.id.repeat_mode);
      if (repeatModeItem != null) {
         final SubMenu subMenu = repeatModeItem.getSubMenu();
         if (subMenu != null) {
            final Playlist.RepeatMode mode = getRepeatMode();
            int checkId = R.id.repeat_mode_off;
            switch (mode) {
               case ONE_TRACK: {
                  checkId = R.id.repeat_mode_single;
                  break;
               }
               case ALL_TRACKS: {
                  checkId = R.id.repeat_mode_all;
                  break;
               }
               default:
                  break;
            }
            final MenuItem subMenuItem = subMenu.findItem(checkId);
            if (subMenuItem != null) {
               subMenuItem.setChecked(true);
            }
         }
      }
      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Request codes 1 to 3 are the sound types used by requestSaveToStorage; the pending request is
    * cleared after every answer, including a denial.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

      switch (requestCode) {
         case 1: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
         }
         case 2: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
         }
         case 3: {
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
         }
         default: {
            super.onRequestPermissionsResult(
               requestCode, permissions, grantResults);
            break;
         }
      }
      pendingSoundType = -1;
      pendingItemIndex = -1;
   }

   @Override
   protected void onRestart() {
      super.onRestart();

      // For expandable playlists the manager's status decides the reload: EXPANDED expands again,
      // SAVED loads the file if no older than a day.
      if (playlistExpandable) {
         AdManager.resume();
         final PlaylistStatus filesState = Audio574827_PlaylistManager.getStatus(this);
         if (filesState == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (filesState == PlaylistStatus.SAVED) {
            startPlaylistLoad(MILLISECS_PER_DAY);
         }
      }
   }

   @Override
   protected void onRestoreInstanceState(Bundle inState) {
      super.onRestoreInstanceState(inState);
   }

   @Override
   protected void onResume() {
      super.onResume();
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      // Set here and cleared in onPause.
      retainingInstance = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * Writes the dialog fields, pending lookup, menu flags and title under the STATE_ keys that
    * onCreate reads; the scroll offset is saved only while the dialog is shown.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      if (pendingTrackItem != null) {
         outState.putParcelable(STATE_PENDING_TRACK_ITEM,
            pendingTrackItem);
      }
      outState.putString(STATE_BAD_HTML, lastFailedUrl);
      outState.putBoolean(STATE_SHOWING_TRACK_INFO,
         showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null) {
         final View scrollView =
            trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null) {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt(STATE_TRACK_INFO_SCROLL_Y,
               trackInfoScrollY);
         }
      }
      outState.putString(STATE_TRACK_INFO_TITLE,
         trackInfoTitle);
      outState.putString(STATE_TRACK_INFO_ALBUM,
         trackInfoAlbum);
      outState.putString(STATE_TRACK_INFO_ARTIST,
         trackInfoArtist);
      outState.putString(STATE_TRACK_INFO_YEAR,
         trackInfoYear);
      outState.putString(STATE_TRACK_INFO_SHOUTCAST,
         trackInfoShoutcast);
      outState.putString(STATE_TRACK_INFO_DESCRIPTION,
         trackInfoDescription);
      outState.putBoolean(STATE_REFRESH_PROGRESS_PENDING,
         progressPending);
      outState.putBoolean(STATE_REFRESH_NEEDED,
         refreshNeeded);
      outState.putBoolean(STATE_PLAYLIST_EXPANDABLE,
         playlistExpandable);
      outState.putString(STATE_STATUS_TEXT, statusText);
   }

   /**
    * Binds the audio service once per start, registers the three receivers only if they are not
    * already registered, then refreshes the player from whatever the service reports.
    */
   @Override
   protected void onStart() {
      super.onStart();

      playerType = PodcastPreferences.getPlayerType(this);

      if (serviceBound == false &&
          serviceBinding == false) {
         serviceBinding = true;
         final Intent intent =
            new Intent("com.soltevo.carole_samaha.audio.action.START", null, this,
               AudioService.class);
         // PLAYER_TYPE 0 is the same value sent with play requests from this screen.
         intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
         bindService(intent,
            audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         final IntentFilter filter =
            new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
         filter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
         filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
         filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null) {
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
         }
      }

      if (setRingtoneReceiver == null) {
         final IntentFilter filter =
            new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         setRingtoneReceiver = new SetRingtoneReceiver();
         if (setRingtoneReceiver != null) {
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
         }
      }

      if (playlistManagerReceiver == null) {
         final IntentFilter filter =
            new IntentFilter("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.soltevo.carole_samaha.Audio574827.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistManagerReceiver = new PlaylistManagerReceiver();
         if (playlistManagerReceiver != null) {
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
         }
      }

      refreshPlayerUi();
   }

   @Override
   protected void onStop() {
      // Stops the blink, saves an expandable playlist unless the manager is already saving or
      // expanding, and cancels the cache sync.
      super.onStop();
      stopBlinking();

      if (playlistExpandable &&
          !Audio574827_PlaylistManager.isSavingOrExpanding(this)) {
         savePlaylist();
      }

      if (cacheSyncTask != null) {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbinding resets both flags so the next onStart binds again.
      if (serviceBound == true) {
         this.unbindService(audioServiceConnection);
         serviceBound = false;
         serviceBinding = false;
      }

// Unregister the receivers for any later broadcasts.
      if (audioServiceReceiver != null) {
         broadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }
      if (setRingtoneReceiver != null) {
         broadcastManager.unregisterReceiver(setRingtoneReceiver);
         setRingtoneReceiver = null;
      }
      if (playlistManagerReceiver != null) {
         broadcastManager.unregisterReceiver(playlistManagerReceiver);
         playlistManagerReceiver = null;
      }

      // Cached views are dropped so setTrackTitle and refreshPlayerUi find them again after the
      // restart.
      trackTitleView = null;
      seekBar = null;

      hideRefreshItem();
   }

   /**
    * A swatch color of -1 means none, so the control bar keeps its background and only the text
    * colors are reapplied.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor) {
      if (swatchColor != -1) {
         this.toolbarColor = swatchColor;
         final LinearLayout
            musicControls = (LinearLayout)findViewById(R.id.music_controls);
         if (musicControls != null) {
            musicControls.setBackgroundColor(this.toolbarColor);
         }
      }
      applyToolbarColors(swatchTitleColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

// Private methods.

   private void applyToolbarColors(int titleTextColor) {
      // With no title text color, the active color comes from the toolbar theme's foreground. The
      // inactive color is always taken from the theme against that active color.
      if (titleTextColor == -1) {
         final int toolbarThemeResId =
            ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
         if (toolbarThemeResId != 0) {
            activeColor = ThemeUtils.getTextColor(
               ThemeUtils.createThemedContext(this, toolbarThemeResId));
         }
      }
      else {
         activeColor = titleTextColor;
      }

      // The inactive color starts equal to the active one and is derived from the toolbar theme
      // only when the theme attribute resolves.
      inactiveColor = activeColor;
      final int toolbarThemeResId =
         ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
         inactiveColor = ThemeUtils.getInactiveColor(
            ThemeUtils.createThemedContext(this, toolbarThemeResId), activeColor);
      }

      final ImageView playView =
         (ImageView)findViewById(R.id.play);
      if (playView != null) {
         playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView pauseView =
         (ImageView)findViewById(R.id.pause);
      if (pauseView != null) {
         pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView nowPlayingView =
         (TextView)findViewById(R.id.track_title);
      if (nowPlayingView != null) {
         nowPlayingView.setTextColor(activeColor);
      }
      final TextView currentTimeView =
         (TextView)findViewById(R.id.time_current);
      if (currentTimeView != null) {
         currentTimeView.setTextColor(activeColor);
      }
      final ImageView prevImage =
         (ImageView)findViewById(R.id.prev);
      if (prevImage != null) {
         prevImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView nextView =
         (ImageView)findViewById(R.id.next);
      if (nextView != null) {
         nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView shuffleIndicator =
         (ImageView)findViewById(R.id.indicator_shuffle);
      if (shuffleIndicator != null) {
         shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final ImageView repeatIndicator =
         (ImageView)findViewById(R.id.indicator_repeat);
      if (repeatIndicator != null) {
         repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
      }
      final TextView totalTimeView =
         (TextView)findViewById(R.id.time_total);
      if (totalTimeView != null) {
         totalTimeView.setTextColor(activeColor);
      }
   }

   /**
    * Writing system settings needs a runtime grant only from Android M onward; earlier versions
    * always allow it.
    */
   private boolean canWriteSettings() {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
         return true;
      }
      else {
         return Settings.System.canWrite(this);
      }
   }

   /**
    * Puts a playlist template with the current modes in the manager's static holder, then asks the
    * manager to fill it from the resource arrays and save the result; PLAYLIST_EXPANDED then
    * delivers it, and the spinner is shown meanwhile.
    */
   private void expandPlaylist() {
      final Intent intent =
         new Intent("com.soltevo.carole_samaha.Audio574827.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio574827_PlaylistManager.class);
      final Playlist.PlaylistExpander expander =
         new Playlist.PlaylistExpander(this);
      expander.key = "Audio574827/playlist_1014848_865048_574827";
      expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
      expander.shuffleMode = getShuffleMode();
      expander.repeatMode = getRepeatMode();
      expander.ownerClass = getClass().getName();
      Audio574827_PlaylistManager.setLoadedPlaylist(expander.build());
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID",
         R.array.Audio574827_track_files);
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID",
         R.array.Audio574827_track_titles);
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
         R.array.Audio574827_track_descriptions);
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
         R.array.Audio574827_track_types);
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
         true);
      startService(intent);
      showRefreshItem();
   }

   private SharedPreferences getPrefs() {
      return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * Preferences are the source of truth, defaulting to OFF; valueOf throws if the stored text is
    * not a RepeatMode name. The playlist, service and OFF fallbacks apply only when preferences
    * are unavailable.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = null;
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.RepeatMode.valueOf(
            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.repeatMode;
         }
         else if (audioService != null) {
            mode = audioService.getRepeatMode();
         }
         else {
            mode = Playlist.RepeatMode.OFF;
         }
      }
      return mode;
   }

   /**
    * As getRepeatMode, for the shuffle mode stored under "PLAYLIST_MODE", defaulting to
    * SEQUENTIAL.
    */
   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = null;
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         mode = Playlist.ShuffleMode.valueOf(
            prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }
      if (mode == null) {
         if (playlist != null) {
            mode = playlist.shuffleMode;
         }
         else if (audioService != null) {
            mode = audioService.getShuffleMode();
         }
         else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }
      return mode;
   }

   /**
    * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE is treated as no
    * phone service.
    */
   private boolean hasPhoneService() {
      final TelephonyManager telephonyManager =
         (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
      return
         telephonyManager == null ||
         telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Always clears progressPending so the menu does not re-show the spinner.
    */
   private void hideRefreshItem() {
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
      }
      progressPending = false;
   }

   /**
    * Acts only once the elapsed-time label has been found, and leaves it visible.
    */
   private void stopBlinking() {
      if (blinkTimer != null &&
          currentTimeView != null) {
         blinkTimer.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   private void startBlinking() {
      if (blinkTimer != null) {
         blinkTimer.start();
      }
   }

   /**
    * False for a null URL; true for any URL other than lastFailedUrl.
    */
   private boolean isDifferentFromLastFailed(String url) {
      return url != null && !url.equals(lastFailedUrl);
   }

   /**
    * Moves the playlist cursor, then asks the service to play that index from this playlist. It
    * does nothing further when the adapter has no item at the index or no service is connected.
    */
   private void playTrack(int index) {
      if (playlist != null) {
         playlist.setCurrentIndex(index);
      }

      final PlaylistAdapter adapter =
         (PlaylistAdapter)recyclerView.getAdapter();
      final AudioItem item =
         adapter == null ? null : (AudioItem)adapter.getItem(index);
      if (item != null && audioService != null) {
         audioService.setPlaylist(playlist);
         audioService.startIndex = 0;
         audioService.setAutoStart(false);
         final Intent intent =
            new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", index);
         startService(intent);
         // Clearing the view makes setTrackTitle look it up again.
         trackTitleView = null;
         // The play Intent also serves to bind when the service is not bound yet; otherwise the
         // player UI is refreshed right away.
         if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection,
               Context.BIND_AUTO_CREATE);
         }
         else {
            refreshPlayerUi();
         }
      }
   }

   private void setCurrentTime(String time) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(time);
      }
   }

   /**
    * Applies the mode to the service and the playlist, updates the indicator, stores it under
    * "REPEAT_MODE" with a synchronous commit, and shows the toast text if any.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
      if (audioService != null) {
         audioService.setRepeatMode(mode);
      }
      if (playlist != null) {
         playlist.repeatMode = mode;
      }
      updateRepeatIndicator(mode);
      final SharedPreferences prefs = getPrefs();
      if (prefs != null) {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }
      if (toastText != null && toastText.length() > 0) {
         showToast(toastText);
      }
   }

   /**
    * Opens the system page where the user lets this package write settings; the answer returns to
    * onActivityResult with request code 50, which resumes the saved request.
    */
   private void requestWriteSettingsPermission(int type, int itemIndex) {
      pendingSoundType = type;
      pendingItemIndex = itemIndex;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
         new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
               switch (button) {
                  case DialogInterface.BUTTON_POSITIVE: {
                     final Intent intent =
                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(
                        Uri.parse("package:com.soltevo.carole_samaha"));
                     startActivityForResult(intent, 50);
                     break;
                  }
                  case DialogInterface.BUTTON_NEGATIVE: {
                     pendingSoundType = -1;
                     pendingItemIndex = -1;
                     break;
                  }
                  default: {
                     pendingSoundType = -1;
                     pendingItemIndex = -1;
                     break;
                  }
               }
            }
         },
         new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               pendingSoundType = -1;
               pendingItemIndex = -1;
            }
         });
   }

   /**
    * Uses the activity-level preferences, not getPrefs: the first fully visible row (0 when none),
    * plus the playlist's playback state and current index.
    */
   private void savePlaybackState() {
      if (layoutManager != null) {
         int listPosition =
            layoutManager.findFirstCompletelyVisibleItemPosition();
         if (listPosition == RecyclerView.NO_POSITION) {
            listPosition = 0;
         }
         final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

         if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

               editor.putInt("listIndex", listPosition);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }
               editor.commit();
            }
         }
      }
   }

   private void setTotalTime(String time) {
      if (totalTimeView == null) {
         totalTimeView =
            (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(time);
      }
   }

   /**
    * statusText is updated even when the title view is missing, so the text survives until the
    * view exists or the activity is recreated.
    */
   private void setTrackTitle(String title) {
      statusText = title;
      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(title);
      }
   }

   private void showConfirmDialog(String message,
             DialogInterface.OnClickListener listener,
             DialogInterface.OnCancelListener cancelListener) {
      // The same listener serves both buttons, which tell themselves apart by the button argument.
      new android.support.v7.app.AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(listener)
         .setNegativeButton(listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   /**
    * Expands the refresh action when the menu item exists; otherwise remembers to do it when
    * onCreateOptionsMenu runs.
    */
   private void showRefreshItem() {
      final boolean pending;
      if (refreshItem != null) {
         android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
         pending = false;
      }
      else {
         pending = true;
      }
      progressPending = pending;
   }

   /**
    * Null or empty text shows nothing.
    */
   private void showToast(String text) {
      if (text != null && text.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(text);
            toast.show();
         }
      }
   }

   /**
    * Asks the manager to load the saved playlist file no older than maxAge milliseconds; the
    * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    */
   private void startPlaylistLoad(long maxAge) {
      final Intent intent = new Intent("com.soltevo.carole_samaha.Audio574827.PlaylistManager.action.LOAD", null,
         this, Audio574827_PlaylistManager.class);
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
      intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS",
         maxAge);
      startService(intent);
   }

   /**
    * With non-empty metadata the title becomes the item title, a blank line and the stream's song
    * title, and the stream section lists status, listeners, peak, maximum and bitrate; otherwise
    * only the item title is used. Artist, album and year are always blanked here, and the tag path
    * overwrites them afterwards.
    */
   private void fillTrackInfo(AudioItem item, TrackMetadata result) {
      final String shoutcastText;
      if (result != null && result != TrackMetadata.empty()) {
         final String lineSeparator = System.getProperty("line.separator");
         trackInfoTitle =
            result.getSongTitle().length() > 0 ?
               item.title + lineSeparator + lineSeparator + result.getSongTitle() :
               item.title;
         shoutcastText =
            getString(result.streamStatus != 0 ?
               R.string.metadata_status_online :
               R.string.metadata_status_offline) + lineSeparator +
            getString(R.string.metadata_current_listeners,
               Integer.valueOf(result.currentListeners),
               Integer.valueOf(result.uniqueListeners)) + lineSeparator +
            getString(R.string.metadata_peak_listeners,
               Integer.valueOf(result.peakListeners)) + lineSeparator +
            getString(R.string.metadata_max_listeners,
               Integer.valueOf(result.maxListeners)) + lineSeparator +
            getString(R.string.metadata_bitrate,
               Integer.valueOf(result.bitrate));
      }
      else {
         trackInfoTitle = item.title;
         shoutcastText = "";
      }
      trackInfoShoutcast = shoutcastText;
      trackInfoArtist = "";
      trackInfoAlbum = "";
      trackInfoYear = "";
      trackInfoDescription = item.description;
   }

   /**
    * Lookup fields are cleared immediately; the dialog swap and field filling run later on the
    * handler.
    */
   private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
      currentTrackTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
               @Override
               public void run() {
                  removeDialog(DIALOG_GETTING_TRACK_INFO);
                  fillTrackInfo(item, result);
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                  isDifferentFromLastFailed(item.url);
               }
            });
      }
   }

   // Hands the loaded playlist to the service, keeping the service's current track if it is still present.
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Only when the service's list differs from the current playlist does its current track need
      // to be located in the new list, first by item and then by URL; the new list always receives
      // the service's playback state and is then given to the service.
      if (audioService != null && newPlaylist != null) {
         final Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.equalsPlaylist(playlist)) {
               // A service list unrelated to the new one is left untouched and the method returns
               // without handing it over.
               if (!servicePlaylist.matches(newPlaylist)) {
                  return;
               }
               int serviceItemIndex = servicePlaylist.getCurrentIndex();
               if (serviceItemIndex == -1 ||
                   !AudioItem.areSame(servicePlaylist.getItem(serviceItemIndex),
                                      audioService.getCurrentItem())) {
                  final AudioItem serviceItem = audioService.getCurrentItem();
                  if (serviceItem != null) {
                     serviceItemIndex = newPlaylist.indexOf(serviceItem);
                     if (serviceItemIndex == -1) {
                        serviceItemIndex = newPlaylist.indexOfUrl(serviceItem.url);
                     }
                  }
                  else {
                     serviceItemIndex = -1;
                  }
               }
               if (newPlaylist.isValidIndex(serviceItemIndex)) {
                  newPlaylist.setCurrentIndex(serviceItemIndex);
               }
            }
            newPlaylist.playbackState = audioService.getState();
         }
         audioService.setPlaylist(newPlaylist);
         audioService.startIndex = 0;
      }
   }

   /**
    * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
    * row, then honours a pending auto-play. Auto-play only starts when the service is stopped, or
    * paused on another list, so an ongoing playback is not interrupted; the request is cleared
    * either way.
    */
   private void refreshAdapter() {
      if (recyclerView != null) {

         if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                  playlist, R.layout.audio_list_row_audio574827));
         }
         else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
               adapter.setPlaylist(playlist);
            }
         }

         final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
         if (prefs != null) {
            final int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
               layoutManager.scrollToPosition(position);
            }
         }
         if (playlist != null &&
             audioService != null) {
            if (autoPlayTrack >= 0) {
               final boolean playingSame = playlist.matches(audioService.getPlaylist());
               if (audioService.isStopped() ||
                   audioService.isPaused() && !playingSame) {
                  playTrack(autoPlayTrack);
               }
               autoPlayTrack = -1;
               autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
               final boolean playingSame = playlist.matches(audioService.getPlaylist());
               if (audioService.isStopped() ||
                   audioService.isPaused() && !playingSame) {
                  playTrack(0);
               }
               autoPlayFirst = false;
            }
         }
      }
   }

   private void updateModeIndicators() {
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
   }

   /**
    * Pause is shown only when requested and the service plays this list; exactly one of the two
    * buttons is visible.
    */
   private void updatePlayPauseButtons(boolean showPause) {
      showPause = showPause && isServicePlayingList();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
      }
      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         if (showPause) {
            pauseButton.setVisibility(View.VISIBLE);
         }
         else {
            pauseButton.setVisibility(View.GONE);
         }
      }
   }

   /**
    * ALL_TRACKS and ONE_TRACK tint the icon with the active color and OFF with the inactive one;
    * ONE_TRACK uses the repeat-one icon.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      final ImageView indicator =
         (ImageView)findViewById(R.id.indicator_repeat);
      if (indicator != null) {
         int color = inactiveColor;
         switch (mode) {
            case ALL_TRACKS: {
               indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(
                  ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
               color = activeColor;
               break;
            }
            case ONE_TRACK: {
               indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               color = activeColor;
               break;
            }
            case OFF: {
               indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               break;
            }
            default: {
               indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * SHUFFLE tints the icon with the active color and keeps the current drawable; SEQUENTIAL
    * restores the plain shuffle icon with the inactive color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      final ImageButton indicator =
         (ImageButton)findViewById(R.id.indicator_shuffle);
      if (indicator != null) {
         int color = inactiveColor;
         switch (mode) {
            case SEQUENTIAL: {
               indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               break;
            }
            case SHUFFLE: {
               color = activeColor;
               break;
            }
            default: {
               indicator.setImageDrawable(
                  getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
               return;
            }
         }
         indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * Looks the seek bar up again each time. When the service is not playing this list every
    * control is reset and the method returns; otherwise it sets maximum, position, times and title
    * from the service, starts the progress updater while playing, and installs the seek listener.
    */
   private void refreshPlayerUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService == null ||
             !isServicePlayingList()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            {
               final RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            return;
         }

         seekBar.setEnabled(true);
         if (!audioService.hasTrack()) {
            seekBar.setProgress(0);
         }
         else {
            seekBar.setMax(audioService.getDuration());
            // The service's title replaces the text only when no title view is cached or the text
            // is missing or "no track", so a title set by a broadcast is kept.
            if (trackTitleView == null ||
                statusText == null ||
                statusText.equals(getString(R.string.no_track))) {
               setTrackTitle(audioService.getCurrentTitle());
            }

            final int time = audioService.getPosition();

            String text;
            if (time != -1) {
               seekBar.setProgress(time);
               text = TimeFormatter.format(time);
            }
            else {
               seekBar.setProgress(0);
               text = "0:00";
            }
            setCurrentTime(text);

            final int totalTime = audioService.getDuration();
            text = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
            setTotalTime(text);

            if (audioService.isPlaying()) {
               seekBar.postDelayed(progressUpdater, 1000L);
            }
         }

         seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
               // fromUser filters out the programmatic setProgress calls made by the updater and
               // receivers.
               if (fromUser && audioService != null) {
                  if (isServicePlayingList()) {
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

         final boolean playing =
            audioService.isPlaying();
         updatePlayPauseButtons(playing);
      }
   }

// Private constants.

   private static final int DIALOG_TRACK_INFO = 2;
   /**
    * Dialog ids passed to showDialog and handled by onCreateDialog and onPrepareDialog.
    */
   private static final int DIALOG_GETTING_TRACK_INFO = 3;

   /**
    * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
    */
   private static final long MILLISECS_PER_DAY = 86400000L;

   /**
    * Saved-playlist file name given to the manager for load, expand and save.
    */
   private static final String PLAYLIST_FILENAME = "Audio574827_playlist.json";

   /**
    * Keys for the instance state bundle written in onSaveInstanceState and read in onCreate.
    */
   private static final String STATE_REFRESH_NEEDED = "NeedRefreshAction";
   private static final String STATE_REFRESH_PROGRESS_PENDING =
      "StartProgressWhenActionReady";
   private static final String STATE_STATUS_TEXT = "StatusText";
   private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

   /**
    * Key under which lastFailedUrl is saved.
    */
   private static final String STATE_BAD_HTML = "LastBad7Html";
   private static final String STATE_PENDING_TRACK_ITEM = "GettingTrackInfo";
   private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
   private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
   private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
   private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
   private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
   private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
   private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
   private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
}
