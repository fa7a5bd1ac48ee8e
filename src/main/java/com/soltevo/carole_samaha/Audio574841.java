/*
 * Shows an audio playlist as a scrolling list with a play/pause/seek control bar, and drives
 * playback by binding to AudioService and sending it intents through startService. The playlist
 * comes from one of two places. It is built directly from resource arrays, or the
 * Audio574841_PlaylistManager service loads, expands or saves it as a JSON file and reports back
 * through local broadcasts that PlaylistManagerReceiver handles. Service state reaches the screen
 * through AudioServiceReceiver broadcasts and a seek runnable that reposts itself every second,
 * and most of those updates are gated by isPlayingThisPlaylist. The playlist field and the
 * audioService reference are shared by nearly every method. Receivers and the playback binding are
 * set up in onStart and torn down in onStop. Row context menus lead to track-info dialogs, setting
 * a track as a system sound after permission steps, sharing, and cache download actions.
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

public class Audio574841 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs handled by showDialog, onCreateDialog and onPrepareDialog.
     * DIALOG_PROGRESS appears first while track details are fetched, and is then removed and
     * replaced by DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Context menu group ids. onContextItemSelected switches on the group, while each item's own
     * id carries the playlist index of the row it was opened on.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Request codes that go to ActivityCompat.requestPermissions and are also stored in
     * pendingRequestCode. requestSetSound and onRequestPermissionsResult each map them to
     * RingtoneManager TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * onActivityResult recognises the return from that screen by this code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static boolean debug = true;
    private static AndromoActivity.ParentActivityResolver parentChecker =
        new AndromoActivity.ParentActivityResolver();
    /**
     * -1 means no accent colour has been chosen yet. onCreate then fills it from
     * ThemeColors.getDefaultColor, and the share fallback text uses it.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Mirrors the text last put in the title view by setTrackTitle. It is saved in instance state
     * and compared against the no_track string to decide whether a real title is showing.
     */
    private String statusText;
    private AudioService audioService;
    /**
     * Remember which sound request (one of the PERMISSION_REQUEST_* codes) and which playlist row
     * are waiting for a permission or settings screen. -1 in either means nothing is pending, and
     * every completion or cancel path resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    // Receiver for service broadcasts
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Registered in onStart and unregistered in onStop, like the other two receivers; a null field
     * means it is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * True on a fresh launch that did not come from a notification. The service connection or
     * refreshPlaylistView clears it once it has decided whether to start track 0.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    /**
     * Guards against a second bindService call between onStart and the connection callback. onStop
     * resets it together with serviceBound so the next onStart binds again.
     */
    private boolean bindRequested = false;
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private PlaylistLoadTask cacheStatusListener;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * True when the playlist is managed by Audio574841_PlaylistManager, which loads it from file
     * and expands it, rather than being built directly from the resource arrays in onCreate. It is
     * kept in instance state, and onStop and onRestart only save or reload when it is set.
     */
    private boolean playlistExpandable;
    /**
     * showingTrackInfo and the trackInfo fields below hold the contents of the info dialog.
     * onPrepareDialog redraws the dialog from them, and onSaveInstanceState carries them across
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * pendingItem is the row whose details are being fetched and is non-null while the progress
     * dialog is meant to be up. currentTask is the running fetch, so that cancel and onDestroy can
     * stop it.
     */
    AudioItem pendingItem;
    TrackInfoTask currentTask;
    /**
     * Read by isNotLastFailedUrl before a stream metadata fetch starts; a match skips the fetch
     * and shows empty metadata. The field is volatile and is saved and restored with the instance
     * state.
     */
    volatile String lastFailedUrl;
    private TextView trackTitleView;
    /**
     * ARGB defaults used until applyThemeColors derives real values. normalColor is for active
     * controls and text; tintColor is the dimmer colour for shuffle and repeat when they are off.
     */
    private int normalColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * needRefreshAction keeps the refresh item in the options menu. refreshAnimating records that
     * an animation was asked for before that menu item existed, so onCreateOptionsMenu can start
     * it later.
     */
    private boolean needRefreshAction;
    private boolean refreshAnimating;
    /**
     * Set only in onCreateOptionsMenu. It stays null when the menu has not been built or has no
     * refresh action.
     */
    private MenuItem refreshItem;
    private boolean serviceBound = false;
    /**
     * Switches for the context menu entries and for pinning share to the toolbar. Each is checked
     * both when the menu is built and again when an item is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * Flipped on every blinker tick, so the current time view alternates between visible and
     * invisible while paused.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    /**
     * Display rotation captured once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set to null and cancelled in onStop. The field is null whenever no sync is running.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Track index from the launch intent extra "AutoPlayTrack", or -1 for none. It is consumed
     * once, by whichever runs first: the playback connection or refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // currentTimeView is found lazily by setCurrentTimeText. Until that has happened,
            // ticks change nothing.
            if (currentTimeView != null)
            {
                // Applies the current flag and then inverts it. A view that starts invisible
                // therefore becomes visible on the first tick and hidden on the second.
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Reacts to Audio574841_PlaylistManager broadcasts about loading, expanding, saving and
     * errors. It swaps in the manager's playlist, keeps the service in step with it, and stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            // Each branch compares against the same full action strings that onStart registers in
            // the filter.
            String action = intent.getAction();

            if
            (
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)
            )
            {
                // Must be worked out before the playlist field is replaced. It is true when the
                // service has no playlist or is on one matching the old list, so the service only
                // gets the new list if it was idle or already using this screen's list. With no
                // service bound it stays false.
                boolean playlistInUse = false;

                if (audioService != null)
                    playlistInUse = (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The stored user modes are read before the swap and written onto the new
                // playlist, so shuffle and repeat preferences win over whatever the loaded file
                // held.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                // The manager hands the loaded playlist over through this static accessor instead
                // of the intent; savePlaylist and expandPlaylist use the matching setter.
                Playlist pl = Audio574841_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // Runs before the list is redrawn so the new playlist's current index already
                    // points at the service's track.
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager, with the modes
                    // applied above.
                    savePlaylist();

                    if (playlistInUse)
                    {
                        // audioService cannot be null here, because playlistInUse is only true
                        // when the service is bound.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex =
                            0;
                    }

                    // Refreshes the seek bar, time and buttons for the new list before deciding
                    // whether to blink.
                    refreshPlayerUi();

                    // A paused track on this list resumes the blinking time display that onStop
                    // cleared.
                    if
                    (
                        audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() ==
                        AudioService.PlaybackState.Paused
                    )
                    {
                        startBlinking();
                    }
                }
            }
            else if
            (
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)
            )
            {
                // Nothing was stored, or it could not be used, so a fresh expansion from the
                // resource arrays is requested; that in turn starts the refresh animation.
                expandPlaylist();
            }
            else if
            (
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)
            )
            {
                // Same swap as the loaded case, except there is no save or player UI refresh here.
                // The expand request already carries SAVE_AFTER_EXPANDING set to true.
                boolean playlistInUse = false;

                if (audioService != null)
                    playlistInUse = (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                Playlist pl = Audio574841_PlaylistManager.getCurrentPlaylist();

                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playlistInUse)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex =
                            0;
                    }
                }

                // Stops the refresh spinner started by expandPlaylist, whether or not a playlist
                // arrived.
                stopRefreshAnimation();
            }
            else if
            (
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
            )
            {
            }
            else if
            (
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.ERROR"
                    .equals(action)
            )
            {
                // The extra holds a PlaylistStatus constant name; PlaylistStatus.valueOf throws
                // IllegalArgumentException for any other non-null string.
                String statusExtra = intent.getStringExtra(
                    "com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");

                if (statusExtra != null)
                {
                    PlaylistStatus status =
                        PlaylistStatus.valueOf(statusExtra);

                    switch (status)
                    {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                        {
                            break;
                        }

                        // Only an expand error stops the refresh animation, because expandPlaylist
                        // is what started it.
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Syncs the cache with the playlist to clean up invalid entries,
     * update the status of items, etc.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Back reference read throughout doInBackground and onPostExecute. It must be assigned
         * before execute, or the first field access throws.
         */
        Audio574841 activity;

        @Override
        protected Boolean doInBackground(Void... args)
        {
            // Tells onPostExecute whether any cache entry changed and so whether the list needs
            // redrawing.
            boolean updated = false;

            if (activity.playlist != null &&
                activity.audioCacheService != null)
            {
                // Cached files count only on Wi-Fi, while queued downloads start on any available
                // network. Off Wi-Fi, every downloaded entry is therefore marked not downloaded,
                // even when its file exists.
                boolean allowCache =
                    NetworkState.isWifi();
                boolean autoDownload =
                    NetworkState.isAvailable();

                if (activity.audioService != null)
                {
                    // This branch also reconciles play states against the service; the else branch
                    // below only reconciles the downloaded flags.
                    boolean playingPlaylist = activity.playlist.matches(
                        activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is used so that isSame
                    // never matches any entry of this playlist.
                    AudioItem currentServiceItem = (playingPlaylist ?
                        activity.audioService.getCurrentItem() : AudioItem.empty());

                    // The size is read once, and the loop checks isCancelled each pass so onStop
                    // can end it early.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uriString = item.url;
                            boolean isCurrentSong = item.isSame(
                                currentServiceItem);

                            if (activity.audioCacheService.isTracked(
                                uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem
                                    (uriString);

                                // Downloaded flag set: it is cleared unless on Wi-Fi with the file
                                // present. Flag clear but state DOWNLOADED: the flag is set when
                                // the file is usable, otherwise the state falls back to NONE. For
                                // example, a deleted file on Wi-Fi with the flag set gets the flag
                                // cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!(allowCache &&
                                        activity.isCacheFileAvailable(
                                        cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uriString,
                                            false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                    CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (allowCache &&
                                        activity.isCacheFileAvailable(
                                        cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(
                                            uriString, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uriString,
                                            CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                // Uses the state as read from cacheItem, which was fetched before
                                // the changes above.
                                CacheItem.CacheState status =
                                    cacheItem.state;

                                // Queued entries start downloading only when there is a network
                                // and the item is cacheable and not a live stream.
                                if (autoDownload &&
                                    status ==
                                    CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() &&
                                        !item.type.isStream())
                                        activity.audioCacheService.download(
                                            item.url);
                                }
                                else if
                                (
                                    (status ==
                                    CacheItem.CacheState.PLAYING ||
                                    status ==
                                    CacheItem.CacheState.STREAMING) &&
                                    (!playingPlaylist ||
                                    !isCurrentSong)
                                )
                                {
                                    activity.audioCacheService.setItemStatus(uriString,
                                        CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets its live state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // skips the entry with continue, so updated is not set for it.
                            if (playingPlaylist &&
                                isCurrentSong)
                            {
                                if (activity.audioService.isPlaying())
                                    activity.audioCacheService.setItemStatus(
                                        uriString,
                                            (activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING));
                                else if (activity.audioService.isPaused())
                                    activity.audioCacheService.setItemStatus(uriString,
                                        CacheItem.CacheState.PAUSED);
                                else
                                    continue;

                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // No service is bound, so only the downloaded flag and the DOWNLOADED state
                    // are reconciled.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uriString = item.url;

                            if (activity.audioCacheService.isTracked(
                                uriString))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem
                                    (uriString);

                                if (cacheItem.downloaded)
                                {
                                    // The continue statements leave a consistent entry untouched,
                                    // so updated only becomes true for entries that were actually
                                    // changed.
                                    if (allowCache &&
                                        activity.isCacheFileAvailable(
                                        cacheItem.fileName))
                                        continue;

                                    activity.audioCacheService.setDownloaded(uriString,
                                        false);
                                }
                                else
                                {
                                    if (cacheItem.state !=
                                        CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    if (allowCache &&
                                        activity.isCacheFileAvailable(
                                        cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(
                                            uriString, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uriString,
                                            CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // false when nothing changed, when there was no playlist or cache service, or when
            // every entry was already consistent.
            return updated;
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // A cancelled task or an unchanged cache leaves the list alone. Otherwise all rows are
            // rebound so they show the new cache states.
            if (!isCancelled() &&
                updated &&
                activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter =
                    activity.recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    // Playback service connection
    private ServiceConnection playbackConnection =
        new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder)
        {
            // The service returns a ServiceBinder whose serviceRef yields the service instance.
            // audioService is checked for null below before it is used.
            ServiceBinder localBinder = (ServiceBinder)binder;

            audioService = (AudioService)localBinder.serviceRef.get();
            // Set before refreshPlayerUi so the player UI and later playTrackAt calls see the
            // connection as bound.
            serviceBound = true;
            refreshPlayerUi();

            if (audioService != null)
            {
                // Reconnecting to a paused track on this list brings back the blinking time
                // display.
                if (isPlayingThisPlaylist() &&
                    audioService.getState() ==
                    AudioService.PlaybackState.Paused)
                {
                    startBlinking();
                }
            }

            if (playlist != null &&
                audioService != null)
            {
                Playlist playlistInService =
                    audioService.getPlaylist();

                // An idle service with no or an empty playlist is given this screen's list,
                // starting at 0, without auto-starting playback.
                if (playlistInService == null ||
                    playlistInService.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // When the service already plays a matching list, the activity adopts the
                    // service's instance so both work on one object, and the adapter is pointed at
                    // it.
                    if (playlist.matches(
                        playlistInService))
                    {
                        // Replace the playlist
                        playlist = playlistInService;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.setPlaylist(
                                playlistInService);
                    }
                }

                // An explicit track from the launch intent takes priority over the general
                // auto-play flag. Both are cleared so a later reconnect does not start playback
                // again.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // Track 0 starts only when the service is stopped, or paused on a different
                    // playlist. A track paused on this list is left paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update UI
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; the audioService field keeps its last reference.
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection =
        new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className,
            IBinder binder)
        {
            // The cache service is reached through the same ServiceBinder pattern as the playback
            // service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at its working file and loads this screen's cache file if
            // it is not loaded yet.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio574841_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            // Dropped together with the binding.
            cacheStatusListener = null;
        }
    };

    /**
     * Moves the seek bar and the time text to the service's position. It reposts itself every 1000
     * ms only while the service is playing, so it stops on its own after a pause or stop.
     * refreshPlayerUi is what schedules it again.
     */
    private Runnable seekRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    // -1 from getPosition means no position is known. The bar is given that
                    // value and the time shows 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(
                            pos);
                        setCurrentTimeText(
                            TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(
                            pos);
                        setCurrentTimeText("0:00");
                    }

                    // No repost when not playing, so a single pause ends the update loop.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekRunnable, 1000);
                }
            }
        }
    };

    /**
     * Tells the base activity not to apply its own window colour handling for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Clears the pending fetch state and then, through the handler, removes the progress dialog
     * and fills the track-info fields. Metadata that is null or the shared empty instance produces
     * a title-only dialog. Callbacks from the fetch tasks and the IOException path all end here.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;

        if (handler != null)
        {
            // The dialog work is posted to the handler, which was created together with the
            // activity, instead of running inside the caller's callback.
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    Audio574841.this.removeDialog(DIALOG_PROGRESS);

                    String infoDescriptionText = "";
                    String infoTitle = "";

                    // TrackMetadata.empty() is compared by identity, so it counts as "no metadata"
                    // just like null.
                    if
                    (
                        metadata != null &&
                        metadata != TrackMetadata.empty()
                    )
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // With metadata the stream's song title goes under the item title after a
                        // blank line; for example item "Radio" and song "Tune" give "Radio", an
                        // empty line, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            infoTitle = item.title +
                                lineSeparator +
                                lineSeparator + metadata.getSongTitle();
                        else
                            infoTitle = item.title;

                        // Five lines separated by the platform line separator: online or offline
                        // status (online when streamStatus is non-zero), current and unique
                        // listeners, peak, max listeners and bitrate.
                        infoDescriptionText = getString(
                                (metadata.streamStatus != 0 ? R.string.metadata_status_online :
                                    R.string.metadata_status_offline)) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                    metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                        infoTitle = item.title;

                    // Album, artist and year are set to empty strings, so onPrepareDialog hides
                    // those sections for streams and failed lookups.
                    trackInfoTitle = infoTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = infoDescriptionText;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * A null URL returns false and is treated like the last failed one, so no fetch starts for it.
     * Any other URL returns true unless it equals lastFailedUrl.
     */
    private boolean isNotLastFailedUrl(String url)
    {
        if (url != null)
            return (!url.equals(lastFailedUrl));

        return false;
    }

    /**
     * Null or empty cache file names count as unavailable. Otherwise the answer is whether the
     * file exists under the cache service's path; without a cache service it is always false.
     */
    private boolean isCacheFileAvailable(String path)
    {
        return audioCacheService != null &&
            path != null &&
            path.length() > 0 &&
            new File(audioCacheService.getCachePath(path)).exists();
    }

    /**
     * Carries the service's current track over into newPlaylist and hands newPlaylist to the
     * service. Callers assign the playlist field to newPlaylist before calling, so the
     * equalsPlaylist check below compares the service list with the new one.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist)
    {
        if
        (
            audioService != null &&
            newPlaylist != null
        )
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Playlist.checkState runs before any comparison is made.
                Playlist.checkState();

                // The index only needs copying when the service holds a different instance that
                // matches the same list.
                if (!servicePlaylist.equalsPlaylist(playlist))
                {
                    // A service busy with an unrelated playlist is left alone; the return also
                    // skips setPlaylist below.
                    if (!servicePlaylist.matches(newPlaylist))
                        return;

                    int servicePlaylistItem =
                        servicePlaylist.getCurrentIndex();

                    // The service's index is trusted only when that slot holds the service's
                    // current item. Otherwise the item is looked up in newPlaylist, first as an
                    // item and then by URL. For example, an index of 3 whose track now sits at 5
                    // in the new list resolves to 5.
                    if (servicePlaylistItem == -1 ||
                        !AudioItem.areSame(
                        servicePlaylist.getItem(servicePlaylistItem),
                        audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            servicePlaylistItem =
                                newPlaylist.indexOf(serviceItem);

                            if (servicePlaylistItem == -1)
                                servicePlaylistItem =
                                    newPlaylist.indexOfUrl(
                                    serviceItem.url);
                        }
                        else
                            servicePlaylistItem = -1;
                    }

                    // -1 or any out-of-range result leaves newPlaylist's current index as it was.
                    if
                    (
                        newPlaylist.isValidIndex(servicePlaylistItem)
                    )
                        newPlaylist.setCurrentIndex(servicePlaylistItem);
                }

                // The playback state is copied so the list rows can show whether the current track
                // plays or is paused.
                newPlaylist.playbackState =
                    audioService.getState();
            }

            // This is reached whenever the service had no playlist or one matching newPlaylist, so
            // the service then plays from the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex =
                0;
        }
    }

    /**
     * Runs each time one of the managed dialogs is shown. The info dialog is filled from the
     * trackInfo fields, and the progress dialog starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // trackInfoView comes from onCreateDialog. Without it, or when no info is meant to
                // be showing, the dialog keeps its previous contents.
                if
                (
                    showingTrackInfo &&
                    trackInfoView != null
                )
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                    // An empty or missing title shows the track_has_no_title string instead.
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title)));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, stream status, description) shows its
                    // heading, divider and text only when the value is non-empty, and hides all
                    // three otherwise.
                    if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);

                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);

                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);

                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);

                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after the new text has been laid out.
                            // The offset comes from onSaveInstanceState, or is 0 for a fresh
                            // dialog.
                            final ScrollView scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0,
                                            trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);

                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);

                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_PROGRESS:
            {
                // pendingItem is set by the context menu or restored after recreation; its fetch
                // starts here, when the progress dialog is shown.
                final AudioItem curItem = pendingItem;
                if (curItem != null)
                {
                    // Three routes: a live stream fetches server metadata, an asset reads its tags
                    // locally, and any other file reads its tags remotely. All three end by
                    // removing the progress dialog and showing DIALOG_TRACK_INFO.
                    if (curItem.type.isStream())
                    {
                        // Live streams: fetch the stream metadata unless
                        // this URL has already failed
                        if (isNotLastFailedUrl(curItem.url))
                        {
                            // Kept set while the fetch runs so onSaveInstanceState can carry it
                            // and the fetch can restart after recreation.
                            pendingItem = curItem;

                            MetadataFetchTask.ResultListener listener =
                                new MetadataFetchTask.ResultListener()
                            {
                                @Override
                                public void onMetadataFetched(TrackMetadata metadata)
                                {
                                    // Goes through showTrackInfo, which clears the pending state
                                    // and shows the dialog through the handler.
                                    showTrackInfo(curItem, metadata);
                                }
                            };
                            MetadataFetchTask metadataTask =
                                new MetadataFetchTask(listener);
                            currentTask = metadataTask;
                            metadataTask.execute(curItem.url);
                        }
                        else
                            showTrackInfo(curItem, TrackMetadata.empty());
                    }
                    else
                    {
                        // Kept set for the same reason as the stream route, until the listener or
                        // the cancel path clears it.
                        pendingItem = curItem;
                        ResultListener listener =
                            new ResultListener()
                        {
                            @Override
                            public void onResult(TagParser tags)
                            {
                                // Clears the pending state first, then fills the fields from the
                                // tags. The title falls back to the item title when the tag title
                                // is null or empty, and the stream-status section is blanked.
                                currentTask = null;
                                pendingItem = null;
                                Audio574841.this.removeDialog(DIALOG_PROGRESS);
                                trackInfoTitle = (tags.title != null && tags.title.length() > 0 ?
                                    tags.title : curItem.title);
                                trackInfoAlbum = tags.album;
                                trackInfoArtist = tags.artist;
                                trackInfoYear = tags.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = curItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }

                            @Override
                            public void onUnableToRetrieve(String message)
                            {
                                // A failed tag read still shows the item's own title and
                                // description.
                                showTrackInfo(curItem, null);
                            }
                        };

                        // Asset or remote file?
                        if (curItem.isAsset())
                        {
                            AssetInfoTask task =
                                new AssetInfoTask(listener);
                            currentTask = task;

                            try
                            {
                                // Asset files live under the playlist's folder when it has one;
                                // for example folder "music" and URL "a.mp3" open "music/a.mp3".
                                String fileName = curItem.url;
                                String folderName = playlist != null ? playlist.folder : null;

                                if (folderName != null && !"".equals(folderName))
                                    fileName = folderName + "/" + fileName;

                                // openFd throws IOException for a path that cannot be opened,
                                // which leads to the catch below.
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(fileName);
                                task.execute(assetDescriptor);
                            }
                            catch (IOException ex)
                            {
                                // On failure the pending state is cleared at once, and the dialog
                                // swap is posted so it happens after this prepare call returns.
                                ex.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            Audio574841.this.removeDialog(DIALOG_PROGRESS);
                                            showTrackInfo(curItem, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task =
                                new RemoteInfoTask(listener);
                            currentTask = task;
                            task.execute(curItem.url);
                        }
                    }
                }
                else
                {
                    // Nothing to fetch, so the progress dialog is removed again through the
                    // handler.
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                Audio574841.this.removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog. The progress dialog is
     * always removed after use, so it is rebuilt each time; the info dialog is reused and refilled
     * by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder = new AlertDialog.Builder(this);
                infoBuilder.setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int b)
                    {
                        // Clearing the flag on OK or cancel stops onSaveInstanceState from
                        // reopening the dialog after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // User cancelled the dialog
                        showingTrackInfo = false;
                    }
                });
                AlertDialog trackInfoDialog = infoBuilder.create();
                return trackInfoDialog;

            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and clears the
                        // pending item, so no info dialog follows. Without a running task this
                        // does nothing.
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            Audio574841.this.removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels any running info fetch and drops the pending item and the service reference before
     * the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when asked for and when the
     * service is on this playlist; for example, a service playing another screen's list still
     * shows play here.
     */
    private void updatePlayPauseButtons(final boolean showPause)
    {
        boolean showPauseButton = (showPause && isPlayingThisPlaylist());

        // Buttons are looked up lazily and cached, so this can run before or after onCreate has
        // found them.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPauseButton)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPauseButton)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL draws the shuffle icon in the dim tint and SHUFFLE in the normal colour; any
     * other mode falls back to the dim tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;

                case SHUFFLE:
                    color = normalColor;
                    break;

                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon dimmed, ONE_TRACK the repeat-one icon, and ALL_TRACKS the repeat
     * icon in the normal colour. The colour filter set after the switch decides the final colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);

        if (view != null)
        {
            int color;

            switch (mode)
            {
                case OFF:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;

                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, shuffling each
     * when shuffle is turned on. The mode is then persisted under PLAYLIST_MODE, where
     * getShuffleMode reads it, and a non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Shuffle on
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            // Shuffle on
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is not shuffled a second time when isSameList reports it as
                // the list just shuffled above.
                if (playlist == null ||
                    !servicePlaylist.isSameList(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the mode on the service and on this playlist, updates the icon and persists it under
     * REPEAT_MODE for getRepeatMode. A null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null &&
            message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons, so it has to switch on the button id it receives; the
     * cancel listener covers back-button dismissal.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(listener).setNegativeButton(listener)
            .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * A single Toast is created on first use and reused, so each new message replaces the text of
     * the previous one. Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Share is pinned to the toolbar or removed depending on shareInActionBar. The refresh item is
     * kept only when needRefreshAction is set, and an animation requested before the menu existed
     * starts now that the item does.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshAnimating)
                startRefreshAnimation();
        }
        else
        {
            // Cleared so startRefreshAnimation falls back to only recording the request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each case sets handled. Cases left false are passed on to the base class, otherwise true is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolls to the current track only when the service is on this playlist and the
                // index is valid; otherwise a no_current_track toast is shown.
                if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex()))
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Refresh saves the scroll position first, then asks the manager to rebuild the
                // list, which starts the refresh animation.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                else
                    handled = false;
                break;

            case R.id.share:
            {
                String songToShare = "";

                // Share text priority: the service's current title, unless it is the no_track
                // string, plus its URL when the item shows URLs. Next comes the playlist's current
                // item. Last comes a listening_to line with the app name.
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlaying = audioService.getCurrentTitle();

                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                        !nowPlaying.equals(getString(R.string.no_track)))
                        songToShare = getString(R.string.listening_to, nowPlaying);

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl())
                    {
                        if (songToShare.length() > 0)
                            songToShare += " ";

                        songToShare += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    songToShare = getListeningText(playlist.getCurrentItem());

                // For example, with nothing playing and no current index the share text is
                // listening_to applied to the app name.
                if (songToShare.length() == 0)
                    songToShare = getString(R.string.listening_to,
                        ThemeColors.getAppName(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled stays false, so after the mode is set the base class also receives this
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes to the service as an intent with its stop action, like the control-bar
            // stop.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
            return super.onOptionsItemSelected(item);

        return true;
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the items matching the current shuffle and repeat modes
        MenuItem menuItem = menu.findItem(
            R.id.shuffle_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                menuItem = submenu.findItem(
                    getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(
            R.id.repeat_mode);

        if (menuItem != null)
        {
            SubMenu submenu = menuItem.getSubMenu();

            if (submenu != null)
            {
                Playlist.RepeatMode mode =
                    getRepeatMode();
                // Starts at OFF, so any mode not listed in the switch ticks the OFF entry.
                int itemId = R.id.repeat_mode_off;

                switch (mode)
                {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    case OFF:
                        break;
                }

                menuItem = submenu.findItem(itemId);

                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Order matters. Blinking stops and the expandable playlist is saved unless the manager is
     * already saving. The cache sync is cancelled, the playback service unbound, the receivers
     * unregistered, and cached views dropped so they are found again later.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        stopBlinking();

        if (playlistExpandable &&
            !Audio574841_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset too, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(
                playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulled so setTrackTitle and refreshPlayerUi look the views up again after the activity
        // returns.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Returns "audio_event": the lower-cased "audio" followed by "_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and the device has telephony when the type is ringtone. If all
     * pass, it starts SetRingtoneService with the item, its folder and the RingtoneManager type;
     * each failed check shows its own toast.
     */
    private void setAsSound(int playlistItem, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(playlistItem))
                    item =
                        playlist.getItem(playlistItem);

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        Toast.makeText(Audio574841.this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Ringtones are refused on devices that report no phone type; notification
                        // and alarm sounds are not affected by this check.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(Audio574841.this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(Audio574841.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio574841.this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio574841.this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void setContentView()
    {
        // Supplies the layout that the base activity inflates.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
       return getString(R.string.Audio574841_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared resolver whether a parent screen can be reached, passing "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up the control bar and list, restores dialog and menu state, then either asks the
     * manager to load the playlist or builds it straight from resources. It finishes with ads,
     * rotation and theme colours. Binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574841_activity_title);
        // The control bar lives in a ViewStub inflated with the music_controls layout; it is
        // hidden if inflation returns nothing.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.next);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (button != null)
            button.setOnClickListener(this);

        button = (ImageButton)findViewById(R.id.indicator_repeat);

        if (button != null)
            button.setOnClickListener(this);

        // The list view is used without a null check, so the layout must contain the recycler id.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = ThemeColors.getDefaultColor(this);

        boolean showTrackInfo = false;

        if (savedInstanceState != null)
        {
            // showTrackInfo is a local used for choosing the load age, while showingTrackInfo is
            // the field the dialog code reads.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was running before recreation also counts as showing info, so the
            // playlist reloads with no age limit.
            if (pendingItem != null)
                showTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title text onto the freshly found view.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null)
        {
            // AutoPlayTrack from the intent is honoured only on a fresh start, never after
            // recreation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Recreation and notification launches never auto-play; only a plain fresh launch does.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // Load or build the playlist unless the playlist manager
        // is already running
        if (!Audio574841_PlaylistManager.isLoading(this))
        {
            // Decided from the track types and files arrays whether the manager must build the
            // list.
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio574841_track_types, R.array.Audio574841_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, so the saved playlist file is accepted if
                // it is at most a day old.
                long maxAge = 86400000;   // 24 hours

                // Reload without an age limit when track info is being shown
                if (showingTrackInfo || showTrackInfo)
                    maxAge = 0;

                // The result arrives later as a PlaylistManagerReceiver broadcast. Until then the
                // playlist field stays null.
                loadPlaylist(maxAge);
            }
            else
            {
                // Build the playlist from the resources now
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                // Identifies this playlist; expandPlaylist uses the same key so both build paths
                // produce the same list identity.
                expander.key = "Audio574841/playlist_1014848_865048_574841";

                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                    R.array.Audio574841_track_files,
                    R.array.Audio574841_track_titles,
                    R.array.Audio574841_track_descriptions,
                    R.array.Audio574841_track_types);
                // The expander takes the stored user modes, so the new list starts in the mode the
                // user last chose.
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClass = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading, so no load is started here. A fresh create decides
            // expandability now, while a recreation keeps the restored values.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574841_track_types,
                    R.array.Audio574841_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Show progress while the playlist manager is expanding the playlist
            if (Audio574841_PlaylistManager.isExpanding(
                this))
                startRefreshAnimation();
        }

        // Makes the hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        Display display = ((WindowManager)
            getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * viewId is the playlist index of the pressed row. Every entry added here reuses it as its
     * item id, so onContextItemSelected can find the row again. Indexes that are out of range
     * produce no menu.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int viewId)
    {
        // recyclerView item context menu
        if
        (
            playlist != null &&
            playlist.isValidIndex(viewId)
        )
        {
            AudioItem item = playlist.getItem(viewId);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, viewId, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a device with telephony.
            if (ringtoneEnabled && hasTelephony())
                menu.add(MENU_GROUP_RINGTONE, viewId, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(MENU_GROUP_NOTIFICATION, viewId, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(MENU_GROUP_ALARM, viewId, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(MENU_GROUP_SHARE, viewId, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Routes control-bar clicks. Prev and next go to the service when it plays this list, and
     * otherwise only move this list's selection.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int buttonId = view.getId();

            if (buttonId == R.id.play)
            {
                // Play hands this list to the service and asks it to play from the playlist's
                // current index, or index 0 with no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackItem = 0;

                    if (playlist != null)
                        trackItem = playlist.getCurrentIndex();

                    playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", trackItem);
                    playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                    startService(playIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
            else if (buttonId == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
            else if (buttonId == R.id.prev)
            {
                // When the service is on another list, prev only moves this list's selection and
                // redraws the rows.
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio574841.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                else
                {
                    if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();

                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(Audio574841.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (buttonId == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE and shows the matching toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
            else if (buttonId == R.id.indicator_repeat)
            {
                // Cycles the repeat mode OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Saves through the manager service, with the playlist itself passed through the static setter
     * because it does not travel in the intent; the manager reports PLAYLIST_SAVED or ERROR later.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent(
            "com.soltevo.carole_samaha.Audio574841.PlaylistManager.action.SAVE", null,
            this, Audio574841_PlaylistManager.class);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
            "Audio574841_playlist.json");
        Audio574841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Listens for SetRingtoneService results. Both actions are recognised, but nothing is done
     * with them here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();

            if
            (
                "com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)
            )
            {
            }
            else if
            (
                "com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action)
            )
            {
            }
        }
    }

    /**
     * Binds to AudioService once per start and registers the three receivers with the local
     * broadcast manager. It then refreshes the player UI from whatever service reference is held.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE
                // creates the service if it is not running yet.
                Intent intent = new Intent(
                    "com.soltevo.carole_samaha.audio.action.START", null, this,
                    AudioService.class);
                intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            }
        }

        // A null field means no receiver is registered yet, so repeated onStart calls do not
        // register twice.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(
                    audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(
                    setRingtoneReceiver, filter);
            }
        }

        // Covers every manager action that PlaylistManagerReceiver handles.
        if (playlistManagerReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter(
                    "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "com.soltevo.carole_samaha.Audio574841.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        refreshPlayerUi();
    }

    /**
     * Saves the dialog contents, the pending fetch item, the last failed URL, the refresh menu
     * state, the expandable flag and the title text, which onCreate reads back under the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        boolean showTrackInfo = showingTrackInfo;
        boolean showPendingItem = (pendingItem != null);

        // Only a running fetch is saved, so onCreate's null check knows whether to restart it.
        if (showPendingItem)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if
        (
            showTrackInfo &&
            trackInfoView != null
        )
        {
            // The scroll offset is read from the live dialog view, so the description reopens at
            // the same place.
            View infoScrollView = trackInfoView.findViewById(R.id.scrollview);

            if (infoScrollView != null)
            {
                trackInfoScrollY = infoScrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and current track each time the screen leaves the foreground.
        savePlaylistState();
        configRetained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept for a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write-settings screen. If writing is now allowed, the remembered
        // sound request continues; otherwise it is dropped.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestSetSound(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist index stored by onCreateContextMenu.
        int itemId = item.getItemId();

        // Menu items built in onCreateContextMenu carry the playlist index as their id. -1
        // goes to the base class.
        if (itemId != -1)
        {
            int itemGroupId = item.getGroupId();
            Intent shareIntent = null;

            switch (itemGroupId)
            {
                // Setting a sound first needs the write-settings permission, then storage
                // permission in requestSetSound. Both paths remember the request code and the row.
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestSetSound(
                                PERMISSION_REQUEST_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(
                                PERMISSION_REQUEST_RINGTONE, itemId);
                    }
                    break;

                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestSetSound(
                                PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(
                                PERMISSION_REQUEST_NOTIFICATION_SOUND, itemId);
                    }
                    break;

                case MENU_GROUP_ALARM:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestSetSound(
                                PERMISSION_REQUEST_ALARM_SOUND, itemId);
                        else
                            requestWriteSettingsPermission(
                                PERMISSION_REQUEST_ALARM_SOUND, itemId);
                    }
                    break;

                // Only pendingItem is set here. onPrepareDialog for the progress dialog then
                // starts the actual fetch.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null)
                    {
                        AudioItem item0 = playlist.getItem(itemId);

                        if (item0 != null)
                        {
                            boolean isLiveStream = item0.type.isStream();
                            pendingItem = item0;
                            showDialog(DIALOG_PROGRESS);
                        }
                    }
                    break;

                case MENU_GROUP_SHARE:
                    if (shareEnabled)
                    {
                        // errorMessage names the failure when no share intent could be built; a
                        // toast shows it.
                        String errorMessage = null;

                        if (playlist != null)
                        {
                            AudioItem item0 = playlist.getItem(itemId);

                            if (item0 != null)
                            {
                                String songToShare =
                                    getListeningText(item0);

                                if (songToShare.length() == 0)
                                {
                                    songToShare = getString(
                                        R.string.listening_to, ThemeColors.getAppName(
                                            this, accentColor));
                                }

                                shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(
                                    Intent.EXTRA_TEXT, songToShare);
                            }
                            else
                            {
                                errorMessage = getString(
                                    R.string.error_could_not_get_selected_item);
                            }
                        }
                        else
                        {
                            errorMessage = getString(
                                R.string.error_no_playlist);
                        }

                        if (shareIntent == null)
                        {
                            if (errorMessage != null)
                            {
                                Toast.makeText(this,
                                    errorMessage, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                    }
                    break;

                // Groups 11 to 19 are not added by onCreateContextMenu here. The numbers must
                // match whatever menu supplies them.
                case 11:
                    // Download the track and play it when done
                    if (playlist != null)
                    {
                        // Groups 11 to 19 act on the row's cache or playback state.
                        AudioItem item0 = playlist.getItem(itemId);

                        if (item0 != null && item0.isCacheable() && !item0.type.isStream())
                        {
                            // Separate IdGenerator codes keep the play and load PendingIntents
                            // from matching earlier ones created with the same code.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = item0.title;
                            Intent playIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                                playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID",
                                    currentPlaylist.id);

                            playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574841_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty())
                                playIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", title);

                            // The load intent lets the play request reload this screen's saved
                            // playlist file before playing.
                            Intent loadIntent = Audio574841_PlaylistManager.createLoadIntent(this,
                                "Audio574841_playlist.json");
                            playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);

                            if (autoPlayIntent != null)
                            {
                                // Uses the bound cache service directly when available, and
                                // otherwise starts it with a DOWNLOAD intent that carries the same
                                // auto-play request.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownload(item0.url, false, true,
                                        autoPlayIntent);
                                }
                                else
                                {
                                    Intent downloadIntent = new Intent(
                                        "com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI",
                                        item0.url);
                                    downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // Reached when the PendingIntent could not be created.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                case 12:
                    // Download the track
                    if (playlist != null)
                    {
                        AudioItem item0 = playlist.getItem(itemId);

                        // Only cacheable files are downloaded; live streams never are.
                        if (item0 != null && item0.isCacheable() && !item0.type.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(item0.url);
                                return true;
                            }

                            Intent downloadIntent = new Intent(
                                "com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", item0.url);
                            downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancel a download
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item0 = playlist.getItem(itemId);

                        if (item0 != null)
                        {
                            audioCacheService.cancelDownload(item0.url);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15:
                    // Both groups play the chosen row through playTrackAt.
                    playTrackAt(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case 16:
                    // Pause the current track
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                        return true;
                    }
                    break;

                case 17:
                    // Stop the current track
                    if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                        return true;
                    }
                    break;

                case 18:
                    // Rewind the track to its start
                    if (audioService != null && playlist != null)
                    {
                        // Rewind: the current track seeks to 0 and its stored progress resets. Any
                        // other row only has its stored progress reset, and that needs the cache
                        // service.
                        boolean changed = false;

                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUrl(itemId), 0);

                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUrl(itemId), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file
                    if (playlist != null)
                    {
                        AudioItem item0 = playlist.getItem(itemId);

                        if (item0 != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(item0.url);
                                return true;
                            }

                            Intent deleteIntent = new Intent(
                                "com.soltevo.carole_samaha.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", item0.url);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
            return super.onContextItemSelected(item);

        return true;
    }


    /**
     * BlinkTimer drives the runnable above, which toggles the time text's visibility.
     */
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Restores the time text to visible after stopping, because the timer may have stopped on a
     * hidden tick. Nothing happens before the view has been found.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the total time view lazily and caches it; nothing is set if the layout has no such
     * view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    @Override
    public final void onItemClick(int index)
    {
        // A negative index, for example a row without a position, is ignored.
        if (index < 0)
            return;

        playTrackAt(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * statusText is updated even when the view is not found yet, so the text can be saved and
     * applied later.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)
                findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(
                R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.
                TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.
                TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " +
                    type);
        }

        return getString(resId);
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist matches this
     * one. Most UI updates from the service are gated on it.
     */
    private boolean isPlayingThisPlaylist()
    {
        // True when the service is using this activity's playlist
        if (audioService != null)
        {
            if (playlist != null)
            {
                return (playlist.matches(
                    audioService.getPlaylist()));
            }
        }

        return false;
    }

    /**
     * From Android M on, writing system settings needs an explicit grant; older versions always
     * allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE returns
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Remembers the request and row, then checks storage permission. If granted, it maps the code
     * to a sound type and sets it at once. Otherwise it shows a rationale dialog or asks directly,
     * and the answer arrives in onRequestPermissionsResult.
     */
    private void requestSetSound(int requestCode, int playlistItem)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistItem;
        int permissionCheck = ContextCompat.
            checkSelfPermission(Audio574841.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            int ringtoneType = -1;
            boolean haveType = false;

            switch (requestCode)
            {
                case PERMISSION_REQUEST_RINGTONE:
                    haveType = true;
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    haveType = true;
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    haveType = true;
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    break;
            }

            if (haveType)
                setAsSound(playlistItem, ringtoneType);

            // Cleared after a direct grant, so onActivityResult has nothing left to resume.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
        else
        {
            if
            (
                ActivityCompat.
                    shouldShowRequestPermissionRationale(Audio574841.
                        this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            )
            {
                showConfirmDialog(getString(
                    R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;

                                case DialogInterface.BUTTON_POSITIVE:
                                    // The stored code is reused as the permission request code, so
                                    // onRequestPermissionsResult can tell which sound type was
                                    // meant.
                                    ActivityCompat.requestPermissions(Audio574841.
                                        this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
    }

    /**
     * Builds the listening_to text for an item. For example, title "Song" with artist "A" and year
     * "1999" gives "Song (A, 1999)". A URL is appended when the item shows URLs, and an item with
     * no title falls back to its URL alone.
     */
    private String getListeningText(AudioItem item)
    {
        String songToShare = "";

        if (item != null)
        {
            String itemTitle = item.title;

            if (itemTitle != null &&
                itemTitle.length() > 0)
            {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;
                boolean haveArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean haveAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean haveYear = (itemYear != null && itemYear.length() > 0);

                // The parentheses hold whichever of artist, album and year exist, joined by ", "
                // in that order.
                if (haveArtist || haveAlbum || haveYear)
                {
                    itemTitle += " (";

                    if (haveArtist)
                    {
                        itemTitle += itemArtist;
                        if (haveAlbum)
                        {
                            itemTitle += ", " + itemAlbum;

                            if (haveYear)
                                itemTitle += ", " + itemYear;
                        }
                        else
                        {
                            if (haveYear)
                                itemTitle += ", " + itemYear;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            itemTitle += itemAlbum;
                            if (haveYear)
                                itemTitle += ", " + itemYear;
                        }
                        else
                        {
                            if (haveYear)
                                itemTitle += itemYear;
                        }
                    }

                    itemTitle += ")";
                }

                if (item.showsUrl())
                {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";

                    itemTitle += item.url;
                }

                songToShare = itemTitle;
            }
            else
            {
                String itemUri = item.url;

                if (itemUri != null && itemUri.length() > 0)
                    songToShare = item.url;
            }
        }

        return getString(R.string.listening_to, songToShare);
    }

    /**
     * -1 derives the normal colour from the toolbar theme's text colour; any other value is used
     * as is. The tint is then derived from the normal colour as its inactive shade and applied to
     * shuffle and repeat, while the normal colour goes to the other controls and texts.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResId(
                this, R.attr.toolbar_theme);

            if (toolbarTheme != 0)
            {
                normalColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this,
                    toolbarTheme));
            }
        }
        else
            normalColor = color;

        // Starts equal to the normal colour in case the theme has no toolbar theme attribute.
        tintColor = normalColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme),
                normalColor);
        }

        ImageView play =
            (ImageView)findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView pause =
            (ImageView)findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        TextView text =
            (TextView)findViewById(R.id.track_title);

        if (text != null)
            text.setTextColor(normalColor);

        text =
            (TextView)findViewById(R.id.time_current);

        if (text != null)
            text.setTextColor(normalColor);

        ImageView prev =
            (ImageView)findViewById(R.id.prev);

        if (prev != null)
            prev.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView next =
            (ImageView)findViewById(R.id.next);

        if (next != null)
            next.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffle =
            (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffle != null)
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        ImageView repeat =
            (ImageView)findViewById(R.id.indicator_repeat);

        if (repeat != null)
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        text =
            (TextView)findViewById(R.id.time_total);

        if (text != null)
            text.setTextColor(normalColor);
    }

    /**
     * On a grant, each sound code sets the remembered row as that sound type. Unknown codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                break;
            }

            case PERMISSION_REQUEST_ALARM_SOUND:
            {
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the outcome.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The stored PLAYLIST_MODE preference, defaulting to SEQUENTIAL, decides the mode. The
     * playlist, service and SEQUENTIAL fallbacks apply only when there are no preferences. valueOf
     * throws for a stored name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else
            {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode =
                        Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else
            {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode =
                        Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Shared preferences file holding the shuffle and repeat modes. The list position uses the
     * separate activity-private getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
            "com.soltevo.carole_samaha.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMillis; 0 is
     * passed when track info is showing. The outcome comes back as PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent(
            "com.soltevo.carole_samaha.Audio574841.PlaylistManager.action.LOAD", null,
            this, Audio574841_PlaylistManager.class);

        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
            "Audio574841_playlist.json");
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state and current index, to
     * the activity-private preferences.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.
                findFirstCompletelyVisibleItemPosition();

            // No row is fully visible, for example an empty list. 0 is saved instead.
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. With a playlist and a bound service it also settles auto-play, like the
     * service connection does.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(
                Audio574841.this, Audio574841.this, Audio574841.this,
                playlist, R.layout.audio_list_row_audio574841));
        }
        else
        {
            PlaylistAdapter adapter =
                (PlaylistAdapter)
                    recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if
        (
            playlist != null &&
            audioService != null
        )
        {
            // An explicit launch track plays only if the service is stopped, or paused on another
            // list. It is consumed either way.
            if (autoPlayTrack >= 0)
            {
                // Play the requested track if the service is stopped,
                // or paused on a different playlist
                boolean match = playlist.matches(
                    audioService.getPlaylist());

                if
                (
                    audioService.isStopped() ||
                    (
                        audioService.isPaused() &&
                        !match
                    )
                )
                    playTrackAt(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending auto-play this returns early, leaving the flags as they are.
                if (!autoPlayPending)
                    return;

                // Play the first track if the service is stopped,
                // or paused on a different playlist
                boolean match = playlist.matches(
                    audioService.getPlaylist());

                if
                (
                    audioService.isStopped() ||
                    (
                        audioService.isPaused() &&
                        !match
                    )
                )
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Looks up the seek bar again each time. When the service plays this list it fills the seek
     * bar, the times and the title from the service and starts the seek updates. Otherwise it
     * resets everything to the no_track state and stops blinking.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    // The seek bar's range is the track duration, so progress values are positions
                    // in the same units that getPosition and seekTo use.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no real title is showing yet, so a title
                    // from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());

                    int pos = audioService.getPosition();
                    String timeText;

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        timeText = TimeFormatter.format(pos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    setCurrentTimeText(timeText);
                    int duration = audioService.getDuration();
                    // -1 from getDuration shows "0:00" instead of a formatted time.
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the one-second seek loop, which ends by itself once playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(seekRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                // The listener is set on every refresh. Only user drags seek, and only while the
                // service plays this list, but the time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // Not this screen's playback: controls are disabled and reset, and the rows are
            // redrawn without a playing track.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it only records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null)
        {
            refreshAnimating = false;
            MenuItemCompat.expandActionView(
                refreshItem);
        }
        else
            refreshAnimating = true;
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            MenuItemCompat.collapseActionView(refreshItem);

        // Cleared in both cases so a later menu rebuild does not restart the animation.
        refreshAnimating = false;
    }

    /**
     * Seeds the manager with a playlist from a bare expander that carries this list's key and the
     * user's modes, then sends the resource array ids for it to expand. It asks for the result to
     * be saved and starts the refresh animation; PLAYLIST_EXPANDED or ERROR stops it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.soltevo.carole_samaha.Audio574841.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Audio574841_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.key = "Audio574841/playlist_1014848_865048_574841";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio574841_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio574841_track_files);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio574841_track_titles);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio574841_track_descriptions);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio574841_track_types);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
            "Audio574841_playlist.json");
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Marks the row as current and looks up its item through the adapter, then gives this playlist
     * to the service and sends the play action for that index. Nothing is started without an item
     * or a service.
     */
    private void playTrackAt(int playlistItem)
    {
        if (playlist != null)
            playlist.setCurrentIndex(playlistItem);

        PlaylistAdapter adapter =
            (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
            item = (AudioItem)adapter.getItem(
                playlistItem);

        if (item != null && audioService != null)
        {
            // Start the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(
                audioService.getPlayAction(), null, this,
                audioService.getClass());
            intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", playlistItem);
            startService(intent);
            // Dropped so the next setTrackTitle finds the title view again.
            trackTitleView = null;

            // Bind to the service if not yet bound
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerUi();
        }
    }

    /**
     * Remembers the request and row, then asks whether to open the system write-settings screen
     * for this package. Negative, other buttons and cancel clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int playlistItem)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = playlistItem;

        showConfirmDialog(getString(
            R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The screen's result comes back to onActivityResult under
                            // WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse(
                                "package:com.soltevo.carole_samaha"));
                            startActivityForResult(intent,
                                WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Applies AudioService broadcasts to the control bar. Every broadcast is ignored while the
     * service plays a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if
            (
                "com.soltevo.carole_samaha.broadcast.STATE_CHANGED".
                    equals(action)
            )
            {
                String playStateName =
                    intent.getStringExtra(
                    "com.soltevo.carole_samaha.extra.STATE");
                intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState constant name; valueOf throws for any
                // other string and a null name throws too.
                AudioService.PlaybackState
                    playState = AudioService.
                    PlaybackState.valueOf(playStateName);

                switch (playState)
                {
                    // Preparing shows the new title and the pause button, and zeroes the position
                    // before playback starts.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(
                                audioService.getCurrentTitle());

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Playing:
                    {
                        // refreshPlayerUi reloads the duration and restarts the one-second seek
                        // updates.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;
                    }

                    // Paused shows play and starts blinking the current time.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlinking();

                        break;
                    }

                    // The seek bar may have been dropped in onStop, so it is looked up again
                    // before being zeroed.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(
                                R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real title is blanked on stop, while the no_track text is left in
                        // place.
                        if
                        (
                            statusText != null &&
                            !statusText.equals(
                            getString(R.string.no_track))
                        )
                            setTrackTitle("");

                        break;
                    }
                }

                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter =
                    recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if
            (
                "com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".
                    equals(action)
            )
            {
                // Position broadcasts move the seek bar and time text directly between the
                // one-second updates.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                        "com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if
            (
                "com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".
                    equals(action)
            )
            {
                String nowPlayingText = intent.getStringExtra(
                    "com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. A new text arriving while the service
                // is stopped and a real title is showing becomes blank instead.
                if
                (
                    nowPlayingText == null ||
                    nowPlayingText.length() == 0
                )
                    nowPlayingText = getString(R.string.no_track);
                else if
                (
                    audioService != null &&
                    audioService.getState() ==
                    AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(
                    getString(R.string.no_track))
                )
                    nowPlayingText = "";

                setTrackTitle(nowPlayingText);
            }
            else if
            (
                "com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".
                    equals(action)
            )
            {
            }
            else if
            (
                "com.soltevo.carole_samaha.broadcast.ERROR".
                    equals(action)
            )
            {
                // A service error message replaces the title text.
                String errorMessage = intent.getStringExtra(
                    "com.soltevo.carole_samaha.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context c, Intent intent)
        {
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // An expandable list is brought up to date when the screen comes back. After an expansion
        // it is expanded again, and after a save it is reloaded if the saved file is at most 1000
        // × 60 × 60 × 24 = 86,400,000 ms (one day) old.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio574841_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(
                    1000 * 60 * 60 * 24);
            }
        }

    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * -1 means no toolbar colour was found, so the control bar keeps its background. The icon
     * swatch always goes to applyThemeColors, where -1 again means using the theme colours.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int iconSwatch)
    {
        if (toolbarSwatch != -1)
        {
            toolbarColor = toolbarSwatch;
            LinearLayout layout =
                (LinearLayout)findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(iconSwatch);
    }
}
