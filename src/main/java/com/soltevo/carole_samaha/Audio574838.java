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
 * Acts as the click listener for the control buttons and as both listeners of PlaylistAdapter;
 * refreshPlaylistAdapter passes this activity to the adapter for those roles, so row taps arrive
 * in onItemClick and long-press menus in onCreateContextMenu and onContextItemSelected.
 */
public class Audio574838 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this activity shares one resolver; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();
    private int toolbarColor;
    /**
     * Last text given to the track title view. setTrackTitleText stores it even when the view is
     * missing, onSaveInstanceState keeps it, and several checks compare it with the no_track
     * string to decide whether the title is still blank.
     */
    private String statusText;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's playlist. It stays null until onCreate builds it or a manager broadcast
     * delivers it, and it can be swapped for the service's own Playlist object when the two match,
     * so both sides then share one current index and state.
     */
    private Playlist playlist;
    private TextView totalTimeView;
    /**
     * -1 marks "not read yet"; onCreate fills it from ThemeColors once, and the share fallback
     * passes it to ThemeColors.getAppName.
     */
    private int defaultColor = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The background task behind the "getting track info" progress dialog. It is cancelled when
     * that dialog is cancelled or the activity is destroyed, and nulled as soon as a result
     * arrives.
     */
    TrackInfoTask metadataTask;
    private PlaylistLoadTask playlistLoadTask;
    private Toast statusToast = null;
    private static boolean defaultEnabled = true;
    /**
     * Stream URL whose last metadata fetch came back null or empty. isNewHtml treats that URL as
     * not new, so asking for the same stream's info again skips the network fetch and shows the
     * info without metadata. It survives recreation through the saved state.
     */
    volatile String lastBad7Html;

    /**
     * True while the track info dialog (id 2) is up; onPrepareDialog fills the dialog only when it
     * is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * The track whose info was asked for. It is set before dialog 3 is shown so onPrepareDialog
     * knows what to fetch, and is saved in the instance state so a fetch pending at rotation can
     * be told apart on restore.
     */
    AudioItem pendingItem;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. The first of
     * the service connection or refreshPlaylistAdapter that sees both a playlist and a service
     * consumes it, so it can start track 0 at most once.
     */
    private boolean autoPlayPending;
    /**
     * Track index waiting for a ringtone permission result; -1 means no request is pending. It is
     * cleared on every refusal, cancel and completed request.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set just before bindService so a second onStart while the bind is in flight does not bind
     * again; onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * 1, 2 or 3 for ringtone, notification or alarm, as mapped in setAsRingtoneWithPermission, and
     * also used as the permission request code so onRequestPermissionsResult can tell which type
     * was asked for; -1 means none.
     */
    private int pendingPermissionRequest = -1;
    /**
     * These flags gate the matching context menu entries and their handlers; each starts true and
     * nothing in this class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar as an
     * always-shown icon or is removed.
     */
    private boolean showShareMenu = true;
    /**
     * The refresh menu item once the options menu exists, or null when the menu has no refresh
     * action; startRefreshSpin and stopRefreshSpin expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * True when a spin was asked for before the refresh item existed; onCreateOptionsMenu starts
     * it then. It is kept in the saved state so the spin resumes after rotation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh action; it follows playlistExpandable and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Whether the playlist comes from the manager service (loading or expanding) instead of being
     * built directly from resources; it also controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Which visibility the next blink tick applies; flipped after every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so it posts to the thread that built it; the track info callbacks
     * use it to change dialogs there.
     */
    private final Handler handler = new Handler();
    /**
     * Connection to AudioService. On connect it refreshes the controls, resumes blinking for a
     * paused track of this playlist, reconciles the activity's playlist with the service's, and
     * runs any deferred autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result is checked for null below
            // before it is used.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlayerUi();

            // A paused track of this playlist shows a blinking time after the activity reconnects,
            // as it does when a Paused broadcast arrives.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                // Check the state to see if we should start blinking.
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes this playlist without starting
                // playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.matches(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay may start only when nothing is playing: the service is stopped, or it
                // is paused on some other list. For example, reopening while this same playlist is
                // paused gives false, so the paused track is not restarted.
                boolean canAutoPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(servicePlaylist));
                // An explicit track from the "AutoPlayTrack" extra wins over the generic
                // start-at-zero request. Both requests are cleared whether or not they played, so
                // a later reconnect never replays them.
                if (autoPlayTrackValue >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrackValue);
                    }
                    autoPlayTrackValue = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Icons come from the saved preferences, so they are right even when the service's
            // playlist was adopted above.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private boolean serviceBound = false;
    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    /**
     * Connection to AudioCacheService; once bound, the context menu cases and isCachedFile call
     * the service directly instead of sending it intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Passes the service the two cache data file names this activity uses.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio574838_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Drops the playlist load task along with the cache service it depended on.
            playlistLoadTask = null;
        }
    };
    /**
     * Each tick of the timer toggles the current time text between visible and invisible, giving
     * the paused display its blink; startBlinking and stopBlinking drive it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks before the time view has been looked up change nothing, and blinkVisible is
            // not flipped either.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    private boolean retainingInstance;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by whichever of the service connection or refreshPlaylistAdapter first has both a
     * playlist and a service.
     */
    private int autoPlayTrackValue = -1;
    private int displayRotationValue = -1;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Builds the share text for one item: the title, then artist, album and year in brackets
     * joined by commas, skipping empty parts, then the URL if the item shows it. For example title
     * "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". Without a title the URL
     * alone is used.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The bracket is added only when at least one of artist, album or year is present,
                // so a bare title carries no empty "()".
                if (hasArtist || hasAlbum || hasYear) {
                    String extra = itemTitle + " (";
                    if (hasArtist) {
                        extra += artist;
                        if (hasAlbum) {
                            extra += ", " + album;
                        }
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasAlbum) {
                        extra += album;
                        if (hasYear) {
                            extra += ", " + year;
                        }
                    } else if (hasYear) {
                        extra += year;
                    }
                    itemTitle = extra + ")";
                }
                nowPlaying = itemTitle;
                // The URL follows the title, separated by one space.
                if (item.showsUrl()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        // nowPlaying stays empty for a null item or for an item with neither title nor URL, and it
        // is still wrapped in the listening_to format string.
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Runs a ringtone request that needs write access to external storage. Type and index are
     * stored first so the rationale dialog and onRequestPermissionsResult can finish the request
     * later. With no permission it shows a rationale or asks directly; with permission it sets the
     * sound at once.
     */
    private void setAsRingtoneWithPermission(int type, int indexToSet) {
        pendingPermissionRequest = type;
        pendingTrackIndex = indexToSet;
        // See if we have permission to write to external storage.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The rationale is shown only when the platform reports the user refused before;
            // otherwise the request goes out without it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The stored type doubles as the request code, which
                                        // onRequestPermissionsResult maps back to a ringtone type.
                                        ActivityCompat.requestPermissions(
                                                Audio574838.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    }
                                    // Refusing, or any other button, drops the pending request so
                                    // a later result cannot act on stale values.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Direct request with the type as request code, matching cases 1 to 3 in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Permission has already been granted.
            switch (type) {
                // Maps the menu type onto RingtoneManager constants: 1 ringtone, 2 notification, 3
                // alarm. Any other type sets nothing, and the pending values are cleared either
                // way.
                case 1:
                    setAsRingtone(indexToSet, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(indexToSet, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(indexToSet, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to grant system-settings write access, which setting a ringtone needs on
     * Android M and later. The positive button opens the system write-settings screen with request
     * code 50; onActivityResult picks that code up and, if access was granted, resumes with the
     * stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int indexToSet) {
        pendingPermissionRequest = type;
        pendingTrackIndex = indexToSet;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A "package:" data URI makes the settings screen open on this
                                // app's own entry.
                                intent.setData(Uri.parse("package:com.soltevo.carole_samaha"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the "which" argument, so
     * each caller's switch handles positive and negative.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(listener).setNegativeButton(listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing a maximum age for
     * the cached copy. The answer comes back as a broadcast: PLAYLIST_LOADED installs the list,
     * while PLAYLIST_NOT_LOADED starts a full expand.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574838.PlaylistManager.action.LOAD", null, this,
                Audio574838_PlaylistManager.class);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574838_playlist.json");
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the track info fields for a stream. With metadata, the title gains the current song
     * below a blank line, for example "Radio" and song "X" give "Radio", two line separators, then
     * "X", and the stream section lists status, listeners, peak, maximum and bitrate, one per
     * line. Artist, album and year are always blanked, so onPrepareDialog hides those sections for
     * streams.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by identity and treated the same as no metadata.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        } else {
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
     * Called when a stream metadata fetch ends or is skipped. It clears the task and pending item
     * at once, then posts the dialog swap through the handler: the progress dialog is removed, the
     * fields are filled, scrolling resets to the top, and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than the one whose last fetch failed; a null URL counts as
     * not new.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBad7Html);
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color; SEQUENTIAL and any
     * other mode reset the drawable and tint it with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's, updates the icon,
     * persists the mode and shows the optional message. Switching to SHUFFLE reorders the lists at
     * once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // Avoid shuffling the same list twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameList(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name; getSavedShuffleMode reads it back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            // A null or empty message, as the options menu passes, changes the mode without a
            // toast.
            showToast(message);
        }
    }

    /**
     * Shows the repeat mode: OFF uses the plain repeat icon in the inactive color, ONE_TRACK uses
     * the repeat-one icon, and ALL_TRACKS the plain icon, both of those ending tinted with the
     * active color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first and then to the local playlist, updates the icon
     * and persists the mode by enum name; each step is skipped while its target is missing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Icons follow the saved preferences rather than the playlist fields, so they can be drawn
     * before any playlist exists.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with what the
     * service is playing, then refreshes the list if anything changed. The activity field must be
     * assigned before execute, since doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574838 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean playlistChanged = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean isWifiNetwork = NetworkState.isWifi();
                boolean hasGoodConnection = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    // Playback icons are updated only when the service is working on an equivalent
                    // playlist; otherwise the empty item is used below, so no playlist item counts
                    // as current.
                    boolean currentTrackIsInPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (currentTrackIsInPlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int n = activity.playlist.size();
                    // Each pass checks isCancelled so onStop's cancel ends the loop early.
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);

                            // Only URLs the cache service already tracks are reconciled; untracked
                            // items keep no cache state.
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A download flagged complete whose file is gone loses its flag,
                                // so its row no longer shows it as cached.
                                if (cacheItem.downloaded) {
                                    // Make sure the file still exists.
                                    boolean hasFile = (isWifiNetwork && activity.isCachedFile(cacheItem.fileName));
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file still exists.
                                    boolean hasFile = (isWifiNetwork && activity.isCachedFile(cacheItem.fileName));
                                    if (hasFile) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // Queued entries start downloading only with a usable connection,
                                // and only for cacheable items that are not live streams.
                                if (hasGoodConnection && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!currentTrackIsInPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        playlistChanged = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing,
                            // and PAUSED while paused.
                            if (currentTrackIsInPlaylist && isCurrentItem) {
                                // Update the Playing/paused icon.
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    playlistChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url,
                                            CacheItem.CacheState.PAUSED);
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player service only the file checks run; playback states are
                    // left as they are.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // Make sure the file still exists.
                                    boolean hasFile = (isWifiNetwork && activity.isCachedFile(cacheItem.fileName));
                                    if (!hasFile) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Make sure the file still exists.
                                    boolean hasFile = (isWifiNetwork && activity.isCachedFile(cacheItem.fileName));
                                    if (hasFile) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    playlistChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(playlistChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task leaves the list alone; otherwise the adapter is redrawn only when the
         * pass reported a change.
         */
        @Override
        protected final void onPostExecute(Object _result) {
            Boolean result = (Boolean)_result;
            if (isCancelled()) {
                return;
            } else if (result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * One Toast is reused, so a rapid series of mode changes replaces the visible text instead of
     * queuing several toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Tints the player controls. A titleColor of -1 takes the active color from the text color of
     * the toolbar theme attribute; the inactive color is then derived from it with
     * ThemeUtils.getInactiveColor. Without that theme attribute both colors stay equal.
     */
    private void applyColorTheme(int titleColor) {
        if (titleColor == -1) {
            int attrId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                activeColor = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, attrId));
            }
        } else {
            activeColor = titleColor;
        }
        inactiveColor = activeColor;
        int attrId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, attrId),
                    activeColor);
        }
        // Tint the player controls; the shuffle and repeat indicators use the inactive color.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }
    }

    /**
     * The superclass is told this activity does not take over custom window coloring.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574838_activity_title);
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
        // Asks the shared resolver whether the parent activity for the "material" style can be
        // reached from here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /// Checks whether the cache service has a file for the given cache file name.
    private boolean isCachedFile(String cachedFileName) {
        return audioCacheService != null && cachedFileName != null && cachedFileName.length() > 0
                && new File(audioCacheService.getCachePath(cachedFileName)).exists();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type, that the device has telephony; each
     * failure shows its own long toast. When all pass, SetRingtoneService is started with the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else {
                    // The ringtone is refused on devices without telephony.
                    // Notification and alarm sounds are still allowed there.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before Android M no separate access is needed, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Decides whether the ringtone option is offered and allowed. Devices whose phone type is
     * PHONE_TYPE_NONE report false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is counted as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only request code 50 from requestWriteSettingsPermission is handled here. If access is now
     * granted and both pending values are still set, the ringtone flow resumes with its
     * storage-permission step; otherwise the pending request is dropped. Other codes just reach
     * the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setAsRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getEventName() {
        // Always yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Handles the player buttons. Play hands the activity's playlist to the service and starts its
     * current track, or track 0 with no playlist. Prev and next go to the service only when it
     * holds this playlist; otherwise they move the local current index and redraw the list, so a
     * later Play starts from the chosen track.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    // The play action is sent as a service start intent addressed to the bound
                    // service's own class, so the service also keeps running after unbinding.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist field, so it flips whatever
                // the preferences hold.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    // Ringtone, notification and alarm share one route: with system-settings write
                    // access they go straight to the storage-permission step, otherwise they first
                    // ask for settings access with the type and index stored. For example, on
                    // Android M without that access the user sees the rationale, then the settings
                    // screen, then returns through onActivityResult.
                    case 1:
                        if (showRingtoneOption) {
                            if (canWriteSettings()) {
                                setAsRingtoneWithPermission(1, id);
                            } else {
                                requestWriteSettingsPermission(1, id);
                            }
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (showNotificationOption) {
                            if (canWriteSettings()) {
                                setAsRingtoneWithPermission(2, id);
                            } else {
                                requestWriteSettingsPermission(2, id);
                            }
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (showAlarmOption) {
                            if (canWriteSettings()) {
                                setAsRingtoneWithPermission(3, id);
                            } else {
                                requestWriteSettingsPermission(3, id);
                            }
                            break;
                        } else {
                            break;
                        }
                    // Shares one track as plain text through the system chooser, falling back to a
                    // phrase with the app name when the built text is empty.
                    case 4:
                        if (showShareOption) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(id);
                                if (audioItem != null) {
                                    String sharedText = buildNowPlayingText(audioItem);
                                    if (sharedText.length() == 0) {
                                        sharedText = getString(R.string.listening_to, ThemeColors.getAppName(this, defaultColor));
                                    }
                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                            break;
                        } else {
                            break;
                        }
                    // Downloads a cacheable, non-stream track and plays it afterwards. The play
                    // request travels as a PendingIntent for AudioService carrying the track
                    // index, playlist id, manager prefix, title and a second PendingIntent that
                    // reloads the playlist JSON, so the track can still be played if the activity
                    // is gone when the download finishes.
                    case 11:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                                // Each PendingIntent gets a fresh request code from IdGenerator,
                                // so a later request does not match and reuse an earlier one that
                                // differs only in extras.
                                int requestCode = IdGenerator.next();
                                Playlist tempPlaylist = playlist;
                                String trackTitle = audioItem.title;
                                Intent autoPlayIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY", null, this, AudioService.class);
                                autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", id);
                                autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                                if (tempPlaylist != null) {
                                    autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", tempPlaylist.id);
                                }
                                autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX", Audio574838_PlaylistManager.getActionPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", trackTitle);
                                }
                                Intent playlistIntent = Audio574838_PlaylistManager.createLoadIntent(this, "Audio574838_playlist.json");
                                autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                                PendingIntent savedIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                                if (savedIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent starts it with the same URL and autoplay
                                    // PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.url,
                                                false, true, savedIntent);
                                    } else {
                                        Intent download = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        download.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                        download.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
                                        download.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT", savedIntent);
                                        startService(download);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download with no autoplay, through the bound service or a DOWNLOAD
                    // intent with AUTOPLAY false.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.url);
                                } else {
                                    Intent download = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    download.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                    download.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
                                    startService(download);
                                }
                            }
                        }
                        break;
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    case 13:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.url);
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrackAt(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause is sent only when the service holds this playlist and the chosen row
                    // is its current track, so pausing another row never pauses the playing track.
                    case 16:
                        if (audioService != null) {
                            if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Stop follows the same rule as pause: only the service's current track of
                    // this playlist can be stopped from its row.
                    case 17:
                        if (audioService != null) {
                            if (playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // Resets a track's saved position to zero. For the current track the service
                    // also seeks to 0; for any other row only the cache service's stored progress
                    // is reset, which requires it to be bound. The list is redrawn only when
                    // something was reset.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean positionReset = false;
                            if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                                positionReset = true;
                                audioService.startIndex = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUrl(id), 0);
                                }
                            } else {
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress2(playlist.getUrl(id), 0);
                                    positionReset = true;
                                }
                            }
                            if (positionReset) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file of the row, through the bound cache service or a
                    // DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCached(audioItem.url);
                                } else {
                                    Intent deleteIntent = new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(id);
                if (audioItem != null) {
                    audioItem.type.isStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Every known group is reported as handled, even when its guard skipped the action.
        return true;
    }

    /**
     * Sets up the controls and list, restores saved dialog and refresh state, then obtains the
     * playlist. When the manager is idle, an expandable playlist is requested from its cached file
     * and a plain one is built here from resource arrays; when the manager is already busy, the
     * result simply arrives later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574838_activity_title);

        // The music controls are inflated into the stub; if inflation yields no view the stub is
        // hidden so no empty space remains.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps its own root id rather than taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        // The recycler view is required by the layout and is used without a null check; its item
        // size is declared fixed.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (defaultColor == -1) {
            defaultColor = ThemeColors.getDefaultColor(this);
        }
        boolean gettingTrackInfo = false;
        // Restores the track info dialog state, the status text and the refresh flags written by
        // onSaveInstanceState; a saved pending item means a track info fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitleText(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackValue = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Generic autoplay applies only to a fresh launch not opened from a notification; after
        // rotation the saved state is non-null, so nothing restarts.
        autoPlayPending = savedInstanceState == null && !fromNotification;
        // While the manager is idle, the expandable check decides between the asynchronous load
        // and the synchronous build below.
        if (!Audio574838_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio574838_track_types, R.array.Audio574838_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is the maximum age of the cached playlist file. Passing 0
                // while track info is showing or pending makes the manager treat any cached copy
                // as too old.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistFromCache(maxAgeMillis);
            } else {
                // Builds the playlist synchronously from the four resource arrays with the saved
                // shuffle and repeat modes, then installs the adapter right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574838/playlist_1014848_865048_574838";
                expander = expander.withResources(this,
                        R.array.Audio574838_track_files,
                        R.array.Audio574838_track_titles,
                        R.array.Audio574838_track_descriptions,
                        R.array.Audio574838_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start the refresh action is kept only for expandable playlists; after
            // recreation the saved flags stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio574838_track_types, R.array.Audio574838_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already in progress shows the spinning refresh action; stopRefreshSpin
            // runs when PLAYLIST_EXPANDED or an expand error arrives.
            if (Audio574838_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }
        // -1 asks for the theme-derived colors; onToolbarSwatchReady may apply a toolbar color
        // later.
        applyColorTheme(-1);

    }

    /**
     * Dialog 2 shows track info; its view is kept in trackInfoView so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll. Dialog 3 is an indeterminate progress dialog
     * shown while info is fetched, and cancelling it cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        // Cancelling is effective only while a fetch task exists; then the task,
                        // the pending item and the dialog are all dropped.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the share item is forced into the toolbar with its icon;
        // otherwise it is removed.
        if (showShareMenu) {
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
        // The refresh item is kept for the spin helpers, and a spin requested before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The superclass overload receives the inflater and the menu along with a false flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    /**
     * Cancels any track info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the list scroll position and starts a full expand. Goto scrolls to the
     * service's current track when the service holds this playlist. Repeat items need a playlist.
     * Share prefers the service's current title and URL, then the local current item, then an
     * app-name phrase.
     */
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        boolean hasHandled = false;
        switch (item.getItemId()) {
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                hasHandled = true;
                break;
            }
            case R.id.goto_current_track: {
                if (isPlayingCurrentPlaylist() && playlist.isValidIndex(playlist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                hasHandled = true;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    hasHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    hasHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    hasHandled = true;
                }
                break;
            // The shuffle items change the mode but leave hasHandled false, so the item is also
            // passed to the superclass handler.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                hasHandled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                hasHandled = false;
                break;
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTitle = audioService.getCurrentTitle();
                    // A current title equal to the no_track string counts as no title, so the text
                    // is not "listening to" that placeholder.
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (sharedText.length() > 0) {
                            sharedText = sharedText + " ";
                        }
                        sharedText = sharedText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    sharedText = buildNowPlayingText(audioItem);
                }
                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, ThemeColors.getAppName(this, defaultColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                hasHandled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                hasHandled = true;
                break;
        }
        if (!hasHandled) {
            return super.onOptionsItemSelected(item) ? true : false;
        }
        return true;
    }

    /**
     * Saves the first fully visible row, the playback state and the current track each time the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * matching fetch: stream metadata for streams, file tags from an asset or a remote URL
     * otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = null;
                    titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Each section is shown only when its text is not empty.
                    View heading = null;
                    View line = null;
                    TextView text = null;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the restored description has
                            // been laid out; scrolling earlier could be clamped to a shorter
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Streams fetch metadata only when the URL is not the last one that failed; a repeat
            // of a failing URL shows the info at once with empty metadata. Files fetch their tags,
            // and every path ends by removing this progress dialog.
            case 3:
                // Fetch the track information in the background.
                final AudioItem tempItem = pendingItem;
                if (tempItem != null) {
                    if (tempItem.type.isStream()) {
                        final String url = tempItem.url;
                        boolean hasNewContent = isNewHtml(url);
                        if (hasNewContent) {
                            pendingItem = tempItem;
                            MetadataFetchTask.ResultListener localListener = new MetadataFetchTask.ResultListener() {
                                @Override
                                public final void onMetadataFetched(TrackMetadata metadata) {
                                    // A null or empty result marks the URL so the next request for
                                    // it skips the fetch.
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        lastBad7Html = url;
                                    }
                                    showTrackInfo(tempItem, metadata);
                                }
                            };
                            MetadataFetchTask fetchTask = new MetadataFetchTask(localListener);
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(tempItem, TrackMetadata.empty());
                        }
                    } else {
                        // This is not a stream. Get the audio file info.
                        pendingItem = tempItem;
                        ResultListener resultListener = new ResultListener() {
                            @Override
                            public void onResult(final TagParser tags) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            // Tag values replace the item's data when present;
                                            // with no tags the item title is used and artist,
                                            // album and year are blank, which hides their
                                            // sections.
                                            trackInfoTitle = tags != null && tags.title.length() > 0 ? tags.title : tempItem.title;
                                            trackInfoArtist = tags != null ? tags.artist : "";
                                            trackInfoAlbum = tags != null ? tags.album : "";
                                            trackInfoYear = tags != null ? tags.year : "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = tempItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onUnableToRetrieve(String message) {
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened relative to the playlist folder; for example folder
                        // "audio" and URL "a.mp3" give "audio/a.mp3", while a null or empty folder
                        // uses the URL as is.
                        if (tempItem.isAsset()) {
                            AssetInfoTask taskAssetInfo = new AssetInfoTask(resultListener);
                            metadataTask = taskAssetInfo;
                            try {
                                String sourceUrl = tempItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                String fileName = folder != null && !"".equals(folder) ? folder + "/" + sourceUrl : sourceUrl;
                                taskAssetInfo.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteInfoTask taskRemoteInfo = new RemoteInfoTask(resultListener);
                            metadataTask = taskRemoteInfo;
                            taskRemoteInfo.execute(new String[]{tempItem.url});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int submenuItemId = R.id.shuffle_mode_off;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    submenuItemId = R.id.shuffle_mode_off;
                } else {
                    submenuItemId = R.id.shuffle_mode_on;
                }
                android.view.MenuItem modeItem = sub.findItem(submenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            int submenuItemId = R.id.repeat_mode_off;
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        submenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        submenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                android.view.MenuItem modeItem = sub.findItem(submenuItemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone types stored by setAsRingtoneWithPermission; a
     * grant sets the stored track, a refusal or an empty result array does nothing. The pending
     * values are cleared for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On returning to the activity, an expandable playlist is refreshed from the manager's status:
     * EXPANDED triggers another expand and SAVED reloads the cached file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio574838_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Records that a configuration change is retaining this instance; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The track info scroll offset is taken from the
     * live dialog view, so the description returns to the same spot after rotation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = null;
                scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once, registers the three local receivers only if not already
     * registered, and then refreshes the controls from whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.soltevo.carole_samaha.audio.action.START", null, this, AudioService.class);
            // Player type 0 is sent with the start intent used for binding, as with the play
            // intents.
            audioIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Undoes onStart: stops blinking, saves an expandable playlist when the manager is not busy,
     * cancels the cache sync, unbinds and unregisters the receivers. Dropping trackTitleView makes
     * the next updatePlayerUi rewrite the title from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        stopBlinking();
        if (playlistExpandable && !Audio574838_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressBar = null;
        stopRefreshSpin();
    }

    /**
     * A toolbar color of -1 leaves the controls' background alone; the title color always goes to
     * applyColorTheme, where -1 again means theme-derived.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int titleColor) {
        if (colorPrimary != -1) {
            toolbarColor = colorPrimary;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Views are looked up lazily and cached; a missing view makes the setter a no-op.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Puts the seek bar and the current time back to zero without touching the total time.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Names the type in the error toasts shown by setAsRingtone.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int textId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            default:
                // Only the ringtone, notification and alarm types are valid. Any other type
                // throws instead of showing a toast.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(textId);
    }

    /**
     * The text is kept in statusText even when the view cannot be found, so the saved state still
     * holds it.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a full playlist rebuild in the manager service. A playlist is built with the fixed
     * key and the saved modes and handed to the manager as its current list, and the EXPAND
     * request carries the four resource array ids and the JSON file name with saving afterwards;
     * the result arrives as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent loaderIntent = new Intent("com.soltevo.carole_samaha.Audio574838.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574838_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574838/playlist_1014848_865048_574838";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClass = getClass().getName();
        Playlist tempList = expander.build();
        Audio574838_PlaylistManager.setCurrentPlaylist(tempList);
        loaderIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574838_track_files);
        loaderIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574838_track_titles);
        loaderIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574838_track_descriptions);
        loaderIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574838_track_types);
        loaderIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574838_playlist.json");
        loaderIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loaderIntent);

        startRefreshSpin();

    }

    /**
     * Hands the activity's playlist to the manager as its current list before asking it to write
     * the JSON file, since the SAVE request itself carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574838.PlaylistManager.action.SAVE", null, this,
                Audio574838_PlaylistManager.class);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574838_playlist.json");
        Audio574838_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Installs a newly loaded playlist in the service. If the service holds a different list that
     * does not match the new one, the service is left untouched. If it matches, the service's
     * current track is carried over: first by the service's own index, or else by finding the
     * service's current item in the new list by identity and then by URL.
     */
    private void syncPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.checkState runs before the service's list is compared with the
                // activity's.
                Playlist.checkState();
                // Callers set the playlist field to newPlaylist first, so this compares the
                // service's list with the new one.
                if (!servicePlaylist.equalsPlaylist(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state so row icons show it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Makes a row current and asks the service to play it. The item is read through the adapter,
     * so nothing plays when no adapter exists or the row has no item, and nothing is sent while
     * the service is unbound.
     */
    private void playTrackAt(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(itemIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Clearing the cached title view makes the following updatePlayerUi rewrite the
                // title from the service's new track.
                trackTitleView = null;
                // With no live binding the play intent itself is used to bind again, and the
                // connection callback refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }

    }

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, then scrolls to
     * the row saved by savePlaybackPosition.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio574838));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Deferred autoplay runs only when the service is stopped, or is paused on a different
        // list. Either way the request is consumed, so it never fires twice.
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist = null;
            if (autoPlayTrackValue >= 0) {
                servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistSame = playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrackAt(autoPlayTrackValue);
                }
                autoPlayTrackValue = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                servicePlaylist = audioService.getPlaylist();
                boolean isPlaylistSame = playlist.matches(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistSame)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Shared store for the shuffle and repeat modes; the list scroll position and playback info
     * use the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none was stored. The enum valueOf throws for a
     * stored name that is not a RepeatMode constant. The fallbacks below run only when no
     * preferences object is available.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", repeatMode.name()));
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

    /**
     * Same pattern for shuffle: SEQUENTIAL when nothing is stored, and the playlist or service
     * mode only when no preferences object is available.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", shuffleMode.name()));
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

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index; nothing is written before the layout manager exists.
     */
    private void savePlaybackPosition() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        editor.putString("playerState", state);
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist matches the activity's, whether or not anything is actually
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Spins the refresh action when its menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it when the item appears.
     */
    private void startRefreshSpin() {
        boolean startWhenActionReady;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startWhenActionReady = false;
        } else {
            // Start once the refresh action exists.
            startWhenActionReady = true;
        }
        refreshAnimating = startWhenActionReady;
    }

    private void stopRefreshSpin() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping only happens once the time view is known, and the view is made visible so a stop
     * mid-blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Refreshes the controls from the service. While the service holds this playlist the seek bar
     * is enabled, sized to the track duration, set to the position, and a one-second ticker starts
     * if playing; otherwise the controls reset to a disabled "no track" state and the list is
     * redrawn.
     */
    private void updatePlayerUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    progressBar.setMax(audioService.getDuration());
                    // The title is rewritten from the service only when it is unknown or still
                    // shows no_track, so an error or status message already shown stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getCurrentTitle());
                    }
                    int position = audioService.getPosition();
                    // A position of -1 shows as 0:00; a duration of -1 also shows as 0:00.
                    if (position != -1) {
                        progressBar.setProgress(position);
                        String formattedTime = TimeFormatter.format(position);
                        setCurrentTimeText(formattedTime);

                    } else {
                        progressBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        String totalTimeText = TimeFormatter.format(duration);
                        setTotalTimeText(totalTimeText);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start updating the progress indicator.
                    if (audioService.isPlaying()) {
                        // The ticker keeps rescheduling itself only while the service reports
                        // playing.
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only drags by the user seek, and only when the service holds this playlist; the
                // time text follows the thumb either way.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Show/hide the play/pause buttons according to whether audio is playing.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                // No audio is playing, so it doesn't make sense to let the user seek.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseVisibility(boolean isPlaying) {
        // The pause button shows only while playing this activity's playlist; otherwise play is
        // shown.
        boolean showPause = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves the seek bar and time text once a second while the service plays; the first tick that
     * finds it not playing stops rescheduling, and a missing service or seek bar also ends the
     * chain.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        progressBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from the service's local broadcasts. Broadcasts are ignored while the
     * service holds a different playlist, so another list's playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean samePlaylist = isPlayingCurrentPlaylist();
            if (!samePlaylist) {
                return;
            }
            if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
                intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws otherwise.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    // A paused track keeps its time blinking until playback resumes, stops or
                    // prepares.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // After a stop a real title is blanked, while the no_track text is left as
                        // is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // While preparing, the new title shows and the progress resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getCurrentTitle());
                        }
                        // Show the play/pause buttons.
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                // Update the indication of which item is currently playing.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int newPosition = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(newPosition);
                    String formattedTime = TimeFormatter.format(newPosition);
                    setCurrentTimeText(formattedTime);
                }
            } else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a real text is blanked while the service is
                // stopped unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // When the service is stopped, hide the status text.
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
                // Service errors are shown in the title line until the next title change.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts, which it
     * currently receives without acting on them.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do at this time.
            } else if ("com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do at this time.
            }
        }
    }

    /**
     * Handles the manager's answers. LOADED and EXPANDED install the delivered playlist with the
     * saved modes, sync it to the service and refresh the list; NOT_LOADED starts an expand; an
     * expand error stops the refresh spin.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean replaceServicePlaylist = false;
            if ("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old activity list; a service with no list also qualifies.
                replaceServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio574838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    // The freshly loaded list is written back to the JSON file through the
                    // manager.
                    savePlaylistToFile();
                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Update the UI to reflect the player state.
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                replaceServicePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode savedRepeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio574838_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;
                    syncPlaylistToService(playlist);

                    refreshPlaylistAdapter();
                    updateModeIcons();

                    if (replaceServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spin stops even when the manager delivered no playlist.
                stopRefreshSpin();
            } else if ("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.soltevo.carole_samaha.Audio574838.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must be a PlaylistStatus constant name; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
