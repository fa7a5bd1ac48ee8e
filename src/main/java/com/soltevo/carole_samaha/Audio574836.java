/*
 * Shows an audio playlist as a list with transport, shuffle and repeat controls, and drives
 * playback through AudioService, which is bound in onStart, unbound in onStop and commanded with
 * startService intents. The playlist is built from resource arrays or, when expandable, requested
 * from Audio574836_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and replace the
 * playlist field. AudioService reports state, position, title and errors through local broadcasts
 * to AudioServiceReceiver, while progressTicker moves the seek bar each second. Shuffle and repeat
 * are kept in shared preferences and copied into both playlists. Row context menus lead to track
 * info dialogs, ringtone setting, sharing and cache actions.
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the music-control buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so button taps arrive in onClick while row taps and long
 * presses arrive in onItemClick and onCreateContextMenu.
 */
public class Audio574836 extends AndromoActivity
                    implements View.OnClickListener,
                               PlaylistAdapter.ItemClickListener,
                               PlaylistAdapter.ContextMenuListener
{
//------------------------------------------------------------------
// Constants
//------------------------------------------------------------------

    // Permission request codes, also used to select the ringtone type
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    /**
     * The values 1, 2 and 3 serve twice: as the requestCode given to requestPermissions and
     * returned in onRequestPermissionsResult, and as the value held in pendingRingtoneType. Both
     * setRingtoneWithPermission and onRequestPermissionsResult map them to
     * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;

    /**
     * Request code for the system write-settings screen started by requestWriteSettings and
     * matched in onActivityResult. Its value differs from the three ringtone codes, so the two
     * kinds of request cannot be taken for each other.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs. showDialog(DIALOG_TRACK_INFO_PROGRESS) makes onPrepareDialog
     * start a fetch for pendingItem, and showTrackInfo later removes that dialog and shows
     * DIALOG_TRACK_INFO filled with the collected fields.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Context menu groups
    private static final int GROUP_RINGTONE = 1;
    /**
     * A context-menu item's group id picks the branch in onContextItemSelected, while its item id
     * carries the track index. Every group value must therefore stay distinct from the others.
     */
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_TRACK_INFO = 6;
    private static final int GROUP_PLAY_THEN_CACHE_FILE_ITEM = 11;
    private static final int GROUP_CACHE_FILE_ITEM = 12;
    private static final int GROUP_NO_CACHE_FILE_ITEM = 13;
    private static final int GROUP_GOTO_ITEM = 14;
    private static final int GROUP_PLAY_ITEM = 15;
    private static final int GROUP_PAUSE_ITEM = 16;
    private static final int GROUP_STOP_ITEM = 17;
    private static final int GROUP_RESET_ITEM = 18;
    private static final int GROUP_REMOVE_CACHED_FILE_ITEM = 19;

    // Keys used in the mode preferences
    private static String SHUFFLE_MODE_STATE = "PLAYLIST_MODE";
    /**
     * Values under these keys are enum name() strings that getShuffleModeSetting and
     * getRepeatModeSetting turn back into enums with valueOf. Renaming an enum constant would
     * leave the stored text unparseable and make valueOf throw.
     */
    private static String REPEAT_MODE_STATE = "REPEAT_MODE";

//------------------------------------------------------------------
// Fields
//------------------------------------------------------------------

    private static boolean enabled = true;
    /**
     * One resolver shared by every instance of this activity; isParentReachable asks it whether a
     * parent screen can be reached for the "material" argument.
     */
    private static AndromoActivity.ParentActivityResolver
            parentChecker = new AndromoActivity.ParentActivityResolver();

    /**
     * Set only by onToolbarSwatchReady when a swatch color was found, and painted onto the
     * music-controls layout at that point.
     */
    private int toolbarColor;       // Color that is applied under the music controls

    /**
     * The last text passed to setTrackTitle. It survives recreation through the bundle and is
     * compared with the no_track string to decide whether the title may be overwritten by the
     * service's track title.
     */
    private String statusText;

    /**
     * Filled in by onServiceConnected from the binder and set back to null in onDestroy. Nearly
     * every method checks it for null, because clicks, menu choices and broadcasts can arrive
     * before binding completes.
     */
    private AudioService audioService;

    // Receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver is created and registered with broadcastManager in onStart only while its
     * field is null, then unregistered and nulled in onStop, so a start after a stop registers it
     * once again and never twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by cacheServiceConnection. While it is null, the download and delete actions fall back
     * to starting AudioCacheService with DOWNLOAD or DELETE intents, and the cancel-download
     * action does nothing.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    /**
     * Cancelled and dropped in onStop. When running, its doInBackground reads the playlist,
     * audioService and audioCacheService of the activity it holds.
     */
    private CacheSyncTask cacheSyncTask;

    // Dialogs and views
    private View trackInfoView;

    // Track info data
    int trackInfoScrollY;
    /**
     * These strings fill the track info dialog in onPrepareDialog, where a null or empty value
     * hides that field's heading, separator and text. They are written to and read from the
     * instance-state bundle so an open dialog comes back with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // The item whose info is being fetched and the task fetching it
    AudioItem pendingItem;
    /**
     * The background task fetching info for pendingItem. It is cancelled when the progress dialog
     * is cancelled and in onDestroy, and cleared by showTrackInfo.
     */
    TrackInfoTask pendingTask;
    /**
     * A stream URL equal to this value skips the metadata fetch and shows the info dialog with
     * empty metadata instead. It is saved and restored under the key "LastBad7Html", which must
     * match in both places.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager, by loading or expanding, rather than
     * being built directly from resources. It decides whether onStop saves the playlist and
     * whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch not started from the notification. It is consumed once, by
     * onServiceConnected or refreshAdapter, whichever first finds both a playlist and a bound
     * service.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    // The playlist of items being shown.
    protected RecyclerView recyclerView;
    /**
     * Used to record and restore the first visible row and to scroll to the current track.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item because needRefresh was
     * true; showRefreshIcon and hideRefreshIcon expand or collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh action view should be expanded while the menu item did not exist
     * yet. onCreateOptionsMenu calls showRefreshIcon when it finds this set, and the flag is kept
     * across recreation.
     */
    private boolean refreshSpinning;

    // True if the playlist needs a Refresh action
    private boolean needRefresh;

    // Is the track info dialog showing
    boolean showingTrackInfo;

    // The playlist to play
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask pendingLoader;

    // UI controls
    private SeekBar seekBar;
    /**
     * These views are looked up lazily by their setter methods the first time they are needed.
     * onStop nulls trackTitleView and seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 marks an unresolved color; onCreate replaces it with ThemeColors.getDefaultColor, and the
     * share fallbacks pass it when asking for the app name.
     */
    int themeColor = -1;

    // Ringtone type and track waiting for a permission
    private int pendingRingtoneType = -1;
    /**
     * -1 in either field means no ringtone request is waiting. Both are set together by
     * setRingtoneWithPermission or requestWriteSettings and reset together once the request
     * finishes, is declined or is cancelled.
     */
    private int pendingTrackIndex = -1;

    // The player type being used
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast created on first use and reused by showToast, so each new mode message
     * replaces the text of the same toast.
     */
    private Toast toast = null;

    // defaultTint = color applied to the controls
    // inactiveTint = color used for the inactive mode indicators
    private int defaultTint = -536870913;
    /**
     * Both tints start from the same literal and are replaced in applyThemeColors, which runs at
     * the end of onCreate and again from onToolbarSwatchReady.
     */
    private int inactiveTint = -536870913;

    // Is the AudioService bound to this activity?
    private boolean serviceBound = false;
    /**
     * Guards onStart against calling bindService a second time while a bind is in progress. onStop
     * resets it together with serviceBound, and playTrackAt sets it when it binds.
     */
    private boolean serviceBinding = false;     // True if bindService() was called

    // Setting these to false causes the corresponding menu item not to be added.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays as a toolbar action with its
     * icon or is removed from the menu.
     */
    private boolean shareIconEnabled = true;

    /**
     * The visibility the next blink tick will apply to currentTimeView.
     */
    private boolean blinkVisible = false;

    // Handler used for posting to the message queue.
    private final Handler handler = new Handler();

    /**
     * Surface rotation of the default display at creation, left at -1 when no display is returned.
     */
    private int screenRotation = -1;

    // If this is non-negative it specifies the track to play once the service is bound.
    private int autoPlayTrack = -1;

    // Service connection used to communicate with the AudioService
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs on the main thread once binding succeeds. It stores the service, refreshes the
        // controls, reconciles the activity's playlist with the service's, runs any pending auto
        // play and repaints the mode icons.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // The cast requires the bound service to return a ServiceBinder; the reference in
            // serviceRef can yield null, which the checks below tolerate.
            ServiceBinder binder = (ServiceBinder) service;

            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;

            // Called after audioService is set, so the seek bar, times, title and buttons reflect
            // the service's current track instead of the idle state shown by onStart.
            updateControls();

            // Start blinking if the track of this playlist is paused
            if (audioService != null && isPlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {

                if (blinker != null)
                    blinker.start();
            }

            // Pass the service the current playlist, if changed
            if (playlist != null && audioService != null) {
                // Three cases: a service with no playlist or an empty one receives this playlist;
                // a service holding a matching playlist has its object adopted here; a service
                // playing some other playlist keeps it, and the activity's playlist is left
                // unchanged.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // startIndex 0 together with setAutoStart(false) hands the playlist over
                    // without starting playback.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // Adopt the service's copy of the same playlist
                    if (playlist.matches(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so a
                        // current-index or mode change made on either side is seen by both, and
                        // the adapter is pointed at that same object.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // recyclerView is set in onCreate, which runs before onStart begins
                        // binding, so it is not null here.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Play a track requested by the parent activity
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching intent wins over the generic auto play;
                    // both flags are cleared so refreshAdapter will not start playback a second
                    // time.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // Example: the service is paused on this same playlist, so nothing starts and
                    // the user resumes with play; if it were stopped, or paused on another
                    // playlist, track 0 would start.
                    boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && serviceHasThisPlaylist == false)) {
                        playTrackAt(0);
                    }
                    // Cleared whether or not playback began, so auto play is attempted once per
                    // launch.
                    autoPlayPending = false;
                }
            }

            // Icons are drawn from the stored preferences rather than from the modes of an adopted
            // service playlist.
            updateShuffleIcon(getShuffleModeSetting());
            updateRepeatIcon(getRepeatModeSetting());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared here; audioService keeps its last value, and onStop
            // then skips unbindService because the flag is false.
            serviceBound = false;
        }
    };


    // Service connection used to communicate with the AudioCacheService
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // Same ServiceBinder contract as the audio connection; once bound, the cache service
            // is told which files hold its data and loads them if needed.
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // File names the cache service uses to store its data
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio574836_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // pendingLoader is dropped together with the connection.
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };


    // Timer that makes currentTimeView blink
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick applies blinkVisible and then flips it, so currentTimeView alternates between
        // visible and invisible; the tick rate comes from BlinkTimer, and stopBlinking leaves the
        // view visible.
        @Override
        public void run() {

            // currentTimeView stays null until setCurrentTimeText first finds it, and ticks before
            // then do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible)
                    ? View.VISIBLE : View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });


    // Runnable that sends updates of the playback progress to the UI.
    private Runnable progressTicker = new Runnable() {
        // Reposts itself on the seek bar every 1000 ms only while the service reports playing, so
        // the chain ends by itself on pause or stop and updateControls starts a new one when
        // playback resumes.
        @Override
        public void run()
        {
            // With no service, or after onStop has nulled seekBar, it returns without reposting,
            // which ends the update loop.
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            int seekPosition = audioService.getPosition();
            // getPosition returns -1 when there is no position, and the time label then reads
            // 0:00.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            }
            else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // If we're still playing, continue updating
            if (audioService.isPlaying()) {
                // Posting through the seek bar runs the next tick on the main thread, where the
                // views may be touched.
                seekBar.postDelayed(progressTicker, 1000);
            }
        }
    };

