/*
 * Shows one playlist of audio tracks in a RecyclerView under a strip of player controls, and
 * drives playback through a bound AudioService while tracking downloads through AudioCacheService.
 * The playlist is either built at once from resource arrays or, when Playlist.isExpandable says
 * so, loaded, expanded and saved by Audio574839_PlaylistManager. That manager receives and returns
 * playlists through its static setLoadedPlaylist and getLoadedPlaylist and reports progress by
 * local broadcast. The audio service also reports state, position and title changes by local
 * broadcast, and receivers registered in onStart and removed in onStop turn these into control
 * updates. Shuffle and repeat modes live in shared preferences and are copied to both the local
 * playlist and the service's playlist. Context-menu actions set a track as ringtone, notification
 * or alarm sound after permission checks, share it, show its info in a dialog filled by a
 * background task, and manage its download.
 */
package com.soltevo.carole_samaha;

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
 * The activity implements the play, pause, next, previous, shuffle and repeat button clicks
 * itself, and it is also the row-click and context-menu listener of the PlaylistAdapter it creates
 * in refreshPlaylistView.
 */
public class Audio574839 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Set only from onToolbarSwatchReady when a swatch other than -1 arrives, and then used as the
   * background of the music controls layout.
   */
  private int toolbarColor;
  /**
   * Mirrors the last text handed to setTrackTitle, even when no title view exists yet. It is saved
   * across recreation and compared with the no_track string to decide whether a newer title may
   * replace it.
   */
  private String statusText;

  private static boolean enabled = true;
  /**
   * Shared by all instances; isParentReachable asks it about this activity with the fixed tag
   * "material".
   */
  private static ParentActivityResolver parentChecker = new ParentActivityResolver();

  private LocalBroadcastManager broadcastManager;

  /**
   * Inflated in onCreateDialog for DIALOG_TRACK_INFO, filled in onPrepareDialog, and read in
   * onSaveInstanceState to capture the scroll offset of the open dialog.
   */
  private View trackInfoView;
  /**
   * Restored from saved state and applied to the dialog's ScrollView through a post, so the
   * description reopens where the user left it. showTrackInfo resets it to 0 for each newly shown
   * track.
   */
  int trackInfoScrollY;

  /**
   * Written by fillTrackInfo and read by onPrepareDialog, which hides the heading, line and text
   * of any section whose value is null or empty. All six are saved and restored so an open info
   * dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Stays -1 until onCreate reads the current display rotation.
   */
  private int lastRotation = -1;

  // context menu groups
  private static final int CONTEXT_RINGTONE = 1;
  /**
   * Context-menu group ids; the menu item id carries the track index, so onContextItemSelected
   * switches on the group to choose the action. Groups 11 to 19 are handled there as bare numbers.
   */
  private static final int CONTEXT_NOTIFICATION_SOUND = 2;
  private static final int CONTEXT_ALARM_SOUND = 3;
  private static final int CONTEXT_SHARE = 4;
  private static final int GET_TRACK_INFO = 6;

  // dialog ids
  private static final int DIALOG_TRACK_INFO = 2;
  /**
   * Dialog ids for showDialog. They are a separate numbering from the context-menu groups above,
   * so the shared value 2 does not clash.
   */
  private static final int DIALOG_GET_TRACK_INFO = 3;

  /**
   * The track whose info is being fetched. It is non-null from the context-menu click until
   * showTrackInfo or a cancel clears it, is parcelled into saved state, and its presence on
   * restore makes onCreate load the playlist with a max age of 0.
   */
  AudioItem pendingTrack;
  /**
   * The running info fetch. The progress dialog's cancel listener and onDestroy cancel it with
   * interruption and drop the reference.
   */
  TrackInfoTask infoTask;
  /**
   * A stream URL for which isDifferentFromLastHtml returns false, so no metadata fetch is started
   * for it and empty metadata is shown at once. It is saved and restored under the key
   * "LastBad7Html".
   */
  volatile String lastBadHtml;

  /**
   * One Toast is created lazily and reused, so a new message replaces the text of the previous
   * one.
   */
  private Toast toast = null;
  /**
   * Both colors start as the same translucent white and are replaced by applyColorTheme from the
   * toolbar theme or the swatch title color.
   */
  private int activeColor = 0xdfffffff;
  private int inactiveColor = 0xdfffffff;

  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean configChanging;
  /**
   * Whether the playlist comes through Audio574839_PlaylistManager. It decides whether onCreate
   * starts a load, whether onRestart checks the manager's status, and whether onStop saves the
   * list.
   */
  private boolean playlistExpandable;
  /**
   * True only on a fresh launch that did not come from a notification. It is consumed once, in
   * onServiceConnected or refreshPlaylistView, whichever finds both the service and the playlist
   * present.
   */
  private boolean playOnStart;
  /**
   * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh launch; -1
   * means none. It takes priority over playOnStart and is reset to -1 once handled.
   */
  private int autoPlayTrack = -1;

  /**
   * Created with the activity on the main thread. Background task callbacks post dialog changes
   * through it instead of touching dialogs directly.
   */
  private final Handler handler = new Handler();

  /**
   * bindingRequested is set before bindService so that onStart and playTrack do not bind twice
   * while a connection is pending. onStop clears both flags after unbinding.
   */
  private AudioService audioService;
  private boolean serviceBound = false;
  private boolean bindingRequested = false;
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      // The binder exposes the service through serviceRef; the null checks below cover the case
      // where get() gives no service.
      final ServiceBinder binder = (ServiceBinder) service;
      audioService = (AudioService) binder.serviceRef.get();
      serviceBound = true;

      // Runs first so the seek bar, times and play/pause buttons reflect the service as soon as it
      // is reachable.
      updatePlayerControls();

      // Restores the blinking time display when the service is already paused on this playlist,
      // for example after the screen is reopened.
      if (audioService != null && isPlayingThisPlaylist() &&
          audioService.getState() == AudioService.PlaybackState.Paused) {
        startTimeBlink();
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();

        // The service holds no tracks, so it receives this playlist with auto-start off; nothing
        // plays yet.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        } else if (playlist.matches(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Autoplay of a specific track beats the generic play-on-start. Both flags are cleared so
        // neither fires again on a later reconnect.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playOnStart = false;
        } else if (playOnStart) {
          // Track 0 starts only if the service is stopped, or paused on another playlist; a pause
          // on this same list is left alone.
          if (audioService.isStopped() || (audioService.isPaused()
              && !playlist.matches(audioService.getPlaylist()))) {
            playTrack(0);
          }
          playOnStart = false;
        }
      }

      // The indicators are drawn from the stored preferences, not from the service.
      updateShuffleButton(getShuffleMode());
      updateRepeatButton(getRepeatMode());
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its last reference until onDestroy nulls it.
      serviceBound = false;
    }
  };

  private boolean cacheBound;
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      final ServiceBinder binder = (ServiceBinder) service;
      // The cache service is stored and then pointed at its working file before the activity's own
      // cache file is loaded; the two calls run in this order.
      cacheService = (AudioCacheService) binder.serviceRef.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadIfNeeded("Audio574839_cache.dat");
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // Dropping the load task here means a later connection starts from no task.
      playlistTask = null;
    }
  };

  /**
   * needRefresh decides whether the refresh item stays in the options menu. refreshAnimating
   * remembers a spinner request made before that item existed.
   */
  private boolean needRefresh;
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;

  /**
   * These flags gate which context-menu entries onCreateContextMenu adds and whether
   * onContextItemSelected acts on them; showShareAction pins the share item to the toolbar.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationSoundEnabled = true;
  private boolean alarmSoundEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from the system write-settings screen. If the permission is now held, the remembered
    // request continues with the storage permission step; otherwise the pending request and track
    // are forgotten.
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSystemSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
        }
      } else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public String[] getParentClassNamesArray() {
    // The class names of possible parent activities come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isParentReachable() {
    // Parent navigation depends on what parentChecker reports for the "material" tag.
    return parentChecker.isReachable(this, "material");
  }

  @Override protected boolean isDetailActivity() { return false; }
  @Override protected boolean isToolbarEnabled() { return true; }
  @Override protected boolean getHandleCustomWindowColor() { return false; }

  @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio574839_activity_title);
  }

  @Override protected void onUserLeaveHint() {
  }

  /**
   * Builds the controls, restores saved state, chooses how the playlist is obtained, and loads the
   * ad. The service is bound later, in onStart.
   */
  @Override public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio574839_activity_title);

    // The controls are inflated from the stub when present. With NO_ID as inflated id the inflated
    // root keeps the id set in its own layout; if inflation yields nothing the stub is hidden.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // The buttons are kept in fields and only looked up when not yet set, so
    // updatePlayPauseButtons can reuse them.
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

    final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }

    final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView: it is used without a null check here and in
    // several later methods.
    recycler = (RecyclerView) findViewById(R.id.recycler);
    recycler.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recycler.setLayoutManager(layoutManager);

    // -1 marks an unset theme color and is replaced by the default color from ThemeColors.
    if (themeColor == -1) {
      themeColor = ThemeColors.getDefaultColor(this);
    }

    boolean gettingTrackInfo = false;
    // Restores the dialog, title, refresh and expandability state written by onSaveInstanceState;
    // the keys must match those used there.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
      // A parcelled pending track means an info fetch was under way when the activity was
      // destroyed.
      gettingTrackInfo = (pendingTrack != null);

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is shown at once, before the service connects.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // the animation is started once the refresh item exists in onCreateOptionsMenu
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      // needRefresh and playlistExpandable are restored here, so a load already in progress does
      // not have to recompute them.
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    boolean fromNotification = false;
    if (intent != null) {
      // Read only when there is no saved state, so a rotation does not start the autoplay track
      // again.
      autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
      fromNotification = intent.getBooleanExtra("fromNotification", false);
    }
    // play on start if there's no state to restore and the app wasn't opened from a notification
    playOnStart = (savedInstanceState == null && !fromNotification);

    // A load already running in the manager is not started again. On a fresh launch the flags are
    // computed from the resources, and the spinner restarts only if the manager is expanding.
    if (Audio574839_PlaylistManager.isLoading(this)) {
      if (savedInstanceState == null) {
        needRefresh = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio574839_track_types,
            R.array.Audio574839_track_files);
      }
      if (Audio574839_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio574839_track_types,
          R.array.Audio574839_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // A saved playlist up to one day old is acceptable normally. While the info dialog is
        // shown or a fetch is pending the age passed is 0, so a restored dialog is not disturbed
        // by a reload of day-old data.
        final long maxAge = (!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0;
        startPlaylistLoad(maxAge);
      } else {
        // A non-expandable playlist is built synchronously from the four resource arrays with the
        // stored shuffle and repeat modes and shown at once; no manager round trip takes place.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574839/playlist_1014848_865048_574839";
        Playlist.PlaylistExpander withTracks = expander.withResources(this,
            R.array.Audio574839_track_files,
            R.array.Audio574839_track_titles,
            R.array.Audio574839_track_descriptions,
            R.array.Audio574839_track_types);
        withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
        withTracks.shuffleMode = getShuffleMode();
        withTracks.repeatMode = getRepeatMode();
        withTracks.ownerClass = this.getClass().getName();
        playlist = withTracks.build();
        refreshPlaylistView();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    final LinearLayout contentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, contentLayout);

    final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    final Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks applyColorTheme to take the title color from the toolbar theme.
    applyColorTheme(-1);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override protected void onDestroy() {
    // The running info task is cancelled so its callback cannot post to a destroyed activity; the
    // pending track and the service reference are dropped.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }

    pendingTrack = null;
    audioService = null;

    super.onDestroy();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    // The superclass call goes first so the framework state is stored alongside the values below.
    super.onSaveInstanceState(outState);

    if (pendingTrack != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // The scroll offset is captured only while the info dialog is up and its ScrollView exists;
    // otherwise the last stored value is saved unchanged.
    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

    // A spinner that was waiting for the menu is saved, so the refresh animation resumes after
    // recreation.
    outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  @Override protected void onRestart() {
    // When returning from the stopped state, an expandable list is rechecked. An EXPANDED status
    // triggers another expansion, and a SAVED status reloads the file with a one-day max age.
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Audio574839_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override protected void onStart() {
    super.onStart();

    // The player type is refreshed from podcast preferences on every start.
    playerType = PodcastPreferences.getPlayerType(this);

    // A bind is requested only once per start; onServiceConnected completes the setup.
    if (!serviceBound && !bindingRequested) {
      bindingRequested = true;
      Intent bindIntent = new Intent("com.soltevo.carole_samaha.audio.action.START",
          null, this, AudioService.class);
      bindIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
      bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null. onStop unregisters it
    // and sets the field back to null, so registrations stay paired.
    if (audioReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter intentFilter = new IntentFilter(
          "com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Called before the service connects as well; with no service the controls fall back to their
    // stopped look.
    updatePlayerControls();
  }

  @Override protected void onPause() {
    super.onPause();

    // List scroll position, playback state and current track go to preferences on every pause.
    savePlaybackState();

    configChanging = false;
  }

  @Override protected void onStop() {
    super.onStop();
    stopTimeBlink();

    // The playlist is saved only if it came from the manager and no save is already running.
    if (playlistExpandable && !Audio574839_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding only when bound avoids unbinding a connection that never completed. Clearing
    // bindingRequested lets the next onStart bind again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindingRequested = false;
    }

    // Receivers are removed on stop, so broadcasts sent while the screen is hidden are not
    // handled.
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

    // Cached views are dropped so setTrackTitle and updatePlayerControls look them up again;
    // stopping the spinner also clears any pending animation request.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * True while the track info dialog is meant to be visible. Both dialog exits clear it, and
   * onPrepareDialog does nothing to the dialog while it is false.
   */
  boolean showingTrackInfo;

  /**
   * Builds the two dialogs this activity shows through showDialog; any other id goes to the
   * superclass.
   */
  @Override protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      final android.support.v7.app.AlertDialog.Builder builder;

      switch (id) {
          case DIALOG_TRACK_INFO:
              builder = new android.support.v7.app.AlertDialog.Builder(this);

              final LayoutInflater inflater = LayoutInflater.from(this);
              trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

              builder.setTitle(R.string.track_info_dialog_title);
              builder.setView(trackInfoView);
              // Both closing the dialog with its button and cancelling it clear showingTrackInfo,
              // so the dialog is not re-shown after recreation.
              builder.setPositiveButton(new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialogInterface, int id) {
                      showingTrackInfo = false;
                  }
              });
              builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialogInterface) {
                      showingTrackInfo = false;
                  }
              });

              dialog = builder.create();
              break;

        // The indeterminate progress dialog is cancellable. Cancelling stops the fetch, forgets
        // the track and removes the dialog, so the next request builds a fresh one.
        case DIALOG_GET_TRACK_INFO:
          final ProgressDialog progressDialog = new ProgressDialog(this);
          progressDialog.setMessage(getString(R.string.getting_track_info));
          progressDialog.setIndeterminate(true);
          progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                  if (infoTask != null) {
                      infoTask.cancel(true);
                      infoTask = null;
                      pendingTrack = null;
                      removeDialog(DIALOG_GET_TRACK_INFO);
                  }
              }
          });
          dialog = progressDialog;
          break;

        default:
          dialog = super.onCreateDialog(id);
          break;
      }

      return dialog;
  }

  /**
   * Runs on every showDialog call. For the info dialog it fills the views from the trackInfo
   * fields; for the progress dialog it starts the fetch.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      if (id == DIALOG_TRACK_INFO) {
        // The framework may re-show the dialog after recreation; when it was closed meanwhile the
        // stored values are not applied.
        if (!showingTrackInfo) {
          return;
        }

        if (trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            // A null or empty title is replaced by the track_has_no_title string.
            titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                trackInfoTitle : getString(R.string.track_has_no_title));
          }

          // Each section uses the same rule: heading, divider and text are visible only for a
          // non-empty value. For example a year of "" hides all three year views.
          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          } else {
            if (artistHeading != null) artistHeading.setVisibility(View.GONE);
            if (artistLine != null) artistLine.setVisibility(View.GONE);
            if (artistText != null) artistText.setVisibility(View.GONE);
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumLine = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
            if (albumText != null) {
              albumText.setText(trackInfoAlbum);
              albumText.setVisibility(View.VISIBLE);
            }
          } else {
            if (albumHeading != null) albumHeading.setVisibility(View.GONE);
            if (albumLine != null) albumLine.setVisibility(View.GONE);
            if (albumText != null) albumText.setVisibility(View.GONE);
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearLine = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
            if (yearText != null) {
              yearText.setText(trackInfoYear);
              yearText.setVisibility(View.VISIBLE);
            }
          } else {
            if (yearHeading != null) yearHeading.setVisibility(View.GONE);
            if (yearLine != null) yearLine.setVisibility(View.GONE);
            if (yearText != null) yearText.setVisibility(View.GONE);
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast);
              shoutcastText.setVisibility(View.VISIBLE);
            }
          } else {
            if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // The scroll is posted so it runs after the dialog has laid out its content;
              // scrolling before layout would have no height to scroll into.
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
            if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
          }
        }

      } else if (id == DIALOG_GET_TRACK_INFO) {
        // The fetch chosen depends on the track: streams get a metadata fetch unless their URL
        // matches lastBadHtml, assets are read through a file descriptor, and any other track goes
        // through RemoteInfoTask.
        final AudioItem track = pendingTrack;
        if (track != null) {
          if (track.type.isStream()) {
              if (isDifferentFromLastHtml(track.url)) {
                pendingTrack = track;
                // The listener hands the fetched metadata to showTrackInfo, which posts the UI
                // work to the handler.
                final MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener() {
                    @Override public void onMetadataFetched(TrackMetadata metadata) {
                        showTrackInfo(track, metadata);
                    }
                };
                // infoTask has the general task type, so the concrete task is cast to call
                // execute; the method returns so the dialog stays up until the result arrives.
                infoTask = new MetadataFetchTask(listener);
                ((MetadataFetchTask) infoTask).execute(track.url);
                return;
              }

              // A stream whose URL matches lastBadHtml gets its info shown right away, with empty
              // metadata.
              showTrackInfo(track, TrackMetadata.empty());

          } else {
            pendingTrack = track;
            // For non-stream tracks both the success and the failure result show the item's own
            // title and description with empty metadata.
            final ResultListener listener = new ResultListener() {
                @Override public void onResult(TagParser tags) {
                    showTrackInfo(track, TrackMetadata.empty());
                }
                @Override public void onUnableToRetrieve(String message) {
                    showTrackInfo(track, TrackMetadata.empty());
                }
            };

            if (track.isAsset()) {
              infoTask = new AssetInfoTask(listener);
              try {
                String url = track.url;
                String folder = playlist != null ? playlist.folder : null;
                // The playlist folder is prefixed to the asset path when it is set and non-empty.
                // For example, a folder of "audio" and a URL of "a.mp3" open "audio/a.mp3".
                final String uri = folder != null && !"".equals(folder)
                    ? folder + "/" + url : url;
                AssetFileDescriptor afd = getAssets().openFd(uri);
                ((AssetInfoTask) infoTask).execute(afd);
              } catch (IOException e) {
                // Opening the asset failed, so the state is cleared and the progress dialog is
                // removed through a post, after onPrepareDialog has returned.
                e.printStackTrace();
                infoTask = null;
                pendingTrack = null;

                if (handler != null) {
                  handler.post(new Runnable() {
                      @Override
                      public void run() {
                          removeDialog(DIALOG_GET_TRACK_INFO);
                      }
                  });
                }
              }
            } else {
              infoTask = new RemoteInfoTask(listener);
              ((RemoteInfoTask) infoTask).execute(track.url);
            }
          }
        } else {
          // With no pending track there is nothing to fetch, for example when the dialog was
          // restored without one, so the progress dialog is removed on the next loop pass.
          if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                }
            });
          }
        }
      }
  }

  /**
   * Null or empty text shows nothing; otherwise the shared toast gets the new text.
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

  // blinks the current time while playback is paused
  private boolean timeVisible = false;
  /**
   * Each tick shows or hides the current time and flips timeVisible. When the view is missing
   * nothing toggles, so the phase is kept.
   */
  private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
        timeVisible = !timeVisible;
      }
    }
  });
  /**
   * Reads the service position and reschedules itself every second while playing. Because it posts
   * on the seek bar, it stops once the service or the seek bar is gone. A position of -1 sets
   * progress -1 and shows "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) return;

      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    }
  };

  private void startTimeBlink() {
    if (timeBlinker != null) {
      // Starts the blink used while paused; the Paused broadcast and the reconnect paths call it.
      timeBlinker.start();
    }
  }

  private void stopTimeBlink() {
    // Stopping also forces the time visible, so a blink caught in its hidden phase does not leave
    // it blank.
    if (timeBlinker != null && currentTimeView != null) {
      timeBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With showShareAction the share item is always shown in the toolbar with the share icon;
    // otherwise it is removed.
    if (showShareAction) {
      MenuItem item;
      item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only for lists that can be refreshed. A spinner requested earlier
    // is started now that the item exists.
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshAnimating) {
        startRefreshAnimation();
      }

    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // The menu is finished by a three-argument overload of the superclass.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {

    // The checked submenu entries follow the stored modes. For example, a stored REPEAT_MODE of
    // ONE_TRACK checks repeat_mode_single, and any value other than SEQUENTIAL checks
    // shuffle_mode_on.
    MenuItem item = menu.findItem(R.id.shuffle_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int buttonResId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        item = submenu.findItem(buttonResId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    item = menu.findItem(R.id.repeat_mode);
    if (item != null) {
      SubMenu submenu = item.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int buttonResId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ALL_TRACKS:
            buttonResId = R.id.repeat_mode_all;
            break;
          case ONE_TRACK:
            buttonResId = R.id.repeat_mode_single;
            break;
          default:
            break;
        }
        item = submenu.findItem(buttonResId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean callSuper = false;
    int id = item.getItemId();

    if (id == R.id.share) {
      // Share text prefers the service's current title, skipping the no_track placeholder, with
      // the URL appended for items that show it; without a service track the playlist's current
      // item is used.
      String text = "";

      if (audioService != null && audioService.hasTrack()) {
        String trackTitle = audioService.getCurrentTitle();
        if (trackTitle != null && trackTitle.length() > 0 &&
            !trackTitle.equals(getString(R.string.no_track))) {
          text = getString(R.string.listening_to, trackTitle);
        }

        AudioItem currentItem = audioService.getCurrentItem();
        if (currentItem != null && currentItem.showsUrl()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += currentItem.url;
        }

      } else {
        if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          text = buildNowPlayingText(currentItem);
        }
      }

      // When nothing else produced text, the app's name is shared in the listening_to message.
      if (text.length() == 0) {
        String appName = ThemeColors.getAppName(this, themeColor);
        text = getString(R.string.listening_to, appName);
      }

      Intent sendIntent = new Intent(Intent.ACTION_SEND);
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, text);
      startActivity(sendIntent);

    } else if (id == R.id.shuffle_mode_off) {
      // The mode is applied first and then callSuper lets the superclass see the same item.
      setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      // callSuper is set after changing the mode, so the base class also sees these items.
      callSuper = true;

    } else if (id == R.id.shuffle_mode_on) {
      setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
      callSuper = true;

    } else if (id == R.id.repeat_mode_off) {
      // Repeat changes are applied only once a playlist exists; otherwise the item goes to the
      // superclass.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      } else {
        callSuper = true;
      }

    } else if (id == R.id.repeat_mode_single) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      } else {
        callSuper = true;
      }

    } else if (id == R.id.repeat_mode_all) {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      } else {
        callSuper = true;
      }

    } else if (id == R.id.stop) {
      // Stopping is done by sending the service its own stop action.
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }

    } else if (id == R.id.goto_current_track) {
      // Scrolls only when the service plays this list and its current index is valid; otherwise a
      // toast says there is no current track.
      if (isPlayingThisPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
        layoutManager.scrollToPosition(playlist.getCurrentIndex());
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }

    } else if (id == R.id.refresh) {
      // The list position and playback state are saved before the playlist is rebuilt from
      // resources by the manager.
      savePlaybackState();
      expandPlaylist();
      analyticsEventName();
      getActivityTitleForAnalytics();

    } else {
      callSuper = true;
    }

    // Handled items return true; the rest go to the superclass.
    return callSuper ? super.onOptionsItemSelected(item) : true;
  }

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  protected RecyclerView recycler;
  protected LinearLayoutManager layoutManager;

  /**
   * -1 means not yet resolved; onCreate replaces it with the default theme color.
   */
  int themeColor = -1;

  /**
   * Codes 1 to 3 are used as runtime-permission request codes and as values of pendingRequestCode;
   * 50 identifies the return from the write-settings screen.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  private static final int REQUEST_WRITE_RINGTONE = 1;
  private static final int REQUEST_WRITE_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_ALARM = 3;

  /**
   * Both are -1 when no sound request is waiting. They are set before a permission prompt and
   * reset once it is resolved or refused.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;

  private boolean canWriteSystemSettings() {
    // Before Android M, writing system settings needs no runtime grant, so the check passes there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
  }

  /**
   * Expanding the refresh item's action view shows the spinner. Without the item the request is
   * remembered in refreshAnimating for onCreateOptionsMenu.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshAnimating = false;
    } else {
      refreshAnimating = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshAnimating = false;
  }

  private boolean hasTelephony() {
    // A missing TelephonyManager counts as telephony being present; only a phone type of NONE
    // reports none.
    final TelephonyManager telephonyManager =
        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null ||
        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private AudioCacheService cacheService;
  private CacheSyncTask cacheTask;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  /**
   * Buttons are looked up lazily, so the method also works when called before onCreate's lookup
   * succeeded.
   */
  private void updatePlayPauseButtons(boolean playing) {
    // True means playback of this playlist is ongoing, in which case the pause button is shown and
    // the play button hidden.
    boolean showPause = playing && isPlayingThisPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Installs the adapter or gives the existing one the new playlist, restores the list scroll from
   * "listIndex" in the activity preferences, and then handles a pending autoplay.
   */
  private void refreshPlaylistView() {
    if (recycler == null) {
      return;
    }

    if (recycler.getAdapter() == null) {
      // The activity is passed in three argument positions; it is a Context and implements both
      // PlaylistAdapter listener interfaces.
      recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
          R.layout.audio_list_row_audio574839));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      final int firstVisible = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstVisible);
      }
    }

    // Autoplay runs only when the service is already bound. Otherwise the flags stay set and
    // onServiceConnected handles them.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSameList = playlist.matches(audioService.getPlaylist());
        // A track is only started when the service is stopped, or paused on a different playlist; a
        // service paused on this same list is left alone so reopening the screen does not restart
        // what the user paused.
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (playOnStart) {
        boolean isSameList = playlist.matches(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
          playTrack(0);
        }
      }
      // Cleared after either branch, so a later refresh does not restart playback.
      playOnStart = false;
    }
  }

  private boolean isPlayingThisPlaylist() {
    // True only when the service is bound, a playlist exists, and the service's playlist has the
    // same tracks as this one.
    return audioService != null
        && playlist != null
        && playlist.matches(audioService.getPlaylist());
  }

  private void savePlaybackState() {
    if (layoutManager == null) {
      return;
    }

    // The first fully visible row is stored; NO_POSITION, as with an empty list, is stored as 0.
    int completelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (completelyVisible == RecyclerView.NO_POSITION) {
      completelyVisible = 0;
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", completelyVisible);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        // commit writes synchronously, so the values exist before the activity stops.
        editor.commit();
      }
    }
  }

  private void expandPlaylist() {
    // A fresh playlist with the stored key and modes is placed in the manager before the EXPAND
    // request starts, so the manager has a target to expand into.
    Intent intent = new Intent("com.soltevo.carole_samaha.Audio574839.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio574839_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.key = "Audio574839/playlist_1014848_865048_574839";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClass = this.getClass().getName();
    Audio574839_PlaylistManager.setLoadedPlaylist(expander.build());

    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID",
        R.array.Audio574839_track_files);
    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Audio574839_track_titles);
    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Audio574839_track_descriptions);
    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Audio574839_track_types);

    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
        "Audio574839_playlist.json");
    // The manager saves the expanded list to the same JSON file that LOAD and SAVE use.
    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);
    // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
    startRefreshAnimation();
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.soltevo.carole_samaha.Audio574839.PlaylistManager.action.SAVE",
        null, this, Audio574839_PlaylistManager.class);
    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
        "Audio574839_playlist.json");

    // The manager takes the list through its static slot, then the SAVE intent writes it to the
    // JSON file.
    Audio574839_PlaylistManager.setLoadedPlaylist(playlist);

    startService(intent);
  }

  private void startPlaylistLoad(long maxAge) {
    Intent intent = new Intent("com.soltevo.carole_samaha.Audio574839.PlaylistManager.action.LOAD",
        null, this, Audio574839_PlaylistManager.class);
    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
        "Audio574839_playlist.json");
    // The max age is passed through to the manager, which decides from it whether the saved file
    // is still acceptable.
    intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS",
        maxAge);
    startService(intent);
  }

  private boolean isDifferentFromLastHtml(String url) {
    // A null URL returns false. Otherwise it returns true unless the URL equals lastBadHtml; with
    // lastBadHtml null any URL counts as different.
    return url != null && (lastBadHtml == null || !url.equals(lastBadHtml));
  }

  private boolean isCachedFileAvailable(String path) {
    // Requires a bound cache service and a non-empty path, then checks that the file at the
    // service's cache path exists.
    return cacheService != null && path != null && path.length() > 0
        && new File(cacheService.getCachePath(path)).exists();
  }

  private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
    String shoutcast;
    // Metadata is compared by reference with TrackMetadata.empty(), so only that exact object
    // selects the plain branch.
    if (metadata != null && metadata != TrackMetadata.empty()) {
      String separator = System.getProperty("line.separator");
      // A non-empty song title is added below the item title after a blank line. For example, item
      // "Radio" with song "Tune" becomes "Radio", an empty line, then "Tune".
      trackInfoTitle = metadata.getSongTitle().length() > 0
          ? item.title + separator + separator + metadata.getSongTitle() : item.title;

      // A non-zero streamStatus shows the online string. Each following statistic goes on its own
      // line, with the counts boxed as format arguments.
      shoutcast = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
      shoutcast += separator;
      shoutcast += getString(R.string.metadata_current_listeners,
          Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
      shoutcast += separator;
      shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
      shoutcast += separator;
      shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
      shoutcast += separator;
      shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }
    trackInfoShoutcast = shoutcast;

    // Artist, album and year are always cleared, so their sections stay hidden; the description
    // comes from the playlist item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
    // May be called from a background task callback. The fields are cleared at once, and the
    // dialog work is posted to the main-thread handler.
    infoTask = null;
    pendingTrack = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GET_TRACK_INFO);
          fillTrackInfo(item, metadata);
          // A newly shown track starts its description at the top rather than at the previous
          // track's scroll offset.
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);

          isDifferentFromLastHtml(item.url);
        }
      });
    }
  }

  /**
   * Updates the controls from audio service broadcasts, ignoring all of them unless the service is
   * playing this activity's playlist.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // if it doesn't apply to us, ignore it
      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
        intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws when the state extra is missing or names no PlaybackState.
        AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
        switch (newState) {
          case Stopped:
            // Stopped resets progress and time, shows the play button and stops the blink; a title
            // other than the no_track text is blanked.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }

            break;

          case Preparing:
            if (audioService != null) {
              // While a track prepares its title is shown and the pause button appears, since
              // playback is about to begin.
              setTrackTitle(audioService.getCurrentTitle());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            break;

          case Playing:
            // Playing re-reads duration, position and title from the service, which also starts
            // the one-second progress loop.
            updatePlayerControls();
            updatePlayPauseButtons(true);
            stopTimeBlink();

            break;

          case Paused:
            updatePlayPauseButtons(false);
            startTimeBlink();

            break;

          default:
            break;
        }

        // Rows are redrawn after any state change so each row can reflect the new playback state.
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {
        // Position updates move the seek bar and the time text only when the seek bar is present.
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }

      } else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no_track string. While stopped, other text is blanked unless the
        // status already shows no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);

        } else if (audioService != null) {
          AudioService.PlaybackState playbackState = audioService.getState();
          if (playbackState == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);

      } else if ("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
        // Error messages from the service replace the track title.
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // hands the playlist over to the audio service, keeping the current track if it's still there
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Only acts with a bound service and a non-null list. Without a service playlist the new list
    // is simply handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();

      if (servicePlaylist != null) {
        // Playlist.checkState runs before the playlists are compared.
        Playlist.checkState();

        // When the service's list differs from the current one but has the same tracks as the new
        // one, its current track is carried over; if neither holds, the method returns without
        // handing over the list.
        if (!servicePlaylist.equalsPlaylist(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }

          // The service's index is trusted only if it points at the service's current item.
          // Otherwise the item is searched in the new list, first as an item and then by URL. For
          // example, index 3 holding another track leads to indexOf on the current item.
          int trackIndex = servicePlaylist.getCurrentIndex();
          if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
              audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              trackIndex = newPlaylist.indexOf(currentItem);
              if (trackIndex == -1) {
                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
              }
            } else {
              trackIndex = -1;
            }
          }

          // An index of -1 or one out of range leaves the new list's index as it was.
          if (newPlaylist.isValidIndex(trackIndex)) {
            newPlaylist.setCurrentIndex(trackIndex);
          }
        }

        // The new list takes on the service's playback state, so the adapter shows the right row
        // state.
        newPlaylist.playbackState = audioService.getState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Applies results from Audio574839_PlaylistManager: loaded or expanded lists replace the current
   * one, a missing file triggers expansion, and expansion errors stop the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, so it compares the service list with the old
        // playlist: a service with no list, or one playing the old tracks, gets the new list.
        boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist incomingPlaylist = Audio574839_PlaylistManager.getLoadedPlaylist();
        if (incomingPlaylist != null) {
          // The modes from preferences override whatever the loaded list carried.
          playlist = incomingPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleButton(getShuffleMode());
          updateRepeatButton(getRepeatMode());

          // A loaded list is written back right away through the manager.
          savePlaylist();
          if (replaceServicePlaylist) {
            // replaceServicePlaylist is only true with a service, so audioService is non-null
            // here.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }

          updatePlayerControls();
          // Restores the blinking time when the service is paused on the newly loaded list.
          if (audioService != null && isPlayingThisPlaylist() &&
              audioService.getState() == AudioService.PlaybackState.Paused) {
            startTimeBlink();
          }
        }

      } else if ("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A missing or unusable saved list is rebuilt from the resource arrays.
        expandPlaylist();

      } else if ("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean replaceServicePlaylist = audioService != null && (audioService.getPlaylist() == null
            || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist incomingPlaylist = Audio574839_PlaylistManager.getLoadedPlaylist();
        if (incomingPlaylist != null) {
          playlist = incomingPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);

          refreshPlaylistView();
          updateShuffleButton(getShuffleMode());
          updateRepeatButton(getRepeatMode());
          if (replaceServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        // The spinner stops even when the manager returned no playlist.
        stopRefreshAnimation();

      } else if ("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.soltevo.carole_samaha.Audio574839.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // Enum.valueOf throws for a status name that is not a PlaylistStatus; only
          // ERROR_EXPANDING changes anything, by stopping the spinner.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  private SharedPreferences getAppPrefs() {
    // Modes are kept in a named preferences file, apart from getPreferences, which holds the list
    // position.
    return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", Context.MODE_PRIVATE);
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      // Enum.valueOf never yields null, so the fallback chain below only runs when prefs is null;
      // a stored name that is not a ShuffleMode throws.
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
          Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
    // Turning shuffle on reshuffles the local list; turning it off only changes the mode.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // The service's list is reshuffled only when its tracks differ
    // from the list just shuffled above.
    Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // The service's list is shuffled separately only when it is not the same list as the local
        // one. For example, a service adopted in onServiceConnected shares the instance and is not
        // shuffled twice.
        if (this.playlist != null ? !servicePlaylist.isSameList(this.playlist) : true) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleButton(shuffleMode);

    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The new mode is stored so getShuffleMode and later launches see it.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      // As in getShuffleMode, the fallback only applies when prefs is null, and an unknown stored
      // name throws.
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
          Playlist.RepeatMode.OFF.name()));
    }
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      } else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
    // The service receives the mode through its own setter, and the local list gets it directly.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    updateRepeatButton(repeatMode);

    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  private void applyColorTheme(int titleColor) {
    // -1 takes the text color of the toolbar theme as the active color. If that theme attribute is
    // missing, activeColor keeps its previous value.
    if (titleColor == -1) {
      final int themeAttr = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        final Context themedContext = ThemeUtils.createThemedContext(this, themeAttr);
        titleColor = ThemeUtils.getTextColor(themedContext);
        activeColor = titleColor;
      }
    } else {
      activeColor = titleColor;
    }
    // Inactive starts equal to active and is replaced by the theme's derived inactive color when
    // the toolbar theme exists.
    inactiveColor = activeColor;

    final int themeAttr2 = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
    if (themeAttr2 != 0) {
      final Context themedContext = ThemeUtils.createThemedContext(this, themeAttr2);
      inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
    }

    ImageView iv;

    iv = (ImageView) findViewById(R.id.play);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.pause);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv;
    tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
    iv = (ImageView) findViewById(R.id.prev);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.next);
    if (iv != null) {
      iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    // Shuffle and repeat indicators start in the inactive color; updateShuffleButton and
    // updateRepeatButton recolor them for the current mode.
    iv = (ImageView) findViewById(R.id.indicator_shuffle);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    iv = (ImageView) findViewById(R.id.indicator_repeat);
    if (iv != null) {
      iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeColor);
    }
  }

  private void updateShuffleButton(Playlist.ShuffleMode shuffle) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button == null) {
      return;
    }

    int colorFilter;
    // Sequential uses the plain shuffle icon in the inactive color. Shuffle keeps the current icon
    // in the active color, and any other value falls back to the inactive look.
    switch (shuffle) {
      case SEQUENTIAL:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        colorFilter = inactiveColor;
        break;
      case SHUFFLE:
        colorFilter = activeColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
  }

  private void updateRepeatButton(Playlist.RepeatMode repeat) {
    ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
    if (button == null) {
      return;
    }

    int colorFilter;
    // OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active, and ALL_TRACKS the
    // repeat icon active; the SRC_IN filter at the end replaces the earlier primary-color filter.
    switch (repeat) {
      case OFF:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        colorFilter = inactiveColor;
        break;
      case ONE_TRACK:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        colorFilter = activeColor;
        break;
      case ALL_TRACKS:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        final int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
        button.setColorFilter(color);
        colorFilter = activeColor;
        break;
      default:
        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        return;
    }
    button.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
  }

  private void updatePlayerControls() {
    // The seek bar is looked up again on each call, since onStop drops it; without one in the
    // layout nothing is updated.
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null) return;

    if (audioService != null && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);
      if (audioService.hasTrack()) {
        seekBar.setMax(audioService.getDuration());
        // The title is replaced only when no view is cached, no status exists, or the status is
        // the no_track text. An error message or title already shown is kept.
        if (trackTitleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getCurrentTitle());
        }

        int position = audioService.getPosition();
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

        // The one-second progress loop starts only while the service is playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        seekBar.setProgress(0);
      }

      // A new listener is set on each call. Only user drags seek, and only while this list is
      // playing; the time text follows the thumb.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          if (fromUser && audioService != null) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTime(TimeFormatter.format(progress));
          }
        }

        @Override public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override public void onStopTrackingTouch(SeekBar seekBar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());

    } else {
      // For another list, or no service, the controls reset to a disabled, empty state and every
      // row is redrawn.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);

      updatePlayPauseButtons(false);

      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();

      RecyclerView.Adapter adapter = recycler.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  private void setTotalTime(String timeText) {
    // The time views are looked up lazily and skipped quietly when missing from the layout.
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(timeText);
    }
  }

  private void setCurrentTime(String timeText) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTrackTitle(String text) {
    // statusText is updated even when no title view exists, so the text survives until a view
    // appears.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  // set the playlist before calling this
  private void playTrack(int index) {
    if (playlist != null) {
      // The index is set before the item lookup, so it changes even when the adapter has no item
      // at that position.
      playlist.setCurrentIndex(index);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(index);
    }
    if (item == null) {
      return;
    }

    if (audioService != null) {
      // The service gets this playlist with auto-start off, then a play intent carrying the track
      // index.
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", index);
      startService(intent);

      // Dropping the cached title view makes updatePlayerControls replace the title with the new
      // track's.
      trackTitleView = null;
      if (!serviceBound) {
        bindingRequested = true;
        // When the service is not bound yet the same intent is used to bind. The controls then
        // update in onServiceConnected; otherwise they update now.
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlayerControls();
      }
    }
  }

  private void setAsSound(int trackIndex, int type) {
    // The sound can only be set with external storage mounted, a valid track index, and a track
    // that is not a stream; a ringtone also needs telephony.
    if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      Toast.makeText(this, getString(
          R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)),
          Toast.LENGTH_LONG).show();
    } else {

      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(trackIndex)) {
          item = playlist.getItem(trackIndex);
        }

        if (item != null) {
          if (item.type.isStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
          }

          if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG).show();
            return;
          }

          // SetRingtoneService receives the item, the playlist folder and the RingtoneManager
          // type, and reports back by local broadcast.
          final Intent intent = new Intent(this, SetRingtoneService.class);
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
  }

  private String getSoundTypeLabel(int type) {
    int labelResId;
    // Only the three RingtoneManager types have labels; any other value throws
    // IllegalArgumentException.
    switch (type) {
      case RingtoneManager.TYPE_NOTIFICATION:
        labelResId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        labelResId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        labelResId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    return getString(labelResId);
  }

  private void requestStorageAndSet(int requestCode, int trackIndex) {
    // The request is stored first, so the permission callbacks know which sound and track to set.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;

    int storagePermission = ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (storagePermission != PackageManager.PERMISSION_GRANTED) {
      // After an earlier refusal a rationale dialog asks first; otherwise the system prompt
      // appears directly. The result arrives in onRequestPermissionsResult under the same code.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case Dialog.BUTTON_POSITIVE:
                    // The prompt uses pendingRequestCode, which holds the requestCode stored
                    // above.
                    ActivityCompat.requestPermissions(Audio574839.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestCode);
                    break;
                  case Dialog.BUTTON_NEGATIVE:
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            }
        );

      } else {
        ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            requestCode);
      }
    } else {
      // With storage permission already granted the sound is set at once, and the pending request
      // is cleared.
      switch (requestCode) {
        case REQUEST_WRITE_RINGTONE:
          setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case REQUEST_WRITE_NOTIFICATION:
          setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case REQUEST_WRITE_ALARM:
          setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  private void requestWriteSettings(int requestCode, int trackIndex) {
    // The request is stored so onActivityResult can continue once the user returns from the system
    // settings screen.
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case Dialog.BUTTON_POSITIVE:
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The settings screen opens for this app's package, and its result returns with
                // REQUEST_WRITE_SETTINGS.
                intent.setData(Uri.parse("package:com.soltevo.carole_samaha"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                break;
              case Dialog.BUTTON_NEGATIVE:
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  private void showPermissionDialog(String rationale,
      DialogInterface.OnClickListener onClickListener,
      DialogInterface.OnCancelListener onCancelListener) {
    // One click listener serves both buttons and tells them apart by the which argument.
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(rationale)
        .setPositiveButton(onClickListener)
        .setNegativeButton(onClickListener)
        .setOnCancelListener(onCancelListener)
        .create()
        .show();
  }

  @Override public void onRequestPermissionsResult(
      int requestCode, String permission[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_RINGTONE:
        // The track comes from pendingTrackIndex, set when the prompt was started.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case REQUEST_WRITE_NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case REQUEST_WRITE_ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permission, grantResults);
        break;
    }

    // The pending request is cleared after every result, granted, refused or passed to the
    // superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override public final void onItemClick(int index) {
    // A negative index from the adapter is ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    analyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override public final void onCreateContextMenu(ContextMenu contextMenu, int index) {
    // The menu is built only for a valid index, and each entry carries that index as its item id.
    if (playlist == null || !playlist.isValidIndex(index)) {
      return;
    }

    AudioItem item = playlist.getItem(index);
    if (item != null) {
      // Track info is offered only when the item exists; otherwise a generic header is used.
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(GET_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
    } else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry needs the ringtoneEnabled flag and a device with telephony.
    if (ringtoneEnabled && hasTelephony()) {
      contextMenu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationSoundEnabled) {
      contextMenu.add(CONTEXT_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmSoundEnabled) {
      contextMenu.add(CONTEXT_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareEnabled) {
      contextMenu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    boolean callSuper = false;

    int index = item.getItemId();
    // An item id of -1 is not a track row, so the superclass handles it.
    if (index == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case GET_TRACK_INFO:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            audioItem.type.isStream();
            // Storing the track and showing the progress dialog starts the fetch in
            // onPrepareDialog.
            pendingTrack = audioItem;
            showDialog(DIALOG_GET_TRACK_INFO);
          }
        }
        break;

      case CONTEXT_RINGTONE:
        if (ringtoneEnabled) {
          // Android M and later first need the write-settings grant; then the storage permission
          // is checked before the sound is set.
          if (canWriteSystemSettings()) {
            requestStorageAndSet(REQUEST_WRITE_RINGTONE, index);
          } else {
            requestWriteSettings(REQUEST_WRITE_RINGTONE, index);
          }
        }
        break;

      case CONTEXT_NOTIFICATION_SOUND:
        if (notificationSoundEnabled) {
          if (canWriteSystemSettings()) {
            requestStorageAndSet(REQUEST_WRITE_NOTIFICATION, index);
          } else {
            requestWriteSettings(REQUEST_WRITE_NOTIFICATION, index);
          }
        }
        break;

      case CONTEXT_ALARM_SOUND:
        if (alarmSoundEnabled) {
          if (canWriteSystemSettings()) {
            requestStorageAndSet(REQUEST_WRITE_ALARM, index);
          } else {
            requestWriteSettings(REQUEST_WRITE_ALARM, index);
          }
        }
        break;

      case CONTEXT_SHARE:
        if (shareEnabled) {
          String text;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
              // The item's now-playing text is shared; a missing item or playlist shows an error
              // toast instead and shares nothing.
              text = buildNowPlayingText(audioItem);
              if (text.length() == 0) {
                String appName = ThemeColors.getAppName(this, themeColor);
                text = getString(R.string.listening_to, appName);
              }
            } else {
              text = null;
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            text = null;
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (text != null) {
            final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);
          }
        }
        break;

      case 11: // download, then play
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
            // Separate IdGenerator request codes keep the play and load PendingIntents distinct,
            // since PendingIntents with equal intents and codes are reused.
            int requestCode = IdGenerator.next();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY",
                null, this, AudioService.class);
            playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", index);
            playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
            if (currentPlaylist != null) {
              playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX",
                Audio574839_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", title);
            }
            // The play intent carries a pending load request, so the service can reload the saved
            // playlist before playing the downloaded track.
            Intent loadIntent = Audio574839_PlaylistManager.createLoadIntent(this,
                "Audio574839_playlist.json");
            playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service starts the download directly; otherwise an intent starts the
              // cache service with autoplay and the pending play intent.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              analyticsEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12: // download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          // Only cacheable tracks that are not streams can be downloaded; the direct call and the
          // intent both start a download without autoplay.
          if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
            if (cacheService != null) {
              cacheService.download(audioItem.url);
            } else {
              Intent downloadIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
              downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        break;

      case 13: // cancel download
        // Cancelling needs the bound cache service; without one nothing happens.
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.url);
          }
        }
        break;

      case 14: // play
      case 15:
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
        break;

      case 16: // pause
        // Pause and stop act only when the service plays this list and the row is its current
        // track.
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17: // stop
        if (audioService != null && playlist != null
            && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18: // back to the start of the track
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // For the current row the player seeks to 0 and the stored progress is reset. For any
          // other row only the stored progress is reset, and only with a bound cache service. Rows
          // are redrawn only when something changed.
          if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress2(playlist.getUrl(index), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress2(playlist.getUrl(index), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19: // delete download
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(index);
          if (audioItem != null) {
            // A bound service deletes directly; otherwise a DELETE intent starts the cache
            // service.
            if (cacheService != null) {
              cacheService.deleteCached(audioItem.url);
            } else {
              Intent deleteIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
              startService(deleteIntent);
            }
          }
        }
        break;

      default:
        callSuper = true;
        break;
    }

    return callSuper ? super.onContextItemSelected(item) : true;
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private String buildNowPlayingText(AudioItem audioItem) {
    // The title is followed by the artist, album and year that exist, inside parentheses, then the
    // URL when the item shows it. For example, "Song" with artist "A" and year "1999" becomes
    // "Song (A, 1999)". An untitled item uses its URL, and the result goes into the listening_to
    // string.
    String nowPlayingText = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;

        boolean haveArtistInfo = artist != null && artist.length() > 0;
        boolean haveAlbumInfo = album != null && album.length() > 0;
        boolean haveYearInfo = year != null && year.length() > 0;

        if (haveArtistInfo || haveAlbumInfo || haveYearInfo) {
          String separator = ", ";
          title += " (";
          if (haveArtistInfo) {
            title += artist;
            if (haveAlbumInfo) {
              title += separator + album;
            }
            if (haveYearInfo) {
              title += separator + year;
            }
          } else {
            if (haveAlbumInfo) {
              title += album;
              if (haveYearInfo) {
                title += separator + year;
              }
            } else if (haveYearInfo) {
              title += year;
            }
          }
          title += ")";
        }

        if (audioItem.showsUrl()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.url;
        }
        nowPlayingText = title;

      } else {
        nowPlayingText = audioItem.url;
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = "";
        }
      }
    }
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);
    return nowPlayingText;
  }

  @Override public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        // Play hands the service the local list and plays its current index, or index 0 when there
        // is no list.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null,
            this, audioService.getClass());
        intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX",
            playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

        startService(intent);

        analyticsEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.indicator_shuffle) {
      // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new state.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      } else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    } else if (id == R.id.indicator_repeat) {
      // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode) {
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

    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(),
            null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      // While the service plays this list it handles previous and next. Otherwise only the local
      // current index moves and the rows are redrawn, without starting playback.
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getPrevAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(),
            null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recycler.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  /**
   * The single playlist shared by the adapter, the service hand-offs, the receivers and
   * CacheSyncTask; it is null until it is built or loaded.
   */
  private Playlist playlist;
  private PlaylistLoadTask playlistTask;
  private PlayerType playerType = PlayerType.STREAM;

  @Override protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
    // A swatch of -1 leaves the controls background unchanged; the title color is applied either
    // way.
    if (swatchRgb != -1) {
      this.toolbarColor = swatchRgb;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyColorTheme(titleRgb);
  }

  private static String analyticsEventName() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  // brings the cache state of the playlist's tracks in line with the files and the player
  final class CacheSyncTask extends AsyncTask {
    Audio574839 activity;

    @Override protected final Object doInBackground(Object[] params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if (currentPlaylist != null && activity.cacheService != null) {
        boolean onWifi = NetworkState.isWifi();
        boolean connected = NetworkState.isAvailable();
        if (activity.audioService != null) {
          // Without this list in the service, current is an empty item, so no track counts as
          // current.
          boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem current = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.url;
              boolean isCurrent = audioItem.isSame(current);
              if (activity.cacheService.isTracked(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                // Cache entries marked available whose file is missing, or checked off Wi-Fi, are
                // marked unavailable; a downloaded entry whose file is back is marked available,
                // otherwise reset to NONE.
                if (cacheItem.downloaded) {
                  // A downloaded entry stays downloaded only on Wi-Fi with its file present. For
                  // example, the same entry checked off Wi-Fi is marked not downloaded and the
                  // list counts as changed.
                  if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                    activity.cacheService.setDownloaded(url, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued entries are queued again while a network is up; play states of tracks
                // no longer current are turned into STOPPED.
                if (connected && state == CacheItem.CacheState.QUEUED) {
                  // Queued tracks are requeued only when cacheable and not streams.
                  if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                    activity.cacheService.download(audioItem.url);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                    && (!playingThis || !isCurrent)) {
                  activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry takes the player state: STREAMING or PLAYING while
              // playing, PAUSED while paused. Any other player state leaves it as it was.
              if (playingThis && isCurrent) {
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                } else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                activity.cacheService.setItemStatus(url, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service only downloaded flags and files are reconciled; play states
          // stay untouched.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.url;
              if (activity.cacheService.isTracked(url)) {
                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                if (cacheItem.downloaded) {
                  if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setDownloaded(url, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                    activity.cacheService.setDownloaded(url, true);
                  } else {
                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }
      // The change flag goes back boxed, because the task is declared with raw types.
      return new Boolean(changed);
    }

    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only when an entry changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recycler != null) {
        RecyclerView.Adapter adapter = activity.recycler.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
