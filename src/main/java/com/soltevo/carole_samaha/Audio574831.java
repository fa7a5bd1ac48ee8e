/*
 * Runs one playlist screen. It shows the tracks in a RecyclerView with transport controls, and it
 * sends play, pause, stop, seek, next and previous requests to a bound AudioService, through
 * startService intents and direct calls. A fixed playlist is built directly from resource arrays
 * in onCreate. An expandable one comes from Audio574831_PlaylistManager, which loads, expands and
 * saves it in the background and reports each result by local broadcast to
 * PlaylistManagerReceiver. The activity keeps its own Playlist in step with the service's playlist
 * using matches(), and AudioServiceReceiver ignores service broadcasts unless the service is
 * playing this playlist. The service binding and three local receivers are set up in onStart and
 * torn down in onStop, so a null service is handled throughout. A long-press menu offers ringtone,
 * notification and alarm sounds (behind permission checks), sharing, cache actions and a track
 * info dialog, and shuffle and repeat modes persist in shared preferences.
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
 * Main audio activity.
 * 
 * <p>This class mostly provides the UI and delegates the actual work to the {@link AudioService}
 * objects.</p>
 */
public class Audio574831 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    // Constants.

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used with showDialog and removeDialog and resolved in onCreateDialog and
     * onPrepareDialog. Preparing the wait dialog starts a track info fetch, and the info dialog
     * shows the fetched result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * saveListState writes the first three keys to the activity's own preferences, and
     * refreshAdapter reads PREF_LIST_INDEX back to scroll the list. The shuffle and repeat keys
     * live in the separate named file from getAppPreferences and hold enum constant names.
     */
    private static final String PREF_LIST_INDEX         = "listIndex";
    private static final String PREF_STATE              = "playerState";
    private static final String PREF_CURRTRACK          = "currentTrack";
    private static final String PREF_PLAYLIST_MODE      = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE        = "REPEAT_MODE";


	// Variables.

	private static boolean defaultFlag = true;

	/**
	 * Static, so every instance of this activity shares one resolver; isParentReachable asks it
	 * about the "material" key.
	 */
	private static AndromoActivity.ParentActivityResolver reachabilityHelper = new AndromoActivity.ParentActivityResolver();

	/**
	 * Background color of the transport controls, taken from the toolbar swatch.
	 */
	private int toolbarColor;

    /**
     * Application status; used to show important messages to the user.
     */
	private String statusText;

    /**
     * An {@link AudioService} for audio playback services (may be {@code null} if not yet bound).
     */
	private AudioService audioService;

	/**
	 * Contains the custom broadcast receiver.
	 */
	private Audio574831.AudioServiceReceiver audioReceiver;

	/**
	 * Set true by cacheServiceConnection when it connects and false when it disconnects.
	 */
	private boolean cacheBound;

	/**
	 * Taken from the cache service binder. While it is null, the cache context actions send
	 * intents to AudioCacheService instead, and CacheSyncTask leaves cache state untouched.
	 */
	private AudioCacheService audioCacheService;

	/**
	 * onStart registers this receiver and onStop unregisters it and nulls the field, the same as
	 * audioReceiver and playlistReceiver. So a non-null value means the receiver is currently
	 * registered.
	 */
	private Audio574831.SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	// Local broadcast manager

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * onStop cancels it with interruption and clears it.
	 */
	private CacheSyncTask cacheTask;

	/** The track info dialog view when it is currently bound to the dialog. */
	private View trackInfoView;

	/**
	 * The scroll position of the track info dialog's text, so we can restore it if we configuration
	 * restart.
	 */
	int trackInfoScrollY;

	/**
	 * Title shown in the track info dialog. It is filled either by fillStreamInfo or by the tag
	 * reader listener, and onSaveInstanceState keeps it across recreation like the other trackInfo
	 * fields.
	 */
	String trackInfoTitle;

	/** The album name of the track. */
	String trackInfoAlbum;
	/** The artist name of the track. */
	String trackInfoArtist;

	/**
	 * Year text for the dialog. For streams fillStreamInfo sets it to an empty string, which hides
	 * the year row in onPrepareDialog.
	 */
	String trackInfoYear;

	/**
	 * The place to stash the current Shoutcast metadata.
	 */
	String trackInfoShoutcast;

	/**
	 * The place to stash the current track description.
	 */
	String trackInfoDescription;

	/** The track whose track info is being obtained. */
	AudioItem trackInfoItem;

	/** The task to actually obtain the track info. */
	TrackInfoTask extraTrackInfoTask;

	/**
	 * isNewHtml rejects a URL equal to this value. A stream with that URL skips the metadata fetch
	 * and shows empty stream info. It is volatile so a write on one thread is seen by reads on
	 * another, and it survives recreation under the "LastBad7Html" key.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track resource arrays describe a playlist that Audio574831_PlaylistManager has
	 * to expand. It selects the manager path in onCreate, allows saving in onStop and triggers
	 * reloading in onRestart.
	 */
	private boolean playlistIsExpandable;

	/**
	 * Set when a track should be played automatically once the playlist and the service are ready.
	 */
	private boolean autoPlayPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * layoutManager is also used for scrolling to saved or current positions and for reading the
	 * first fully visible row.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action from the options menu. It is null before the menu is created and when the
	 * refresh action is removed; startRefreshProgress expands its action view to show progress.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * refreshProgressPending records a progress request made before the menu item existed, so
	 * onCreateOptionsMenu can start it later. needRefreshAction decides whether the refresh item
	 * stays in the menu. Both are saved across recreation.
	 */
	private boolean refreshProgressPending;
	private boolean needRefreshAction;

    /**
     * {@code true} if the track info dialog is being shown.
     */
	boolean showingTrackInfo;

    /** Our {@link Playlist}. */
	private Playlist playlist;

	/**
	 * The cache service disconnect callback clears this.
	 */
	private PlaylistLoadTask playlistLoadTask;

    /**
     * The seek bar.
     */
	private SeekBar seekBar;

    /**
     * The current time view.
     */
	private TextView currentTimeView;

    /**
     * The total time view.
     */
	private TextView totalTimeView;

    /**
     * The title view.
     */
	private TextView titleView;

	/**
	 * Looked up lazily by onCreate and updatePlayPauseButtons. After each update one of the two
	 * buttons is visible and the other is GONE.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 marks the color as not yet read; onCreate replaces it with the theme default.
	 */
	int accentColor = -1;

    /**
     * Permission request code.
     */
	private int permissionRequestCode = -1;

    /**
     * Permission request track index.
     */
	private int permissionRequestTrack = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * The current toast.
     */
	private Toast toast = null;

    /**
     * The current color of the playback controls.
     */
	private int activeColor = 0xDFFFFFFF;

    /**
     * The current color of the shuffle and repeat indicators when they are off.
     */
	private int inactiveColor = 0xDFFFFFFF;

	/**
	 * serviceBound is true from onServiceConnected until unbinding or disconnection.
	 * serviceBinding marks a bindService call that is still in flight, so onStart does not bind a
	 * second time. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * {@code true} if we should enable the ringtone context menu option and it's available on this
	 * device.
	 */
	private boolean ringtoneEnabled = true;

	/**
	 * {@code true} if we should enable the notification context menu option.
	 */
	private boolean notificationEnabled = true;

	/**
	 * {@code true} if we should enable the alarm context menu option.
	 */
	private boolean alarmEnabled = true;

	/**
	 * {@code true} if we should enable the share context menu option.
	 */
	private boolean shareEnabled = true;

	/**
	 * {@code true} if we should show the share menu option.
	 */
	private boolean showShareMenu = true;

	/**
	 * {@code true} if the next blink tick shows the current time view.
	 */
	private boolean showTimeOnNextTick = false;

	/**
	 * Created without a looper argument, so it posts to the looper of the thread that constructed
	 * the activity. showStreamInfo and the wait dialog use it to run dialog changes after the
	 * current callback returns.
	 */
	private final Handler handler = new Handler();

    /**
     * The orientation of our screen as we last saw it (or -1 if unknown).
     */
	private int rotation = -1;

	/**
	 * On first creation this holds the launching intent's "AutoPlayTrack" extra, and -1 means
	 * none. onServiceConnected or refreshAdapter consumes it and resets it to -1, whichever first
	 * has both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding is what makes audioService non-null. Until this callback runs, every action that
	 * needs the service is skipped, or the prev and next buttons move the local playlist instead.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is read from the binder's serviceRef; the null checks that follow cover
			// a null result.
			Audio574831.this.audioService
                    = (AudioService)(((ServiceBinder)binder).serviceRef.get());

			Audio574831.this.serviceBound = true;
			Audio574831.this.refreshPlaybackUi();

			// A service that is paused on this playlist restarts the blinking time that onStop
			// turned off.
			if ((Audio574831.this.audioService != null) && (Audio574831.this.isPlayingCurrentPlaylist()) && (Audio574831.this.audioService.getState() == AudioService.PlaybackState.Paused))
				Audio574831.this.startBlinking();

			// Reconciles the two playlists. If the service holds a non-empty playlist that matches
			// ours, the activity adopts the service's instance, so both share one current index
			// and state. If the service's playlist is null or empty, it is given ours. A non-empty
			// playlist that does not match is left alone.
			if ((Audio574831.this.playlist != null) && (Audio574831.this.audioService != null))
			{
				Playlist playlist = Audio574831.this.audioService.getPlaylist();
				if ((playlist != null) && (playlist.size() != 0))
				{
					if (Audio574831.this.playlist.matches(playlist))
					{
						Audio574831.this.playlist = playlist;
						Audio574831.this.audioService.startIndex = 0;
						Audio574831.this.audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter)Audio574831.this.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(playlist);
						}
					}
				}
				else
				{
					Audio574831.this.audioService.setPlaylist(Audio574831.this.playlist);
					Audio574831.this.audioService.startIndex = 0;
					Audio574831.this.audioService.setAutoStart(false);
				}

				// A pending autoplay can run only now, when both the playlist and the service
				// exist. An explicit track from the intent wins. Otherwise track 0 plays only if
				// the service is stopped, or paused on another playlist, so a paused track of this
				// playlist is not restarted.
				if (Audio574831.this.autoPlayTrack >= 0)
				{
					Audio574831.this.playTrackAt(Audio574831.this.autoPlayTrack);
					Audio574831.this.autoPlayTrack = -1;
					Audio574831.this.autoPlayPending = false;
				}
				else if (Audio574831.this.autoPlayPending)
				{
					boolean isCurrentPlaylist = Audio574831.this.isPlayingCurrentPlaylist();
					if ((Audio574831.this.audioService.isStopped()) || ((Audio574831.this.audioService.isPaused()) && (!isCurrentPlaylist)))
					{
						Audio574831.this.playTrackAt(0);
					}
					Audio574831.this.autoPlayPending = false;
				}
			}
			// The icons follow the stored modes whether or not a playlist is present.
			Audio574831.this.updateModeIcons();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService keeps its reference until onDestroy sets it
			// to null.
			Audio574831.this.serviceBound = false;
		}
	};

	/**
	 * On connection the cache service is given its data file name and told to load its saved state
	 * if needed, before any cache action uses it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder)
		{
			Audio574831.this.audioCacheService = (AudioCacheService)(((ServiceBinder)binder).serviceRef.get());
			Audio574831.this.cacheBound = true;
			Audio574831.this.audioCacheService.setCurrentFile("audio_cache.dat");
			Audio574831.this.audioCacheService.loadIfNeeded("Audio574831_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			Audio574831.this.cacheBound = false;
			Audio574831.this.playlistLoadTask = null;
		}
	};

	/**
	 * Blinks the current time view while playback is paused.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Each tick flips visibility. With showTimeOnNextTick false at start, the first tick
			// hides the time and the next one shows it, so the text flashes at the timer's period.
			if (Audio574831.this.currentTimeView != null)
			{
				Audio574831.this.currentTimeView.setVisibility(Audio574831.this.showTimeOnNextTick ? View.VISIBLE : View.INVISIBLE);
				Audio574831.this.showTimeOnNextTick = !Audio574831.this.showTimeOnNextTick;
			}
		}
	});

	/**
	 * Moves the seek bar along with the playback position.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			// Runs only while both the service and the seek bar exist. onStop nulls seekBar, so
			// the loop ends on its next tick.
			if (Audio574831.this.audioService != null)
			{
				if (Audio574831.this.seekBar != null)
				{
					int position = Audio574831.this.audioService.getPosition();
					// A position of -1 means none is known, and the label then shows 0:00.
					if (position != -1)
					{
						Audio574831.this.seekBar.setProgress(position);
						Audio574831.this.setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						Audio574831.this.seekBar.setProgress(position);
						Audio574831.this.setCurrentTimeText("0:00");
					}
                    // Keep the progress updated while playing.
					if (Audio574831.this.audioService.isPlaying())
						Audio574831.this.seekBar.postDelayed(Audio574831.this.progressUpdater, 1000L);
				}
			}
		}
	};

	//*************************
	// Lifecycle Event Handlers
	//*************************

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained first because onStart and onStop register and unregister all three receivers
		// through this manager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio574831_activity_title);
		// The transport controls are inflated from a ViewStub. NO_ID leaves the inflated root with
		// the id its own layout gives it, and if the stub is absent this step is skipped.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null)
		{
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null)
			{
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are kept in fields because updatePlayPauseButtons toggles
		// them. The other controls only need a listener, and every listener routes to onClick.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The accent color is used later when the share text falls back to the app name.
		if (accentColor == -1)
		{
			accentColor = ThemeColors.getDefaultColor(this);
		}

		// gettingTrackInfo becomes true when a track info dialog was showing or a fetch was in
		// progress before recreation. It decides below whether a saved playlist of any age is
		// accepted.
		boolean gettingTrackInfo;
		if (savedInstanceState != null)
		{
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = gettingTrackInfo;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved trackInfoItem means a fetch was interrupted, so the item is kept across
			// recreation.
			this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.trackInfoItem != null)
				gettingTrackInfo = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The status text is applied again so the title bar shows the same message after
			// recreation.
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				setTitleText(this.statusText);

			this.refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null)
		{
			// The autoplay extra is honored only on first creation. Without this check, a
			// recreated activity would start the same track again on every rotation.
			this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		else
		{
			fromNotification = false;
		}

		// If this is the first run of this activity and we're not coming from a notification, try to auto-play.
		this.autoPlayPending = (savedInstanceState == null) && !fromNotification;

		// When the manager is not already loading, the playlist source is chosen now. An
		// expandable playlist is loaded asynchronously and arrives through
		// PlaylistManagerReceiver. A fixed one is built synchronously from the resource arrays and
		// shown at once.
		if (!Audio574831_PlaylistManager.isLoading(this))
		{
			this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio574831_track_types, R.array.Audio574831_track_files);
			if (this.playlistIsExpandable)
			{
				this.needRefreshAction = true;
				// Accept any saved playlist while the track info is being restored; otherwise one day old at most.
				loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// The key and the owner class name tie the built playlist to this screen;
				// expandPlaylist uses the same key.
				expander.key = "Audio574831/playlist_1014848_865048_574831";
				Playlist.PlaylistExpander filledExpander = expander.withResources(this, R.array.Audio574831_track_files, R.array.Audio574831_track_titles, R.array.Audio574831_track_descriptions, R.array.Audio574831_track_types);
				// Shuffle and repeat come from the stored preferences, so a fresh playlist starts
				// in the user's last modes.
				filledExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				filledExpander.shuffleMode = getShuffleMode();
				filledExpander.repeatMode = getRepeatMode();
				filledExpander.ownerClass = getClass().getName();
				this.playlist = filledExpander.build();
				refreshAdapter();
			}
		}
		else
		{
			// A load is already running, so no new one starts. On first creation there is no saved
			// state to restore the flags from, so they are computed again, and a running expansion
			// shows refresh progress.
			if (savedInstanceState == null)
			{
				this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio574831_track_types, R.array.Audio574831_track_files);
			}
			if (Audio574831_PlaylistManager.isExpanding(this))
			{
				startRefreshProgress();
			}
		}

		// The volume keys adjust music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Records the screen rotation at creation; the field stays -1 if no display is returned.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			this.rotation = display.getRotation();
		}

		// -1 means no palette swatch yet. Colors come from the toolbar theme until
		// onToolbarSwatchReady supplies one.
		applyThemeColor(-1);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		this.playerType = PodcastPreferences.getPlayerType(this);

		// Binds only when not already bound or binding. The intent carries the START action and a
		// PLAYER_TYPE of 0, and BIND_AUTO_CREATE creates the service if it is not running.
		if ((!this.serviceBound) && (!this.serviceBinding))
		{
			this.serviceBinding = true;
			Intent serviceIntent = new Intent("com.soltevo.carole_samaha.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null. onStop nulls the
		// fields, so repeated starts never register a receiver twice. Each filter also adds the
		// DEFAULT category.
		if (this.audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
			}
		}

		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
			}
		}

		// Refreshes at once. If the service is not bound yet, the controls show the idle state
		// until onServiceConnected refreshes them again.
		refreshPlaybackUi();
	}

    @Override
	protected void onResume()
	{
		super.onResume();
    }

    @Override
	protected void onPause()
	{
		super.onPause();

        // Save the current list position so we can restore it if the Activity is recreated.
        saveListState();

		// Any retain request has been handled by this point, so the flag is reset.
		this.retainingInstance = false;
    }

    @Override
    protected void onStop()
	{
		super.onStop();
		// Teardown mirrors onStart. Blinking stops first, and a playlist the manager is not busy
		// with is saved before the service and receivers are released.
		stopBlinking();

		// Save the current playlist, if appropriate.
		if (this.playlistIsExpandable && !Audio574831_PlaylistManager.isBusy(this))
		{
			savePlaylist();
		}

		if (this.cacheTask != null)
		{
			this.cacheTask.cancel(true);
			this.cacheTask = null;
		}

		// Unbinding resets both binding flags so the next onStart binds again. audioService itself
		// is kept until onDestroy.
		if (this.serviceBound)
		{
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
		}
		if (this.audioReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.ringtoneReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistReceiver != null)
		{
			this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		// titleView and seekBar are dropped so the next refresh looks them up again. A null
		// seekBar also ends the progress updater loop.
		this.titleView = null;
		this.seekBar = null;
		stopRefreshProgress();
	}

    @Override
    protected void onDestroy()
	{
		// Stop getting the extra info.
		if (this.extraTrackInfoTask != null)
		{
			// Cancelling with interruption stops a running track info fetch. A cancelled AsyncTask
			// does not run onPostExecute, so its listener does not reach the dialogs after
			// destruction.
			this.extraTrackInfoTask.cancel(true);
			this.extraTrackInfoTask = null;
		}
		this.trackInfoItem = null;

		// We're not bound to the service anymore.
		this.audioService = null;

		super.onDestroy();
	}

    @Override
    public void onBackPressed()
	{
		super.onBackPressed();
	}

    @Override
	protected void setContentView()
	{
        // Set the main view.
		setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
	{
        return true;
    }

    /**
     * Called when the toolbar colors are ready.
     *
     * @param actionBarBlendColor the action bar swatch, or -1 if none
     * @param swatchColor the color for the playback controls
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarBlendColor, int swatchColor)
	{
        // -1 means the action bar has no swatch, so the controls bar keeps its current background.
        if (actionBarBlendColor != -1)
		{
            toolbarColor = actionBarBlendColor;
			// Update the transport controls.
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
        applyThemeColor(swatchColor);
    }

    @Override
	protected boolean getHandleCustomWindowColor()
	{
        return false;
    }

    @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
	protected boolean isParentReachable()
	{
		// The parent is reachable only when the shared resolver reports it for the "material" key.
		return reachabilityHelper.isReachable(this, "material");
	}

    @Override
	protected boolean isDetailActivity()
	{
		return false;
	}

    @Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

    @Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio574831_activity_title);
	}

    @Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

    @Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is being retained across a configuration change; onPause clears
		// the flag.
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Update the playlist if appropriate.
		if (this.playlistIsExpandable) {
			AdManager.resume();
			// The stored status decides how an expandable playlist is refreshed when the activity
			// comes back from being stopped. Any other status leaves the playlist as it is.
			PlaylistStatus status = Audio574831_PlaylistManager.readStatus(this);

			// An expanded but unsaved playlist is expanded again. A saved one is reloaded if it is
			// at most one day old.
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				// Reload from disk.
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outBundle)
	{
		// Every track info field is saved, so the dialog can be rebuilt. The scroll offset is read
		// from the live view and written only while the dialog is up; otherwise onCreate falls
		// back to 0.
		super.onSaveInstanceState(outBundle);

		// Save the extra track info state.
		if (this.trackInfoItem != null)
			outBundle.putParcelable("GettingTrackInfo", this.trackInfoItem);

		outBundle.putString("LastBad7Html", this.lastBadHtml);

		outBundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		if ((this.showingTrackInfo) && (this.trackInfoView != null))
		{
			View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outBundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}

		outBundle.putString("TrackInfoTitle", this.trackInfoTitle);
		outBundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outBundle.putString("TrackInfoArtist", this.trackInfoArtist);
		outBundle.putString("TrackInfoYear", this.trackInfoYear);
		outBundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outBundle.putString("TrackInfoDescription", this.trackInfoDescription);

		outBundle.putBoolean("StartProgressWhenActionReady", this.refreshProgressPending);
		outBundle.putBoolean("NeedRefreshAction", this.needRefreshAction);

		outBundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);

		outBundle.putString("StatusText", this.statusText);
	}

	//************************************************************
	// Playback helpers
	//************************************************************

	private void applyThemeColor(int swatchColor)
	{
        // Resolves the active color. A swatch wins. Without one, the text color of the toolbar
        // theme is used, and if that theme attribute is missing the previous activeColor,
        // initially 0xDFFFFFFF, stays.
        if (swatchColor == -1)
		{
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
			{
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.activeColor = swatchColor;
            }
        }
		else
        {
            // There's a swatch.
            this.activeColor = swatchColor;
        }

		// The inactive color starts equal to the active one and is replaced by the theme's
		// inactive variant when a toolbar theme exists. The shuffle and repeat indicators use it,
		// and every other control uses activeColor.
		this.inactiveColor = this.activeColor;
		int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
		}

        // SRC_IN paints the color over the icon's opaque pixels, keeping its shape and replacing
        // its own color.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
			textView.setTextColor(this.activeColor);
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(this.activeColor);

		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null)
			imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null)
			imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(this.activeColor);
    }

    private boolean isPlayingCurrentPlaylist()
	{
        // True only when the service is bound and its playlist matches ours. Every control that
        // asks the service about the current track depends on this check.
        return (this.audioService != null) && (this.playlist != null) && (this.playlist.matches(this.audioService.getPlaylist()));
    }

    private void refreshPlaybackUi()
	{
		// The seek bar is looked up again each time because onStop nulls it.
		this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
		if (this.seekBar != null)
		{
			// With no service, or with another playlist playing, the controls show an idle state:
			// a disabled seek bar at zero, the play button, 0:00 times and the no-track title.
			if ((this.audioService == null) || (!isPlayingCurrentPlaylist()))
			{
				this.seekBar.setEnabled(false);
				this.seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTitleText(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else {
				this.seekBar.setEnabled(true);
				if (!this.audioService.hasTrack()) {
					this.seekBar.setProgress(0);
				} else {
					// The seek bar's maximum is the track duration, so progress values use the
					// same units as getPosition and seekTo.
					this.seekBar.setMax(this.audioService.getDuration());
					// The service's title replaces the current one only when nothing meaningful is
					// shown. A status or error message set earlier therefore survives the refresh.
					if (this.titleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track)))
						setTitleText(this.audioService.getCurrentTitle());
					int currPosition = this.audioService.getPosition();
					if (currPosition != -1) {
						this.seekBar.setProgress(currPosition);
						setCurrentTimeText(TimeFormatter.format(currPosition));
					} else {
						this.seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = this.audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    // Keep the progress updated while playing.
					if (this.audioService.isPlaying())
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
				// A new listener is installed on every refresh. A user drag seeks only while this
				// playlist is playing, but the time label follows the drag either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if ((fromUser) && (Audio574831.this.audioService != null))
						{
							if (Audio574831.this.isPlayingCurrentPlaylist())
								Audio574831.this.audioService.seekTo(progress);
							Audio574831.this.setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				// Pause shows only when the service is playing, and updatePlayPauseButtons also
				// requires the playing list to be ours.
				updatePlayPauseButtons(this.audioService.isPlaying());
			}
		}
    }

    private SharedPreferences getAppPreferences()
	{
        // The modes are kept in this named file, not in the activity's own preferences file that
        // saveListState uses.
        return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins, and SEQUENTIAL is the default when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. The fallback chain runs
     * only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode()
	{
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
		{
            result = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null)
		{
            if (this.playlist != null)
			{
                result = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
			{
                result = this.audioService.getShuffleMode();
            }
            else
            {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Same lookup as getShuffleMode, with OFF as the stored default and the final fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
	{
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
		{
            result = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (result == null)
		{
            if (this.playlist != null)
			{
            	result = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
			{
            	result = this.audioService.getRepeatMode();
            }
            else
            {
            	result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * Both the activity's playlist and the service's playlist get the new mode, and turning
     * shuffle on shuffles each. The service's list is not shuffled again when isSameList reports
     * it is the same list as ours.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist == null || !servicePlaylist.isSameList(this.playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIcon(shuffleMode);
        // The mode is persisted so it survives restarts and is what getShuffleMode returns next.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and stay silent, while the indicator button passes text and
        // gets a toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * Unlike shuffle, the service gets the repeat mode through its own setter rather than through
     * its playlist's field.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive color and SHUFFLE keeps the current icon
     * in the active color. Any other value resets the icon to inactive and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
     * ALL_TRACKS shows the repeat icon active. The final SRC_IN filter decides the color that is
     * displayed.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu items.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		// When sharing is enabled, the share item is forced onto the toolbar as an always-visible
		// icon; otherwise it is removed from the menu.
		if (this.showShareMenu)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		// The refresh item stays only when expansion is possible. A progress request made before
		// the menu existed is started now that the item can be found.
		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.refreshProgressPending)
				startRefreshProgress();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;

        switch (item.getItemId())
		{
            case R.id.goto_current_track:
				// Scrolls only when this playlist is the one playing and has a valid current
				// index; otherwise a long toast says there is no current track.
				if (isPlayingCurrentPlaylist() && this.playlist.isValidIndex(this.playlist.getCurrentIndex()))
					this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				processed = true;
                break;

			// The list position is saved first, so refreshAdapter can restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
			{
				// Take the current list position.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			}

			// The repeat choices need a playlist. Without one they report unprocessed and go on to
			// the superclass handler.
			case R.id.repeat_mode_all:
				if (this.playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
					break;
				}
				processed = false;
				break;

			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
					break;
				}
				processed = false;
				break;

			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
					break;
				}
				processed = false;
				break;

			case R.id.share:
			{
				// The share text prefers the service's current title, unless it is the no-track
				// placeholder, followed by the item's URL when showsUrl is set. With no service
				// track it describes the playlist's current item, and with neither it names the
				// app.
				String playingText = "";
				if ((this.audioService != null) && this.audioService.hasTrack())
				{
					String track = this.audioService.getCurrentTitle();
					if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track))))
						playingText = getString(R.string.listening_to, track);

					AudioItem playingItem = this.audioService.getCurrentItem();
					if ((playingItem != null) && playingItem.showsUrl())
					{
						if (playingText.length() > 0)
							playingText = playingText + " ";
						playingText = playingText + playingItem.url;
					}
				}
				else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
				{
					playingText = buildNowPlayingText(this.playlist.getCurrentItem());
				}

				String shareText = playingText.length() == 0
						? getString(R.string.listening_to, ThemeColors.getAppName(this, this.accentColor)) : playingText;

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);

				processed = true;
				break;
			}

			// The shuffle choices set the mode but report unprocessed, so the superclass handler
			// also receives them.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				processed = false;
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				processed = false;
				break;

			case R.id.stop:
				if (this.audioService != null)
				{
					// Stop is sent as an intent with the service's own stop action rather than as
					// a direct call.
					startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				processed = true;
				break;

			default:
				processed = false;
				break;
		}

        // Pass anything unmatched to the default handler.
        if (!processed)
		{
			if (super.onOptionsItemSelected(item)) {
				return true;
			}

			return false;
		}

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
		// Each time the menu is shown, the submenu entries matching the stored shuffle and repeat
		// modes are checked.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu sub = menuItem.getSubMenu();
			if (sub != null)
			{
				MenuItem item = sub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu sub = repeatItem.getSubMenu();
			if (sub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;

				switch (repeatMode)
				{
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

				MenuItem item = sub.findItem(repeatId);
				if (item != null)
				{
					item.setChecked(true);
				}
			}
		}

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text for one item. For title "Song", artist "A" and album "B" the track
     * part becomes "Song (A, B)". With only an album it is "Song (B)", and with no details it is
     * just "Song".
     */
    private String buildNowPlayingText(AudioItem currItem)
	{
        String nowPlaying = "";
        if (currItem != null)
		{
            String track = currItem.title;
            if ((track != null) && (track.length() > 0))
			{
				String artist = currItem.artist;
				String albumTitle = currItem.album;
				String year = currItem.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbumTitle = (albumTitle != null) && (albumTitle.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbumTitle || hasYear)
				{
					String details = track + " (";
					if (hasArtist)
					{
						details = details + artist;
						if (hasAlbumTitle)
							details = details + ", " + albumTitle;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasAlbumTitle)
					{
						details = details + albumTitle;
						if (hasYear)
							details = details + ", " + year;
					}
					else if (hasYear)
					{
						details = details + year;
					}
					track = details + ")";
				}

				// With showsUrl, the URL is appended after a space, giving for example "Song (A,
				// B) " followed by the URL.
				nowPlaying = currItem.showsUrl() ? (track.length() > 0 ? track + " " : track) + currItem.url : track;
			}
			else
			{
				// An untitled item is described by its URL alone, or by an empty string when it
				// has none. Either way the result is wrapped in the listening_to text.
				String uri = currItem.url;
				if ((uri != null) && (uri.length() > 0))
				{
					nowPlaying = currItem.url;
				}
			}
		}

        return getString(R.string.listening_to, nowPlaying);
    }

    //***********************************************************
    // UI update helpers
    //***********************************************************

    private void setTitleText(String text)
	{
        // statusText mirrors what the title shows. refreshPlaybackUi and the service receiver
        // compare it with the no-track string to decide whether to overwrite it.
        this.statusText = text;
        if (this.titleView == null)
            this.titleView = (TextView)findViewById(R.id.track_title);
        if (this.titleView != null)
			this.titleView.setText(text);
	}

    /**
     * The time and title views are looked up on first use and cached, so callers need not check
     * whether the controls were inflated.
     */
    private void setCurrentTimeText(String text)
	{
        if (this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null)
			this.currentTimeView.setText(text);
	}

    private void setTotalTimeText(String text)
	{
        if (this.totalTimeView == null)
            this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null)
			this.totalTimeView.setText(text);
	}

    private void resetSeekBar()
	{
		// Used when playback stops: progress and the current time both return to zero.
		if (this.seekBar == null)
			this.seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (this.seekBar != null)
			this.seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

    /**
     * Start blinking the current time, if the blinker is available.
     */
    private void startBlinking()
	{
		if (this.blinker != null)
			this.blinker.start();
	}

    /**
     * Stop blinking the current time, if it is.
     */
    private void stopBlinking()
	{
		// The blinker is stopped only once the time view exists. The view is then forced visible,
		// so a pause that ends mid-blink does not leave the time hidden.
		if ((this.blinker != null) && (this.currentTimeView != null))
		{
			this.blinker.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

    private void startRefreshProgress()
	{
        // Without a menu item yet, the request is only recorded, and onCreateOptionsMenu starts it
        // once the item exists.
        this.refreshProgressPending = this.refreshMenuItem == null;
        if (this.refreshMenuItem != null)
			MenuItemCompat.expandActionView(this.refreshMenuItem);
	}

    private void stopRefreshProgress()
	{
		if (this.refreshMenuItem != null)
			MenuItemCompat.collapseActionView(this.refreshMenuItem);

        this.refreshProgressPending = false;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is created and reused, so a new message replaces the text of the previous
            // one.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause shows only when the service is playing and the playing list is ours. In every
		// other case play shows.
		boolean shouldHidePlay = isPlaying && isPlayingCurrentPlaylist();

		if (this.playButton == null)
			this.playButton = (ImageButton)findViewById(R.id.play);
		if (this.playButton != null)
		{
			if (shouldHidePlay)
				this.playButton.setVisibility(View.GONE);
			else
				this.playButton.setVisibility(View.VISIBLE);
		}

		if (this.pauseButton == null)
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		if (this.pauseButton != null)
		{
			if (shouldHidePlay)
				this.pauseButton.setVisibility(View.VISIBLE);
			else
				this.pauseButton.setVisibility(View.GONE);
		}
    }

    private static String getEventName()
    {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

	private boolean isCachedFilePresent(String path)
	{
		// True only with a bound cache service, a non-empty path, and an existing file at the
		// cache path the service maps the path to.
		return (this.audioCacheService != null) && (path != null) && (path.length() > 0)
				&& new File(this.audioCacheService.getCachePath(path)).exists();
	}

	/**
	 * Marks the index in our playlist, then fetches the item through the adapter. With an item and
	 * a service, it hands the playlist to the service and sends a PLAY intent carrying the track
	 * index. If the service is not bound, it binds using the same intent and returns, leaving the
	 * refresh to onServiceConnected.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null)
			item = (AudioItem)adapter.getItem(trackIndex);
		if ((item != null) && (this.audioService != null))
		{
			this.audioService.setPlaylist(this.playlist);
			this.audioService.startIndex = 0;
			this.audioService.setAutoStart(false);

			Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			// Tell service which track to play.
			playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", trackIndex);
			startService(playIntent);

			// titleView is cleared so the next refresh looks the title view up again.
			this.titleView = null;
			if (!this.serviceBound)
			{
				this.serviceBinding = true;
				bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			refreshPlaybackUi();
		}
	}

	private void saveListState()
	{
		if (this.layoutManager != null)
		{
			// Use first fully-visible row to improve repeatability.
			int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition finds none when no row is fully visible, as
			// with an empty list or one tall row. Position 0 is stored instead.
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;
			// getPreferences gives a preferences file private to this activity class.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt(PREF_LIST_INDEX, listIndex);

					if (this.playlist != null)
					{
						// The playback state name and current index are stored too; refreshAdapter
						// reads only the list index back.
						editor.putString(PREF_STATE, this.playlist.playbackState.name());
						editor.putInt(PREF_CURRTRACK, this.playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean canWriteSettings()
	{
		// Before Marshmallow, writing system settings needs no runtime grant, so it counts as
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return Settings.System.canWrite(this);
		}
        return true;
    }

	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A null telephony manager counts as having telephony. Only a phone type of NONE reports
		// none, which hides the ringtone menu entry and refuses ringtones.
		return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private boolean isNewHtml(String url)
	{
		// True for any non-null URL other than lastBadHtml; a null URL never qualifies.
		return (url != null) && (!url.equals(this.lastBadHtml));
	}

	/**
	 * Fills the track info fields from a stream's metadata.
	 */
	private void fillStreamInfo(AudioItem item, TrackMetadata metadata)
	{
		String shoutcastText;
		// For a stream item titled "Radio" with song title "Tune", the title becomes "Radio", two
		// line separators, then "Tune". An empty song title or the empty metadata instance leaves
		// just "Radio".
		if ((metadata != null) && (metadata != TrackMetadata.empty()))
		{
			String lineSeparator = System.getProperty("line.separator");
			this.trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
			// The stream section lists, one per line, online or offline status (a non-zero
			// streamStatus counts as online), current and unique listeners, peak listeners,
			// maximum listeners and bitrate.
			shoutcastText = new StringBuilder()
					.append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate))
					.toString();
		}
		else
		{
			this.trackInfoTitle = item.title;
			shoutcastText = "";
		}
		this.trackInfoShoutcast = shoutcastText;
		// Streams have no artist, album or year, so these are emptied and their dialog rows are
		// hidden.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = item.description;
	}

	private void showStreamInfo(final AudioItem item, final TrackMetadata metadata)
	{
		// Clearing the task and item marks the fetch as finished, so cancelling the wait dialog
		// afterwards does nothing.
		this.extraTrackInfoTask = null;
		this.trackInfoItem = null;
		if (this.handler != null)
		{
			// Runs through the handler so the dialog changes happen after the fetch callback has
			// returned.
			this.handler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					Audio574831.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					Audio574831.this.fillStreamInfo(item, metadata);
					Audio574831.this.trackInfoScrollY = 0;
					Audio574831.this.showingTrackInfo = true;
					Audio574831.this.showDialog(DIALOG_TRACK_INFO);
					Audio574831.this.isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * Hands the given playlist to the service, keeping the service's current track if it is also in
	 * the new playlist.
	 */
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Does nothing without a service or a new playlist. When the service holds none, the new
		// playlist is handed over as is.
		if ((this.audioService != null) && (newPlaylist != null))
		{
			Playlist activePlaylist = this.audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.checkState();
				// When the service's playlist is a different instance but matches the new one, the
				// current track is carried over. The old index is kept if it still points at the
				// service's current item; otherwise the item is searched for, then its URL. A
				// playlist that does not match returns without any handover.
				if (!activePlaylist.equalsPlaylist(this.playlist))
				{
					if (!activePlaylist.matches(newPlaylist))
					{
						return;
					}
					int newIndex = activePlaylist.getCurrentIndex();
					if ((newIndex == -1) || (!AudioItem.areSame(activePlaylist.getItem(newIndex), this.audioService.getCurrentItem())))
					{
						AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null)
						{
							newIndex = newPlaylist.indexOf(currentItem);
							if (newIndex == -1)
							{
								newIndex = newPlaylist.indexOfUrl(currentItem.url);
							}
						}
						else
						{
							newIndex = -1;
						}
					}
					// An index of -1 from a failed search fails isValidIndex, so the new playlist
					// keeps its own current index.
					if (newPlaylist.isValidIndex(newIndex))
					{
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's playback state is copied, so the new playlist reports the same
				// state as the one it replaces.
				newPlaylist.playbackState = this.audioService.getState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll position. It then runs a pending autoplay under the same rules as onServiceConnected.
	 */
	protected void refreshAdapter()
	{
		if (this.recyclerView == null)
			return;

		if (this.recyclerView.getAdapter() == null)
		{
			// The activity serves as the context and as both listener roles for the adapter.
			this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio574831));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(this.playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			// Restore the saved list position.
			int restoreAt = prefs.getInt(PREF_LIST_INDEX, 0);
			if (this.layoutManager != null)
				this.layoutManager.scrollToPosition(restoreAt);
		}
		if ((this.playlist != null) && (this.audioService != null))
		{
			if (this.autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist)))
				{
					playTrackAt(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else
			{
				// Without a pending autoplay there is nothing more to do, and autoPlayPending
				// stays false.
				if (!this.autoPlayPending)
					return;
				boolean isCurrentPlaylist = this.playlist.matches(this.audioService.getPlaylist());
				if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!isCurrentPlaylist)))
				{
					playTrackAt(0);
				}
			}
			this.autoPlayPending = false;
		}
	}

	@Override
	public final void onItemClick(int position)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateContextMenu(ContextMenu menu, int position)
	{
		// The group id encodes the action and the item id encodes the row position, and
		// onContextItemSelected decodes both. Group 6 is track info, 1 ringtone, 2 notification
		// sound, 3 alarm sound and 4 share.
		if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
		{
			AudioItem item = this.playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// The ringtone entry needs telephony as well as the flag.
			if ((this.ringtoneEnabled) && (hasTelephony()))
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (this.notificationEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (this.alarmEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (this.shareEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row position; -1 goes straight to the superclass handler.
		int position = item.getItemId();
		if (position != -1)
		{
			int groupId = item.getGroupId();
			if (groupId != 6)
			{
				Intent intent = null;
				groups:
				switch (groupId)
				{
					case 1:
						// Writing the setting needs the write-settings grant first. With it,
						// setRingtoneWithPermission checks storage permission next. Without it,
						// the user is sent to the system screen and the flow resumes in
						// onActivityResult.
						if (this.ringtoneEnabled)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(1, position);
								return true;
							}
							requestWriteSettingsPermission(1, position);
							return true;
						}
						break;

					case 2:
						if (this.notificationEnabled)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(2, position);
								return true;
							}
							requestWriteSettingsPermission(2, position);
							return true;
						}
						break;

					case 3:
						if (this.alarmEnabled)
						{
							if (canWriteSettings())
							{
								setRingtoneWithPermission(3, position);
								return true;
							}
							requestWriteSettingsPermission(3, position);
							return true;
						}
						break;

					case 4:
						// Sharing a row builds the same now-playing text as the toolbar share, but
						// for the selected item. It shows a toast when there is no playlist or the
						// item is missing.
						if (this.shareEnabled)
						{
							if (this.playlist != null)
							{
								AudioItem selected = this.playlist.getItem(position);
								if (selected != null)
								{
									String nowPlayingText = buildNowPlayingText(selected);
									String shareText = nowPlayingText.length() == 0
											? getString(R.string.listening_to, ThemeColors.getAppName(this, this.accentColor)) : nowPlayingText;
									intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
								}
								else
								{
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (intent != null)
							{
								startActivity(intent);
								return true;
							}
						}
						break;

					// Other groups are handled in the nested switch. break groups leaves both
					// switches and returns true at the end. A plain break leaves only the inner
					// switch and returns true after the analytics calls. Unknown groups go to the
					// superclass handler.
					default:
					{
						Intent serviceIntent;
						switch (groupId)
						{
							// Group 11 downloads a cacheable non-stream track and then plays it. A
							// PendingIntent wraps a PLAY intent with the track index, player type,
							// playlist id, manager prefix and title, plus a PendingIntent that
							// reloads the playlist file. It is handed to the cache service as the
							// intent for completion.
							case 11:
								if (this.playlist != null)
								{
									AudioItem selected = this.playlist.getItem(position);
									if ((selected != null) && selected.isCacheable() && (!selected.type.isStream()))
									{
										// Separate request codes from IdGenerator keep the two
										// PendingIntents distinct. PendingIntents with the same
										// request code and equal intents would otherwise resolve
										// to the same one.
										int requestCode = IdGenerator.next();
										Playlist currentPlaylist = this.playlist;
										String title = selected.title;
										Intent playIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY", null, this, AudioService.class);
										playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", position);
										playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
										if (currentPlaylist != null)
										{
											playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", currentPlaylist.id);
										}
										playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX", Audio574831_PlaylistManager.getPrefix());
										if ((title != null) && (!title.isEmpty()))
										{
											playIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", title);
										}
										Intent loadIntent = Audio574831_PlaylistManager.createLoadIntent(this, "Audio574831_playlist.json");
										playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
										PendingIntent completedIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
										if (completedIntent != null)
										{
											if (this.audioCacheService != null)
											{
												this.audioCacheService.startDownload(selected.url, false, true, completedIntent);
												break;
											}
											Intent downloadIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
											downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", selected.url);
											downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
											downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT", completedIntent);
											startService(downloadIntent);
											break;
										}
										Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
										return true;
									}
								}
								break groups;

							// Group 12 downloads only, with AUTOPLAY false, through the bound
							// cache service or an intent when it is not bound.
							case 12:
								if (this.playlist != null)
								{
									AudioItem selected = this.playlist.getItem(position);
									if ((selected != null) && selected.isCacheable() && (!selected.type.isStream()))
									{
										if (this.audioCacheService != null)
										{
											this.audioCacheService.download(selected.url);
											return true;
										}
										serviceIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", selected.url);
										serviceIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
										startService(serviceIntent);
										return true;
									}
								}
								break groups;

							// Group 13 cancels a download and needs the bound cache service; there
							// is no intent fallback.
							case 13:
								if ((this.playlist != null) && (this.audioCacheService != null))
								{
									AudioItem selected = this.playlist.getItem(position);
									if (selected != null)
									{
										this.audioCacheService.cancelDownload(selected.url);
										return true;
									}
								}
								break groups;

							// Groups 14 and 15 both play the selected row.
							case 14:
							case 15:
								playTrackAt(position);
								break;

							// Pause applies only to the current track of this playlist while the
							// service is playing it; otherwise nothing is sent.
							case 16:
								if ((this.audioService != null) && (this.playlist != null)
										&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(position))
								{
									this.audioService.startIndex = 0;
									this.audioService.setAutoStart(false);
									startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break groups;

							case 17:
								if ((this.audioService != null) && (this.playlist != null)
										&& this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(position))
								{
									this.audioService.startIndex = 0;
									this.audioService.setAutoStart(false);
									startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
									return true;
								}
								break groups;

							// Group 18 resets progress. On the current track the service also
							// seeks to zero. For any other track only the cache service's stored
							// progress is set to zero, and the list redraws when anything changed.
							case 18:
								if ((this.audioService != null) && (this.playlist != null))
								{
									boolean changed = false;
									if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrent(position))
									{
										this.audioService.startIndex = 0;
										this.audioService.setAutoStart(false);
										this.audioService.seekTo(0);
										if (this.audioCacheService != null)
											this.audioCacheService.setProgress2(this.playlist.getUrl(position), 0);
										changed = true;
									}
									else if (this.audioCacheService != null)
									{
										this.audioCacheService.setProgress2(this.playlist.getUrl(position), 0);
										changed = true;
									}
									if (changed)
									{
										RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
										if (adapter != null)
										{
											adapter.notifyDataSetChanged();
											return true;
										}
									}
								}
								break groups;

							// Group 19 deletes the cached file, through the bound service or a
							// DELETE intent.
							case 19:
								if (this.playlist != null)
								{
									AudioItem selected = this.playlist.getItem(position);
									if (selected != null)
									{
										if (this.audioCacheService != null)
										{
											this.audioCacheService.deleteCached(selected.url);
											return true;
										}
										serviceIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
										serviceIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", selected.url);
										startService(serviceIntent);
										return true;
									}
								}
								break groups;

							default:
								return super.onContextItemSelected(item);
						}
						getEventName();
						getActivityTitleForAnalytics();
						return true;
					}
				}
			}
			else if (this.playlist != null)
			{
				// Group 6 remembers the item and shows the wait dialog; preparing that dialog
				// starts the fetch.
				AudioItem selected = this.playlist.getItem(position);
				if (selected != null)
				{
					selected.type.isStream();
					this.trackInfoItem = selected;
					showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
				}
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

    /**
     * The request code doubles as the action (1 ringtone, 2 notification, 3 alarm) and as the
     * permission request code, so onRequestPermissionsResult can map it back to a ringtone type.
     * The action and track are stored until the flow ends.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
	{
		this.permissionRequestCode = requestCode;
		this.permissionRequestTrack = position;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, the explanation dialog comes first. Its positive button
			// asks for the permission, and any other answer or a cancel drops the stored request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message,
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(
										Audio574831.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio574831.this.permissionRequestCode = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}

		// With storage permission held, the action runs at once and the stored request is cleared.
		switch (requestCode)
		{
			case 1:
				// Actions 1, 2 and 3 map to the RingtoneManager types TYPE_RINGTONE,
				// TYPE_NOTIFICATION and TYPE_ALARM.
				setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}

		this.permissionRequestCode = -1;
		this.permissionRequestTrack = -1;
	}

	/**
	 * Asks before sending the user to the system write-settings screen for this package. The
	 * result arrives in onActivityResult under REQUEST_WRITE_SETTINGS, where the stored action and
	 * track resume.
	 */
	private void requestWriteSettingsPermission(int action, int position)
	{
		this.permissionRequestCode = action;
		this.permissionRequestTrack = position;
		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + Audio574831.this.getPackageName()));
								Audio574831.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio574831.this.permissionRequestCode = -1;
								permissionRequestTrack = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionRequestTrack = -1;
					}
				});
	}

	private void showPermissionDialog(String description, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
	{
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(description).setPositiveButton(onClickListener).setNegativeButton(onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1 to 3 are the ringtone actions and anything else goes to the superclass. The
		// stored request is cleared whatever the outcome.
		switch (requestCode)
		{
			case 1:
				// A non-empty result whose first entry is granted applies the ringtone to the
				// stored track. Any other answer drops it.
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(this.permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(this.permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
					setRingtoneFromItem(this.permissionRequestTrack, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		this.permissionRequestCode = -1;
		this.permissionRequestTrack = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On return from the settings screen, a granted write permission resumes the stored action
		// at the storage permission step; otherwise the request is dropped.
		if (requestCode == REQUEST_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				if ((this.permissionRequestCode != -1) && (this.permissionRequestTrack != -1))
				{
					setRingtoneWithPermission(this.permissionRequestCode, this.permissionRequestTrack);
				}
			}
			else
			{
				this.permissionRequestCode = -1;
				this.permissionRequestTrack = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index and item, not a
	 * live stream, and telephony for ringtones. The first failure shows a toast and stops.
	 */
	private void setRingtoneFromItem(int trackIndex, int ringtoneType)
	{
		// Without external storage, no ringtone is set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (this.playlist != null)
			{
				AudioItem item = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone is refused without telephony. Notification and alarm
					// sounds still work.
					if ((!hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					// SetRingtoneService receives the item, the playlist folder and the ringtone
					// type; its result is broadcast to SetRingtoneReceiver.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
					intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Throws for any type other than the three ringtone types; every caller in this class passes
	 * one of those three.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		int resId;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(resId);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
				// reach it. The button and a cancel both clear showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(this.trackInfoView)
						.setPositiveButton(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int button)
					{
						Audio574831.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						Audio574831.this.showingTrackInfo = false;
					}
				}).create();

			case DIALOG_WAIT_FOR_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a fetch task is running: it stops the task,
						// forgets the item and removes the dialog.
						if (Audio574831.this.extraTrackInfoTask != null) {
							Audio574831.this.extraTrackInfoTask.cancel(true);
							Audio574831.this.extraTrackInfoTask = null;
							Audio574831.this.trackInfoItem = null;
							Audio574831.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}

			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO)
		{
			// Each time the info dialog is shown, it is filled from the trackInfo fields, provided
			// the dialog is flagged as showing and its view exists.
			if ((this.showingTrackInfo) && (this.trackInfoView != null))
			{
				TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					// An empty or missing title shows the track_has_no_title text instead.
					titleText.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0)
							? this.trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Artist, album, year, stream info and description each have a heading, a divider
				// and a text view. All three are shown when the value is non-empty and hidden with
				// GONE otherwise.
				View heading = this.trackInfoView.findViewById(R.id.artist_heading);
				View line = this.trackInfoView.findViewById(R.id.artist_line);
				TextView tv = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
				if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(this.trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.album_heading);
				line = this.trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.album_text);
				if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(this.trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.year_heading);
				line = this.trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.year_text);
				if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(this.trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				line = this.trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
				if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(this.trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}

				heading = this.trackInfoView.findViewById(R.id.description_heading);
				line = this.trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)this.trackInfoView.findViewById(R.id.description_text);
				if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (tv != null)
					{
						tv.setText(this.trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// Restore the scroll position of the description.
						final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the dialog lays out its
							// content; scrolling earlier would have no height to scroll into.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, Audio574831.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (tv != null)
						tv.setVisibility(View.GONE);
				}
			}
		}
		else if (id == DIALOG_WAIT_FOR_TRACK_INFO)
		{
			// Preparing the wait dialog picks the fetcher: stream metadata for streams, asset tags
			// for bundled files, or a remote tag reader for the rest. With no item, the dialog is
			// removed.
			final AudioItem item = this.trackInfoItem;
			if (item != null)
			{
				if (item.type.isStream())
				{
					// Only a stream whose URL passes isNewHtml is fetched. Otherwise the info
					// dialog opens at once with empty stream metadata.
					if (isNewHtml(item.url))
					{
						this.trackInfoItem = item;
						MetadataFetchTask fetchTask = new MetadataFetchTask(new MetadataFetchTask.ResultListener()
						{
							@Override
							public void onMetadataFetched(TrackMetadata metadata)
							{
								Audio574831.this.showStreamInfo(item, metadata);
							}
						});
						this.extraTrackInfoTask = fetchTask;
						fetchTask.execute(new String[]{item.url});
						return;
					}
					showStreamInfo(item, TrackMetadata.empty());
					return;
				}
				this.trackInfoItem = item;
				// The asset and remote readers share this listener. A failure is treated as null
				// tags, so the dialog falls back to the item's own title, album, artist and year.
				ResultListener tagsListener = new ResultListener()
				{
					@Override
					public void onUnableToRetrieve(String message)
					{
						onResult(null);
					}

					@Override
					public void onResult(TagParser tags)
					{
						Audio574831.this.extraTrackInfoTask = null;
						Audio574831.this.trackInfoItem = null;
						Audio574831.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						Audio574831.this.trackInfoTitle = tags != null ? tags.title : item.title;
						Audio574831.this.trackInfoAlbum = tags != null ? tags.album : item.album;
						Audio574831.this.trackInfoArtist = tags != null ? tags.artist : item.artist;
						Audio574831.this.trackInfoYear = tags != null ? tags.year : item.year;
						Audio574831.this.trackInfoShoutcast = "";
						Audio574831.this.trackInfoDescription = item.description;
						Audio574831.this.trackInfoScrollY = 0;
						Audio574831.this.showingTrackInfo = true;
						Audio574831.this.showDialog(DIALOG_TRACK_INFO);
					}
				};
				if (item.isAsset())
				{
					AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
					this.extraTrackInfoTask = assetTask;
					try
					{
						String uri = item.url;
						String folder = this.playlist != null ? this.playlist.folder : null;
						// The asset path is the playlist folder, a slash and the item URL, or the
						// URL alone when the folder is null or empty.
						String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					}
					catch (IOException e)
					{
						// When the asset cannot be opened, the fetch ends and the wait dialog is
						// removed through the handler rather than from inside this prepare
						// callback.
						e.printStackTrace();
						this.extraTrackInfoTask = null;
						this.trackInfoItem = null;
						if (this.handler != null)
						{
							this.handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									Audio574831.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				// Any other item is read remotely from its URL.
				RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
				this.extraTrackInfoTask = remoteTask;
				remoteTask.execute(new String[]{item.url});
				return;
			}
			if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						Audio574831.this.removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public void onClick(View button)
	{
        if (button == null)
			return;

		int id = button.getId();
		if (id == R.id.play)
		{
			if (this.audioService != null)
			{
				// Play hands our playlist to the service and plays its current index, or 0 when
				// there is no playlist.
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;

				Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
				// Tell service which track to play.
				playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (this.audioService != null)
			{
				startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.stop)
		{
			if (this.audioService != null)
			{
				startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
			}
		}
		else if (id == R.id.prev)
		{
			// Previous and next go through the service while it plays our playlist. Otherwise they
			// move the local playlist's current index and redraw the list, or toast when there is
			// no playlist.
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.previous();
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingCurrentPlaylist())
			{
				startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
			}
			else if (this.playlist != null)
			{
				this.playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the
			// new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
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

    private void expandPlaylist()
	{
		// The expander carries only the key, the modes and the owner; the track resource ids
		// travel in the intent. The built playlist is stored as the manager's current playlist
		// before the service starts, and the result arrives as PLAYLIST_EXPANDED and is saved to
		// the JSON file.
		Intent updateIntent = new Intent("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio574831_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.key = "Audio574831/playlist_1014848_865048_574831";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClass = getClass().getName();

		Audio574831_PlaylistManager.setCurrentPlaylist(expander.build());

		updateIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574831_track_files);
		updateIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574831_track_titles);
		updateIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574831_track_descriptions);
		updateIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574831_track_types);
		updateIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574831_playlist.json");
		updateIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(updateIntent);

		this.startRefreshProgress();
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Callers pass one day or 0 as the maximum age. The result arrives as PLAYLIST_LOADED, or
		// as PLAYLIST_NOT_LOADED, which triggers an expansion.
		Intent loadIntent = new Intent("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.LOAD", null, this, Audio574831_PlaylistManager.class);

		loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574831_playlist.json");
		loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.soltevo.carole_samaha.Audio574831.PlaylistManager.action.SAVE", null, this, Audio574831_PlaylistManager.class);
		saveIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574831_playlist.json");
		// The manager saves its current playlist, so it is set to ours before the SAVE intent
		// starts.
		Audio574831_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Whether to attach the new playlist to the service is decided before this.playlist is
			// replaced. There is no attaching without a service, or when the service holds a
			// playlist that does not match ours.
			boolean attachToService = true;

			if ("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				if ((Audio574831.this.audioService == null)
						|| ((Audio574831.this.audioService.getPlaylist() != null) && (!Audio574831.this.audioService.getPlaylist().matches(Audio574831.this.playlist))))
				{
					attachToService = false;
				}
				// The modes are read before the loaded playlist is adopted, since it carries modes
				// of its own that would otherwise replace the user's.
				Playlist.RepeatMode repeatMode = Audio574831.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio574831.this.getShuffleMode();
				Playlist loadedPlaylist = Audio574831_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					Audio574831.this.playlist = loadedPlaylist;
					Audio574831.this.playlist.repeatMode = repeatMode;
					Audio574831.this.playlist.shuffleMode = shuffleMode;
					Audio574831.this.syncServicePlaylist(Audio574831.this.playlist);
					Audio574831.this.refreshAdapter();
					Audio574831.this.updateModeIcons();
					Audio574831.this.savePlaylist();

					if (attachToService)
					{
						Audio574831.this.audioService.setPlaylist(Audio574831.this.playlist);
						Audio574831.this.audioService.startIndex = 0;
					}
					Audio574831.this.refreshPlaybackUi();

					if ((Audio574831.this.audioService != null) && (Audio574831.this.isPlayingCurrentPlaylist())
							&& (Audio574831.this.audioService.getState() == AudioService.PlaybackState.Paused))
					{
						Audio574831.this.startBlinking();
					}
				}
				return;
			}
			// A playlist that could not be loaded, for example one older than the allowed age, is
			// rebuilt by expansion.
			if ("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				Audio574831.this.expandPlaylist();
				return;
			}
			if ("com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				if ((Audio574831.this.audioService == null)
						|| ((Audio574831.this.audioService.getPlaylist() != null) && (!Audio574831.this.audioService.getPlaylist().matches(Audio574831.this.playlist))))
				{
					attachToService = false;
				}
				Playlist.RepeatMode repeatMode = Audio574831.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio574831.this.getShuffleMode();
				Playlist expandedPlaylist = Audio574831_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					Audio574831.this.playlist = expandedPlaylist;
					Audio574831.this.playlist.repeatMode = repeatMode;
					Audio574831.this.playlist.shuffleMode = shuffleMode;
					Audio574831.this.syncServicePlaylist(Audio574831.this.playlist);
					Audio574831.this.refreshAdapter();
					Audio574831.this.updateModeIcons();
					if (attachToService)
					{
						Audio574831.this.audioService.setPlaylist(Audio574831.this.playlist);
						Audio574831.this.audioService.startIndex = 0;
					}
				}
				// Refresh progress stops even when the expansion produced no playlist.
				Audio574831.this.stopRefreshProgress();
				return;
			}
			// Only ERROR broadcasts reach this branch. Of the error statuses, only ERROR_EXPANDING
			// acts, by stopping refresh progress.
			if (!"com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.soltevo.carole_samaha.Audio574831.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String playlistStatus = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
				if (playlistStatus != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							Audio574831.this.stopRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			if (!Audio574831.this.isPlayingCurrentPlaylist())
				return;

			if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
				intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				switch (AudioService.PlaybackState.valueOf(stateString))
				{
					// While a track prepares, the title comes from the service and pause shows, so
					// playback appears started.
					case Preparing:
						if (Audio574831.this.audioService != null)
							Audio574831.this.setTitleText(Audio574831.this.audioService.getCurrentTitle());
						Audio574831.this.updatePlayPauseButtons(true);
						Audio574831.this.stopBlinking();
						if (Audio574831.this.seekBar != null)
							Audio574831.this.seekBar.setProgress(0);
						Audio574831.this.setCurrentTimeText("0:00");
						break;
					// A stop clears the title unless it already shows the no-track placeholder.
					case Stopped:
						Audio574831.this.resetSeekBar();
						Audio574831.this.updatePlayPauseButtons(false);
						Audio574831.this.stopBlinking();
						if ((Audio574831.this.statusText != null) && (!Audio574831.this.statusText.equals(Audio574831.this.getString(R.string.no_track))))
						{
							Audio574831.this.setTitleText("");
						}
						break;
					case Playing:
						Audio574831.this.refreshPlaybackUi();
						Audio574831.this.updatePlayPauseButtons(true);
						Audio574831.this.stopBlinking();
						break;
					case Paused:
						Audio574831.this.updatePlayPauseButtons(false);
						Audio574831.this.startBlinking();
						break;
					default:
						break;
				}
				// The list redraws after each state change so row indicators follow the playback
				// state.
				RecyclerView.Adapter adapter = Audio574831.this.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action))
			{
				if (Audio574831.this.seekBar != null)
				{
					// The position extra defaults to 0 when absent.
					int position = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
					Audio574831.this.seekBar.setProgress(position);
					Audio574831.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingString = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
				// An empty text is replaced by the no-track placeholder. While the service is
				// stopped, a text arriving over a meaningful title clears the title instead.
				if ((nowPlayingString != null) && (nowPlayingString.length() != 0))
				{
					if ((Audio574831.this.audioService != null) && (Audio574831.this.audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (Audio574831.this.statusText != null)
							&& (!Audio574831.this.statusText.equals(Audio574831.this.getString(R.string.no_track))))
					{
						// The player is stopped, so clear the text.
						nowPlayingString = "";
					}
				}
				else
				{
					nowPlayingString = Audio574831.this.getString(R.string.no_track);
				}
				Audio574831.this.setTitleText(nowPlayingString);
				return;
			}
			if (!"com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)
					&& "com.soltevo.carole_samaha.broadcast.ERROR".equals(action))
			{
				// An error message from the service replaces the title; without one the title
				// stays.
				String errorMessage = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					Audio574831.this.setTitleText(errorMessage);
				}
			}
		}
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the cached files and the
	 * playback state.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services the task reads; it has to be assigned before
		 * the task runs.
		 */
		Audio574831 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Returns whether any cache state changed. Without both a playlist and a cache service
			// nothing changes.
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if ((playlist != null) && (this.activity.audioCacheService != null))
			{
				// Network state is read once per run, so every track is judged against the same
				// Wi-Fi and availability values.
				boolean onWifi = NetworkState.isWifi();
				boolean downloadAllowed = NetworkState.isAvailable();
				if (this.activity.audioService != null)
				{
					boolean isCurrentPlaylist = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
					// When another playlist is playing, a placeholder item stands in for the
					// current track.
					AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = this.activity.playlist.size();
					changed = false;
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.url;
							boolean isCurrentTrack = track.isSame(currentItem);
							if (this.activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									// A track marked cached whose file is gone, or that is checked
									// while not on Wi-Fi, is marked uncached.
									if (!(onWifi && this.activity.isCachedFilePresent(cacheItem.fileName)))
									{
										this.activity.audioCacheService.setDownloaded(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onWifi && this.activity.isCachedFilePresent(cacheItem.fileName))
									{
										this.activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued downloads start when the network is available and the
								// track is cacheable and not a stream.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
								{
									if (track.isCacheable() && (!track.type.isStream()))
									{
										this.activity.audioCacheService.download(track.url);
									}
								}
								else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isCurrentPlaylist) || (!isCurrentTrack)))
								{
									this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state follows the service: STREAMING or PLAYING
							// while playing, PAUSED while paused. Any other service state leaves
							// it untouched.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								CacheItem.CacheState newState;
								if (this.activity.audioService.isPlaying())
								{
									newState = this.activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!this.activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								this.activity.audioCacheService.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service, only the downloaded flags are checked against Wi-Fi and
					// the files present.
					int count = this.activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem track = this.activity.playlist.getItem(i);
						if (track != null)
						{
							String uri = track.url;
							if (this.activity.audioCacheService.isTracked(uri))
							{
								CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.downloaded)
								{
									if (onWifi && this.activity.isCachedFilePresent(cacheItem.fileName))
									{
										continue;
									}
									this.activity.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (onWifi && this.activity.isCachedFilePresent(cacheItem.fileName))
									{
										this.activity.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (this.activity.playlist != null)
			{
				AudioCacheService cacheService = this.activity.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object result)
		{
			// The list redraws only when the task was not cancelled and something changed.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && (this.activity.recyclerView != null))
			{
				RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