//------------------------------------------------------------------
// Lifecycle
//------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate runs before any of the view lookups below.
        super.onCreate(savedInstanceState);

        // Obtained here because onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574836_activity_title);

        // Inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is present only before its first inflation. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout instead of taking one from the stub, and a
        // null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are null on a new instance, so they are looked up here and this activity
        // becomes their click listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain this RecyclerView, since it is used without a null check here
        // and in many later methods; fixed size lets item changes skip re-measuring the list
        // itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved from the theme only while still -1.
        if (themeColor == -1)
            themeColor = ThemeColors.getDefaultColor(this);

        // True if the track info dialog is showing or its info is being fetched
        boolean trackInfoActive;
        // Reads back the keys written by onSaveInstanceState. A restored pendingItem means an info
        // fetch was interrupted, so it counts as track info being active for the load below.
        if (savedInstanceState != null) {
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                trackInfoActive = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status line back into the title view before the service has reported
            // anything.
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores whether the refresh action view should be expanded when the options menu is
            // next created.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on first creation, so recreating the
            // activity after a rotation does not restart the requested track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // Example: a launch from a parent screen gives true; a launch carrying fromNotification
        // gives false, so opening from the notification does not restart playback; any recreation
        // gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // reaches PlaylistManagerReceiver once that is registered in onStart.
        if (!Audio574836_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574836_track_types,
                    R.array.Audio574836_track_files);
            // An expandable playlist keeps a Refresh action in the menu and is loaded from the
            // saved JSON file instead of being built here.
            if (playlistExpandable) {
                needRefresh = true;
                // One day is the maximum age of the saved playlist file. A max age
                // of 0 is passed while the track info dialog is showing or being fetched; the
                // playlist manager decides what a zero age means.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the stored modes and shown at once, so no manager broadcast is involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same key string is given in expandPlaylist, so both ways of building the
                // playlist carry the same key.
                expander.key = "Audio574836/playlist_1014848_865048_574836";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Audio574836_track_files,
                        R.array.Audio574836_track_titles,
                        R.array.Audio574836_track_descriptions,
                        R.array.Audio574836_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeSetting();
                loaded.repeatMode = getRepeatModeSetting();
                // ownerClass records this activity's class name on the playlist.
                loaded.ownerClass = getClass().getName();
                playlist = loaded.build();
                // refreshAdapter can also run the pending auto play, but only when the service is
                // already bound, which is normally not yet the case because binding begins in
                // onStart.
                refreshAdapter();
            }
        }
        else {
            // On first creation the flags are computed from the resources; after recreation they
            // come from the bundle instead.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574836_track_types, R.array.Audio574836_track_files);
            }
            if (Audio574836_PlaylistManager.isExpanding(this)) {
                // If the menu is not built yet, showRefreshIcon only sets refreshSpinning, and the
                // action view expands when the menu is created.
                showRefreshIcon();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad container of the layout.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady may later repaint the controls with a found color.
        applyThemeColors(-1);
    }

    /**
     * Paired with onStop: every start binds the service if it is neither bound nor binding and
     * registers the three receivers, and every stop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Re-read on every start so a changed preference takes effect when the activity returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // Explicit intent to AudioService; BIND_AUTO_CREATE creates the service if it is not
            // running, and onServiceConnected runs later on the main thread.
            Intent intent = new Intent("com.soltevo.carole_samaha.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // The five AudioService actions listened for; AudioServiceReceiver acts on state,
            // position, now-playing text and error broadcasts.
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            // Results of SetRingtoneService, delivered to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            // Manager results: loaded or not loaded after LOAD, expanded after EXPAND, saved after
            // SAVE, and errors that carry a PlaylistStatus name.
            IntentFilter filter = new IntentFilter(
                    "com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Until the service connects this shows the idle state: a disabled seek bar, 0:00 times,
        // the no_track title and the play button.
        updateControls();
    }

//------------------------------------------------------------------
// UI Event Handlers
//------------------------------------------------------------------

    // Used only for the music control buttons
    @Override
    public void onClick(View v) {

        // Handles the transport and mode buttons; list rows report through onItemClick instead.
        if (v == null)
            return;

        int viewId = v.getId();

        // Play hands the activity's playlist to the service, replacing whatever it held, and asks
        // it to play the playlist's current index, or index 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent requestIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());

                // Example: pressing next twice while nothing plays moves the current index from 0
                // to 2, so play then starts track 2.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                requestIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", trackIndex);
                requestIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

                startService(requestIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            // Pause and stop are sent as intents to the service class through startService, using
            // the action strings the service itself supplies.
            if (audioService != null) {
                Intent requestIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(requestIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent requestIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(requestIntent);
            }
        }

        else if (viewId == R.id.prev) {
            // While the service plays this playlist, the service steps back itself; otherwise only
            // the local current index moves and the list is redrawn to show it.
            if (isPlayingPlaylist()) {
                Intent requestIntent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(requestIntent);
            }
            else {
                // Move the current-track indicator without playing
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent requestIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(requestIntent);
            }
            else {
                // Move the current-track indicator without playing
                if (playlist != null) {
                    // Mirrors the previous-button branch, stepping forward with a manual advance
                    // reason.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (viewId == R.id.indicator_shuffle) {
            // Toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes SEQUENTIAL, and a toast
            // names the result.
            Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step is stored and
            // announced in a toast.
            Playlist.RepeatMode repeatMode = getRepeatModeSetting();
            switch (repeatMode) {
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
            default:
                break;
            }
        }
    }

    /**
     * The saved values are already read in onCreate, so only the base behaviour runs here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes the keys that onCreate reads back, including the track info strings, so an open info
     * dialog, a pending fetch and the status line survive recreation.
     */
    @Override public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; onCreate treats its presence as track info being
        // active.
        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Store the scroll position of the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is written only while the dialog is showing; otherwise onCreate
            // falls back to 0.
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

        // Store whether the refresh icon is spinning
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);

        // Store whether the playlist needs a Refresh action
        outState.putBoolean("NeedRefreshAction", needRefresh);

        // Store whether the playlist can be expanded or loaded
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Saves the list scroll position and the playlist's state and index each time the activity
     * leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        // Cleared on every pause; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        retainingInstance = false;
    }

    /**
     * Marks that the instance is being retained and returns whatever the base class retains.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {

        // Order: stop blinking, save an expandable playlist, cancel the cache sync, unbind,
        // unregister receivers, forget the cached views, then collapse the refresh view.
        super.onStop();
        stopBlinking();

        // Skipped while the manager is saving or expanding, so no save request is sent on top of
        // one already under way.
        if (playlistExpandable && !Audio574836_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the worker thread, and the loops in doInBackground check
            // isCancelled before each item.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBound) {
            // Unbinding ends this activity's connection; a service that was also started through
            // startService keeps running after the unbind.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Remove receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulling seekBar makes a running progressTicker stop at its next tick; both views are
        // looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshIcon();
    }

    /**
     * After a stop, brings the playlist in line with the manager: an EXPANDED status triggers a
     * new expansion, a SAVED status reloads the file with the one-day maximum age, and any other
     * status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();

        // Expand or load the playlist if needed
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio574836_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // The same maximum age used in onCreate().
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Cancels any info fetch and drops the service reference before the base class tears the
     * activity down.
     */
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
     * Inflates the list menu, then keeps or removes the share and refresh items according to
     * shareIconEnabled and needRefresh.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareIconEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // When kept, the share item is always shown as a toolbar action with the share
                // icon.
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

        // Add a Refresh action if needed
        if (needRefresh) {

            // Kept so the refresh action view can be expanded and collapsed later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // If the progress should be spinning, start it
            if (refreshSpinning)
                showRefreshIcon();
        }
        else {

            // With no Refresh action, showRefreshIcon only records refreshSpinning.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu, so the checked radio items follow the stored modes
     * even after they changed through the control buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        // Check the current shuffle mode
        if (shuffleModeItem != null) {
            SubMenu submenu = shuffleModeItem.getSubMenu();
            if (submenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // Any stored mode other than SEQUENTIAL checks the "on" item.
                int resourceId = R.id.shuffle_mode_on;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    resourceId = R.id.shuffle_mode_off;

                MenuItem modeItem = submenu.findItem(resourceId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        // Check the current repeat mode
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();

                // OFF and other modes check the off item; ALL_TRACKS and ONE_TRACK check their own
                // items.
                int resourceId = R.id.repeat_mode_off;
                switch (repeatMode) {

                case ALL_TRACKS:
                    resourceId = R.id.repeat_mode_all;
                    break;
                case ONE_TRACK:
                    resourceId = R.id.repeat_mode_single;
                    break;
                default:
                    break;
                }

                MenuItem modeItem = submenu.findItem(resourceId);
                if (modeItem != null)
                    modeItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Items not handled here fall through to the base class; handled ones return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        boolean handled = false;

        // Scrolls the list to the track playing from this playlist, else shows "no current track".
        if (id == R.id.goto_current_track) {

            // Example: with the service playing this playlist at index 5, the list scrolls to row
            // 5; with no valid current index, or another playlist playing, a toast says there is
            // no current track.
            if (isPlayingPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }

            handled = true;
        }
        else if (id == R.id.refresh) {
            // The scroll position is saved first, then the manager re-expands the playlist from
            // resources and the refresh view stays expanded until the PLAYLIST_EXPANDED or
            // expansion-error broadcast arrives.
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (id == R.id.repeat_mode_all) {
            // Menu choices pass a null message, so no toast appears; without a playlist the item
            // is left to the base class.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        // Share the currently playing track, if any
        else if (id == R.id.share) {

            // Share text comes from the service's track when it has one, otherwise from the
            // playlist's current item, and falls back to the app name when both give nothing.
            String text = "";

            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getCurrentTitle();
                if (title != null && title.length() > 0) {
                    // A title equal to the no_track placeholder is not shared.
                    if (!title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.showsUrl()) {
                    // Example: with a title and a URL the item allows showing, the text is
                    // listening_to for the title, a space, then the URL.
                    if (text.length() > 0)
                        text += " ";
                    text += currentItem.url;
                }
            }
            else if (playlist != null) {
                // -1 means no current item, which leaves the text empty so the app-name fallback
                // is used.
                int currentIndex = playlist.getCurrentIndex();
                if (currentIndex != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    text = describeItem(currentItem);
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to,
                        ThemeColors.getAppName(this, themeColor));
            }

            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(sharingIntent);

            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            // These two shuffle items leave handled false, so the base class also receives them
            // and its result is returned.
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop) {
            // Stop, like pause, reaches the service as an intent.
            if (audioService != null) {
                Intent requestIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(requestIntent);
            }

            handled = true;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }


    /**
     * Managed dialogs are created once per id and kept until removeDialog; onPrepareDialog runs
     * before each display and either fills the dialog or starts work for it.
     */
    @Override protected Dialog onCreateDialog(int id) {

        Dialog dialog = null;

        switch (id) {

        case DIALOG_TRACK_INFO: {

            // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
            // inside it.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

            builder.setTitle(R.string.track_info_dialog_title);
            builder.setView(trackInfoView);

            // Closing by the button or by cancelling clears showingTrackInfo, so the dialog is not
            // restored after recreation.
            builder.setPositiveButton(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showingTrackInfo = false;
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            });

            dialog = builder.create();

            } break;

        case DIALOG_TRACK_INFO_PROGRESS: {

            // An indeterminate spinner, since no progress value is reported to it.
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            // Cancelling stops the fetch, forgets the item and removes the dialog, so the next
            // request creates a fresh one and runs onPrepareDialog again.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {

                    // Stop fetching the track info
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            });

            dialog = progressDialog;
            } break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * For the info dialog it fills the views from the trackInfo fields; for the progress dialog it
     * starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
        case DIALOG_TRACK_INFO:

            // Populate the track info views
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title text instead.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {

                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleView.setText(trackInfoTitle);
                    else
                        titleView.setText(getString(R.string.track_has_no_title));
                }

                // Show the Artist field if there is data to display
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, shoutcast and description all follow one rule: heading,
                // separator line and text are visible for a non-empty value and gone otherwise.
                View artistSeparator = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistSeparator != null)
                        artistSeparator.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistSeparator != null)
                        artistSeparator.setVisibility(View.GONE);
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }


                // Show the Album field if there is data to display
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumSeparator != null)
                        albumSeparator.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumSeparator != null)
                        albumSeparator.setVisibility(View.GONE);
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }


                // Show the Year field if there is data to display
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearSeparator != null)
                        yearSeparator.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearSeparator != null)
                        yearSeparator.setVisibility(View.GONE);
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // Show the Shoutcast field if there is data to display
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastSeparator != null)
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastSeparator != null)
                        shoutcastSeparator.setVisibility(View.GONE);
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                // Show the description field if there is data to display
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionSeparator != null)
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position once the views are laid out
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posting defers the scroll until after the pending layout pass, when the
                        // text has its height; the saved offset is restored only when a
                        // description is shown.
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionSeparator != null)
                        descriptionSeparator.setVisibility(View.GONE);
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_TRACK_INFO_PROGRESS: {

            // Picks the fetch by item kind: a stream gets a metadata fetch or empty metadata, an
            // asset gets AssetInfoTask on its file descriptor, and anything else gets
            // RemoteInfoTask on its URL.
            AudioItem item = pendingItem;
            if (item != null) {

                // Live streams get their info from the stream metadata
                if (item.type.isStream()) {

                    // The metadata fetch runs only when the URL differs from lastBadHtml; an equal
                    // URL goes straight to showTrackInfo without running the fetch.
                    if (isNewErrorPage(item.url)) {

                        pendingItem = item;
                        // The listener is built with this activity and the item, and pendingTask
                        // is set before execute so a cancel from the progress dialog can stop it.
                        MetadataFetchTask.ResultListener result = new Audio574836$16(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(result);
                        pendingTask = task;

                        task.execute(item.url);
                        return;
                    }

                    // showTrackInfo compares against TrackMetadata.empty() to choose its branch
                    // without stream statistics.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Otherwise read the info from the file
                pendingItem = item;
                // Both file tasks share this listener, built with the activity and the item.
                ResultListener callback = new Audio574836$17(this, item);

                if (item.isAsset()) {

                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;

                    try {

                        // Example: with folder "music" and url "intro.mp3" the asset path becomes
                        // "music/intro.mp3"; a null or empty folder leaves the url unchanged.
                        String relativePath = item.url;

                        // Prepend folder path if needed
                        String subfolder = playlist != null ? playlist.folder : null;
                        if (subfolder != null && !subfolder.equals(""))
                            relativePath = subfolder + "/" + relativePath;

                        // openFd throws IOException for a missing asset or one stored compressed,
                        // which the catch below handles.
                        AssetFileDescriptor afd =
                                getAssets().openFd(relativePath);
                        task.execute(afd);
                        return;
                    }
                    catch (IOException e) {

                        e.printStackTrace();

                        // The pending fields are cleared and a runnable is posted, so it runs
                        // after onPrepareDialog has returned.
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                            handler.post(new Audio574836$18(this, item));
                        return;
                    }
                }

                // Items that are neither streams nor assets are fetched from their URL.
                RemoteInfoTask task = new RemoteInfoTask(callback);
                pendingTask = task;
                task.execute(item.url);
                return;
            }

            // With no pending item there is nothing to fetch, and a runnable is posted instead.
            if (handler != null)
                handler.post(new Audio574836$19(this));
            } break;

        default:
            break;
        }
    }


