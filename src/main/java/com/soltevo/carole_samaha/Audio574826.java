/*
 * Plays a fixed set of audio tracks. The screen shows them in a RecyclerView list with play,
 * pause, previous, next, shuffle and repeat controls. Playback runs in AudioService, which is
 * bound in onStart and unbound in onStop. Audio574826_PlaylistManager loads, expands and saves the
 * playlist and reports back through local broadcasts, which the receivers here turn into UI
 * updates. The UI playlist and the service playlist are compared with matches() throughout:
 * transport buttons, broadcasts and seeking affect the service only while isPlaylistActive() is
 * true. Shuffle and repeat modes are kept in a named SharedPreferences file. A long press on a
 * track offers ringtone, share, track-info and cache actions.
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
 * The activity is its own click listener for the transport buttons. It is also the item-click and
 * context-menu listener for the PlaylistAdapter that refreshAdapter creates. Most fields below are
 * written by service callbacks, broadcast receivers and lifecycle methods, so a new piece of state
 * must be kept consistent across all of them.
 */
public class Audio574826 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    /**
     * Static, so one resolver serves every instance of this activity; only isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentActivityResolver parentActivityResolver = new AndromoActivity.ParentActivityResolver();

    /**
     * Set from onToolbarSwatchReady when that method gets a real color (not -1), and used to paint
     * the music controls background.
     */
    private int toolbarColor;
    // AUDIO SERVICE
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or the unbind in
     * onStop. playTrack checks it to decide whether it must bind.
     */
    private boolean     serviceBound       = false;
    /**
     * Set before each bindService call so that onStart does not bind a second time while a bind is
     * still pending. It is reset only in onStop, and only when the service is bound.
     */
    private boolean     serviceBindRequested = false;
    /**
     * Runs when AudioService is bound. It adopts or hands over the playlist, then handles any
     * autoplay request. The order matters: the playlist must be settled before playTrack passes it
     * to the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            // The binder is expected to be a ServiceBinder. audioService can still be null after
            // this line, so each use below checks it.
            audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Called before the playlist sync so the controls show the service's current state at
            // once. If the playlists do not match yet, they are shown blanked.
            updateControls();
            // A paused track for this playlist makes the current-time label blink again, because
            // the blink timer is not running after a fresh bind.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has nothing to play, so it takes this screen's list. Auto-start is
                // turned off so that handing over the list does not start playback by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(Audio574826.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (Audio574826.this.playlist.matches(servicePlaylist))
                {
                    Audio574826.this.playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // A track number from the AutoPlayTrack intent extra takes priority and is played
                // whatever the service is doing. Both autoplay requests are consumed here, so they
                // run only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    boolean isSamePlaylist = Audio574826.this.playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !isSamePlaylist))
                        playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn from the stored preferences, not from the service, because
            // the stored modes are what this screen writes.
            updatePlaybackModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            // Only the flag is cleared. audioService keeps its reference until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };
    /**
     * True on a fresh launch that did not come from a notification. It is cleared once
     * onServiceConnected or refreshAdapter has acted on it.
     */
    private boolean     autoPlayPending;
    // RETAINED STATE
    private boolean retainingInstance;

    // AUDIO CACHE SERVICE
    private AudioCacheService audioCacheService;
    private boolean           cacheServiceBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask  cacheStatusTask;
    /**
     * When the cache service connects, it is kept in audioCacheService and told which cache data
     * files to use. This lets the cache actions and CacheSyncTask call it directly instead of
     * sending intents.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName arg0, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // Two different file names are passed: the shared name is set as current before the
            // per-activity cache file is loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio574826_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheStatusTask = null;
        }
    };
    protected RecyclerView        recyclerView;
    /**
     * Kept so that savePrefs can read the first fully visible row and refreshAdapter can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop. A null field means the receiver is not registered.
     */
    private AudioServiceReceiver            audioServiceReceiver;
    private SetRingtoneReceiver             setRingtoneReceiver;
    private PlaylistManagerReceiver         playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    // TRACK INFO
    boolean          showingTrackInfo;
    /**
     * The trackInfo strings are filled by fillTrackInfo and by the tag result, and read by
     * onPrepareDialog. A null or empty value hides that section of the dialog.
     */
    String           trackInfoTitle;
    String           trackInfoAlbum;
    String           trackInfoArtist;
    String           trackInfoYear;
    String           trackInfoShoutcast;
    String           trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved as a parcelable so that onCreate can tell
     * that a fetch was running.
     */
    AudioItem        pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask    trackInfoTask;
    /**
     * Compared by isTrackChanged. When a stream's URL equals this value, no new metadata fetch is
     * started. It is volatile because it can be read from more than one thread.
     */
    volatile String  lastFailedUrl;
    /**
     * Scroll offset of the info dialog. It is reset to 0 for each new dialog, saved in
     * onSaveInstanceState, and applied by a posted scrollTo.
     */
    int trackInfoScrollY;
    /**
     * Inflated in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState.
     */
    private View      trackInfoView;
    // REFRESH
    private MenuItem  refreshMenuItem;
    /**
     * Records a refresh request made before the menu existed, so that onCreateOptionsMenu can
     * apply it later.
     */
    private boolean   refreshPending;
    /**
     * Decides whether the refresh item stays in the menu. It is true when the playlist can be
     * expanded.
     */
    private boolean   needRefreshAction;
    // CONSTANTS
    private static final int refreshMinutes           = 1440;
    // PLAYLIST AND MODES
    private Playlist playlist;
    /**
     * Computed by Playlist.isExpandable from the track type and file arrays. onStop and onRestart
     * use it to decide whether to save or reload the playlist.
     */
    private boolean  playlistExpandable;
    // WIDGETS
    private SeekBar  seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset. onCreate replaces it with the theme's default color, which is later passed
     * when asking for the app name in share text.
     */
    int       listeningColor            = -1;
    // TOAST
    private Toast toast = null;
    /**
     * Both colors are replaced by applyThemeColors. The initial values are only used until then.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    // SET RINGTONE
    /** Ringtone request type chosen from the context menu */
    private int               pendingRingtoneType = -1;
    /** Track index chosen from the context menu */
    private int               pendingItemIndex    = -1;
    /** Autoplay track number (commanded by intent extra) */
    private int               autoPlayTrack       = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlayerType        playerType = PlayerType.STREAM;
    /**
     * These flags decide which context-menu entries appear, and onContextItemSelected checks them
     * again before acting.
     */
    private boolean           ringtoneEnabled = true;
    private boolean       notificationEnabled = true;
    private boolean           alarmEnabled = true;
    private boolean           shareEnabled = true;
    private boolean     showShareAction = true;

    /**
     * The phase of the blink. The runnable applies it, then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * While paused, each tick of the timer alternates the current-time label between visible and
     * invisible. hideBlink stops the timer and leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run ()
        {
            if (timeCurrentView != null)
            {
                // The current phase is applied, then flipped, so successive ticks give visible,
                // invisible, visible, and so on.
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created on the thread that builds the activity. Runnables posted to it run on the UI thread,
     * which the dialog and track-info calls need.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and time label, then reposts itself once a second while the service is
     * playing. The loop stops by itself on pause or stop, and updateControls starts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run ()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // -1 means the service could not report a position, so the label shows 0:00
                    // instead of a formatted value.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }

                    // Only a playing service keeps the loop alive. Posting through seekBar ties
                    // the callback to that view.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    /**
     * Display rotation read in onCreate. It stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Builds the share text "title (album, artist, year) uri", leaving out any empty parts. For
     * example, title "Song" with only a year "1999" gives "Song (1999)". A track without a title
     * falls back to its URI. The result is always wrapped in the listening_to string, so it is
     * never empty even for a null item.
     */
    private String listeningText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean addAlbum = album != null && album.length() > 0;
                boolean addArtist = artist != null && artist.length() > 0;
                boolean addYear = year != null && year.length() > 0;

                text = title;
                // The bracket part appears only when at least one of album, artist or year is
                // present. For example, album "A" with artist "B" gives "Song (A, B)", and artist
                // "B" with year "1999" gives "Song (B, 1999)".
                if (addAlbum || addArtist || addYear)
                {
                    text = title + " (";
                    if (addAlbum)
                    {
                        text += album;
                        if (addArtist)
                            text += ", " + artist;
                        if (addYear)
                            text += ", " + year;
                    }
                    else if (addArtist)
                    {
                        text += artist;
                        if (addYear)
                            text += ", " + year;
                    }
                    else if (addYear)
                        text += year;

                    text += ")";
                }

                // A titled item that shows its URL gets it after a space, for example "Song (1999)
                // " followed by item.url.
                if (item.showsUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += item.url;
                }
            }
            else
            {
                String url = item.url;
                if (url != null && url.length() > 0)
                    text = item.url;
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Reachability is decided by the shared resolver, using the "material" string.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentActivityResolver.isReachable(this, "material");
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parent_array = getResources().getStringArray(
                R.array.activity_000_classes);
        return parent_array;
    }

    /**
     * Stores the request, then makes sure external storage may be written before setting the tone.
     * Type 1, 2 or 3 also serves as the permission request code, so onRequestPermissionsResult can
     * map the answer back to ringtone, notification or alarm. If the permission is already
     * granted, the tone is set at once.
     */
    private void requestRingtoneAccess(final int type, final int index)
    {
        pendingRingtoneType = type;
        pendingItemIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the system says a rationale should be shown, the user first sees an explanation
            // dialog, and the permission is requested only after they agree.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = this.getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int whichButton)
                    {
                        // Any button other than the positive one falls through to the negative
                        // case and drops the pending request.
                        switch (whichButton)
                        {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type is used as the request code. For example, an
                                // alarm request (type 3) comes back as requestCode 3 and sets
                                // TYPE_ALARM.
                                ActivityCompat.requestPermissions(Audio574826.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showPermissionDialog(message, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this,
                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                  type);
        }
        else
        {
            // Types outside 1 to 3 match no case, so nothing is set, but the pending fields are
            // still cleared.
            switch (type)
            {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after direct use, so a later permission result cannot reuse this index.
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio574826_PlaylistManager to load the saved playlist file, giving the maximum age the
     * caller accepts. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which leads to expandPlaylist. onCreate passes 0 while track info is
     * showing or being fetched.
     */
    private void startPlaylistLoad(long maxAgeMillis)
    {
        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574826.PlaylistManager.action.LOAD", null, this,
                Audio574826_PlaylistManager.class);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
                "Audio574826_playlist.json");
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Sets the dialog's title and status text from stream metadata when there is any, and takes
     * the description from the item. Artist, album and year are always reset to empty here. The
     * tag path in onPrepareDialog fills them right after this call, so that order must be kept.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        // Null metadata, or the very object that TrackMetadata.empty() returns here, takes the
        // plain-title branch.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String separator = System.getProperty("line.separator");
            // With a song title, the item title and song title are joined by two line separators.
            // For example, "Radio" and "Tune" give "Radio", a blank line, then "Tune".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Five lines are built, each ending with a separator except the last: online or
            // offline (chosen by streamStatus != 0), current and unique listeners, peak, maximum
            // and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(metadata.streamStatus != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from a fetch callback, so the dialog work is posted to the UI handler. The
     * task and pending item are cleared first, so that onSaveInstanceState no longer records a
     * fetch in flight.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    // The progress dialog (id 3) is removed before the info dialog (id 2) is
                    // shown, so the two never appear together.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isTrackChanged(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to both the UI playlist and the service playlist, redraws the indicator and
     * stores the mode's name under PLAYLIST_MODE, where getShuffleMode reads it back. A toast is
     * shown only for a non-empty message; the menu passes null and the indicator button passes
     * text.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        Playlist uiPlaylist = this.playlist;
        if (uiPlaylist != null)
        {
            uiPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                // And randomize the playlist order
                uiPlaylist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service holds the same list as this screen, that list was just shuffled
                // above, so shuffling again is skipped.
                boolean isSame = this.playlist != null &&
                        servicePlaylist.isSameList(this.playlist);
                if (!isSame)
                    // Randomize the playlist order
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save shuffle mode in shared prefs
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit() writes synchronously, so getShuffleMode sees the new value at once.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            // Show a confirmation toast message
            showToast(toastMessage);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            int color;
            // SEQUENTIAL gets the inactive color and SHUFFLE the active color. Any value that is
            // not known falls back to the sequential look.
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    // Only the sequential branch resets the drawable. SHUFFLE keeps the current
                    // image and changes only its tint.
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
            }
            // SRC_IN tints the icon's opaque pixels with the chosen color.
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            int color;

            switch (mode)
            {
                default:
                case OFF:
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = inactiveColor;
                    break;
                // ONE_TRACK is the only mode with its own repeat-one icon. OFF and ALL_TRACKS
                // share the repeat icon and differ only in tint.
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    indicator.setImageDrawable(drawable);
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    indicator.setImageDrawable(drawable);
                    // The primary-color filter set here is replaced by the SRC_IN filter below, so
                    // ALL_TRACKS ends up in activeColor.
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = activeColor;
                    break;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, repeat is pushed to the service directly, then stored in the UI playlist,
     * the indicator and PLAYLIST prefs under REPEAT_MODE. getRepeatMode reads that stored value,
     * so the next tap on the repeat button cycles from the mode written here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);

        // Also save in playlist
        if (playlist != null)
            playlist.repeatMode = mode;

        // Update indicator
        updateRepeatIndicator(mode);

        // Save repeat mode in shared prefs
        SharedPreferences settings = getPrefs();
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            // Show a confirmation toast message
            showToast(toastMessage);
    }

    /**
     * Both buttons share one listener, which tells them apart by whichButton. Dismissing the
     * dialog in any other way goes to cancelListener, so every path either goes ahead or clears
     * the pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(listener).setNegativeButton(listener).setOnCancelListener(cancelListener);

        builder.create().show();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // Always true, so the base activity shows its toolbar for this screen.
        return true;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller asks for it and
     * this screen's playlist is the one the service plays; otherwise play shows.
     */
    private void updatePlayButtons(boolean showPause)
    {
        if (showPause && !isPlaylistActive())
            showPause = false;

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file
     * exists. It returns false while the service is not connected or the name is null or empty.
     * CacheSyncTask uses it to confirm downloads.
     */
    private boolean isCacheFilePresent(String filename)
    {
        if (audioCacheService != null && filename != null &&
                filename.length() > 0)
        {
            String cachePath = audioCacheService.getCachePath(filename);
            if (new File(cachePath).exists())
                return true;
        }
        return false;
    }

    /**
     * Returns false for a null URL, and for the URL stored in lastFailedUrl. When it returns
     * false, onPrepareDialog shows stream info without starting a metadata fetch.
     */
    private boolean isTrackChanged(String url)
    {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Used on devices that need the system write-settings grant before a tone can be set. The
     * positive button opens that settings screen for this app's package with request code 50.
     * onActivityResult then continues with the storage permission step.
     */
    private void showWriteSettingsDialog(int ringtoneType, int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingItemIndex = itemIndex;

        String message = this.getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog, int whichButton)
            {
                switch (whichButton)
                {
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.soltevo.carole_samaha"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel (DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Gives the service the freshly loaded UI playlist while keeping its current track playing. If
     * the service already holds a list that is not equivalent, the function returns without
     * touching it. The service's current track is found in the new list by item, then by URL, and
     * made current there.
     */
    private void mergeWithPlaybackPlaylist(Playlist uiPlaylist)
    {
        if (audioService == null)
            return;

        if (uiPlaylist == null)
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            // There is already a playlist for the service, merge with it
            Playlist.checkState();
            // Callers pass this.playlist, so this compares the service list with the same object
            // as uiPlaylist.
            if (!servicePlaylist.equalsPlaylist(playlist))
            {
                // A service list that does not match the new one is left untouched, and the early
                // return also skips setPlaylist below.
                boolean canUpdate = servicePlaylist.matches(uiPlaylist);
                if (!canUpdate)
                    return;

                // The service list's current index is trusted only if the item at that index is
                // the item the service is playing. Otherwise the playing item is searched for in
                // the new list.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                                                     audioService.getCurrentItem()))
                {
                    // Find the current service track in the new playlist
                    AudioItem item = audioService.getCurrentItem();
                    index = -1;
                    if (item != null)
                    {
                        // Items can move when a playlist is reloaded. For example, a track at
                        // index 4 that is now at index 2 is found by indexOf, and indexOfUrl
                        // covers items that compare unequal but share a URL.
                        index = uiPlaylist.indexOf(item);
                        if (index == -1)
                            // Search by URI instead
                            index = uiPlaylist.indexOfUrl(item.url);
                    }
                }

                // Move to this item in the merged UI playlist so that it continues to play
                if (uiPlaylist.isValidIndex(index))
                    uiPlaylist.setCurrentIndex(index);
            }
            // Take over the state of the service playlist
            uiPlaylist.playbackState = audioService.getState();
        }
        // Reached when the service had no list, or held an equivalent one; in both cases it now
        // plays the UI instance.
        audioService.setPlaylist(uiPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Turns AudioService broadcasts into UI updates. Every broadcast is ignored while this
     * screen's playlist is not the one the service plays, so playback of some other list never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlaylistActive())
                return;

            // Changes the state of the transport buttons
            if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action))
            {
                String currentState =
                        intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");

                // The STATE extra must be the name of a PlaybackState; Enum.valueOf throws on null
                // or on an unknown name.
                switch (AudioService.PlaybackState.valueOf(currentState))
                {
                    // Preparing already shows the pause button and resets progress to 0:00, before
                    // the first position update arrives.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getCurrentTitle());
                        updatePlayButtons(true);
                        hideBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        hideBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;

                    // On stop, the current title is cleared unless it is the no_track text, which
                    // stays on screen.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updatePlayButtons(false);
                        hideBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // All rows are redrawn so the playing, paused or stopped mark follows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            // Updates the time text view and the seek bar
            else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            // Update the Now Playing text view above the transport controls
            else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text shows no_track. While the service is stopped, a new
                // title blanks the line unless no_track is already showing. For example, a title
                // arriving after stop with "Song" on screen gives "".
                String nowPlaying = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                setTrackTitle(nowPlaying);
            }
            else if ("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.soltevo.carole_samaha.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED install the new playlist and
     * sync it with the service, NOT_LOADED falls back to expanding from resources, and ERROR may
     * hide the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before the field is replaced, so it compares against the old UI list.
                // The service gets the new list if it has none, or if it was playing the old one.
                boolean updateService = audioService != null;
                if (updateService)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                        // Create new playlist in service
                        updateService = true;
                    else
                        updateService = servicePlaylist.matches(
                                Audio574826.this.playlist);
                }

                // Get the repeat mode and shuffle mode before loading playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist uiPlaylist = Audio574826_PlaylistManager.getLoadedPlaylist();
                if (uiPlaylist != null)
                {
                    // Set user interface playlist
                    Audio574826.this.playlist = uiPlaylist;

                    // Restore repeat and shuffle modes
                    Audio574826.this.playlist.repeatMode = repeat;
                    Audio574826.this.playlist.shuffleMode = shuffle;
                    // The merge can already hand the list to the service. The updateService step
                    // below covers the case where the merge returned early.
                    mergeWithPlaybackPlaylist(Audio574826.this.playlist);
                    refreshAdapter();
                    updatePlaybackModes();
                    // The merged list, with its current modes, is written back to the playlist
                    // file.
                    savePlaylist();

                    if (updateService)
                    {
                        audioService.setPlaylist(Audio574826.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = audioService != null;
                if (updateService)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null)
                        // Create new playlist in service
                        updateService = true;
                    else
                        updateService = servicePlaylist.matches(
                                Audio574826.this.playlist);
                }

                // Get shuffle mode and repeat before loading playlist
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist uiPlaylist = Audio574826_PlaylistManager.getLoadedPlaylist();
                if (uiPlaylist != null)
                {
                    // Set user interface playlist
                    Audio574826.this.playlist = uiPlaylist;

                    // Restore repeat and shuffle modes
                    Audio574826.this.playlist.repeatMode = repeat;
                    Audio574826.this.playlist.shuffleMode = shuffle;
                    mergeWithPlaybackPlaylist(Audio574826.this.playlist);
                    refreshAdapter();

                    // Update shuffle and repeat indicators
                    updatePlaybackModes();

                    if (updateService)
                    {
                        audioService.setPlaylist(Audio574826.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefresh();
            }
            else if ("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // ERROR carries a PlaylistStatus name. Only ERROR_EXPANDING has a visible effect,
                // which is to stop the refresh progress. Load and save errors are ignored, and any
                // other status returns at once.
                String status = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus stat = PlaylistStatus.valueOf(status);
                    switch (stat)
                    {
                        default:
                            return;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the text in the title view. It is compared against no_track by the receivers and
     * updateControls, and saved in the instance state.
     */
    private String statusText;
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Builds the menu. Share is removed when showShareAction is false, and refresh is kept only
     * when needRefreshAction is true. A refresh requested before the menu existed (refreshPending)
     * is applied as soon as the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction)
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending)
                updateRefreshItem();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it sets
     * refreshPending, which onCreateOptionsMenu applies and onSaveInstanceState keeps across
     * recreation.
     */
    private void updateRefreshItem()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        }
        else
            refreshPending = true;
    }

    /**
     * The central test for whether this screen controls playback. It needs a bound service, a UI
     * playlist, and a service playlist that matches it.
     */
    private boolean isPlaylistActive()
    {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Null or empty messages are ignored. The single Toast is created lazily and then only has its
     * text replaced.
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
     * -1 means no explicit color was given, so the color is taken from the toolbar theme; if there
     * is no theme, the current activeColor is kept. The mode indicators use the theme's secondary
     * color; every other control uses activeColor.
     */
    private void applyThemeColors(int titleTextColor)
    {
        if (titleTextColor == -1)
        {
            int styleResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (styleResId != 0)
            {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleResId));
                activeColor = titleTextColor;
            }
        }
        else
            activeColor = titleTextColor;

        // Without a toolbar theme, inactiveColor equals activeColor, so the shuffle and repeat
        // indicators look the same as the other controls.
        inactiveColor = activeColor;
        int styleResId = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (styleResId != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, styleResId), activeColor);
        }

        int id;
        id = R.id.play;
        ImageView play = (ImageView)findViewById(id);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        id = R.id.pause;
        ImageView pause = (ImageView)findViewById(id);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        id = R.id.track_title;
        TextView title = (TextView)findViewById(id);
        if (title != null)
            title.setTextColor(activeColor);

        id = R.id.time_current;
        TextView time = (TextView)findViewById(id);
        if (time != null)
            time.setTextColor(activeColor);

        id = R.id.prev;
        ImageView prev = (ImageView)findViewById(id);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        id = R.id.next;
        ImageView next = (ImageView)findViewById(id);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        id = R.id.indicator_shuffle;
        ImageView shuffle = (ImageView)findViewById(id);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        id = R.id.indicator_repeat;
        ImageView repeat = (ImageView)findViewById(id);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        id = R.id.time_total;
        time = (TextView)findViewById(id);
        if (time != null)
            time.setTextColor(activeColor);
    }

    /**
     * Checks, in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and ringtones are only set on phone-capable devices. It then hands the item,
     * folder and type to SetRingtoneService. Each failed check shows a long toast. ringtoneType
     * must be one of the three RingtoneManager types, because getTypeLabel throws for any other
     * value.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex))
                    item = playlist.getItem(itemIndex);

                if (item != null)
                {
                    if (item.type.isStream())
                    {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getTypeLabel(ringtoneType)),
                                       Toast.LENGTH_LONG).show();
                    }
                    else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG).show();
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getTypeLabel(ringtoneType)),
                           Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up lazily; if the layout has no time_total view, nothing happens.
     */
    private void setTimeTotal(String time)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    /**
     * Makes the given index current in the UI playlist, hands the list to the service and sends a
     * play intent with that index. The item is read through the adapter, so nothing plays before
     * refreshAdapter has set one. Without a bound service, only the index moves.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(index);

        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                                           this, audioService.getClass());
                intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", index);
                startService(intent);

                // Cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // Without a bound connection, the same play intent is used to bind.
                // onServiceConnected then runs updateControls.
                if (!serviceBound)
                {
                    // Bind to AudioService
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateControls();
            }
        }
    }

    private void setTimeCurrent(String time)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * @param ringtoneType RingtoneManager.TYPE_RINGTONE,
     *        RingtoneManager.TYPE_NOTIFICATION, or
     *        RingtoneManager.TYPE_ALARM
     * @return the label of the given ringtone type
     */
    private String getTypeLabel(int ringtoneType)
    {
        int stringId;

        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            // Any other type is rejected, so callers must pass one of the three constants.
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Rebuilds the playlist from the four track resource arrays through
     * Audio574826_PlaylistManager. An empty expander playlist carrying the key, modes and owner
     * class is stored first, because the service reads it from the manager. The service saves the
     * result and reports PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING. Refresh progress is
     * shown until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
                "com.soltevo.carole_samaha.Audio574826.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(),
                Audio574826_PlaylistManager.class);

        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(Audio574826.this);
        expander.key = "Audio574826/playlist_1014848_865048_574826";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio574826_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID",
                   R.array.Audio574826_track_files);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID",
                   R.array.Audio574826_track_titles);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                   R.array.Audio574826_track_descriptions);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                   R.array.Audio574826_track_types);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
                   "Audio574826_playlist.json");
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Update the audio list.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                                                       playlist,
                                                       R.layout.audio_list_row_audio574826));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null)
        {
            // The stored first visible row is restored; 0 is used when nothing was saved.
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null)
        {
            // Auto-play the requested track once the playlist is known
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                    playTrack(0);
            }
            else
                return;
            // Reached after either autoplay branch, so both requests are cleared together.
            autoPlayPending = false;
        }
    }

    /**
     * The named file holds the shuffle and repeat modes. The list position goes to getPreferences,
     * which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF if none is stored. The stored string must be a
     * RepeatMode name, as written by setRepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            mode = Playlist.RepeatMode.valueOf(settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Returns the stored shuffle mode, or SEQUENTIAL if none is stored. The stored string must be
     * a ShuffleMode name, as written by setShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getPrefs();
        if (settings != null)
            mode = Playlist.ShuffleMode.valueOf(settings.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Inflates the controls, wires the buttons and list, restores saved state, and works out the
     * autoplay requests. It then either starts a playlist load, builds the list directly from
     * resources, or, if the manager is busy, waits for its broadcast.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Get reference to local broadcast manager used to send and receive local intents.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio574826_activity_title);

        // MUSIC CONTROLS
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // Without the stub, for example on a recreated view, the controls are looked up directly
        // below.
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so
            // findViewById(R.id.music_controls) in onToolbarSwatchReady still finds it.
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            // Hide the stub
            if (inflated == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null)
            prev.setOnClickListener(this);
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null)
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setOnClickListener(this);
        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setOnClickListener(this);

        // AUDIO LIST
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the default, which is replaced with the theme color once.
        if (listeningColor == -1)
            listeningColor = ThemeColors.getDefaultColor(this);

        boolean gettingTrackInfo = false;
        // The restored track-info values reopen the dialog in the same place, and the refresh
        // flags bring back the progress state.
        if (savedInstanceState != null)
        {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString(
                    "LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch running at save time makes the playlist load below use max age 0.
            gettingTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            refreshPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null)
        {
            // The requested track is read only on a fresh create, so recreating the activity after
            // a rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification returns to the current playback instead of starting track
        // 0.
        autoPlayPending = savedInstanceState == null &&
                !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from its saved file. A fixed
        // one is built straight from the resource arrays and shown at once.
        if (!Audio574826_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Audio574826_track_types,
                                                       R.array.Audio574826_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A normal start accepts a saved file up to 86,400,000 ms old. While track info is
                // showing or being fetched, 0 is passed instead.
                long maxAgeMillis = showingTrackInfo ||
                        gettingTrackInfo ? 0 :
                        refreshMinutes * 60 * 1000;
                startPlaylistLoad(maxAgeMillis);
            }
            else
            {
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(Audio574826.this);
                expander.key = "Audio574826/playlist_1014848_865048_574826";
                expander = expander.withResources(Audio574826.this,
                                    R.array.Audio574826_track_files,
                                    R.array.Audio574826_track_titles,
                                    R.array.Audio574826_track_descriptions,
                                    R.array.Audio574826_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClass = getClass().getName();
                playlist = expander.build();

                refreshAdapter();
            }
        }
        else
        {
            // Loading or expanding
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio574826_track_types, R.array.Audio574826_track_files);
            }

            if (Audio574826_PlaylistManager.isExpanding(this))
            {
                // Expanding
                updateRefreshItem();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Make ad
        AdManager.loadAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The default display may be missing, in which case rotation stays -1.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // The first colors come from the toolbar theme; onToolbarSwatchReady can set them again
        // later.
        applyThemeColors(-1);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by showWriteSettingsDialog. If the grant was given, the
        // pending ringtone request continues with the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1)
                    requestRingtoneAccess(pendingRingtoneType, pendingItemIndex);
            }
            else
            {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Below API 23 there is no separate write-settings grant, so the result is always true.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    private boolean isPhoneCapable()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE rules a device
        // out.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Redraws both indicators from the stored preferences.
     */
    private void updatePlaybackModes ()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handles the transport and mode buttons. Play always hands this playlist to the service,
     * taking over playback. Previous and next go to the service only when this list is active;
     * otherwise they just move the UI cursor.
     */
    @Override
    public void onClick (View button)
    {
        if (button != null)
        {
            int buttonId = button.getId();

            if (buttonId == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Send media player the message to start streaming
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause)
            {
                if (audioService != null)
                    // Send media player the message to pause streaming
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (buttonId == R.id.stop)
            {
                if (audioService != null)
                    // Send media player the message to stop streaming
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (buttonId == R.id.prev)
            {
                // Without active playback, only the highlighted row changes; no audio starts.
                if (isPlaylistActive())
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (buttonId == R.id.next)
            {
                if (isPlaylistActive())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (buttonId == R.id.indicator_shuffle)
            {
                // The shuffle button toggles between the two modes and shows a confirmation toast.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(
                            Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
            }
            else if (buttonId == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast at each step.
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
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();
        // Share text comes from the service's current track when it has one. The no_track text
        // does not count as a title, and the URL is added for items that show it. Otherwise the UI
        // playlist's current item is used, and finally the app name.
        if (id == R.id.share)
        {
            String text = "";
            if (audioService != null &&
                    audioService.hasTrack())
            {
                String nowPlayingTitle = audioService.getCurrentTitle();
                if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, nowPlayingTitle);

                AudioItem audio = audioService.getCurrentItem();
                if (audio != null && audio.showsUrl())
                {
                    if (text.length() > 0)
                        text += " ";
                    text += audio.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                text = listeningText(playlist.getCurrentItem());
            }

            if (text.length() == 0)
                text = getString(R.string.listening_to, ThemeColors.getAppName(this, listeningColor));
            final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
        }
        else if (id == R.id.goto_current_track)
        {
            if (isPlaylistActive() && playlist.isValidIndex(playlist.getCurrentIndex()))
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on)
        {
            // The shuffle entries return false even though they act, so the base class also sees
            // the selection.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            else
                handled = false;
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            else
                handled = false;
        }
        else if (id == R.id.refresh)
        {
            // The list position is saved before the playlist is rebuilt, so refreshAdapter can
            // scroll back to it.
            savePrefs();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop)
        {
            // Stop
            if (audioService != null)
                // Send media player the message to stop streaming
                startService(new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass()));
            handled = true;
        }
        else
            handled = false;
        if (!handled)
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        else
            return true;
    }

    /**
     * Checks the submenu entry that matches each stored mode before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        // Mark selected shuffle mode
        MenuItem shuffleMode_item = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode_item != null)
        {
            SubMenu shuffleMode_submenu = shuffleMode_item.getSubMenu();
            if (shuffleMode_submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int checkedItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleMode_selected = shuffleMode_submenu.findItem(checkedItemId);
                if (shuffleMode_selected != null)
                    shuffleMode_selected.setChecked(true);
            }
        }

        // Mark selected repeat mode
        MenuItem repeatMode_item = menu.findItem(R.id.repeat_mode);
        if (repeatMode_item != null)
        {
            SubMenu repeatMode_submenu = repeatMode_item.getSubMenu();
            if (repeatMode_submenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedItemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMode_selected = repeatMode_submenu.findItem(checkedItemId);
                if (repeatMode_selected != null)
                    repeatMode_selected.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the type set in requestRingtoneAccess, and the index comes from
     * pendingItemIndex. Both pending fields are cleared after every result, including those passed
     * to the base class.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Each entry's group id names the action and its item id is the track index, which
     * onContextItemSelected reads back. The ringtone entry appears only on phone-capable devices.
     */
    @Override
    public void onCreateContextMenu (ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (ringtoneEnabled && isPhoneCapable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track index. Every handled group returns
     * true, even when its checks stop it from acting.
     */
    @Override
    public boolean onContextItemSelected (MenuItem item)
    {
        int id = item.getItemId();
        if (id != -1)
        {
            AudioItem audio;
            int type = item.getGroupId();
            switch (type)
            {
                case 1:
                    // The write-settings grant is checked first. Only then does
                    // requestRingtoneAccess handle the storage permission.
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneAccess(1, id);
                        else
                            showWriteSettingsDialog(1, id);
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneAccess(2, id);
                        else
                            showWriteSettingsDialog(2, id);
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                            requestRingtoneAccess(3, id);
                        else
                            showWriteSettingsDialog(3, id);
                    }
                    break;
                case 4:
                    Intent shareIntent = null;
                    if (shareEnabled)
                    {
                        if (playlist != null)
                        {
                            audio = playlist.getItem(id);
                            if (audio != null)
                            {
                                String text = listeningText(audio);
                                if (text.length() == 0)
                                    text = getString(R.string.listening_to, ThemeColors.getAppName(this, listeningColor));

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                    break;
                // The progress dialog's onPrepareDialog starts the fetch for pendingTrackItem.
                case 6:
                    if (playlist != null)
                    {
                        audio = playlist.getItem(id);
                        if (audio != null)
                        {
                            audio.type.isStream();
                            pendingTrackItem = audio;
                            showDialog(3);
                        }
                    }
                    break;
                // Downloads a cacheable, non-stream file, then plays it. A PLAY intent for
                // AudioService is wrapped in a PendingIntent and given to the cache service, along
                // with a second PendingIntent that reloads the playlist file. Each gets its own
                // IdGenerator request code, because PendingIntents that differ only in extras
                // would otherwise be treated as the same.
                case 11:
                    if (playlist != null)
                    {
                        audio = playlist.getItem(id);
                        if (audio != null && audio.isCacheable() &&
                                !audio.type.isStream())
                        {
                            int playRequestCode = IdGenerator.next();

                            // Play after download -- send this pending intent to the audio service:
                            Playlist uiPlaylist = playlist;
                            String alternateTitle = audio.title;

                            Intent play = new Intent("com.soltevo.carole_samaha.audio.action.PLAY", null,
                                    this, AudioService.class);
                            play.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", id);
                            play.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);

                            if (uiPlaylist != null)
                                play.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID",
                                              uiPlaylist.id);

                            play.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX",
                                          Audio574826_PlaylistManager.getActionPrefix());

                            if (alternateTitle != null && !alternateTitle.isEmpty())
                                play.putExtra("com.soltevo.carole_samaha.extra.TITLE",
                                              alternateTitle);

                            // Pending intent that lets the service reload the playlist
                            Intent loadPlaylist =
                                    Audio574826_PlaylistManager.createLoadIntent(
                                            this, "Audio574826_playlist.json");
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(
                                    this, IdGenerator.next(), loadPlaylist, 0);
                            play.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT",
                                    loadPlaylistPendingIntent);

                            // Autoplay after download
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, playRequestCode, play, 0);
                            if (autoPlayPendingIntent != null)
                            {
                                // Start or resume the file download
                                if (audioCacheService != null)
                                    audioCacheService.startDownload(audio.url, false, true, autoPlayPendingIntent);
                                else
                                {
                                    Intent download = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                                                        null, getApplicationContext(),
                                                                        AudioCacheService.class);
                                    download.putExtra("com.soltevo.carole_samaha.extra.FROM_URI",
                                                             audio.url);
                                    // Autoplay after download
                                    download.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
                                    download.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(download);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                               Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only; the file is not played afterwards.
                case 12:
                    if (playlist != null)
                    {
                        audio = playlist.getItem(id);
                        if (audio != null && audio.isCacheable() &&
                                !audio.type.isStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audio.url);
                            }
                            else
                            {
                                Intent download = new Intent("com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                                                    null, getApplicationContext(),
                                                                    AudioCacheService.class);
                                download.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audio.url);
                                // Don't autoplay
                                download.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
                                startService(download);
                            }
                        }
                    }
                    break;
                // Cancelling needs a connected cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null)
                    {
                        audio = playlist.getItem(id);
                        if (audio != null)
                        {
                            audioCacheService.cancelDownload(audio.url);
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service is playing.
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrent = isSamePlaylist && playlist.isCurrent(id);
                        if (isSamePlaylist && isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrent = isSamePlaylist && playlist.isCurrent(id);
                        if (isSamePlaylist && isCurrent)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                    break;
                // Resets a track's position to 0. The current track is sought to 0 in the service,
                // and the saved progress is cleared in the cache either way. The rows are redrawn
                // only if something was reset.
                case 18:
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        boolean isSamePlaylist = playlist.matches(audioService.getPlaylist());
                        boolean isCurrentTrack = isSamePlaylist && playlist.isCurrent(id);

                        if (isSamePlaylist && isCurrentTrack)
                        {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setProgress2(playlist.getUrl(id), 0);
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress2(playlist.getUrl(id), 0);
                            changed = true;
                        }

                        if (changed)
                        {
                            // Reset any duration and progress shown in the list adapter
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Deletes the cached file, directly or through a DELETE intent.
                case 19:
                    if (playlist != null)
                    {
                        audio = playlist.getItem(id);
                        if (audio != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteCached(audio.url);
                            }
                            else
                            {
                                // Delete the audio file
                                Intent delete = new Intent("com.soltevo.carole_samaha.AudioCache.action.DELETE",
                                                                  null, getApplicationContext(),
                                                                  AudioCacheService.class);
                                delete.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audio.url);
                                startService(delete);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        else
            return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio574826_activity_title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Saves the list position and playback fields whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePrefs();
        retainingInstance = false;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
     * state name and current index. Nothing is written before layoutManager exists.
     */
    private void savePrefs()
    {
        int listIndex;
        if (layoutManager != null)
        {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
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
     * The playlist must be stored in the manager before the SAVE intent is sent, because the
     * service saves the playlist it finds there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574826.PlaylistManager.action.SAVE", null, this,
                Audio574826_PlaylistManager.class);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME",
                   "Audio574826_playlist.json");
        Audio574826_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state; onPause sets it back to
        // false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void setContentView()
    {
            setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Binds AudioService unless a bind is already bound or pending, registers the three receivers
     * with the local broadcast manager, and refreshes the controls. onStop undoes each of these
     * steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // AUDIO SERVICE
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.soltevo.carole_samaha.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // NOTIFICATION RECEIVERS
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                // Receive broadcasts sent out to local receivers only
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                // Receive broadcasts sent out to local receivers only
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.carole_samaha.Audio574826.PlaylistManager.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                // Receive broadcasts sent out to local receivers only
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        filter);
        }

        updateControls();
    }

    /**
     * On return to an expandable playlist, it reloads according to the manager's stored status:
     * EXPANDED expands again, SAVED loads a file up to 86,400,000 ms old, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus stat = Audio574826_PlaylistManager.getStoredStatus(this);
            if (stat == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (stat == PlaylistStatus.SAVED)
            {
                long maxAgeMillis = refreshMinutes * 60 * 1000;
                startPlaylistLoad(maxAgeMillis);
            }
        }
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo",
                                           pendingTrackItem);
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so the reopened dialog scrolls to
        // the same place.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast",
                                   trackInfoShoutcast);
        outState.putString("TrackInfoDescription",
                                   trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                                    refreshPending);
        outState.putBoolean("NeedRefreshAction",
                                    needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the fetch. Dialog 2 shows
     * track info, and its button or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                if (trackInfoTask != null)
                                {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * For dialog 2, each section is filled from the trackInfo fields or hidden. For dialog 3, the
     * fetch for pendingTrackItem starts as the progress dialog appears.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0)
                        title = getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, rule and text) is shown only when its value is non-empty,
                // and all three parts are hidden together otherwise.
                if (trackInfoArtist != null &&
                        trackInfoArtist.length() > 0)
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeader != null)
                        artistHeader.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeader = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null &&
                        trackInfoAlbum.length() > 0)
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeader != null)
                        albumHeader.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeader = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null &&
                        trackInfoYear.length() > 0)
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeader != null)
                        yearHeader.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeader = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeader != null)
                        shoutcastHeader.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(
                                View.GONE);
                }

                View descriptionHeader = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null)
                        {
                            // Posted so the scroll runs after layout; before layout the ScrollView
                            // has no height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run ()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeader != null)
                        descriptionHeader.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(
                                View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Streams get live metadata unless their URL equals lastFailedUrl. Files have their
            // tags read, from app assets or from a remote URL. Every path ends in showTrackInfo or
            // in the tag result that shows dialog 2.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isStream())
                {
                    // This is a stream
                    if (isTrackChanged(item.url))
                    {
                        pendingTrackItem = item;
                        MetadataFetchTask.ResultListener listener = new MetadataFetchTask.ResultListener()
                        {
                            @Override
                            public void onMetadataFetched (TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                    else
                        showTrackInfo(item, TrackMetadata.empty());
                }
                else
                {
                    pendingTrackItem = item;
                    ResultListener listener = new ResultListener()
                    {
                        @Override
                        public void onResult (TagParser tags)
                        {
                            // Called on the main thread. The title and description stay the
                            // item's; the file's tags give the artist, album and year.
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            fillTrackInfo(item, TrackMetadata.empty());
                            trackInfoArtist = tags.artist;
                            trackInfoAlbum = tags.album;
                            trackInfoYear = tags.year;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }

                        @Override
                        public void onUnableToRetrieve (String message)
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    };
                    if (item.isAsset())
                    {
                        // Asset
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String pathname = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // An asset path is prefixed with the playlist folder; for example,
                            // folder "audio" and url "a.mp3" give "audio/a.mp3".
                            if (folder != null && !"".equals(folder))
                                pathname = folder + "/" + pathname;
                            AssetFileDescriptor afd = getAssets().openFd(pathname);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run ()
                                    {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            }
            else
            {
                // With no item to fetch, the progress dialog is removed in a posted runnable,
                // which runs after this method returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run ()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Stops the blink, saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds AudioService and unregisters all three receivers.
     * Cached views are dropped so that onStart finds fresh ones.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        hideBlink();

        if (playlistExpandable)
        {
            boolean isSaving;
            isSaving = Audio574826_PlaylistManager.isSavingOrExpanding(this);

            if (!isSaving)
                savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // AUDIO SERVICE
        if (serviceBound)
        {
            // Detach our existing connection.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // AUDIO SERVICE RECEIVERS
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * Collapses the refresh item if it exists, and drops any deferred refresh request.
     */
    private void hideRefresh()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshPending = false;
    }

    /**
     * A color of -1 leaves the controls background unchanged. The content color is always applied,
     * and -1 there makes applyThemeColors use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(this.toolbarColor);
        }

        applyThemeColors(contentColor);
    }

    /**
     * Redraws the seek bar, times, title and play/pause from the service when this playlist is
     * active; otherwise it blanks them and shows no_track. A new seek listener is attached on each
     * call.
     */
    private void updateControls()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistActive())
            {
                // SEEK BAR
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service title replaces the text only when nothing meaningful is shown
                    // yet, so an error message on screen is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getCurrentTitle());

                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        // Unable to get position, pretend it's zero
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    duration = audioService.getDuration();
                    if (duration != -1)
                        setTimeTotal(TimeFormatter.format(duration));
                    else
                        setTimeTotal("0:00");

                    // Starts the once-a-second progress loop. The loop stops by itself when
                    // playback stops.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only the user's own drags seek, and only while this list is active;
                        // updates made in code are ignored.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistActive())
                                {
                                    int position = progress;
                                    audioService.seekTo(position);
                                }
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch (SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch (SeekBar seekBar)
                    {
                    }
                });

                // Update transport controls
                boolean playing = audioService.isPlaying();
                updatePlayButtons(playing);
            }
            else
            {
                // Show blanked
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                hideBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops blinking and makes sure the label is left visible, whichever phase the timer stopped
     * in.
     */
    private void hideBlink()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick (int pos)
    {
        // Negative positions, such as a row no longer in the list, are ignored.
        if (pos < 0)
            return;

        playTrack(pos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(
                this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs on a background thread and brings the cache service's records into line with files on
     * disk and with playback. It returns whether any record changed, so onPostExecute redraws only
     * when needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio574826 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null)
            {
                // Both network checks are taken once, before the loop, so every item in one run
                // sees the same answers.
                boolean onWifi = NetworkState.isWifi();
                boolean downloadAllowed = NetworkState.isAvailable();
                if (activity.audioService != null)
                {
                    boolean active = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When this list is not the one playing, current is the empty item, so
                    // isCurrent stays false for every row.
                    AudioItem current = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            boolean isCurrent = item.isSame(current);
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    // A record marked downloaded is cleared when the device is
                                    // not on Wi-Fi or its file has gone. Both conditions are
                                    // needed to keep it.
                                    if (!(onWifi && activity.isCacheFilePresent(cacheItem.fileName)))
                                    {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (onWifi && activity.isCacheFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                // This reads the state captured in cacheItem before the updates
                                // above. A change made just now through setItemStatus is not seen in
                                // this iteration.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when NetworkState allows it, and
                                // never for live streams or tracks that are not downloadable.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isStream())
                                        activity.audioCacheService.download(item.url);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!active || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service writes
                            // nothing.
                            if (active && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.url;
                            if (activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (onWifi && activity.isCacheFilePresent(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (onWifi && activity.isCacheFilePresent(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only if the run finished without being cancelled and changed at
            // least one record.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
