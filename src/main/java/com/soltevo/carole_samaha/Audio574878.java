/*
 * An Android activity that shows a list of audio tracks, plays them through a bound playback
 * service and manages track downloads and cache state through a cache service. The list is either
 * built at once from resource arrays or loaded and expanded by a playlist manager service, which
 * reports back through local broadcasts; each report replaces the activity's list and syncs it
 * into the playback service. Buttons, row taps, the long-press menu and the options menu become
 * intents started on the playback or cache service. Playback broadcasts drive the seek bar, time
 * labels, play/pause buttons and a blinking time label while paused. Shuffle and repeat modes are
 * kept in shared preferences and copied to both the local and the service list, while ringtone
 * requests pass through write-settings and storage permission steps.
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
 * The activity is the click listener for its control buttons and receives the playlist adapter's
 * row-click and long-press callbacks, so buttons and list rows all route into this one class.
 */
public class Audio574878 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled;
    /**
     * Resolver shared by every instance, created in the static initializer and asked by
     * isParentReachable, with the "material" argument, whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentActivityResolver parentChecker;
    /**
     * Last text passed to setTrackTitle, kept even when the label view is missing. It is saved
     * under "StatusText" and compared with the no_track string to decide whether a new title may
     * overwrite it.
     */
    private String statusText;
    /**
     * Playback service taken from the binder in playbackConnection. It is null before the first
     * connection and after onDestroy, and most controls do nothing while it is null.
     */
    private AudioService audioService;
    private int toolbarColor;
    /**
     * Set by cacheConnection together with audioCacheService below. Download actions start the
     * cache service with an intent instead whenever that service field is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private Audio574878.AudioServiceReceiver audioServiceReceiver;
    private Audio574878.SetRingtoneReceiver setRingtoneReceiver;
    private Audio574878.PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background pass that reconciles cache records; it is cancelled and dropped in onStop.
     */
    private Audio574878.CacheSyncTask cacheSyncTask;
    /**
     * Theme fallback color, -1 until onCreate resolves it; it is also passed to
     * ThemeColors.getAppName when a share text needs the app label.
     */
    int defaultColor;
    /**
     * Ringtone request waiting on permission dialogs: code 1 is ringtone, 2 notification sound and
     * 3 alarm, and the next field holds the playlist position. Both are -1 when nothing is pending
     * and are reset once the request completes or is refused.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private View trackInfoView;
    private Toast toast;
    /**
     * Tint for enabled icons and labels, replaced in applyToolbarColors. The inactive tint is used
     * for shuffle and repeat while their mode is off.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * playbackBound marks a live connection and bindRequested an outstanding bindService call.
     * Together they stop onStart from binding twice, and onStop resets both after unbinding.
     */
    private boolean playbackBound;
    private boolean bindRequested;
    /**
     * Per-action switches for the long-press menu; each is checked when the menu is built and
     * again when an item is chosen.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean showShareAction;
    /**
     * Created in the constructor, so it posts to the thread that built the activity; track-info
     * callbacks use it to swap dialogs on that thread.
     */
    private final Handler handler;
    /**
     * Flipped on each blinker tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private int displayRotation;
    /**
     * Track to start on its own, read from the launch intent's "AutoPlayTrack" extra on a fresh
     * start only. -1 means none, and it is cleared once used in onServiceConnected or
     * refreshPlaylistView.
     */
    private int autoPlayTrack;
    /**
     * True when the resource arrays describe a list that the playlist manager must expand rather
     * than one built in place. It enables the refresh action, the saved-file load and saving in
     * onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Asks for track 0 to be played once both a list and the service exist; onCreate resets it to
     * false.
     */
    private boolean pendingAutoPlay;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Contents of the track info dialog (id 2). They are kept in fields so onPrepareDialog can
     * refill the dialog and so they survive recreation through the saved state; trackInfoScrollY
     * is the dialog's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3; non-null means a fetch is
     * pending. It is saved as a parcelable, and a restored non-null value makes onCreate load the
     * saved list with a maximum age of 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running fetch task for dialog 3; it is cancelled when that dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against stream URLs in isNotLastFailedUri and saved under the "LastBad7Html" key;
     * volatile makes each write visible to reads on any thread.
     */
    volatile String lastFailedUri;
    /**
     * List shown in the recycler view. It is replaced whenever the playlist manager reports a load
     * or expansion, and it may become the very object the service holds after onServiceConnected
     * adopts the service's copy.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask cacheSession;
    /**
     * These views are looked up lazily by the methods that use them; onStop drops seekBar and
     * trackTitleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * True while the track info dialog should be visible; its button and cancel clear it, and
     * onSaveInstanceState uses it to capture the dialog's scroll offset.
     */
    boolean showingTrackInfo;
    /**
     * Refresh menu item, present only when refreshNeeded is set. progressWhenReady records that
     * the refresh spinner was asked for before this item existed.
     */
    private MenuItem refreshItem;
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    /**
     * Timer whose task toggles the current-time label; it is started when playback of this list is
     * paused.
     */
    private BlinkTimer blinker;
    /**
     * Self-rescheduling task that pulls the position from the service once a second while it
     * plays.
     */
    private Runnable progressUpdater;

    /**
     * All sentinels start at -1, meaning unset: default color, pending request, pending track,
     * display rotation and auto-play track. The player type is STREAM until onStart reads the
     * preference.
     */
    public Audio574878() {
        this.defaultColor = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        // Until applyToolbarColors runs, inactive icons use the same tint as active ones.
        this.inactiveColor = this.activeColor;
        this.playbackBound = false;
        this.bindRequested = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // On connect the UI is refreshed first, then the list is reconciled with the service, any
        // pending auto-play is honoured and the mode icons are redrawn.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The service object is read from the binder's serviceRef. If that gives null, the
                // later null checks skip blinking, the list sync and auto-play.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                playbackBound = true;
                refreshPlaybackUi();
                // Reconnecting to a paused session of this list restarts the blinking time label
                // that onStop stopped.
                if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }

                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no list, or an empty one, is given the local list without
                    // starting playback.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }

                    // An explicit track index takes priority over the generic pending flag, and
                    // both are cleared so auto-play runs once. Example: launched with
                    // AutoPlayTrack 2, track 2 plays and autoPlayTrack becomes -1. Without a list
                    // or service, both stay set for refreshPlaylistView.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        pendingAutoPlay = false;
                    } else if (pendingAutoPlay) {
                        playTrack(0);
                        pendingAutoPlay = false;
                    }
                }

                updateModeIcons();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // Only the flag is dropped; audioService keeps its old reference, so code that
                // tests audioService for null still sees it.
                playbackBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // Sets the cache service's working file, then asks it to load the saved state from
                // this activity's own cache file if that is still needed.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadIfNeeded("Audio574878_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                cacheBound = false;
                // cacheSession is dropped along with the binding.
                cacheSession = null;
            }
        };
        // Each tick sets visibility from the flag before flipping it. Starting from false, the
        // first tick hides the label and sets the flag, and the second shows it again;
        // stopBlinking forces the label visible.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    blinkVisible = !blinkVisible;
                }

            }
        });
        // Runs on the seek bar's message queue. A position of -1 from the service means none is
        // known yet and shows as 0:00. It reposts itself after 1000 ms only while the service
        // reports playing, so pausing or stopping ends the loop until refreshPlaybackUi starts it
        // again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int position = audioService.getPosition();
                        String timeText;
                        if (position != -1) {
                            seekBar.setProgress(position);
                            timeText = TimeFormatter.format(position);
                            setCurrentTimeText(timeText);
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");

                        }

                        boolean playing = audioService.isPlaying();
                        if (playing) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * The title and type strings are what the base activity uses for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio574878_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity candidates come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsAndSet. The result code is not used; whether canWriteSettings() now
     * passes decides between moving on to the storage permission step and dropping the pending
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Both pending values must be set; if either is -1 nothing further happens.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.requestStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A null view, or an id that matches no branch, does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent serviceIntent;
            // Play hands the local list to the service with startIndex 0 and asks it to play the
            // list's current index, or 0 without a list. The player type extra is always 0 here.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                    this.startService(serviceIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next go to the service. Otherwise
                // only the local current index moves and rows are redrawn, so nothing starts
                // playing; without a list a toast appears.
                if (this.isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    this.startService(serviceIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again;
                // setRepeatMode persists each step and shows its toast.
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    default:
                }
            }
        }

    }

    /**
     * Each item carries the playlist position as its item id and the action as its group id, as
     * added in onCreateContextMenu. An item id of -1 goes to the base class. A group whose handler
     * declines breaks out and still returns true at the end, while groups 5, 7 to 10 and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuPosition = item.getItemId();
        if (menuPosition != -1) {
            int groupId = item.getGroupId();
            Intent shareIntent;
            Intent intent;
            boolean changed;
            switch (groupId) {
                // Groups 1 to 3 ask for a ringtone, notification sound or alarm. With settings
                // already writable the request goes straight to the storage permission step;
                // otherwise the user passes through the write-settings screen first. Both paths
                // record the request code and position in the pending fields.
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(1, menuPosition);
                        } else {
                            this.requestWriteSettingsAndSet(1, menuPosition);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(2, menuPosition);
                        } else {
                            this.requestWriteSettingsAndSet(2, menuPosition);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStoragePermissionAndSet(3, menuPosition);
                        } else {
                            this.requestWriteSettingsAndSet(3, menuPosition);
                        }

                        return true;
                    }
                    break;
                // Share builds a text for the chosen row, and an empty text falls back to the
                // listening_to string with the app name. A missing list or item only shows a
                // toast, and no intent is started.
                case 4:
                    if (this.shareMenuEnabled) {
                        shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuPosition);
                            if (audioItem != null) {
                                String shareText = this.buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String appLabel = ThemeColors.getAppName(this, this.defaultColor);
                                    shareText = this.getString(R.string.listening_to, appLabel);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 5:
                case 7:
                case 8:
                case 9:
                case 10:
                default:
                    return super.onContextItemSelected(item);
                case 6:
                    // Track info
                    if (playlist != null) {
                        // The item is remembered and progress dialog 3 is shown; onPrepareDialog
                        // for id 3 then starts the fetch for this item.
                        AudioItem audioItem = playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            this.gettingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads and then plays a cacheable non-stream track. It builds a
                // pending PLAY intent with the position, playlist id, manager action prefix and
                // title, and attaches a second pending intent for the manager's load of the
                // playlist file. Each pending intent gets its own request code from
                // IdGenerator.next(), so neither replaces an earlier pending intent that used the
                // same code.
                case 11:
                    int requestCode;
                    Playlist playlist;
                    Intent downloadIntent;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            requestCode = IdGenerator.next();
                            playlist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent actionPlayIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY", null, this, AudioService.class);
                            actionPlayIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", menuPosition);
                            actionPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                actionPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", playlist.id);
                            }

                            actionPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX", Audio574878_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                actionPlayIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", trackTitle);
                            }

                            intent = Audio574878_PlaylistManager.createLoadIntent(this, "Audio574878_playlist.json");
                            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
                            actionPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
                            PendingIntent pendingActionPlayIntent = PendingIntent.getService(this, requestCode, actionPlayIntent, 0);
                            if (pendingActionPlayIntent != null) {
                                // With the cache service bound the download starts directly;
                                // otherwise a DOWNLOAD intent carries the same URL and play intent
                                // to the service.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false, true, pendingActionPlayIntent);
                                } else {
                                    downloadIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                    downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT", pendingActionPlayIntent);
                                    this.startService(downloadIntent);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }

                            return true;
                        }
                    }
                    break;
                // Group 12 downloads without playing, for cacheable non-stream tracks only.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                shareIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                shareIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
                                this.startService(shareIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Group 13 cancels a download, but only while the cache service is bound.
                case 13:
                    if (this.playlist != null && audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    this.playTrack(menuPosition);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Pause (16) and stop (17) apply only when the service holds this list and the row
                // is its current track; auto-start is switched off before the action is sent.
                case 16:
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(menuPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && this.playlist != null) {
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(menuPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            this.startService(intent);
                            return true;
                        }
                    }
                    break;
                // Group 18 restarts a track. For the current track of this list the service seeks
                // to 0, and in either case the cache service's saved progress for the URL is reset
                // to 0. Rows are redrawn only if something changed and an adapter exists;
                // otherwise the code breaks out and still returns true.
                case 18:
                    if (audioService != null && this.playlist != null) {
                        changed = false;
                        if (this.playlist.matches(audioService.getPlaylist()) && this.playlist.isCurrent(menuPosition)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(this.playlist.getUrl(menuPosition), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(this.playlist.getUrl(menuPosition), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                // Group 19 deletes the cached file, through the bound cache service or through a
                // DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(menuPosition);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                            } else {
                                shareIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                shareIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                this.startService(shareIntent);
                            }

                            return true;
                        }
                    }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio574878_activity_title);
        // The controls layout is inflated into the music_controls stub before any button is looked
        // up below.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // Passing no id makes the inflated layout keep its own id, so lookups of
            // R.id.music_controls still find it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control button is wired to onClick only if the layout has it; play and pause are
        // also kept in fields for updatePlayPauseButtons.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in later methods, so the layout
        // must provide it.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        boolean showTrackInfo = false;
        if (this.defaultColor == -1) {
            this.defaultColor = ThemeColors.getDefaultColor(this);
        }

        // A non-null item being fetched means the track-info flow was running, which later forces
        // a maximum age of 0 for the saved list. A restored status text is shown at once.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastFailedUri = savedState.getString("LastBad7Html");
            this.gettingTrackInfoItem = savedState.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfoItem != null) {
                showTrackInfo = true;
            }

            this.trackInfoTitle = savedState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedState.getString("TrackInfoArtist");
            this.trackInfoYear = savedState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Auto-play from the intent is read only on a fresh start, so recreation after a
            // rotation does not start the track again.
            this.autoPlayTrack = savedState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        this.pendingAutoPlay = false;
        // If the manager is not already loading, an expandable list is loaded from its saved file
        // and any other list is built in place. The saved file may be up to 86400000 ms (24 hours)
        // old, or the age is 0 while the track-info flow is active.
        if (!Audio574878_PlaylistManager.isLoading(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio574878_track_types, R.array.Audio574878_track_files);
            if (this.playlistIsExpandable) {
                this.refreshNeeded = true;
                long maxPlaylistAgeMillisecs = !this.showingTrackInfo && !showTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxPlaylistAgeMillisecs);
            } else {
                // The non-expandable list is built synchronously with the current shuffle and
                // repeat modes and shown at once; no manager broadcast follows for it.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574878/playlist_1014848_865048_574878";
                expander = expander.withResources(this, R.array.Audio574878_track_files, R.array.Audio574878_track_titles, R.array.Audio574878_track_descriptions, R.array.Audio574878_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.ownerClass = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While a load is already running, only the flags are set on a fresh start, and the
            // spinner starts if the manager is expanding; the result arrives in
            // PlaylistManagerReceiver.
            if (savedState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio574878_track_types, R.array.Audio574878_track_files);
                this.refreshNeeded = this.playlistIsExpandable;
            }

            if (Audio574878_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }

        }

        // The volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 means no explicit title color, so the tints come from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 holds the track info view, and its button and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog; cancelling it while a task exists aborts the
     * task, clears the item and removes the dialog, so the next showDialog(3) builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progress;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }

                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem;
        // The share action is shown as an action with its own
        // icon.
        if (this.showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh appears only when refreshNeeded is set; a spinner asked for earlier through
        // startRefreshAnimation starts now that the item exists. Otherwise the item is removed and
        // refreshItem cleared.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean ret = super.onCreateOptionsMenu(inflater, menu, false);
        return ret;
    }

    /**
     * Reloads the ad into the same container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * The fetch task is cancelled and the service reference dropped; the binding itself is
     * released in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.gettingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true for handled items. The shuffle items leave ret false and so also reach the base
     * class, as do the repeat items when no list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch(item.getItemId()) {
            // Refresh saves the scroll position and state, then asks the manager to rebuild the
            // list from resources.
            case R.id.refresh:
                this.savePlaybackPosition();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                ret = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // With a track in the service, the text is listening_to with its title, unless
                // that title is the no_track string, then a space and the URL if the item shows
                // it. Without a service track, the local current item is described instead, and
                // with nothing at all the app name is used.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String nowPlayingText = this.audioService.getCurrentTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        nowPlaying = this.getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem nowPlayingTrack = this.audioService.getCurrentItem();
                    if (nowPlayingTrack != null && nowPlayingTrack.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }

                        nowPlaying = nowPlaying + nowPlayingTrack.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0) {
                    String appLabel = ThemeColors.getAppName(this, this.defaultColor);
                    nowPlaying = this.getString(R.string.listening_to, appLabel);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                this.startActivity(intent);
                ret = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                ret = true;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            // Scrolls to the current track only when the service holds this list and its index is
            // valid; otherwise a toast appears.
            case R.id.goto_current_track:
                if (this.isPlayingCurrentPlaylist() && this.playlist.isValidIndex(this.playlist.getCurrentIndex())) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                ret = true;
        }

        if (!ret) {
            boolean ret2 = super.onOptionsItemSelected(item);
            if (ret2) {
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Scroll position and playback state are written on every pause; retainingConfigChange is
     * cleared here and set again by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPosition();
        this.retainingConfigChange = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
     * gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filling happens only while showingTrackInfo is set and after onCreateDialog has
                // inflated trackInfoView.
                if (this.showingTrackInfo && this.trackInfoView != null) {
                    TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                    View heading;
                    View line;
                    if (textView != null) {
                        // A null or empty title shows track_has_no_title.
                        textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    heading = this.trackInfoView.findViewById(R.id.artist_heading);
                    line = this.trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description each show their heading,
                    // divider and text only when non-empty; otherwise all three become GONE, so an
                    // empty section leaves no gap.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.album_heading);
                    line = this.trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.year_heading);
                    line = this.trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = this.trackInfoView.findViewById(R.id.description_heading);
                    line = this.trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(this.trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out;
                                // trackInfoScrollY is 0 for a fresh fetch and the saved offset
                                // after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                return;
            case 3:
                final AudioItem trackInfoItem = this.gettingTrackInfoItem;
                if (trackInfoItem != null) {
                    // Streams are queried for live metadata unless their URL equals lastFailedUri;
                    // in that case the dialog shows the item's data with empty metadata at once.
                    if (trackInfoItem.type.isStream()) {
                        if (this.isNotLastFailedUri(trackInfoItem.url)) {
                            this.gettingTrackInfoItem = trackInfoItem;
                            MetadataFetchTask.ResultListener fetchCallback = new MetadataFetchTask.ResultListener() {
                                public final void onMetadataFetched(TrackMetadata metadata) {
                                    showTrackInfo(trackInfoItem, metadata);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(fetchCallback);
                            this.trackInfoTask = fetchTask;
                            fetchTask.execute(new String[]{trackInfoItem.url});
                            return;
                        }

                        this.showTrackInfo(trackInfoItem, TrackMetadata.empty());
                        return;
                    }

                    // For files, one listener serves both asset and remote sources, and success
                    // and failure both end in onTrackInfoRetrieved.
                    this.gettingTrackInfoItem = trackInfoItem;
                    ResultListener infoCallback = new ResultListener() {
                        // A file shows its tags under its playlist title and description; tags
                        // that cannot be read leave those two alone.
                        public final void onResult(TagParser tags) {
                            onTrackInfoRetrieved(true, trackInfoItem.title, tags.album, tags.artist, tags.year, trackInfoItem.description);
                        }

                        public final void onUnableToRetrieve(String message) {
                            onTrackInfoRetrieved(false, trackInfoItem.title, "", "", "", trackInfoItem.description);
                        }

                        // The task and item are cleared first, then the UI work is posted: the
                        // progress dialog is removed, the fields are filled with the stream status
                        // blank and the scroll at 0, and the info dialog is shown.
                        public final void onTrackInfoRetrieved(boolean succeeded, String title, String album, String artist, String year, String description) {
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                final String vTitle = title;
                                final String vAlbum = album;
                                final String vArtist = artist;
                                final String vYear = year;
                                final String vDescription = description;
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = vTitle;
                                        trackInfoAlbum = vAlbum;
                                        trackInfoArtist = vArtist;
                                        trackInfoYear = vYear;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = vDescription;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNotLastFailedUri(trackInfoItem.url);
                                    }
                                });
                            }

                        }
                    };
                    // Assets are opened through the asset manager with a non-empty playlist folder
                    // prefixed; for example, folder "tracks" and URL "a.mp3" open "tracks/a.mp3".
                    if (trackInfoItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetTask;

                        try {
                            String assetPath = trackInfoItem.url;
                            String assetFolder = this.playlist != null ? this.playlist.folder : null;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + assetPath;
                            }

                            AssetFileDescriptor afd = this.getAssets().openFd(assetPath);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.gettingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(3);
                                        trackInfoTitle = trackInfoItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        isNotLastFailedUri(trackInfoItem.url);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    // Any file that is not an asset is read by a remote task from its URL.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{trackInfoItem.url});
                    return;
                }

                // With no item to fetch, the progress dialog is only removed.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
        }

    }

    /**
     * Checks the submenu entry that matches the current shuffle mode and repeat mode; OFF, and any
     * value other than ONE_TRACK or ALL_TRACKS, checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int shuffleItemId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkedItem = subMenu.findItem(shuffleItemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(repeatModeId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        boolean ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    /**
     * Codes 1 to 3 match the request codes from requestStoragePermissionAndSet, and a grant sets
     * the pending track as that sound. The pending fields are cleared afterwards for every code,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty result array means the request
                // was interrupted and nothing is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Request code 3 maps to the alarm sound type.
                    this.setTrackAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * When a stopped screen with an expandable list comes back, the manager's status decides:
     * EXPANDED starts a new expansion, SAVED loads a file up to 24 hours old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio574878_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }

        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfigChange = true;
        Object instance = super.onRetainCustomNonConfigurationInstance();
        return instance;
    }

    /**
     * The keys match those read in onCreate. The scroll offset is read live from the open dialog;
     * when the dialog is not shown no offset is written, and onCreate then restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingTrackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastFailedUri);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binding happens once per start/stop cycle with a START intent carrying player type 0. Each
     * receiver is registered only if its field is null, and onStop nulls the fields after
     * unregistering, so registrations stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.playbackBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent bindIntent = new Intent("com.soltevo.carole_samaha.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
            this.bindService(bindIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new Audio574878.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new Audio574878.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new Audio574878.PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // The UI is synced even before the service connects, showing the idle state until then.
        this.refreshPlaybackUi();
    }

    /**
     * The list is saved only if it is expandable and the manager is not already saving. Unbinding
     * resets both bind flags so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        this.stopBlinking();
        if (this.playlistIsExpandable && !Audio574878_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.playbackBound) {
            this.unbindService(this.playbackConnection);
            this.playbackBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached label and seek bar views are dropped so the next lookup finds them again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A toolbar color of -1 leaves the controls bar background unchanged; the title color is
     * passed on for tinting.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout playControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (playControls != null) {
                playControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The group ids added here are the ones onContextItemSelected switches on, and every item id
     * is the row position. Track info appears only for a real item, and the ringtone entry only
     * when hasTelephony is true.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String soundTypeName;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

    /**
     * The runtime write-settings permission exists from Android M on; earlier versions always
     * return true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True whenever the service holds a list matching the local one, whether it is playing, paused
     * or stopped; false when either is null.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            boolean same = playlist.matches(audioService.getPlaylist());
            if (same) {
                playing = true;
            }
        }

        return playing;
    }

    /**
     * A null URI gives false; while lastFailedUri is null, any non-null URI gives true.
     */
    private boolean isNotLastFailedUri(String uri) {
        boolean differsFromLastFailed = false;
        if (uri != null && !uri.equals(lastFailedUri)) {
            differsFromLastFailed = true;
        }

        return differsFromLastFailed;
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service maps that name to.
     */
    private boolean cacheFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * One Toast instance is reused with its text replaced; a null or empty message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }

        }
    }

    /**
     * The same listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(confirmListener).setNegativeButton(confirmListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then asks the user. Confirming opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles; declining,
     * cancelling or any other button clears the pending request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener confirmListener = (new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Any other outcome drops the
                    // pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.soltevo.carole_samaha");
                        settingsIntent.setData(uri);
                        startActivityForResult(settingsIntent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }

            }
        });
        DialogInterface.OnCancelListener cancelListener = (new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
        this.showConfirmDialog(message, confirmListener, cancelListener);
    }

    /**
     * If storage writing is already granted, the sound is set at once and the pending fields
     * cleared. Otherwise, when the system says a rationale should be shown, a dialog explains
     * first and its positive button requests the permission with the pending code; if not, the
     * permission is requested directly. Either request ends in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(final int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        // Unless granted, an explanation is shown first when the system asks
        // for one.
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRequestRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            if (showRequestRationale) {
                String message = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener confirmListener = (new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                ActivityCompat.requestPermissions(Audio574878.this, permissions, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }

                    }
                });
                DialogInterface.OnCancelListener cancelListener = (new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
                this.showConfirmDialog(message, confirmListener, cancelListener);
            } else {
                String[] permissions = new String[]{permission};
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * The checks run in order and each failure shows its own toast: mounted storage, a list, a
     * valid position, a non-stream item, and telephony for ringtones only. On success
     * SetRingtoneService receives the item, the playlist folder and the sound type.
     */
    private void setTrackAsSound(int trackIndex, int soundType) {
        String externalStorageState = Environment.getExternalStorageState();
        // The sound file needs writable external storage.
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    boolean isLiveStream = audioItem.type.isStream();
                    if (!isLiveStream) {
                        // Notification and alarm sounds work without telephony; only a ringtone
                        // needs it.
                        if (this.hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", soundType);
                            this.startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the manager to load the saved file; it answers with PLAYLIST_LOADED, or with
     * PLAYLIST_NOT_LOADED, which leads to expansion.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.soltevo.carole_samaha.Audio574878.PlaylistManager.action.LOAD", null, this, Audio574878_PlaylistManager.class);
        loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574878_playlist.json");
        loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(loadIntent);
    }

    /**
     * With metadata, the title becomes the item title, two line separators and the live song title
     * when there is one; for example "Station" and "Tune" give "Station", a blank line, then
     * "Tune". The status block lists online or offline, listeners, peak, maximum and bitrate, one
     * per line. Artist, album and year are cleared in both cases.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(this.getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state first so a new request can start, then posts the dialog swap to the
     * handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.gettingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastFailedUri(item.url);
                }
            });
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its current track. If the service
     * holds a different list that does not match the loaded one, the method returns before
     * setPlaylist. Otherwise the service's index is kept when it still points at the service's
     * current item, or the item is found in the loaded list by identity, then by URL. Example:
     * service index 4 holds a different item and the playing track's URL is at 6, so the loaded
     * list gets index 6.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (this.audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.equalsPlaylist(this.playlist)) {
                    if (!servicePlaylist.matches(loadedPlaylist)) {
                        return;
                    }

                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), this.audioService.getCurrentItem())) {
                        AudioItem serviceTrack = this.audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            trackIndex = loadedPlaylist.indexOf(serviceTrack);
                            if (trackIndex == -1) {
                                trackIndex = loadedPlaylist.indexOfUrl(serviceTrack.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(trackIndex)) {
                        loadedPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied onto the loaded list before the service
                // receives it.
                loadedPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(loadedPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its list, then restores the scroll
     * position saved by savePlaybackPosition. Auto-play runs when the service is stopped, or
     * paused on a different list; a service playing or paused on this list is not interrupted, yet
     * autoPlayTrack is still cleared. Without a service, the auto-play fields stay set for
     * onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter == null) {
                PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio574878);
                this.recyclerView.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences savedState = this.getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                int listIndex = savedState.getInt("listIndex", 0);
                LinearLayoutManager linearLayoutManager = this.layoutManager;
                if (linearLayoutManager != null) {
                    linearLayoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist;
                if (this.autoPlayTrack >= 0) {
                    samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    // By Java precedence this reads isStopped() || (isPaused() && !samePlaylist).
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.pendingAutoPlay) {
                        return;
                    }

                    samePlaylist = this.playlist.matches(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.pendingAutoPlay = false;
            }
        }

    }

    private void setTotalTimeText(String timeText) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(timeText);
        }

    }

    /**
     * The local current index moves even without a service. Playback starts only if the adapter
     * has an item at that position and the service exists, and the same play intent is used to
     * bind when no connection is live.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(trackIndex) : null;
        if (track != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                this.audioService.setAutoStart(false);
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", trackIndex);
                this.startService(intent);
                // Dropping trackTitleView makes the next setTrackTitle look the view up again and
                // lets refreshPlaybackUi take the title from the service.
                this.trackTitleView = null;
                if (!this.playbackBound) {
                    this.bindRequested = true;
                    this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.refreshPlaybackUi();
                }
            }

        }
    }

    /**
     * statusText is updated even when no label view exists.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * The manager receives a bare expander holding key, modes and owner through
     * setCurrentPlaylist, plus the resource array ids and file name. It is asked to save after
     * expanding, and its PLAYLIST_EXPANDED report stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.soltevo.carole_samaha.Audio574878.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio574878_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574878/playlist_1014848_865048_574878";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClass = this.getClass().getName();
        Audio574878_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574878_track_files);
        expandIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574878_track_titles);
        expandIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574878_track_descriptions);
        expandIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574878_track_types);
        expandIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574878_playlist.json");
        expandIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.startRefreshAnimation();
    }

    /**
     * Stores the first fully visible row, then the playback state and current index when a list
     * exists, in this activity's private preferences; commit writes synchronously.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            // When no row is fully visible, 0 is stored instead.
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences savedState = getPreferences(Context.MODE_PRIVATE);
            if (savedState != null) {
                SharedPreferences.Editor ed = savedState.edit();
                if (ed != null) {
                    ed.putInt("listIndex", position);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }

    }

    /**
     * Preferences file holding the shuffle and repeat modes, separate from the activity
     * preferences that hold the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return this.getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * SEQUENTIAL, and any other mode, uses the inactive tint and the shuffle icon; SHUFFLE uses
     * the active tint and keeps the current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int iconColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iconColor = this.inactiveColor;
                    break;
                case SHUFFLE:
                    iconColor = this.activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Switching shuffle on reshuffles the local list; switching it off only changes the mode. The
     * service's list gets the same mode and is reshuffled only when there is no local list or
     * isSameList is false for it. The mode is then persisted, and getShuffleMode reads it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.isSameList(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(shuffleMode);
        SharedPreferences savedState = getAppPreferences();
        if (savedState != null) {
            SharedPreferences.Editor ed = savedState.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * OFF uses the inactive tint and ONE_TRACK the single-repeat icon; every listed mode ends with
     * an SRC_IN tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int iconColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iconColor = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iconColor = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This filter is overwritten by the SRC_IN filter below, so ALL_TRACKS ends up
                    // in the active color.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iconColor = this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, the local list, the icon and the preferences, then shows
     * the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        this.updateRepeatIcon(repeatMode);
        SharedPreferences savedState = getAppPreferences();
        if (savedState != null) {
            SharedPreferences.Editor ed = savedState.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleMode());
        this.updateRepeatIcon(this.getRepeatMode());
    }

    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }

    }

    /**
     * The stored name wins, defaulting to OFF, and valueOf throws if an unknown name was stored.
     * The list and service fallbacks apply only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences savedState = this.getAppPreferences();
        if (savedState != null) {
            mode = Playlist.RepeatMode.valueOf(savedState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences savedState = this.getAppPreferences();
        if (savedState != null) {
            mode = Playlist.ShuffleMode.valueOf(savedState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * The list is placed in the manager's current slot before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.soltevo.carole_samaha.Audio574878.PlaylistManager.action.SAVE", null, this, Audio574878_PlaylistManager.class);
        saveIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574878_playlist.json");
        Audio574878_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(saveIntent);
    }

    private void startRefreshAnimation() {
        // Without a refresh item yet, the animation starts once the menu is created
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }

    }

    /**
     * Collapses the refresh item if there is one and always clears the pending-spinner flag.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressWhenReady = false;
    }

    /**
     * Sets the seek bar to 0 and the current-time label to 0:00.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTimeText("0:00");
    }

    /**
     * Looks up the seek bar again and shows either the live state of this list in the service or
     * an idle state. Live: max is the duration, the title comes from the service when the label is
     * missing or shows no_track, position and total time show -1 as 0:00, and the once-a-second
     * updater starts if playing. Idle: the bar is disabled, both times read 0:00, the title is
     * no_track, blinking stops and rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            String timeText;
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getCurrentTitle());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }

                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // A new listener is installed on each refresh; drags seek only while the service
                // still holds this list, but the time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean playing = this.audioService.isPlaying();
                this.updatePlayPauseButtons(playing);
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                String noTrack = this.getString(R.string.no_track);
                this.setTrackTitle(noTrack);
                this.stopBlinking();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Acts only once the current-time view has been looked up, and leaves the label visible after
     * stopping.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Pause is shown only when playing and the service holds this list; exactly one of play and
     * pause is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = false;
        if (playing && this.isPlayingCurrentPlaylist()) {
            showPauseButton = true;
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPauseButton) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPauseButton) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts only; for example title
     * "Song", artist "Band" and year "1999" give "Song (Band, 1999)", and no parentheses appear
     * when all three are empty. A URL is appended after a space when the item shows it, and
     * without a title the URL alone is used. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlaying = audioItem.title;
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying = nowPlaying + " (";
                    if (hasArtist) {
                        nowPlaying = nowPlaying + artist;
                        if (hasAlbum) {
                            nowPlaying = nowPlaying + ", " + album;
                        }

                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying = nowPlaying + album;
                        if (hasYear) {
                            nowPlaying = nowPlaying + ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying = nowPlaying + year;
                    }

                    nowPlaying = nowPlaying + ")";
                }

                if (audioItem.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying = nowPlaying + " ";
                    }

                    nowPlaying = nowPlaying + audioItem.url;
                }
            } else {
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.url;
                }
            }
        }

        String nowPlayingText = this.getString(R.string.listening_to, nowPlaying);
        return nowPlayingText;
    }

    private void applyToolbarColors(int titleColor) {
        // -1 means no explicit title color, so the toolbar theme's foreground is used. If that
        // theme is also missing, the active color is left as it was.
        if (titleColor != -1) {
            this.activeColor = titleColor;
        } else {
            int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        }

        // The inactive color defaults to the active color and is replaced by the theme's disabled
        // variant when the theme resolves.
        this.inactiveColor = this.activeColor;
        int theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), this.activeColor);
        }

        // Play, pause, the transport buttons, the title and both time labels take the active tint.
        // Shuffle and repeat start with the inactive tint until updateModeIcons sets them for the
        // current mode.
        ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            int iconColor = this.activeColor;
            playButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            int iconColor = this.activeColor;
            pauseButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            int trackTitleColor = this.activeColor;
            trackTitle.setTextColor(trackTitleColor);
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);
        if (currentTime != null) {
            int currentTimeColor = this.activeColor;
            currentTime.setTextColor(currentTimeColor);
        }

        ImageView prevButton = (ImageView) this.findViewById(R.id.prev);
        if (prevButton != null) {
            int prevColor = this.activeColor;
            prevButton.setColorFilter(prevColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) this.findViewById(R.id.next);
        if (nextButton != null) {
            int nextColor = this.activeColor;
            nextButton.setColorFilter(nextColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int shuffleColor = this.inactiveColor;
            shuffleIndicator.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int repeatColor = this.inactiveColor;
            repeatIndicator.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);
        if (totalTime != null) {
            int totalTimeColor = this.activeColor;
            totalTime.setTextColor(totalTimeColor);
        }

    }

    static {
        // Static setup shared by every instance: the enable flag and the parent resolver.
        defaultEnabled = true;
        parentChecker = new AndromoActivity.ParentActivityResolver();
    }

    /**
     * Background pass that reconciles each tracked cache record with files on disk, network state
     * and playback, reading the activity's fields from the worker thread through the activity
     * field. It returns true when any record changed, and onPostExecute then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574878 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean itemChanged = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // When isWifi() is false, downloaded records are treated as if their files were
                // gone; when isAvailable() is false, queued downloads are not started.
                boolean allowCache = NetworkState.isWifi();
                boolean connected = NetworkState.isAvailable();
                if (this.activity.audioService != null) {
                    boolean isPlayingCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the active item is AudioItem.empty(),
                    // which each row is compared with through isSame.
                    AudioItem activeItem = isPlayingCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = this.activity.playlist.size();
                    itemChanged = false;

                    for (int trackIndex = 0; trackIndex < numTracks && !this.isCancelled(); ++trackIndex) {
                        AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemUri = audioItem.url;
                            boolean isActiveItem = audioItem.isSame(activeItem);
                            if (this.activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheInfo = this.activity.audioCacheService.getCacheItem(itemUri);
                                // A record flagged downloaded but lacking its file, or with
                                // isWifi() false, is marked not downloaded. A DOWNLOADED state
                                // without the flag gets the flag if the file exists, or is reset
                                // to NONE.
                                if (cacheInfo.downloaded) {
                                    if (!(allowCache && this.activity.cacheFileExists(cacheInfo.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(itemUri, false);
                                        itemChanged = true;
                                    }
                                } else if (cacheInfo.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && this.activity.cacheFileExists(cacheInfo.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                CacheItem.CacheState cacheState = cacheInfo.state;
                                // Queued cacheable non-stream items start downloading when a
                                // network is available; a PLAYING or STREAMING record for any row
                                // other than the active one is reset to STOPPED.
                                if (connected && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                        this.activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isPlayingCurrentPlaylist || !isActiveItem)) {
                                    this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    itemChanged = true;
                                }
                            }

                            // The active row's record follows the service: STREAMING or PLAYING
                            // while playing and PAUSED while paused. Any other service state
                            // leaves it unchanged and skips to the next row.
                            if (isPlayingCurrentPlaylist && isActiveItem) {
                                CacheItem.CacheState activeState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        activeState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        activeState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activeState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setItemStatus(itemUri, activeState);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs, and rows whose record
                    // needs no change skip the changed flag through continue.
                    int numTracks = this.activity.playlist.size();
                    itemChanged = false;

                    for (int trackIndex = 0; trackIndex < numTracks && !this.isCancelled(); ++trackIndex) {
                        AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String itemUri = audioItem.url;
                            if (this.activity.audioCacheService.isTracked(itemUri)) {
                                CacheItem cacheInfo = this.activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheInfo.downloaded) {
                                    if (allowCache && this.activity.cacheFileExists(cacheInfo.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloaded(itemUri, false);
                                } else {
                                    if (cacheInfo.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (allowCache && this.activity.cacheFileExists(cacheInfo.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(itemUri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemChanged = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged list skips the redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            if (!this.isCancelled() && playlistChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the manager's reports. For loaded and expanded lists, the service is first judged to
     * take the new list when it has no list or its list matches the old local one. The new list
     * then gets the saved modes, is synced into the service, shown, and handed to the service with
     * startIndex 0.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceTakesPlaylist;
            if ("com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio574878_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A loaded list is saved back at once; expanded lists are not saved here,
                    // because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    // A paused session of this list restarts the blinking label.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list, the list is expanded from resources instead.
                expandPlaylist();
            } else if ("com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceTakesPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio574878_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (serviceTakesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops after an expansion report even if no list arrived.
                stopRefreshAnimation();
            } else if (!"com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.carole_samaha.Audio574878.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED is ignored; for ERROR only ERROR_EXPANDING changes anything, by
                // stopping the spinner. valueOf throws on an unknown status name.
                String statusString = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Every report is ignored unless the service holds this list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
                intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title and the pause button with position 0:00. Stopped
                // resets the bar, shows play and blanks the title unless it shows no_track.
                // Playing does a full refresh, which also restarts the position updater, and
                // Paused shows play and starts blinking. Rows are redrawn after every state
                // change.
                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates arrive in the SEEK_POSITION extra, which defaults to 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows no_track. A text that arrives while the service is
                // stopped and the label holds a real title blanks the label instead.
                String nowPlayingString = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
                if (nowPlayingString != null && nowPlayingString.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingString = "";
                    }
                } else {
                    nowPlayingString = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingString);
            } else if (!"com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is ignored; ERROR puts its message in the title label when one is
                // given.
                String errorMessage = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }
}