//------------------------------------------------------------------
// Overridden AndromoActivity methods
//------------------------------------------------------------------

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item ID holds the position of the track in the playlist
        int selectedPosition = item.getItemId();
        // Items built in onCreateContextMenu carry the track index as their id; an id of -1 is
        // passed to the base class.
        if (selectedPosition == -1)
            return super.onContextItemSelected(item);

        final int groupId = item.getGroupId();

        switch (groupId) {
        // Remembers the item and shows the progress dialog, whose onPrepareDialog starts the
        // fetch.
        case GROUP_SHOW_TRACK_INFO:
            if (playlist != null) {
                AudioItem foundItem = playlist.getItem(selectedPosition);
                if (foundItem != null) {
                    foundItem.type.isStream();
                    pendingItem = foundItem;
                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
            break;

        case GROUP_RINGTONE:
            // With write-settings access the flow moves on to the storage permission check;
            // without it the user is first sent to the system settings screen, and
            // onActivityResult resumes with the stored type and index.
            if (ringtoneMenuEnabled) {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_RINGTONE_PERMISSION, selectedPosition);
                else
                    requestWriteSettings(REQUEST_RINGTONE_PERMISSION, selectedPosition);
            }
            break;

        case GROUP_NOTIFICATION:
            if (notificationMenuEnabled) {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_NOTIFICATION_PERMISSION, selectedPosition);
                else
                    requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, selectedPosition);
            }
            break;

        case GROUP_ALARM:
            if (alarmMenuEnabled) {
                if (canWriteSettings())
                    setRingtoneWithPermission(REQUEST_ALARM_PERMISSION, selectedPosition);
                else
                    requestWriteSettings(REQUEST_ALARM_PERMISSION, selectedPosition);
            }
            break;

        case GROUP_SHARE:
            if (shareMenuEnabled) {
                // The intent is started only when an item was found; a missing playlist or item
                // shows an error toast instead.
                Intent sharingIntent = null;
                if (playlist != null) {
                    AudioItem foundItem = playlist.getItem(selectedPosition);
                    if (foundItem != null) {
                        String text = describeItem(foundItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to,
                                    ThemeColors.getAppName(this, themeColor));
                        }
                        sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

                if (sharingIntent != null) {
                    startActivity(sharingIntent);
                }
            }
            break;

        // Downloads the item and then plays it: a PendingIntent to AudioService carries the track
        // index, playlist id, manager prefix, title and a nested PendingIntent that reloads the
        // saved playlist file, and the cache service is given it for use after the download.
        case GROUP_PLAY_THEN_CACHE_FILE_ITEM:
            if (playlist != null) {

                AudioItem queueItem = playlist.getItem(selectedPosition);
                if (queueItem != null &&
                    queueItem.isCacheable() &&
                    !queueItem.type.isStream()) {

                    // Each PendingIntent gets a fresh request code from IdGenerator, because
                    // intents that differ only in their extras would otherwise resolve to one
                    // PendingIntent.
                    int newRequestCode = IdGenerator.next();

                    Playlist currentPlaylist = playlist;
                    String itemTitle = queueItem.title;

                    // Intent that plays the item once it has been downloaded
                    Intent playIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY",
                                                      null,
                                                      this,
                                                      AudioService.class);

                    playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", selectedPosition);
                    playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", currentPlaylist.id);
                    }

                    playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX",
                                          Audio574836_PlaylistManager.getActionPrefix());

                    if (itemTitle != null && !itemTitle.isEmpty())
                        playIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", itemTitle);

                    // Add a playlist loading intent
                    Intent playlistLoadIntent =
                            Audio574836_PlaylistManager.createLoadIntent(this,
                                                                      "Audio574836_playlist.json");

                    playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                    IdGenerator.next(),
                                    playlistLoadIntent,
                                    0));

                    PendingIntent playPendingIntent =
                        PendingIntent.getService(this,
                                               newRequestCode,
                                               playIntent,
                                               0);

                    // Without a PendingIntent nothing can start playback later, so the error is
                    // shown and the event consumed.
                    if (playPendingIntent == null) {
                        Toast.makeText(this,
                                       R.string.error_unable_to_start_audio_service,
                                       Toast.LENGTH_LONG).show();
                        return true;
                    }

                    // A bound cache service is called directly; otherwise a DOWNLOAD intent
                    // carrying the autoplay extras starts it.
                    if (audioCacheService != null) {
                        audioCacheService.startDownload(queueItem.url, false, true, playPendingIntent);
                    }
                    else {
                        Intent intent = new Intent(
                                                  "com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheService.class);
                        intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI",
                                        queueItem.url);
                        intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY",
                                        true);
                        intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);

                        startService(intent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;

        case GROUP_CACHE_FILE_ITEM:
            if (playlist != null) {

                // Only cacheable, non-stream items are downloaded, here without autoplay.
                AudioItem queueItem = playlist.getItem(selectedPosition);

                // Live streams can't be cached
                if (queueItem != null &&
                    queueItem.isCacheable() &&
                    !queueItem.type.isStream()) {

                    if (audioCacheService != null) {
                        audioCacheService.download(queueItem.url);
                    }
                    else {
                        Intent intent = new Intent(
                                                  "com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                                  null,
                                                  getApplicationContext(),
                                                  AudioCacheService.class);
                        intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI",
                                        queueItem.url);
                        intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY",
                                        false);

                        startService(intent);
                    }
                }
            }
            break;

        case GROUP_NO_CACHE_FILE_ITEM:
            // Cancelling needs the bound cache service; there is no intent fallback for it.
            if (playlist != null && audioCacheService != null) {
                AudioItem queueItem = playlist.getItem(selectedPosition);
                if (queueItem != null) {
                    audioCacheService.cancelDownload(queueItem.url);
                }
            }
            break;

        case GROUP_GOTO_ITEM:
        case GROUP_PLAY_ITEM:

            // Go-to and play both start the selected track.
            playTrackAt(selectedPosition);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case GROUP_PAUSE_ITEM:
            // Pause and stop act only when the service plays this playlist and the selected row is
            // its current track, so they cannot interrupt another playlist's playback.
            if (audioService != null && playlist != null) {

                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrent(selectedPosition)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent requestIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(requestIntent);
                }
            }
            break;

        case GROUP_STOP_ITEM:
            if (audioService != null && playlist != null) {

                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrent(selectedPosition)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    Intent requestIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(requestIntent);
                }
            }
            break;

        case GROUP_RESET_ITEM:
            if (audioService != null && playlist != null) {

                // Rewind the track to its start
                boolean changed = false;
                // Example: resetting the playing track seeks the player to 0 and zeroes its stored
                // progress; resetting any other row only zeroes the stored progress, which needs
                // the cache service.
                if (playlist.matches(audioService.getPlaylist()) &&
                    playlist.isCurrent(selectedPosition)) {

                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress2(playlist.getUrl(selectedPosition), 0);
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setProgress2(playlist.getUrl(selectedPosition), 0);
                    changed = true;
                }

                // The list is redrawn only when something was reset.
                if (changed) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case GROUP_REMOVE_CACHED_FILE_ITEM:
            if (playlist != null) {

                AudioItem queueItem = playlist.getItem(selectedPosition);
                if (queueItem != null) {
                    // A bound cache service deletes directly; otherwise a DELETE intent starts it.
                    if (audioCacheService != null)
                        audioCacheService.deleteCached(queueItem.url);
                    else {
                        Intent intent = new Intent(
                                "com.soltevo.carole_samaha.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI",
                                    queueItem.url);

                        startService(intent);
                    }
                }
            }
            break;

        default:
            // Unknown groups go to the base class.
            return super.onContextItemSelected(item);
        }

        // Returning true consumes the menu event for every handled group.
        return true;
    }

    /**
     * On return from the write-settings screen, continues a waiting ringtone request if access is
     * now granted, and drops it otherwise.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                // Both must be set; a result with nothing pending does nothing.
                if (pendingRingtoneType != -1 &&
                    pendingTrackIndex != -1) {

                    setRingtoneWithPermission(pendingRingtoneType,
                                              pendingTrackIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * The request code is the ringtone-type code passed to requestPermissions, and a granted first
     * result sets the sound for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // pendingTrackIndex still holds the row chosen before the permission prompt.
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_NOTIFICATION_PERMISSION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM_PERMISSION:
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear intended ringtone type and item
        pendingRingtoneType = -1;
        // Cleared after every result, including unrelated codes passed to the base class.
        pendingTrackIndex = -1;
    }

//------------------------------------------------------------------
// PlaylistAdapter events
//------------------------------------------------------------------

    @Override
    public void onItemClick(int trackIndex) {

        // Negative positions are ignored.
        if (trackIndex < 0)
            return;

        playTrackAt(trackIndex);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {

        // Only valid indexes get a menu; each entry uses the track index as its id and a group
        // that selects the action.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {

            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(GROUP_SHOW_TRACK_INFO,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                // Without an item the generic title is used and no track info entry is added.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with a phone radio.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(GROUP_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled) {
                menu.add(GROUP_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmMenuEnabled) {
                menu.add(GROUP_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareMenuEnabled) {
                menu.add(GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


//------------------------------------------------------------------
// Overridden BaseActivity methods
//------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        // The activity title is reported for analytics.
        return getString(R.string.Audio574836_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isParentReachable() {
        // Asks the shared resolver whether a parent is reachable for the "material" argument.
        return parentChecker.isReachable(this, "material");
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the ad into the same container.
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * A bgColor of -1 means no swatch color, so the controls' background is left as is, while
     * textColor is always passed on, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {

        // If the color was found, paint the music controls in it
        if (bgColor != -1) {

            toolbarColor = bgColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null)
                controlLayout.setBackgroundColor(toolbarColor);
        }

        // Update colors for media controls
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Sets audio_main as the content view when called.
        setContentView(R.layout.audio_main);
    }


//------------------------------------------------------------------
// Receivers
//------------------------------------------------------------------

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    // Catches the broadcasts of the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Loaded and expanded results adopt the manager's current playlist; not-loaded falls back
         * to expanding; errors matter only for expansion, which collapses the refresh view.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Pass the loaded playlist to the service only if the service
                // has no playlist or is using this one.
                boolean replaceServicePlaylist = true;
                // Decided before the playlist field is replaced, so it compares the service's
                // playlist with the old one. Example: if the service plays a different playlist,
                // the result is false and its playback is untouched.
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    replaceServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                // The manager holds the playlist in static state, shared with expandPlaylist and
                // savePlaylist.
                Playlist currentPlaylist = Audio574836_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    playlist = currentPlaylist;
                    // The stored modes override whatever modes the loaded playlist carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may already hand the new playlist to the service,
                    // carrying over its current track.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    // Writes the playlist back; the PLAYLIST_SAVED broadcast that follows leads to
                    // no action here.
                    savePlaylist();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Blinking resumes if the loaded playlist is the one paused in the service.
                    if (audioService != null && isPlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {

                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // With no usable saved file, the playlist is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same as the loaded case, except nothing is saved here because the expand request
                // already asked the manager to save.
                boolean replaceServicePlaylist = true;
                if (audioService == null ||
                    (audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist))) {
                    replaceServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();

                Playlist currentPlaylist = Audio574836_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {

                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIcon(getShuffleModeSetting());
                    updateRepeatIcon(getRepeatModeSetting());

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh view collapses even when the manager had no playlist.
                hideRefreshIcon();
            }
            else if (!"com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.carole_samaha.Audio574836.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Unable to save, load, or expand the playlist file
                String sStatus = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
                // The status is an enum name parsed with valueOf; only ERROR_EXPANDING leads to
                // action.
                if (sStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);

                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshIcon();
                        break;

                    default:
                        break;
                    }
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
     * Acts only while the service plays this activity's playlist, so broadcasts about other
     * playlists change nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Ignore broadcasts about other playlists
            if (!isPlayingPlaylist())
                return;

            if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {

                String stateString = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
                intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

                // Preparing shows the title and pause button and zeroes progress; Stopped zeroes
                // progress and blanks the title; Playing refreshes all controls; Paused shows play
                // and starts blinking.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }
                    // Passing true shows the pause button as soon as preparation begins.
                    updatePlayPauseButtons(true);
                    stopBlinking();

                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    // seekBar may be null after onStop, so it is looked up again.
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");

                    updatePlayPauseButtons(false);
                    stopBlinking();

                    // Erase the title unless it already says there is no track
                    if (statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                        // Example: after a stop the title becomes empty, unless it already shows
                        // no_track, which is left in place.
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    // updateControls also restarts the progress ticker, since the service now
                    // plays.
                    updateControls();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }

                // The list is redrawn so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int seekPosition =
                            intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);

                    // Position broadcasts move the bar and the time between ticker updates.
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }

            }
            else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying =
                        intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");

                // Example: empty text shows no_track; non-empty text while the service is stopped
                // is blanked, unless the title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    // When stopped, keep the text blank
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {

                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
            }
            else if (!"com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {

                // A service error is shown in the title line when it carries a message.
                String errorMessage =
                        intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

//------------------------------------------------------------------
// Private methods
//------------------------------------------------------------------

    // True if the service is playing this activity's playlist
    private boolean isPlayingPlaylist() {

        // True only when both the service and the playlist exist and the playlist matches the
        // service's.
        if (audioService != null) {

            if (playlist != null) {

                return playlist.matches(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * Below Build.VERSION_CODES.M no runtime grant is checked, so write access counts as granted.
     */
    private boolean canWriteSettings() {
        boolean writeSettingsEnabled = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettingsEnabled = Settings.System.canWrite(this);
        }

        return writeSettingsEnabled;
    }

    /**
     * Devices whose phone type is PHONE_TYPE_NONE report false; a missing TelephonyManager counts
     * as having a phone.
     */
    private boolean hasPhoneService() {
        // Devices without a phone can't use a ringtone
        boolean hasPhoneService = true;
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null) {
            int phoneType = telMgr.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
                hasPhoneService = false;
        }

        return hasPhoneService;
    }

    /**
     * Example: with lastBadHtml null, any non-null URL gives true; a URL equal to lastBadHtml, or
     * a null URL, gives false.
     */
    private boolean isNewErrorPage(String streamUrl) {

        if (streamUrl != null) {
            if (streamUrl.equals(lastBadHtml) == false)
                return true;
        }

        return false;
    }

    /**
     * True only with a bound cache service, a non-empty name and a file at the path the service
     * builds for it.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    private static String getEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Named preferences file for the modes; refreshAdapter and savePlaybackState use the
     * Activity's own getPreferences(int) file for list position instead.
     */
    private SharedPreferences getPreferences() {
        return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * With preferences present, the stored name or "OFF" is parsed by valueOf, which throws rather
     * than returning null, so the playlist, service and OFF fallbacks run only when preferences
     * are null.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        SharedPreferences settings = getPreferences();
        Playlist.RepeatMode repeatMode;
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    settings.getString(REPEAT_MODE_STATE, Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same rule as the repeat setting, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        SharedPreferences settings = getPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    settings.getString(SHUFFLE_MODE_STATE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    // Matches the current track of the service's playlist with the given playlist
    // and hands the playlist to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {

        // Both callers assign playlist before calling, so the field and newPlaylist are the same
        // object here.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                // When the service's playlist is a different object that still matches, the new
                // playlist takes over the service's current track: the service's index if its item
                // is the service's current item, otherwise the current item searched by identity
                // and then by URL.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        // A service playlist that does not match is left in place and nothing is
                        // handed over.
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 ||
                        !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {

                        AudioItem currentPlaying = audioService.getCurrentItem();
                        if (currentPlaying != null) {
                            // Example: the service's current item sat at index 3 but now appears
                            // at 4 in the new list, so 4 becomes current; if it is absent, the
                            // index stays unset.
                            currentIndex = newPlaylist.indexOf(currentPlaying);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUrl(currentPlaying.url);
                        }
                        else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Playback state is copied so the list can show the service's state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Installs the adapter on first use or swaps its playlist, restores the saved scroll row, then
     * runs any pending auto play once the service is bound.
     */
    private void refreshAdapter() {

        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The activity serves as context, item listener and context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio574836));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the scroll position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // "listIndex" is written by savePlaybackState; 0 is used when nothing was saved.
            int scrollIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }


        // Play a track requested by the parent activity
        if (playlist != null && audioService != null) {

            // Here an explicit track plays only when the service is stopped, or paused on another
            // playlist, unlike onServiceConnected, which plays it without that check.
            if (autoPlayTrack >= 0) {

                boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (((audioService.isStopped()) ||
                     (audioService.isPaused() && serviceHasThisPlaylist == false))) {
                    playTrackAt(autoPlayTrack);
                }
                // Cleared either way so the request is used once.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {

                boolean serviceHasThisPlaylist = playlist.matches(audioService.getPlaylist());

                if (((audioService.isStopped()) ||
                     (audioService.isPaused() && serviceHasThisPlaylist == false))) {
                    playTrackAt(0);
                }
            }
            else {
                // With nothing pending there is nothing left to do.
                return;
            }

            // Cleared after an attempt so auto play happens once.
            autoPlayPending = false;
        }

    }


    /**
     * Re-reads the seek bar and shows either the live state of this playlist in the service or the
     * idle state.
     */
    private void updateControls() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService != null && isPlayingPlaylist()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    // Duration becomes the bar's maximum, against which the positions written
                    // below and by the ticker are drawn.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    boolean changeTitleText = false;
                    // The title is replaced only when none is shown or it reads no_track, so
                    // now-playing or error text stays.
                    if (trackTitleView == null || statusText == null)
                        changeTitleText = true;
                    else {
                        if (statusText.equals(getString(R.string.no_track)) ) {
                            changeTitleText = true;
                        }
                    }

                    if (changeTitleText) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    // Initialize to current progress
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Set the total time text
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // If already playing, launch the progress ticker
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second ticker while the service plays.
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while this playlist is playing; the time
                // label follows the drag either way.
                SeekBar.OnSeekBarChangeListener trackingListener = new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        if (fromUser && (audioService != null)) {

                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) {
                    }
                };

                seekBar.setOnSeekBarChangeListener(trackingListener);

                // The play or pause button follows the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());

            }
            // Disable seeking until media starts playing
            else {

                // Idle state: seeking stays disabled until this playlist plays.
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
    }

    // Shows the pause button while this playlist is playing, the play button otherwise
    private void updatePlayPauseButtons(boolean playing) {

        // Exactly one of the two buttons is visible; pause shows only while this playlist is
        // playing.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }


    /**
     * SHUFFLE is tinted with defaultTint and keeps its current drawable; SEQUENTIAL and other
     * modes get the shuffle icon in inactiveTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {

            switch (shuffleMode) {

            case SEQUENTIAL:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }


    /**
     * Applies the mode to both playlists, reshuffling where needed, repaints the icon, stores the
     * choice and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        // The service's playlist is reshuffled only when it is not the same list as the
        // activity's, so a shared playlist is not shuffled a second time.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Reshuffle the service's playlist unless it has the same order
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.isSameList(playlist) : true)) {

                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // Store the change
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(SHUFFLE_MODE_STATE, shuffleMode.name());
                // commit writes synchronously on the calling thread.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and other modes show the repeat icon in inactiveTint; ONE_TRACK shows the repeat-one
     * icon and ALL_TRACKS the repeat icon, both in defaultTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {

        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            switch (repeatMode) {

            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }


    /**
     * Sets the mode on the service and the playlist, repaints the icon, stores it and shows the
     * message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {

        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Store the change
        SharedPreferences settings = getPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_STATE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index when a playlist exists.
     */
    private void savePlaybackState() {

        if (layoutManager != null) {

            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listPosition);

                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());

                        editor.putInt("currentTrack",
                                      playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText changes even when the view cannot be found, so saved state and later comparisons
     * see the requested title.
     */
    private void setTrackTitle(String newTitle) {

        statusText = newTitle;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Finds and caches the view on first use before setting its text.
     */
    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the current-time label.
     */
    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise records the request
     * in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshIcon() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the action view if present and clears the pending request either way.
     */
    private void hideRefreshIcon() {

        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshSpinning = false;
    }


    /**
     * Stops the timer and leaves the time visible, since a tick may have hidden it; nothing
     * happens before currentTimeView is found.
     */
    private void stopBlinking() {

        if (blinker != null && currentTimeView != null) {

            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }



    /**
     * Builds a template playlist with key, modes and owner class, stores it in the manager, then
     * sends EXPAND with the resource arrays and file name; the result arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574836.PlaylistManager.action.EXPAND",
                            null,
                            getApplicationContext(),
                            Audio574836_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.key = "Audio574836/playlist_1014848_865048_574836";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();

        expander.repeatMode = getRepeatModeSetting();

        expander.ownerClass = getClass().getName();

        // The parameters are passed to the PlaylistManager in a Playlist object.
        Audio574836_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Audio574836_track_files);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Audio574836_track_titles);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Audio574836_track_descriptions);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Audio574836_track_types);

        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574836_playlist.json");

        // Asks the manager to save the expanded playlist to the file once expanded.
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The template is stored before startService, so it is in place when the manager handles
        // the request.
        startService(intent);

        // Show progress icon in action bar
        showRefreshIcon();
    }


    /**
     * Asks the manager to load the saved file if no older than maxAgeMS; the answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMS) {

        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574836.PlaylistManager.action.LOAD",
                null,
                this,
                Audio574836_PlaylistManager.class);

        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574836_playlist.json");
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);

        startService(intent);
    }

    /**
     * Stores this playlist in the manager before sending SAVE, so the manager writes this object
     * to the file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574836.PlaylistManager.action.SAVE",
                null,
                this,
                Audio574836_PlaylistManager.class);

        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574836_playlist.json");

        Audio574836_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Builds the "listening to" text for an item
    private String describeItem(AudioItem item) {

        // Examples: title T with album A and year Y gives "T (A, Y)"; title T with only artist R
        // gives "T (R)"; no title gives the URL alone; the result is wrapped in listening_to.
        String description = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Add the details in parenthesis after the title
                if (hasAlbum || hasArtist || hasYear) {

                    description = title + " (";

                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        description += year;
                    }

                    description += ")";
                }
                else {
                    description = title;
                }

                // Append the address if it should be shared
                if (item.showsUrl()) {
                    // A space separates the URL when text precedes it.
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            }
            else {
                if (item.url != null && item.url.length() > 0) {
                    description = item.url;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the pending type and row, then sets the sound at once if storage write permission is
     * granted, or asks for it with the type as request code.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {

        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the platform says a rationale should be shown, a confirm dialog explains before
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed, then ask for it
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    // pendingRingtoneType still holds the type set above, so it
                                    // serves as the request code.
                                    ActivityCompat.requestPermissions(Audio574836.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRingtoneType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Clear intended ringtone type and item
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        switch (type) {
        case REQUEST_RINGTONE_PERMISSION:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case REQUEST_NOTIFICATION_PERMISSION:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case REQUEST_ALARM_PERMISSION:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }

        // Cleared after starting the work so nothing waits any longer.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    // Asks the user to allow this app to modify the system settings
    private void requestWriteSettings(int type, int trackIndex) {

        // The pending values survive the trip to the settings screen and are read in
        // onActivityResult.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the write-settings page for this app.
                            intent.setData(Uri.parse("package:com.soltevo.carole_samaha"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }


    /**
     * Chooses defaultTint from textColor or the toolbar theme, derives inactiveTint from it and
     * paints the transport buttons and texts; shuffle and repeat start inactive until their update
     * methods repaint them.
     */
    private void applyThemeColors(int textColor) {

        // If no color was given, look up the toolbar theme's color
        if (textColor == -1) {
            int id = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            // An id of 0 means the theme attribute is unresolved, and the previous tint stays.
            if (id != 0) {
                defaultTint =
                        ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
            }
        }
        else {
            defaultTint = textColor;
        }

        // inactiveTint starts equal to defaultTint and is replaced when the theme resolves.
        inactiveTint = defaultTint;
        int id = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (id != 0) {
            inactiveTint =
                    ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, id), defaultTint);
        }

        // Set transport button colors
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null)
            iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null)
            iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(defaultTint);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(defaultTint);

        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null)
            iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null)
            iconView.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null)
            iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null)
            iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(defaultTint);
    }


    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }


    /**
     * Checks in order: external storage mounted, a playlist, a valid row, not a stream, a phone
     * for the ringtone type; then SetRingtoneService gets the item, folder and type.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {

        // Ringtones are saved to external storage
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {

            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                if (item != null) {

                    // Live streams can't be used
                    if (item.type.isStream()) {

                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Devices without a phone can't use a ringtone
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {

                        // Only the ringtone type needs a phone; notification and alarm sounds go
                        // ahead.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else {

                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {

                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();

            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to a name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {

        int stringId;

        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }


    /**
     * Empty messages are skipped, and one toast object is reused.
     */
    private void showToast(String message) {

        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The current index is set before the item is fetched, so a null adapter item leaves the index
     * moved without playing.
     */
    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item == null)
            return;

        if (audioService != null) {

            // Hands this playlist over without auto start, then sends play for the index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent requestIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            requestIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", index);

            startService(requestIntent);

            // Nulling forces setTrackTitle to look the view up again.
            trackTitleView = null;

            // Bind to the service if needed, otherwise update the UI now
            if (!serviceBound) {
                // The play intent doubles as the bind intent, and onServiceConnected updates the
                // controls once bound.
                serviceBinding = true;
                bindService(requestIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Clears the pending fetch state, then on the main thread removes the progress dialog, fills
     * the trackInfo fields and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        if (pendingTask != null) {
            pendingTask = null;
        }

        if (pendingItem != null) {
            pendingItem = null;
        }

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    String newTitle;
                    // Metadata that is null or is the TrackMetadata.empty() object shows the item
                    // title alone and a blank shoutcast section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {

                        newTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Show the stream statistics
                    else {

                        String newLine = System.getProperty("line.separator");

                        newTitle = item.title;

                        // Example: item title "Radio" with song "Tune" gives "Radio", two line
                        // breaks, then "Tune".
                        if (metadata.getSongTitle().length() > 0) {

                            newTitle = item.title + newLine + newLine +
                            metadata.getSongTitle();
                        }
                        // A nonzero streamStatus selects the online status string; the lines then
                        // give current and unique, peak and maximum listeners and bitrate.
                        trackInfoShoutcast = getString(((metadata.streamStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                newLine +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners,
                                        metadata.uniqueListeners) +
                                newLine +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                newLine +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                newLine +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoTitle = newTitle;
                    // Artist, album and year are cleared, so only title, stream statistics and
                    // description can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewErrorPage(item.url);
                }
            });
        }
    }


    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        /**
         * Read in doInBackground without a check, so it must be set before execute.
         */
        Audio574836 activity;

        /**
         * With the player known, it fixes each tracked item's download flag and state against
         * files and playback; without it, only the download flag and DOWNLOADED state are checked
         * against files.
         */
        @Override protected Boolean doInBackground(Object... params) {

            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean connected = NetworkState.isAvailable();
                boolean onWifi = NetworkState.isWifi();

                if (activity.audioService != null) {
                    // useLive is true when the service plays this playlist; otherwise an empty
                    // item stands for the current item, so no row counts as current.
                    boolean useLive = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem = useLive ?
                                  activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {

                        final AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null) {
                            continue;
                        }

                        final String streamUrl = item.url;
                        boolean isCurrent = item.isSame(currentItem);

                        if (activity.audioCacheService.isTracked(streamUrl)) {

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);

                            if (cacheItem.downloaded) {
                                // A download counts only while connected and its file exists;
                                // otherwise the flag is cleared.
                                if (!(connected && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setDownloaded(streamUrl, false);
                                    changed = true;
                                }
                            }
                            // Check whether downloaded files still exist
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(streamUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Restart queued downloads
                            if (onWifi && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isStream()) {
                                    activity.audioCacheService.download(item.url);
                                }
                            }
                            // Only the current item can be playing
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                      state == CacheItem.CacheState.STREAMING) &&
                                     (!useLive || !isCurrent)) {

                                // PLAYING or STREAMING on any row but the live current one becomes
                                // STOPPED.
                                activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // Match the current item's state with the player
                        if (useLive && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                newState = (activity.audioService.isStreaming()) ?
                                           CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            }
                            else if (activity.audioService.isPaused()) {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(streamUrl, newState);
                            changed = true;
                        }
                    }
                }
                else {
                    final int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount && !isCancelled(); itemIndex++) {

                        final AudioItem item = activity.playlist.getItem(itemIndex);
                        if (item == null) {
                            continue;
                        }

                        final String streamUrl = item.url;
                        if (activity.audioCacheService.isTracked(streamUrl)) {

                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                            if (cacheItem.downloaded) {
                                // Offline or missing files clear the download flag, and a
                                // DOWNLOADED state without the flag is restored or reset, as in
                                // the pass above.
                                if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setDownloaded(streamUrl, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setDownloaded(streamUrl, true);
                                }
                                else {
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The list is redrawn only when a change was made and the task was not cancelled.
         */
        @Override protected void onPostExecute(Boolean changed) {

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
