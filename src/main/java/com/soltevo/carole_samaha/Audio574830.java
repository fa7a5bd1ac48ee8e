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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

public class Audio574830 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached for the "material" key.
     */
    private static AndromoActivity.ParentActivityResolver parentChecker = new AndromoActivity.ParentActivityResolver();

    /**
     * -1 means no accent color has been chosen yet; onCreate replaces it with the theme default,
     * and the share fallbacks pass it when looking up the app name.
     */
    int accentColor = -1;
    /**
     * Holds the background color from the last toolbar swatch, which onToolbarSwatchReady also
     * paints onto the music controls bar.
     */
    private int toolbarColor;
    /**
     * pendingType holds a REQUEST_SET_* code and pendingPosition a playlist position while a
     * permission dialog or the system settings screen is open. Both are -1 when nothing waits.
     * They are cleared on refusal, on cancel and after the sound has been set.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    /**
     * URL of the last stream whose metadata fetch came back null or empty, so a second info
     * request for it skips the fetch. It is volatile, so a write made on any thread is seen by
     * later reads, and it is kept across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True only on a fresh launch that did not come from the notification. The first of
     * onServiceConnected or refreshList that sees both a service and a playlist clears it, and
     * auto-play happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and survives recreation through the saved state.
     */
    private boolean needRefresh;
    private PlayerType playerType = PlayerType.STREAM;
    private boolean playlistExpandable;
    /**
     * Remembers that the refresh spinner should show although the menu item does not exist yet;
     * onCreateOptionsMenu shows it once the menu is built.
     */
    private boolean progressPending;
    /**
     * Set when bindService has been requested and cleared in onStop. Together with serviceBound it
     * stops onStart from binding twice.
     */
    private boolean serviceBinding = false;
    /**
     * True while the track-info dialog should be on screen. It is saved across recreation, and
     * both dialog buttons and cancel clear it.
     */
    boolean trackInfoShowing;
    private boolean cacheBound;
    /**
     * Current phase of the blink cycle; the blink runnable shows or hides the time according to it
     * and then flips it.
     */
    private boolean blinkOn = false;
    private int lastRotation = -1;
    /**
     * Track index asked for by the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * creation. -1 means none. It takes precedence over autoPlayPending.
     */
    private int autoPlayTrack = -1;

    private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcast;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every method
     * checks it for null because the connection completes asynchronously.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private ImageButton pauseButton;
    private ImageButton playButton;
    /**
     * Item whose info the progress dialog is fetching. onPrepareDialog reads it to start the
     * fetch, and it is saved as a parcelable so the fetch can start again after recreation.
     */
    AudioItem pendingItem;
    /**
     * The displayed playlist. After the service connects it may be the very instance the service
     * plays, so index and mode changes made on it reach the player too.
     */
    private Playlist currentPlaylist;
    protected LinearLayoutManager layoutManager;
    private PlaylistLoadTask playlistLoadTask;
    protected RecyclerView playlistView;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text given to setTrackTitle, recorded even when the view is missing. Several handlers
     * compare it with the no_track string to decide whether a title may be overwritten.
     */
    private String statusText;
    private TextView titleView;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one already on
     * screen.
     */
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Running track-info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it, and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask trackInfoTask;
    private CacheSyncTask cacheSyncTask;
    /**
     * The refresh menu item, or null when the menu has not been built or has no refresh entry.
     * showRefresh and hideRefresh expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Created together with the activity, so it posts to the thread that constructed it, the main
     * thread for an activity. This lets results from background fetches reach the dialogs safely.
     */
    private final Handler handler = new Handler();

    /**
     * Scroll offset of the info dialog's description, written in onSaveInstanceState and applied
     * again in onPrepareDialog after recreation.
     */
    int scrollY;
    /**
     * Texts shown in the track-info dialog. fillTrackInfo writes them and onPrepareDialog reads
     * them; they are kept across recreation so the dialog can be rebuilt.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Tint for active controls and for inactive indicators. Both keep these defaults until
     * applyToolbarColor replaces them from the theme or the toolbar swatch.
     */
    private int controlColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set in onServiceConnected and cleared on disconnect and in onStop. playTrack binds again
     * only while it is false.
     */
    private boolean serviceBound = false;
    /**
     * These flags decide which context-menu and options-menu entries are offered and whether their
     * handlers act.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareIconEnabled = true;

    /**
     * Request code for the system write-settings screen; onActivityResult checks it before
     * resuming the pending sound request.
     */
    private static final int CUSTOM_REQUEST_CODE = 50;
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_INFO_DIALOG_ID = 3;
    /**
     * These values double as pendingType codes and as runtime permission request codes, so
     * onRequestPermissionsResult can tell which sound type was asked for from the request code
     * alone.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;
    /**
     * Context-menu group ids name the action, while each entry's item id carries the playlist
     * position; onContextItemSelected reads the two back in that way.
     */
    private static final int CONTEXT_MENU_SET_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_SET_ALARM = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CLEAR_STATUS = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_START_OVER = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Preference keys in getPrefs under which the enum names of the shuffle and repeat modes are
     * stored.
     */
    static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, the max age passed to loadPlaylist for normal
     * loads.
     */
    private static final int ONE_DAY = 24 * 60 * 60 * 1000;

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, then lines up the service's playlist with the
        // displayed one and starts any auto-play the launch asked for. serviceBound is set before
        // the later calls, so playTrack refreshes the controls here rather than binding again.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The reference read from the binder can still be null, and the checks below allow for
            // that.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Brings the controls up to date with whatever the service is already doing before any
            // playlist is handed over.
            updatePlayerControls();
            // A paused service playing this list restarts the blinking time display that onStop
            // turned off.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds an equivalent playlist; share its instance.
                    if (currentPlaylist.matches(servicePlaylist)) {
                        // From here on, index and mode changes made through the displayed list act
                        // on the list the service is playing.
                        currentPlaylist = servicePlaylist;
                        // The service's start index and auto-start flag are reset the same way
                        // wherever this activity hands a playlist to the service.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play of
                // track 0. Both flags are cleared so a later rebind does not restart playback.
                // As in refreshList, auto-play only starts when it would not interrupt anything.
                boolean idle = audioService.isStopped() || audioService.isPaused() && !currentPlaylist.matches(servicePlaylist);
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // The indicators are applied last, so they show the persisted modes whatever the
            // playlist reconciliation above did.
            applyModes();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the audioService reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // Stores the cache service and points it at its data files. The file names here are
            // the fixed ones this activity uses.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfNeeded("Audio574830_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The connection is gone, so the load-task reference is dropped along with it.
            playlistLoadTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time label according to blinkOn and then flips the
     * flag. Example: blinkOn false hides the label and sets the flag to true, so the next tick
     * shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then schedules itself one
     * second later for as long as the service reports playing. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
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
                        // Without this reschedule the display would update only once; when
                        // playback stops no new post is made and the chain ends.
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared resolver with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Reads both modes back from preferences and repaints both toolbar indicators.
     */
    private void applyModes() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Builds share text as "title (artist, album, year)" with the empty parts left out, and adds
     * the URL when the item shows it. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)". An untitled item uses its URL. The result always goes through the
     * listening_to format, even for a null item.
     */
    private String describeItem(AudioItem item) {
        String details = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of artist, album or year is
                // present; otherwise the details are just the title.
                if (haveArtist || haveAlbum || haveYear) {
                    details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveAlbum) {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    details += ")";
                } else {
                    details = title;
                }
                // The URL is added only in the titled branch, because an untitled item already
                // shows its URL as the whole description.
                if (item.showsUrl()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    details = item.url;
                }
            }
        }

        return getString(R.string.listening_to, details);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio574830_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lower-cases the type name and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // True when the URL differs from the last one whose status page could not be read.
    private boolean isNewHtml(String url) {
        // A null URL counts as not new, so callers skip a fetch for it.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) writing settings needs no runtime grant; from M on,
        // Settings.System.canWrite reports whether the user has allowed it.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        return android.provider.Settings.System.canWrite(this);
    }

    /**
     * Stores the request, then asks the user. A positive answer opens the system write-settings
     * screen for this package, and its result returns to onActivityResult under
     * CUSTOM_REQUEST_CODE. A negative answer or cancel drops the stored request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingType = requestCode;
        pendingPosition = position;
        showAlert(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.soltevo.carole_samaha"));
                                startActivityForResult(intent, CUSTOM_REQUEST_CODE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display name for the error messages. Any other type
     * throws, and every caller here passes only the three RingtoneManager constants.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    /**
     * Hands a newly loaded playlist to the service while keeping playback continuity. If the
     * service held a list that neither equals the displayed one nor matches the new one, nothing
     * changes. Otherwise the new list takes over the service's current index and playback state,
     * and it becomes the service's playlist.
     */
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.checkState();
                // When the service already plays the displayed list, its state is kept as it is.
                // The current index is only carried across when the service holds a different list
                // that matches the newly loaded one.
                if (!oldPlaylist.equalsPlaylist(currentPlaylist)) {
                    if (!oldPlaylist.matches(playlist)) {
                        return;
                    }

                    // The old list's index is trusted only if it points at the item the service
                    // reports as current. Otherwise that item is looked up in the new list, first
                    // by equality and then by URL. Example: old index 3, service playing URL U, U
                    // at index 5 in the new list gives 5.
                    int current = oldPlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.areSame(oldPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            current = playlist.indexOf(item);
                            if (current == -1) {
                                current = playlist.indexOfUrl(item.url);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    // An index that could not be found stays -1 and is not applied, so the new
                    // list keeps its own current index.
                    if (playlist.isValidIndex(current)) {
                        playlist.setCurrentIndex(current);
                    }
                }

                // Copies the service's state onto the list whenever the service held a list,
                // including the case where it already equals the displayed one.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting a saved copy up to
     * maxAge milliseconds old. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, which PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.soltevo.carole_samaha.Audio574830.PlaylistManager.action.LOAD", null, this,
                Audio574830_PlaylistManager.class);
        loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574830_playlist.json");
        loadIntent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    private void fillTrackInfo(AudioItem item, TrackMetadata meta) {
        // The identity comparison with TrackMetadata.empty() is what callers rely on when they
        // pass empty() to mean "no metadata".
        if (meta != null && meta != TrackMetadata.empty()) {
            String sep = System.getProperty("line.separator");
            String songTitle = meta.getSongTitle();
            // A non-empty song title goes below the item title with a blank line between them, for
            // example "Station", blank line, "Now Playing".
            infoTitle = songTitle.length() > 0 ? item.title + sep + sep + songTitle : item.title;
            StringBuilder buf = new StringBuilder();
            // A non-zero streamStatus chooses the online text; the block then lists current and
            // unique listeners, peak, maximum and bitrate, one per line.
            buf.append(getString(meta.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            buf.append(sep);
            buf.append(getString(R.string.metadata_current_listeners, meta.currentListeners, meta.uniqueListeners));
            buf.append(sep);
            buf.append(getString(R.string.metadata_peak_listeners, meta.peakListeners));
            buf.append(sep);
            buf.append(getString(R.string.metadata_max_listeners, meta.maxListeners));
            buf.append(sep);
            buf.append(getString(R.string.metadata_bitrate, meta.bitrate));
            infoShoutcast = buf.toString();
        } else {
            infoTitle = item.title;
            infoShoutcast = "";
        }

        // Artist, album and year are always cleared, so onPrepareDialog hides those three sections
        // whatever the item holds.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Called from fetch callbacks when a result is ready. The task and pending item are cleared at
     * once, and the dialog changes are posted to the handler's thread so a background caller never
     * touches dialogs directly.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata meta) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is filled and shown,
                    // and scrollY restarts at the top for a fresh result.
                    removeDialog(GETTING_INFO_DIALOG_ID);
                    fillTrackInfo(item, meta);
                    scrollY = 0;
                    trackInfoShowing = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Sequential mode shows the plain shuffle icon tinted inactive; shuffle mode keeps the icon
     * and tints it with the active color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the displayed list and the service's list, repaints the indicator,
     * stores the mode and may show a toast. Switching to SHUFFLE reorders the lists; switching
     * back only changes the mode field.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist playlist = audioService != null ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list is the same list as the displayed one it was shuffled just
                // above, so it is shuffled here only when it differs.
                if (currentPlaylist == null || !playlist.isSameList(currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so the mode is on disk before getShuffleMode can
                // read it again.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored. valueOf throws on a stored
     * name that is not a constant. The playlist, service and default fallbacks below are reached
     * only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Chooses the repeat icon and tint for the mode: OFF is the plain icon tinted inactive,
     * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service and the displayed list, repaints the indicator, stores
     * the mode and may show a toast; a null or empty toastText shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. As with shuffle, the fallbacks run
     * only when there are no preferences, and an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        // A named private preferences file for the modes, separate from getPreferences, which
        // holds this activity's list position and track state.
        return getSharedPreferences("com.soltevo.carole_samaha.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds a two-button alert in which one listener serves both buttons, told apart by the which
     * argument, and in which cancelling goes to cancelListener.
     */
    private void showAlert(String message,
                           DialogInterface.OnClickListener listener,
                           DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog alert = builder.setMessage(message)
                .setPositiveButton(listener)
                .setNegativeButton(listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    /**
     * Null or empty text shows nothing. The toast is created on first use and then reused.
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
     * matches compares playlists as equal lists, not by reference. The service may hold a
     * different instance of the same list.
     */
    private boolean isPlaylistActive() {
        // Both references must be non-null, and the service's current list must match the
        // displayed one.
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.matches(audioService.getPlaylist());
    }

    private void updateControls(boolean playing) {
        // Playing counts only when the service is playing this list, so another list's playback
        // shows the play button here.
        playing = playing && isPlaylistActive();
        // The buttons are looked up lazily and cached; a missing view leaves the other button
        // still updated.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String text) {
        // The label is cached on first lookup; onStop does not clear this cache.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private boolean isCachedFile(String fileName) {
        // False when there is no cache service or the name is null or empty; otherwise the answer
        // is whether a file exists at the cache path the service builds for that name.
        boolean result = false;
        if (audioCacheService != null && fileName != null && fileName.length() > 0) {
            String cachePath = audioCacheService.getCachePath(fileName);
            File f = new File(cachePath);
            result = f.exists();
        }

        return result;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager is treated as having a phone; only PHONE_TYPE_NONE counts as
        // no phone. The result hides the ringtone entry and rejects ringtone requests.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void applyToolbarColor(int color) {
        // -1 means "no swatch color": the active color then comes from the text color of the
        // toolbar theme, or stays as it was when no theme attribute is set.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            controlColor = color;
        }

        // The inactive tint is derived from the active one through the toolbar theme, or equals it
        // when there is no theme.
        inactiveColor = controlColor;
        int toolbarTheme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(controlColor);
        }

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(controlColor);
        }

        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are tinted inactive here; applyModes repaints them for the active modes
        // afterwards.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(controlColor);
        }
    }

    /**
     * Checks that external storage is mounted, that a playlist exists, that the position holds an
     * item, that the item is not a live stream and, for ringtones, that the device has a phone.
     * Any failed check shows a long toast and stops. On success it starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int position, final int type) {
        AudioItem item = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (currentPlaylist != null) {
                if (currentPlaylist.isValidIndex(position)) {
                    item = currentPlaylist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    // Only the ringtone type needs a phone; notification and alarm sounds pass
                    // this check on any device.
                    if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast toast = Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                    intent.putExtra("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view cannot be found, because other handlers decide
        // from it whether a title may be overwritten.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Rebuilds the seek bar, time labels, title and buttons from the service. When the displayed
     * list is active the seek bar is enabled and follows the track; otherwise everything goes back
     * to the no-track state and the list is redrawn.
     */
    private void updatePlayerControls() {
        // The seek bar is looked up again on every call, because onStop clears the cached
        // reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title is taken only when no title has been shown yet or the
                    // shown one is the no_track text, so a more specific title already displayed
                    // is kept.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    int currentPosition = audioService.getPosition();
                    String timeText = "";
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeText = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTime(timeText);

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        timeText = TimeFormatter.format(totalTime);
                    } else {
                        timeText = "0:00";
                    }
                    setTotalTime(timeText);

                    // Starts the once-a-second progress updates when the service is already
                    // playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only while this list is active, but the time label
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updateControls(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                // playlistView is set in onCreate, so it is dereferenced here without a null
                // check.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView's -1 for no position, are ignored; any other
     * position starts that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop become intents to the service. Previous and
     * next use the service while this list is active and otherwise only move the displayed list's
     * current index. The shuffle indicator toggles the mode, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // The displayed list is handed over first, so the play intent's index refers
                    // to this list; with no list the index is 0.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    // The action string and the class both come from the running service, so the
                    // intent reaches that same kind of service.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);
                    intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (currentPlaylist != null) {
                    currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each press moves the cycle one step: ALL_TRACKS to OFF, ONE_TRACK to ALL_TRACKS,
                // OFF to ONE_TRACK.
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (currentPlaylist != null) {
            if (currentPlaylist.isValidIndex(position)) {
                AudioItem item = currentPlaylist.getItem(position);
                // A null item still gets a generic header and the sound and share entries, but no
                // info entry.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices that have a phone, as hasPhone judges
                // it.
                if (ringtoneEnabled && hasPhone()) {
                    menu.add(CONTEXT_MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled) {
                    menu.add(CONTEXT_MENU_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled) {
                    menu.add(CONTEXT_MENU_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    menu.add(CONTEXT_MENU_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position; -1 means the entry did not come from this
        // activity's context menu and goes to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            // Dispatches on the group id. Cases that break instead of returning fall through to
            // the final return true, so a disabled or failed action still counts as handled.
            // Unknown groups go to the superclass.
            switch (item.getGroupId()) {
                case CONTEXT_MENU_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        // The sound is set in two permission steps: the system write-settings
                        // grant first, then the storage permission inside
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_RINGTONE, position);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_NOTIFICATION, position);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, position);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_SET_ALARM, position);
                            return true;
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM, position);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_SHARE_TRACK:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (currentPlaylist != null) {
                            // The position comes from the menu without a range check here, so
                            // getItem is expected to cope with a stale position.
                            AudioItem audioItem = currentPlaylist.getItem(position);
                            if (audioItem != null) {
                                String shareText = describeItem(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            ThemeColors.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_INFO:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isStream();
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                    return true;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        // Only cacheable non-stream items can be downloaded; other items fall
                        // through to the final return true without any action.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in their extras count as the same
                            // one, so reusing a code would let one request's extras replace
                            // another's.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = currentPlaylist;
                            String title = audioItem.title;
                            // This intent is fired later, when the download finishes, and starts
                            // AudioService playing this position. The playlist id, manager prefix,
                            // title and a nested intent for reloading this playlist go along with
                            // it, so the service can rebuild the list even if this activity is
                            // gone.
                            Intent autoPlayIntent = new Intent("com.soltevo.carole_samaha.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_ID", playlist.id);
                            }
                            autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio574830_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio574830_PlaylistManager.createLoadIntent(this,
                                    "Audio574830_playlist.json");
                            autoPlayIntent.putExtra("com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(
                                    this, requestCode, autoPlayIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                // With a cache service reference the download starts directly;
                                // otherwise the same request goes out as a DOWNLOAD intent to
                                // AudioCacheService carrying the autoplay flag and PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(
                                            audioItem.url,
                                            false,
                                            true,
                                            autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", true);
                                    intent.putExtra(
                                            "com.soltevo.carole_samaha.extra.AUTOPLAY_INTENT",
                                            autoPlayPendingIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast errorToast = Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG);
                                errorToast.show();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DOWNLOAD:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url);
                                return true;
                            } else {
                                Intent intent = new Intent(
                                        "com.soltevo.carole_samaha.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.soltevo.carole_samaha.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_CLEAR_STATUS:
                    // Clearing a status needs a live cache service reference; there is no intent
                    // fallback for it.
                    if (currentPlaylist != null && audioCacheService != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_RESUME:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_PAUSE:
                    if (audioService != null && currentPlaylist != null) {
                        // Pause and stop act only when this list is the service's and the row is
                        // its current track, so the menu cannot stop a different track.
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_STOP:
                    if (audioService != null && currentPlaylist != null) {
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case CONTEXT_MENU_START_OVER:
                    if (audioService != null && currentPlaylist != null) {
                        boolean updated = false;
                        // For the current track, playback seeks to 0 and the stored progress is
                        // reset. For any other row only the stored progress is reset, which needs
                        // the cache service.
                        if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isCurrent(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress2(currentPlaylist.getUrl(position), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress2(currentPlaylist.getUrl(position), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_DELETE:
                    if (currentPlaylist != null) {
                        AudioItem audioItem = currentPlaylist.getItem(position);
                        if (audioItem != null) {
                            // Deletion goes directly to the cache service when one is held, or
                            // else as a DELETE intent carrying the item URL.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCached(audioItem.url);
                                return true;
                            } else {
                                Intent intent = new Intent(
                                        "com.soltevo.carole_samaha.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.soltevo.carole_samaha.extra.FROM_URI", audioItem.url);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio574830_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout root keeps the id from its own layout instead of
            // taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);
            View scv = controlsStub.inflate();
            if (scv == null) {
                controlsStub.setVisibility(View.GONE);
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

        // Shuffle and repeat indicator listeners.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // Later code dereferences playlistView without checks, so the layout must contain this
        // RecyclerView.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = ThemeColors.getDefaultColor(this);
        }

        boolean gettingTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState. A non-null saved
        // pendingItem means an info fetch was running and will start again when the progress
        // dialog is prepared.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play track is read only on a fresh creation, so a rotation does not start
            // the track again.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = savedInstanceState == null && !fromNotification;
        // When the manager is idle, an expandable list is loaded from its saved file and any other
        // list is built from the resource arrays. When the manager is busy, its broadcast will
        // deliver the list later.
        if (!Audio574830_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio574830_track_types,
                    R.array.Audio574830_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A max age of 0 is passed when the info dialog was showing or fetching; otherwise
                // a saved copy up to one day old is accepted.
                loadPlaylist(trackInfoShowing || gettingTrackInfo ? 0 : ONE_DAY);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio574830/playlist_1014848_865048_574830";
                Playlist.PlaylistExpander tracks = expander.withResources(this,
                        R.array.Audio574830_track_files,
                        R.array.Audio574830_track_titles,
                        R.array.Audio574830_track_descriptions,
                        R.array.Audio574830_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The resource-built list starts with the stored modes, so the indicators and the
                // list agree from the beginning.
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClass = getClass().getName();
                currentPlaylist = tracks.build();
                refreshList();
            }
        } else {
            // After recreation the restored playlistExpandable and needRefresh are kept; only a
            // fresh start works them out again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio574830_track_types,
                        R.array.Audio574830_track_files);
                needRefresh = playlistExpandable;
            }

            // The spinner is requested now; if the menu is not built yet, showRefresh only records
            // the request.
            if (Audio574830_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes the control colors come from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    /**
     * Marks the position as current, then, if the adapter has an item there and the service is
     * known, hands the list to the service and sends a PLAY intent for that index. The current
     * index changes even when nothing can be played.
     */
    private void playTrack(int position) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;
            // Binding with the same intent reconnects when the connection was lost; otherwise the
            // controls are refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * Shows currentPlaylist in the RecyclerView, creating the adapter the first time and swapping
     * its list afterwards. The scroll position saved by savePrefs is restored. Auto-play runs here
     * when the service is already connected; otherwise the flags stay set for onServiceConnected.
     */
    private void refreshList() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        currentPlaylist,
                        R.layout.audio_list_row_audio574830);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(currentPlaylist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // listIndex comes from savePrefs, which stores the first fully visible row, 0 when
                // none.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (currentPlaylist != null) {
                if (audioService != null) {
                    if (autoPlayTrack >= 0) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = currentPlaylist.matches(servicePlaylist);
                        // Same rule as in onServiceConnected: && binds tighter, so playing starts
                        // only if the service is stopped, or is paused on another list.
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(autoPlayTrack);
                        }

                        autoPlayTrack = -1;
                    } else if (autoPlayPending) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean samePlaylist = currentPlaylist.matches(servicePlaylist);
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                            playTrack(0);
                        }
                    } else {
                        // With neither an explicit track nor a pending auto-play there is nothing
                        // to start or clear.
                        return;
                    }

                    autoPlayPending = false;
                }
            }
        }
    }

    private void showRefresh() {
        // The spinner is the refresh item's expanded action view. Without the item,
        // progressPending records the request for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void resetSeekDisplay() {
        // Resets only the position display; the duration label and title are left unchanged.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void hideRefresh() {
        // progressPending is cleared even without a menu item, so a spinner asked for earlier is
        // not shown later.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressPending = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Starts the playlist manager expanding the tracks from the resource arrays, telling it to
     * save the result to the playlist file. A playlist carrying the key and the current modes is
     * registered with the manager first. The spinner shows until PLAYLIST_EXPANDED or an expanding
     * error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.soltevo.carole_samaha.Audio574830.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio574830_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio574830/playlist_1014848_865048_574830";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClass = getClass().getName();
        Audio574830_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILES_RES_ID", R.array.Audio574830_track_files);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio574830_track_titles);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio574830_track_descriptions);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio574830_track_types);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574830_playlist.json");
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefresh();
    }

    /**
     * The list is registered with the manager before the SAVE intent starts, because the save
     * request carries only the file name.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.soltevo.carole_samaha.Audio574830.PlaylistManager.action.SAVE", null, this,
                Audio574830_PlaylistManager.class);
        intent.putExtra("com.soltevo.carole_samaha.PlaylistManager.extra.FILENAME", "Audio574830_playlist.json");
        Audio574830_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when this list is the service's and its index
                // is valid; otherwise a toast reports there is none.
                if (isPlaylistActive() && currentPlaylist.isValidIndex(currentPlaylist.getCurrentIndex())) {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can restore it
                // when the expanded list arrives.
                savePrefs();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle entries leave handled false, so after applying the mode the item is also
            // offered to the superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.share:
                String shareText = "";
                // With a track in the service the share text comes from the service's title,
                // skipping the no_track text, plus the URL when the item shows it. Without one it
                // describes the displayed list's current item. If both give nothing, the app name
                // is used.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getCurrentTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, text);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null) {
                        if (playingItem.showsUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += playingItem.url;
                        }
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        shareText = describeItem(currentPlaylist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ThemeColors.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePrefs();
        configChanging = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        });
                dialog = builder.create();
                break;
            case GETTING_INFO_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Removal happens only when a task was running; with no task the cancelled
                        // dialog stays managed as it is.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                break;
        }

        if (dialog == null) {
            return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (trackInfoShowing && trackInfoView != null) {
                    TextView infoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoText != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        String title = infoTitle != null && infoTitle.length() > 0 ?
                                infoTitle : getString(R.string.track_has_no_title);
                        infoText.setText(title);
                    }

                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(infoArtist);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(infoAlbum);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(infoYear);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(infoShoutcast);
                            infoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (infoText != null) {
                            infoText.setText(infoDescription);
                            infoText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling earlier would have no content height to move through.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }

                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }

                        if (infoText != null) {
                            infoText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            case GETTING_INFO_DIALOG_ID:
                // Three paths: a stream fetches server metadata unless its URL failed last time,
                // an asset file is read from the app's assets, and anything else is fetched
                // remotely. Each path ends in showTrackInfo.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isStream()) {
                        if (isNewHtml(item.url)) {
                            pendingItem = item;
                            MetadataFetchTask.ResultListener streamCallback = new MetadataFetchTask.ResultListener() {
                                @Override
                                public void onMetadataFetched(TrackMetadata metadata) {
                                    // A null or empty result records the URL, so the next request
                                    // for this stream shows the item at once without fetching.
                                    if (metadata == null || metadata == TrackMetadata.empty()) {
                                        lastBadHtml = item.url;
                                    }

                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataFetchTask task = new MetadataFetchTask(streamCallback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                            return;
                        }

                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    pendingItem = item;
                    // Both outcomes show the item with empty metadata, so the dialog is filled
                    // from the item's own fields.
                    ResultListener fileCallback = new ResultListener() {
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
                        AssetInfoTask task = new AssetInfoTask(fileCallback);
                        trackInfoTask = task;
                        try {
                            String filename = item.url;
                            String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                            // An empty or null folder means the file name is used as the asset
                            // path; otherwise it becomes "folder/filename".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }

                    RemoteInfoTask task = new RemoteInfoTask(fileCallback);
                    trackInfoTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }

                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed once this preparation finishes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(GETTING_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update shuffle and repeat menu states
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }

                menuItem = submenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show share menu if it is enabled.
        if (shareIconEnabled) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio574830_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case REQUEST_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case REQUEST_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CUSTOM_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the request, then checks the storage permission. If it is missing, a rationale
     * dialog is shown or the permission is requested directly, with the type as request code, and
     * the work continues in onRequestPermissionsResult. If it is granted, the sound is set now and
     * the request cleared.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showAlert(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio574830.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingPosition = -1;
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
            case REQUEST_SET_RINGTONE:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_SET_NOTIFICATION:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_SET_ALARM:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                scrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }

        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.soltevo.carole_samaha.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
            filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            // Each receiver is created only when its field is null; onStop unregisters it and
            // clears the field, so every start registers it exactly once.
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.soltevo.carole_samaha.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopBlink();
        if (playlistExpandable && !Audio574830_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound; serviceBinding is cleared too, so the next onStart binds
        // again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void startBlink() {
        // Starts the blink timer that toggles the current-time label while playback is paused.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        // Without a current-time view nothing happens; otherwise the timer stops and the label is
        // made visible, so a hidden blink phase is not left on screen.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void savePrefs() {
        // Stores the first fully visible row, using 0 for RecyclerView.NO_POSITION, along with the
        // playlist's playback state name and current index.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Brings the cache service's records in line with the files on storage and with what the
     * player is doing, then redraws the list if anything changed. The activity field must be set
     * before execute, because doInBackground dereferences it at once.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio574830 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.currentPlaylist;
            boolean refreshNeeded = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isAvailable();
                String uri;
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.matches(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // instead, so no row is taken as the current item.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            boolean isCurrentItem = item.isSame(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A pinned item whose file has gone from storage, or that is checked
                                // while not on Wi-Fi, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    boolean cachePathExists = onWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (!cachePathExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        refreshNeeded = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in the DOWNLOADED state whose file is found gets
                                    // its downloaded flag set; one whose file is not found goes
                                    // back to NONE. Either way the list is redrawn.
                                    boolean cachePathExists = onWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (cachePathExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while the network is available, and
                                // only for cacheable non-stream items.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isStream()) {
                                        activity.audioCacheService.download(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A record still marked playing or streaming that is no longer
                                    // the service's current item is set to STOPPED.
                                    if (!isCurrentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        refreshNeeded = true;
                                    }
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, depending on isStreaming, and PAUSED while paused.
                            if (isCurrentPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }

                                    refreshNeeded = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; playing states are left as they
                    // are.
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            uri = item.url;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cachePathExists = onWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (cachePathExists) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refreshNeeded = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachePathExists = onWifi && activity.isCachedFile(cacheItem.fileName);
                                    if (cachePathExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    refreshNeeded = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return new Boolean(refreshNeeded);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean value = (Boolean) result;
            if (!isCancelled() && value && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives both SetRingtoneService results; neither action changes the screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.carole_samaha.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if (!"com.soltevo.carole_samaha.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.soltevo.carole_samaha.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
                intent.getIntExtra("com.soltevo.carole_samaha.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of an AudioService.PlaybackState constant.
                // valueOf throws IllegalArgumentException on an unknown name and
                // NullPointerException when the extra is missing.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getCurrentTitle());
                        }

                        updateControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // After a stop, a real track title is blanked while the no_track text stays.
                    case Stopped:
                        resetSeekDisplay();
                        updateControls(false);
                        stopBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    case Playing:
                        updatePlayerControls();
                        updateControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        updateControls(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their playback markers follow the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.soltevo.carole_samaha.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.soltevo.carole_samaha.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }
            } else if ("com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String textToShow = intent.getStringExtra("com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT");
                // Empty or missing text shows no_track. Text that arrives while the service is
                // stopped and a real title is showing is blanked instead.
                if (textToShow != null && textToShow.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        textToShow = "";
                    }
                } else {
                    textToShow = getString(R.string.no_track);
                }

                setTrackTitle(textToShow);
            } else if (!"com.soltevo.carole_samaha.broadcast.TRACK_CHANGED".equals(action)
                    && "com.soltevo.carole_samaha.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Takes over loaded or expanded playlists from the manager, asks for an expansion when
         * loading failed, and hides the spinner after an expanding error.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether to push the new list to the service is decided before currentPlaylist is
                // replaced. It is pushed only if the service exists and either has no list or
                // plays one matching the old displayed list.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio574830_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    // The loaded list takes the stored modes, is merged with the service's
                    // playback position, shown, and saved back through the manager.
                    currentPlaylist = updatedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshList();
                    applyModes();
                    savePlaylistState();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();
                    if (audioService != null && isPlaylistActive() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list to load, the tracks are expanded from resources instead.
                expandPlaylist();
            } else if ("com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(currentPlaylist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Audio574830_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    currentPlaylist = updatedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshList();
                    applyModes();
                    if (updateService) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefresh();
            } else if (!"com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.soltevo.carole_samaha.Audio574830.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; valueOf throws on any
                // other name. Only an expanding error changes the screen, by hiding the spinner.
                String statusName = intent.getStringExtra("com.soltevo.carole_samaha.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receiver for cache service broadcasts; its onReceive does nothing with what it receives.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
