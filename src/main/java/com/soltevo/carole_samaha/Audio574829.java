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
import android.graphics.drawable.Drawable;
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

public class Audio574829 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Used twice: returned as the analytics activity type, and lowercased by getAnalyticsEvent
     * into the event name.
     */
    private static final String EVENT_CATEGORY_SUFFIX = "Audio";
    /**
     * Keys for the Bundle written in onSaveInstanceState and read back in onCreate; a key changed
     * on one side only silently loses that value after recreation. Despite its name, this key
     * holds the pending AudioItem parcelable, not a boolean.
     */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";
    /**
     * Both preference values are stored as enum constant names and read back with valueOf, so
     * renaming a ShuffleMode or RepeatMode constant makes a previously stored value throw
     * IllegalArgumentException on the next read.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * The same file name goes with every load, save and expand request to the playlist manager and
     * into the load intent built for download-and-play, so all of them address one saved playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio574829_playlist.json";

    private static boolean defaultFlag = true;
    /**
     * Static, so one resolver serves every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();
    private int toolbarColor;
    private String statusText;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * the binding; nearly every method null-checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * While audioCacheService is null, the download, download-and-play and delete menu actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a sync started for this activity does not keep running
     * while it is stopped.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Together with the strings below, this is the content of the track-info dialog: showTrackInfo
     * or the tag listener fills them, onPrepareDialog copies them into the views, and
     * onSaveInstanceState keeps them so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while the progress dialog is up; it is saved in the
     * Bundle, so onCreate can tell a fetch was under way when the activity was recreated.
     */
    AudioItem pendingItem;
    /**
     * The running metadata, asset or remote fetch; the progress dialog's cancel listener and
     * onDestroy cancel it with interruption allowed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared against a stream URL by isNotLastBadUrl; when they are equal the fetch is skipped
     * and empty metadata is shown. Volatile so a write on one thread is visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it decides whether onCreate loads a saved list, onStop saves one and onRestart
     * reloads or re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification, then consumed by whichever
     * of onServiceConnected or refreshPlaylistView first sees both a playlist and a service.
     */
    private boolean autoPlayPending;
    /**
     * Set true when a non-configuration instance is retained for a configuration change and back
     * to false in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null while no options menu exists or when needRefreshAction is
     * false; showRefreshProgress and hideRefreshProgress expand and collapse it to show a spinner.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be on screen; both of its close paths clear it, and
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list shown and played; when the service already holds a matching list, that instance is
     * adopted here so the activity, adapter and service share one current index and state.
     */
    private Playlist playlist;
    private PlaylistLoadTask playlistLoadTask;
    /**
     * The view fields below are looked up lazily on first use; onStop clears titleView and seekBar
     * so they are looked up again after the activity restarts.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int accentColor = -1; // flag for "not set"
    /**
     * Pending system-sound request: the sound type 1 to 3 or -1 for none, plus the row it applies
     * to. Both are kept across the permission prompt and the write-settings screen, and every path
     * that ends or declines the request sets both back to -1.
     */
    private int requestCode = -1;
    private int pendingPosition = -1;
    /**
     * Read from the podcast preferences in onStart on every start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null; // to avoid possible flood of toasts
    /**
     * Placeholder tints until applyToolbarColors derives them from the toolbar theme or the
     * swatch's accent colour.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from issuing a
     * second bind while one is pending. onStop resets both after unbinding so the next onStart
     * binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches that decide which context-menu and options-menu entries are offered and
     * acted on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Which visibility the next blink tick applies; flipped on each tick.
     */
    private boolean showTimeOnNextTick = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity; track-info results are posted through it before any view is
     * touched.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1; // none
    /**
     * Row index from the "AutoPlayTrack" launch extra, -1 when absent; it takes precedence over
     * autoPlayPending when both are set.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the player service; binding happens in onStart and in playTrack, unbinding in
     * onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The later null checks allow for get() returning null here.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist hand-over below, so it reflects whichever list the service
            // held at bind time.
            updatePlaybackUi();
            if (audioService != null) {
                if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startTimeBlink();
                }
            }
            // If the service has no list, this activity's list is handed over without starting
            // playback. If the service's list matches ours, its instance is adopted and pushed
            // into the adapter, so rows show the index and state the service is actually using.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(audioPlaylist)) {
                    playlist = audioPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioPlaylist);
                    }
                }
                // Auto-play is allowed only when nothing is playing, or when the service is paused
                // on a different list. Example: the service is paused on this same list, so the
                // expression is false and the paused track is left alone; if the state is Stopped
                // it is true.
                boolean canAutoPlay = audioService.getState() == AudioService.PlaybackState.Stopped
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // An explicit track index wins over the generic auto-play; both flags are cleared
                // whether or not playback started, so a later reconnect never auto-plays again.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            // Once connected, the cache service is pointed at its current file and asked to load
            // this activity's cache file if it has not done so.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio574829_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // Dropping the load task ties its lifetime to this binding.
            playlistLoadTask = null;
        }
    };
    /**
     * Toggles the visibility of the current-time text on each tick. The next tick reverses it, so
     * stopTimeBlink must force the view back to VISIBLE.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // The tick only flips visibility; stopTimeBlink restores VISIBLE when blinking
                // ends.
                currentTimeView.setVisibility(showTimeOnNextTick ? View.VISIBLE : View.INVISIBLE);
                showTimeOnNextTick = !showTimeOnNextTick;
            }
        }
    });
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends on
     * its own after a pause or stop; it also ends once seekBar or the service is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            // getPosition returns -1 when the position is unknown; the bar is still given -1,
            // which ProgressBar clamps to 0, and the label shows "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the share text for one item by wrapping the result in the listening_to string, so it
     * is never empty, even for a null item. With a title, present parts follow in brackets: title
     * "Song", artist "Ann", no album, year "1999" gives "Song (Ann, 1999)". Without a title the
     * URL is used instead, or "" when that is null or empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String titleItem, artistItem, albumItem, yearItem;
            boolean hasArtist = false, hasAlbum = false, hasYear = false;
            titleItem = item.title;
            if (titleItem != null && titleItem.length() > 0) {
                artistItem = item.artist;
                albumItem = item.album;
                yearItem = item.year;
                if (artistItem != null && artistItem.length() > 0) {
                    hasArtist = true;
                }
                if (albumItem != null && albumItem.length() > 0) {
                    hasAlbum = true;
                }
                if (yearItem != null && yearItem.length() > 0) {
                    hasYear = true;
                }
                nowPlaying = titleItem;
                // The bracket is opened only if at least one of artist, album or year is
                // non-empty, so a bare title gives no "()".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artistItem;
                        if (hasAlbum) {
                            nowPlaying += ", " + albumItem;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + yearItem;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += albumItem;
                        if (hasYear) {
                            nowPlaying += ", " + yearItem;
                        }
                    } else if (hasYear) {
                        nowPlaying += yearItem;
                    }

                    nowPlaying += ")";
                }
                // Items that show their URL get it appended after a single space.
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                nowPlaying = item.url;
                if (nowPlaying == null || nowPlaying.length() <= 0) {
                    nowPlaying = "";
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * type is 1 for ringtone, 2 for notification and 3 for alarm. It doubles as the permission
     * request code, so onRequestPermissionsResult can map the grant back. position is kept in
     * pendingPosition for after the grant.
     */
    private void setItemAsSound(int type, int position) {
        // make note of the pending request in case permissions need to be granted
        requestCode = type;
        pendingPosition = position;
        // check permissions
        if (ContextCompat.checkSelfPermission(Audio574829.this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When Android says a rationale should be shown, a dialog comes first: its positive
            // button asks for the permission with the stored requestCode, while the negative
            // button, any other button or cancelling drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        requestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Show the permission request prompt.
                                        ActivityCompat.requestPermissions(Audio574829.this,
                                                new String[]{android.Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                requestCode);
                                        break;
                                    default:
                                        requestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                requestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // The permission is already held, so the type is mapped to its RingtoneManager
            // constant and applied at once; a type outside 1 to 3 does nothing here.
            switch (type) {
                case 1:
                    setItemAsSoundType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setItemAsSoundType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setItemAsSoundType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // clear request once detected it has been granted
            requestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillisecs
     * as its max-age extra (one day from onCreate and onRestart, 0 while track info is shown or
     * pending). The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {

        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574829.PlaylistManager.action.LOAD", null,
                Audio574829.this, Audio574829_PlaylistManager.class);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        // handle the load asynchronously
        startService(intent);
    }

    /**
     * May be called from a fetch listener on any thread, so the pending fields are cleared at once
     * and all dialog and field work is posted to handler.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        pendingTask = null;
        pendingItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the progress dialog, not just dismissing it, discards the managed
                // instance so the next showDialog builds a fresh one.
                removeDialog(3);

                String shoutcastInfo;
                // Real metadata (not the shared empty instance) gives a two-part title and a
                // status block. Example: item title "Radio" and song title "Hit" give "Radio", a
                // blank line, then "Hit"; an empty song title leaves just "Radio".
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    String recordSeparator = System.getProperty("line.separator");
                    trackInfoTitle = metadata.getSongTitle().length() > 0
                            ? item.title + recordSeparator + recordSeparator + metadata.getSongTitle()
                            : item.title;
                    // A non-zero streamStatus reads as online; the listener, peak, max and bitrate
                    // lines follow, each on its own line.
                    String statusValue = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    shoutcastInfo = statusValue + recordSeparator +
                            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + recordSeparator +
                            getString(R.string.metadata_peak_listeners, metadata.peakListeners) + recordSeparator +
                            getString(R.string.metadata_max_listeners, metadata.maxListeners) + recordSeparator +
                            getString(R.string.metadata_bitrate, metadata.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                }
                trackInfoShoutcast = shoutcastInfo;
                // Streams carry no tag data, so artist, album and year are blanked, and
                // onPrepareDialog hides those sections.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Shows the info dialog; onPrepareDialog then copies the fields set above into its
                // views.
                showDialog(2);
                isNotLastBadUrl(item.url);
            }
        });
    }

    /**
     * Tints the shuffle button with the active colour in SHUFFLE mode and the inactive one
     * otherwise; only the non-shuffle branch sets the drawable, so SHUFFLE keeps whatever icon is
     * already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            Drawable drawableIcon;
            int color = inactiveColor;
            switch (mode) {
                case SHUFFLE:
                    color = activeColor;
                    break;
                case SEQUENTIAL:
                default:
                    drawableIcon = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    imageButton.setImageDrawable(drawableIcon);
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, persists it and
     * optionally shows a toast. Entering SHUFFLE reorders the local list, and the service's list
     * as well unless isSameList reports it is the same list as ours, so one list is not shuffled
     * twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioPlaylist.isSameList(playlist)
                            : true)) {
                audioPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // commit writes synchronously, so the mode is on disk before getShuffleMode is next
            // read.
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Picks the repeat-one icon for ONE_TRACK and the plain repeat icon otherwise; ONE_TRACK and
     * ALL_TRACKS take the active colour and OFF the inactive one. The tint applied at the end sets
     * the final colour for every mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            Drawable drawableIcon;
            int color = inactiveColor;
            switch (mode) {
                case ONE_TRACK:
                    color = activeColor;
                    drawableIcon = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    imageView.setImageDrawable(drawableIcon);
                    break;
                case ALL_TRACKS:
                    color = activeColor;
                    drawableIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawableIcon);
                    imageView.setColorFilter(ThemeUtils.getAttrColor(Audio574829.this, R.attr.colorPrimary));
                    break;
                case OFF:
                default:
                    drawableIcon = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    imageView.setImageDrawable(drawableIcon);
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service first, then to the local list, then updates the
     * indicator and persists the mode name with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing the dialog any other way reaches the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener clickListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(clickListener).setNegativeButton(clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button is shown only when playing is true and the service holds a list matching
     * this one; in every other case the play button is shown, so at most one of the two is
     * visible.
     */
    private void updatePlayControls(boolean playing) {
        final boolean show = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that a file exists at the cache service's path for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Compares against lastBadHtml, which is saved across recreation. A null url gives false.
     */
    private boolean isNotLastBadUrl(String url) {
        // 'true' if different from the last bad page
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the pending request, then offers to open the system screen that grants this app the
     * write-settings permission. It is started with request code 50, so onActivityResult can pick
     * the request up again; declining or cancelling drops it.
     */
    private void requestWriteSettings(int type, int position) {
        requestCode = type;
        pendingPosition = position;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                requestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.soltevo.carole_samaha"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                requestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        requestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Hands the loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list; with a service that has no list,
        // the new list is simply handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.checkState();
                // When the service's list differs from the currently shown one but matches the new
                // one, the current track is carried into the new list; a service list matching
                // neither keeps its own list and the method returns early.
                if (!audioPlaylist.equalsPlaylist(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // restore the position
                    int newListIndex = audioPlaylist.getCurrentIndex();
                    // The saved index is trusted only if it names the item the service is actually
                    // on. Example: index 3 whose item equals the current item keeps 3; otherwise
                    // the current item is searched for in the new list, first as an item and then
                    // by stream URL, and -1 is the result if there is none.
                    if (newListIndex == -1
                            || !AudioItem.areSame(audioPlaylist.getItem(newListIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // try to match the item via cache item URL
                            newListIndex = newPlaylist.indexOf(currentItem);
                            if (newListIndex == -1) {
                                // no match with cache detail, try via the stream URL
                                newListIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            newListIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(newListIndex)) {
                        newPlaylist.setCurrentIndex(newListIndex);
                    }
                }
                // The service's live state is copied onto the new list, so a list that replaces a
                // playing one still reports playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty text shows nothing. One Toast is created lazily and then reused with setText, so a
     * burst of messages updates one toast instead of queueing many.
     */
    private void showToast(String text) {
        if (text == null || text.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(Audio574829.this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * Works out the active colour (the passed accent, or the toolbar theme's text colour when -1)
     * and an inactive colour derived from it through the toolbar theme, then tints the control
     * bar: play, pause, previous, next and the time and title texts take the active colour, while
     * shuffle and repeat take the inactive one.
     */
    private void applyToolbarColors(int accentColor) {

        if (accentColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResId(Audio574829.this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                final Context themedContext = ThemeUtils.createThemedContext(Audio574829.this, toolbarThemeId);

                // If the theme attribute is missing and accentColor is -1, activeColor keeps its
                // previous value, initially 0xdfffffff.
                activeColor = ThemeUtils.getTextColor(themedContext);
            }
        } else {
            activeColor = accentColor;
        }
        // set inactive to the same initially
        inactiveColor = activeColor;
        // now try to set it to less than active if a theme color available
        int toolbarThemeId = ThemeUtils.getAttrResId(Audio574829.this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            final Context themedContext = ThemeUtils.createThemedContext(Audio574829.this, toolbarThemeId);

            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView ivBottom = (ImageView) findViewById(R.id.prev);
        if (ivBottom != null) {
            ivBottom.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ivBottom = (ImageView) findViewById(R.id.next);
        if (ivBottom != null) {
            ivBottom.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ivBottom = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivBottom != null) {
            ivBottom.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ivBottom = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivBottom != null) {
            ivBottom.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Validates and then delegates to SetRingtoneService, whose result comes back as a
     * RINGTONE_SET or ERROR broadcast. Each failed check shows a long toast and stops: storage not
     * mounted, no playlist, a row that gives no item, a live stream, or a ringtone on a device
     * without phone service. type must be one of the three RingtoneManager constants, as
     * getSoundTypeName throws for anything else.
     */
    private void setItemAsSoundType(int from, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(Audio574829.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        Playlist currentPlaylist = playlist;
        if (currentPlaylist == null) {
            Toast.makeText(Audio574829.this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        // An invalid index leaves item null, which ends in the could-not-get-item toast.
        if (currentPlaylist.isValidIndex(from)) {
            item = currentPlaylist.getItem(from);
        }

        if (item != null) {
            if (item.type.isStream()) {
                Toast.makeText(Audio574829.this, getString(R.string.unable_to_set_live_stream,
                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }
            // Only the ringtone type needs telephony; notification and alarm sounds are allowed
            // without it.
            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Audio574829.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(Audio574829.this, SetRingtoneService.class);
            intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
            intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } else {
            Toast.makeText(Audio574829.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts playback of a row through the service and does nothing while the service is not
     * connected. The row's item is taken from the adapter, which must already be set. The whole
     * list goes to the service and the row goes as the TRACK_INDEX extra.
     */
    private void playTrack(int from) {
        AudioItem item = null;
        if (playlist != null) {
            // The local cursor moves even if playback is not started afterwards.
            playlist.setCurrentIndex(from);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(from);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio574829.this, audioService.getClass());
                intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", from);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // If not bound, the play intent doubles as the bind intent and the UI refresh
                // waits for onServiceConnected; if bound, the UI is refreshed right away.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event": the suffix "Audio" lowercased plus "_event".
     */
    private static String getAnalyticsEvent() {
        return EVENT_CATEGORY_SUFFIX.toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localized display name for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in the Bundle and
     * compared against the no_track text by other methods.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards, and shows the refresh spinner. A skeleton playlist carrying the key, the
     * persisted modes and this class name is registered with the manager before the service is
     * started. Completion comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both
     * hide the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574829.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574829_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.key = "Audio574829/playlist_1014848_865048_574829";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio574829_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio574829_track_files);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio574829_track_titles);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio574829_track_descriptions);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio574829_track_types);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first call, with this activity as click and context-menu listener,
     * and otherwise swaps in the current playlist. It then restores the scroll position saved by
     * savePlaylistState and runs the same one-time auto-play decision as onServiceConnected, so
     * whichever of the two sees both a playlist and a service first starts playback.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio574829.this, this,
                    this, playlist, R.layout.audio_list_row_audio574829));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.getState() == AudioService.PlaybackState.Stopped || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preference file holding the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the persisted repeat mode, defaulting to OFF when none is stored. valueOf never
     * returns null, so the fallbacks to the playlist, the service and OFF are reached only when
     * getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, plus the playlist's playback state name and current
     * index. NO_POSITION, returned for an empty list or when no row is fully visible, is stored as
     * 0. Runs in onPause and before a manual refresh.
     */
    private void savePlaylistState() {

        if (layoutManager == null) {
            return;
        }

        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a list that matches this one, whatever its playback state;
     * paused and stopped count too.
     */
    private boolean isPlayingCurrentPlaylist() {
        // Check if service is playing the current playlist.
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist audioServicePlaylist = audioService.getPlaylist();
        if (!playlist.matches(audioServicePlaylist)) {
            return false;
        }
        return true;
    }

    /**
     * Below API 23 the permission is granted at install, so only newer versions need the runtime
     * check.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before the options menu exists, the request is only remembered in refreshProgressPending.
     * onCreateOptionsMenu then calls this again once refreshMenuItem is set.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Zeroes the seek bar and time label, looking the bar up if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The pending flag is cleared even without a menu item, so a later onCreateOptionsMenu does
     * not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /**
     * Rebuilds the control bar from the service. The seek bar is looked up fresh each time, and
     * the method returns early when the layout has none. If the service holds a matching list, the
     * bar, times, title and buttons follow its track; otherwise everything is reset to a no-track
     * display and the list is redrawn.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // Set to actual max of playing stream when known
                seekBar.setMax(audioService.getDuration());
                // The title is taken from the service only when nothing useful is shown yet (no
                // view, no text, or the no-track text), so text already set by a broadcast stays.
                if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getCurrentTitle());
                }
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    // Update progress
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    // Unknown or not supported, show 0
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int totalTime = audioService.getDuration();
                // A duration of -1 means unknown and is shown as "0:00".
                String timeText = totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00";
                setTotalTimeText(timeText);
                // Restarts the once-per-second updater while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Set to zero until known
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek; progress set by code also fires this callback
                    // and is ignored here. The seek itself is sent only while the service still
                    // holds this list, but the label follows the drag either way.
                    if (fromUser) {
                        if (audioService == null) {
                            return;
                        }
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayControls(audioService.isPlaying());
        } else { // not playing this playlist
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayControls(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Ends any pause blinking, since no track of this list is active.
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registers the current list with the playlist manager, then asks it to write the list to the
     * playlist file; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574829.PlaylistManager.action.SAVE", null,
                Audio574829.this, Audio574829_PlaylistManager.class);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio574829_PlaylistManager.setLoadedPlaylist(playlist);
        // handle the save asynchronously
        startService(intent);
    }

    private void startTimeBlink() {
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Forcing VISIBLE undoes an INVISIBLE left by the last tick; both steps are skipped while
     * currentTimeView has not been looked up.
     */
    private void stopTimeBlink() {
        if (timeBlinker == null || currentTimeView == null) {
            return;
        }
        timeBlinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Reads both modes from preferences, so the indicators show the persisted state, not a list's
     * own fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /* CONTEXT MENU CALLBACK */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is also hidden on devices without phone service, matching the check
        // in setItemAsSoundType.
        if (ringtoneEnabled && hasPhoneService()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574829_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return EVENT_CATEGORY_SUFFIX;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // 50 is the request code used when opening the write-settings screen. If the permission is
        // now held and a request is pending, it is re-run through setItemAsSound, which may still
        // ask for the storage permission; otherwise the pending request is dropped.
        if (reqCode == 50) {
            if (canWriteSettings()) {
                if (requestCode != -1 && pendingPosition != -1) {
                    setItemAsSound(requestCode, pendingPosition);
                }
            } else {
                requestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(reqCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands the whole list to the service and starts at the list's
     * current index, or 0 without a list; pause and stop forward to the service. Previous and next
     * go to the service when it holds this list, and otherwise only move the local cursor and
     * redraw the rows. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
     * again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play, pause and stop do nothing until the service is connected.
        if (id == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
            startService(playIntent);

            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent priorIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(priorIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The next repeat mode is computed from the persisted mode, not from the list's own
            // field.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position and the group id the action, as set in
        // onCreateContextMenu; -1 is left to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        AudioItem audioItem;
        Intent shareIntent;
        switch (groupId) {
            // For the three sound types the write-settings permission is checked first;
            // setItemAsSound then handles the storage permission. A disabled type is still
            // reported as handled.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setItemAsSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;
            case 4: // share playlist item
                if (shareEnabled) {
                    shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // buildNowPlayingText always wraps its text in the listening_to
                            // string, so the app-name text is used only if that string comes out
                            // empty.
                            String shareString = buildNowPlayingText(audioItem);
                            if (shareString.length() == 0) {
                                shareString = getString(R.string.listening_to, ThemeColors.getAppName(Audio574829.this, accentColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(Audio574829.this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio574829.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual fetch for pendingItem.
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            // Only cacheable, non-stream items can be downloaded; other items are reported as
            // handled with nothing done.
            case 11: // download and play
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                        // Each PendingIntent gets a fresh request code, since PendingIntents that
                        // differ only in extras but share a request code match the same existing
                        // PendingIntent and would not carry the new extras.
                        int playRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio574829_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", title);
                        }
                        // The play intent also carries a pending load intent and the manager
                        // prefix, along with the playlist id and title when known.
                        Intent loadIntent = Audio574829_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound it is called directly; otherwise the same
                        // download is sent as a DOWNLOAD intent with the auto-play intent in its
                        // extras.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.url, false, true, autoPlayPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                            downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12: // download
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                            } else {
                                Intent intent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                return true;
            case 13: // cancel download
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            case 14: // play
            case 15: // play
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            case 16: // pause
                // Pause and stop act only when the row is the current track of a list the service
                // holds that matches this one.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18: // reset position
                // Resetting the current track of the service's list also seeks playback to 0; for
                // any row, the cache's stored progress for its URL is set to 0 when the cache
                // service is bound, and the rows are redrawn only if something was reset.
                if (audioService != null && playlist != null) {
                    boolean updateProgress = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        }
                        updateProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress2(playlist.getUrl(position), 0);
                        updateProgress = true;
                    }
                    if (updateProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19: // delete from cache
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls, list and colours, restores saved state, and starts getting a playlist.
     * A non-expandable list is built at once from resource arrays; an expandable one is loaded
     * from its saved file unless the playlist manager is already loading or expanding, in which
     * case its broadcast brings the result later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574829_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            // A stub that produces no view is hidden instead.
            if (stub.inflate() == null) {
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
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Fills accentColor only while it is still -1.
        if (accentColor == -1) {
            accentColor = ThemeColors.getDefaultColor(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            // gettingTrackInfo starts as the saved dialog flag and also becomes true when a
            // pending item was saved; it only chooses the max age passed to loadPlaylist.
            gettingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLLY, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                // Puts the saved title back into the view before the service reconnects.
                setTrackTitle(statusText);
            }
            refreshProgressPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Auto-play is armed only on a fresh launch not opened from a notification, so recreation
        // or returning through the player notification does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        if (!Audio574829_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574829_track_types,
                    R.array.Audio574829_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The saved list may be up to one day old. 0 is used while track
                // info is shown or pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The list is built synchronously from the four resource arrays with the persisted
                // modes and shown at once; no manager round-trip is needed.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.key = "Audio574829/playlist_1014848_865048_574829";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio574829_track_files,
                        R.array.Audio574829_track_titles,
                        R.array.Audio574829_track_descriptions,
                        R.array.Audio574829_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, expandability is worked out only on a fresh launch, since
            // after recreation the saved values were already restored; the spinner is shown only
            // for an expansion.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio574829_track_types,
                        R.array.Audio574829_track_files);
            }
            if (Audio574829_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            // The display rotation is captured once at creation.
            displayRotation = defaultDisplay.getRotation();
        }
        // Starts with theme-derived colours; onToolbarSwatchReady may later repaint with a swatch
        // accent.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the info dialog and 3 the waiting dialog; the same numbers are passed to
        // showDialog and removeDialog elsewhere.
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both the button and cancelling clear the flag, so the dialog is
                                // not rebuilt after recreation once closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3: // wait for track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the wait dialog stops the fetch and removes the dialog, but
                        // only when a task is recorded.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar with its icon when enabled, and removed
        // otherwise.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only for expandable playlists; if a spinner was requested
        // before the menu existed, it is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels an unfinished fetch and drops the item and service references before the
        // activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; branches that leave returnValue false, including the two shuffle
     * items, are also passed to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        int itemId = item.getItemId();
        if (itemId == R.id.share) {
            String shareString = "";
            // With a loaded track, the share text uses the service's title, unless it is empty or
            // the no-track text, plus the item's URL when it shows one; without one, the local
            // list's current item is used, and the app-name text is the last fallback.
            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getCurrentTitle();
                if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                    shareString = getString(R.string.listening_to, track);
                }
                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.showsUrl()) {
                    // there is a link in the playing item,
                    // include the link in the string
                    if (shareString.length() > 0) {
                        shareString = shareString + " ";
                    }
                    shareString = shareString + playingItem.url;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currItem = playlist.getCurrentItem();
                shareString = buildNowPlayingText(currItem);
            }
            if (shareString.length() == 0) {
                shareString = getString(R.string.listening_to, ThemeColors.getAppName(Audio574829.this, accentColor));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
            startActivity(shareIntent);
            returnValue = true;
        } else if (itemId == R.id.goto_current_track) {
            // Scrolls only when the service holds this list and the current index is in range;
            // otherwise a toast reports there is no current track.
            if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            } else {
                Toast.makeText(Audio574829.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }

            returnValue = true;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            // The repeat items are applied and reported as handled only once a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                returnValue = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                returnValue = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                returnValue = true;
            }
        } else if (itemId == R.id.refresh) {
            // save playlist state first
            savePlaylistState();

            // force expansion
            expandPlaylist();

            // Analytics
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            returnValue = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            returnValue = true;
        }
        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }
        return returnValue;
    }

    /**
     * Saving here keeps the scroll position and track for the next launch.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * Fills the dialogs each time they are shown. Info dialog: every section (artist, album, year,
     * stream details, description) shows its heading, divider and text only when its value is
     * non-empty and is hidden otherwise. Waiting dialog: starts the fetch that matches the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to the no-title string.
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The saved scroll offset is applied in a posted runnable rather
                                // than immediately; it is restored only when a description is
                                // shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case 3: // wait for track info
                // Streams get a stream-metadata fetch unless their URL equals lastBadHtml, in
                // which case empty info is shown without a request. Files get tag data from an
                // asset task for bundled assets or a remote task otherwise. With no pending item,
                // the dialog is simply removed.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isStream()) {
                        // get track info
                        if (isNotLastBadUrl(trackItem.url)) {
                            pendingItem = trackItem;
                            MetadataFetchTask.ResultListener trackInfoHandler = new MetadataFetchTask.ResultListener() {

                                @Override
                                public void onMetadataFetched(TrackMetadata metadata) {
                                    showTrackInfo(trackItem, metadata);
                                }

                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(trackInfoHandler);
                            pendingTask = fetchTask;
                            fetchTask.execute(new String[]{trackItem.url});
                        } else {
                            // do not reload same page as last time
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                        break;
                    }
                    pendingItem = trackItem;
                    // One listener serves both file tasks; an unreadable file still opens the info
                    // dialog with empty metadata.
                    ResultListener trackInfoHandler = new ResultListener() {

                        @Override
                        public void onResult(final TagParser tags) {
                            pendingTask = null;
                            pendingItem = null;
                            // The tag result is posted to handler; files keep the playlist title
                            // and description and add artist, album and year from the tags.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A file shows its tags under the playlist title.
                                    removeDialog(3);
                                    trackInfoTitle = trackItem.title;
                                    trackInfoArtist = tags.artist;
                                    trackInfoAlbum = tags.album;
                                    trackInfoYear = tags.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }

                        @Override
                        public void onUnableToRetrieve(String message) {
                            showTrackInfo(trackItem, TrackMetadata.empty());
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoHandler);
                        pendingTask = assetTask;
                        try {
                            String fileName = trackItem.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and URL "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives just "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoHandler);
                    pendingTask = remoteTask;
                    remoteTask.execute(new String[]{trackItem.url});
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu items that match the persisted shuffle and repeat modes before the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set check state for the current shuffle and repeat selection
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type from setItemAsSound; on a grant the stored row is applied
     * with the matching RingtoneManager type. The pending request is cleared afterwards in every
     * case, including codes passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] grantResults) {
        switch (code) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSoundType(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSoundType(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSoundType(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, grantResults);
                break;
        }
        requestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists refresh on restart: a list the manager reports as expanded is
        // expanded again, and a saved one is reloaded with the one-day max age; any other status
        // does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio574829_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending fetch item, when there is one, and the info-dialog state; the scroll
     * offset is read from the live view only while the dialog is showing, otherwise the last
     * stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, refreshProgressPending);
        bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the player service unless bound or already binding, registers the three local
     * receivers each only when not already registered, and refreshes the control bar. Each
     * registration is undone, with the field set back to null, in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bind to the audio service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The bind intent names the START action, but binding alone does not deliver it to
            // onStartCommand.
            Intent intent = new Intent("com.soltevo.carole_samaha.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Create audio service receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable list is saved unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio574829_PlaylistManager.isSavingOrExpanding(Audio574829.this)) savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        stopTimeBlink();

        // Cached views are dropped here so they are looked up again after restart.
        titleView = null;
        seekBar = null;

        // Collapses the spinner and clears the pending flag, so a stopped activity does not keep a
        // refresh progress request.
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
        // -1 means no toolbar colour came with the swatch, so the bar keeps its background; the
        // accent is applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered for the SetRingtoneService success and error broadcasts; both actions are
     * recognized, but neither changes the UI.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded lists replace the local list, take the
     * persisted shuffle and repeat modes, go to the service and refresh the rows and indicators; a
     * missing saved list starts an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or its
                // list matches the old local one, so the service should take the new instance.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // settings should now be restored
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist currPlaylist = Audio574829_PlaylistManager.getLoadedPlaylist();
                // A null loaded playlist leaves the shown list unchanged.
                if (currPlaylist != null) {
                    playlist = currPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // resave after updates applied to new playlist
                    savePlaylist();
                    // update only after samePlaylist has been checked for
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null) {
                        // Resumes the pause blink when the reloaded list is the one the service
                        // has paused.
                        if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startTimeBlink();
                        }
                    }
                }
            } else if ("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                // settings should now be restored
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // No save follows here, since the expand request already asked the manager to save
                // after expanding.
                Playlist currPlaylist = Audio574829_PlaylistManager.getLoadedPlaylist();
                if (currPlaylist != null) {
                    playlist = currPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // update only after samePlaylist has been checked for
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.soltevo.carole_samaha.Audio574829.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for a status name outside PlaylistStatus; only
                    // ERROR_EXPANDING leads to a visible change.
                    PlaylistStatus pmStatus = PlaylistStatus.valueOf(status);
                    switch (pmStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
     * Mirrors the player's broadcasts into the control bar. Every event is ignored unless the
     * service holds a list matching this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // activity is no longer current, ignore the event
                return;
            }
            if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
                intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                // The state extra must be an exact PlaybackState name; valueOf throws for any
                // other value, and for null as well.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause control and zeroed progress ahead of audio;
                    // Stopped resets progress and clears the title unless it already shows no
                    // track; Playing rebuilds the whole bar; Paused shows play and starts the
                    // blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }
                        updatePlayControls(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopTimeBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayControls(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayControls(false);
                        startTimeBlink();
                        break;
                }
                // Rows are redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string; when stopped and the title is not already
                // the no-track text, the new text is replaced by "" so no stale title remains.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String text = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; it must be set before execute,
         * because doInBackground dereferences it without a check.
         */
        Audio574829 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean canDownload = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, items are compared with
                    // AudioItem.empty() instead of the playing item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled each pass, so cancelling in onStop ends it
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean isCurrentItem = audioItem.isSame(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // Example: a downloaded item whose file exists, checked while
                                    // on mobile data, loses its downloaded flag, because both
                                    // Wi-Fi and the file are required.
                                    if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only with a network connection, and only
                                // for cacheable non-stream items.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isStream()) {
                                        activity.audioCacheService.download(audioItem.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                // The current item's mark follows the service: streaming gives
                                // STREAMING, other playback PLAYING, paused PAUSED, and any other
                                // state leaves the mark unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the downloaded-versus-file correction runs;
                    // an item that needs no change is skipped and leaves changed untouched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The rows are redrawn only if the task was not cancelled and something changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
