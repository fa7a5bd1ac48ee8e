/*
 * Keeps one MediaPlayer at a time, so a new track always releases the previous player first. Each
 * state change is written to the field, mirrored into the playlist, and broadcast; the service is
 * in the foreground only while the state is Playing. Playlist managers report loads through static
 * methods. Those calls hop to the main thread and reach the running service through the static
 * instance. There they can replace the playing playlist with a fresh copy, or start a play request
 * that was waiting for a playlist to arrive.
 */
package com.soltevo.carole_samaha;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service: plays the tracks of a Playlist with MediaPlayer (bundled tracks from the
 * assets as folder/file, other tracks and live streams by their URL). Screens bind to it and drive
 * it by intents; it reports its state by local broadcasts and shows a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * The names travel as strings in EXTRA_STATE. Preparing lasts from prepareAsync until
     * onPrepared.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * onStartCommand compares the incoming action with these strings; the get...Action methods
     * hand them to callers that build the intents.
     */
    static final String ACTION_START = "com.soltevo.carole_samaha.audio.action.START";
    static final String ACTION_PLAY = "com.soltevo.carole_samaha.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.soltevo.carole_samaha.audio.action.PAUSE";
    static final String ACTION_STOP = "com.soltevo.carole_samaha.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.soltevo.carole_samaha.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.soltevo.carole_samaha.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.soltevo.carole_samaha.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.soltevo.carole_samaha.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.soltevo.carole_samaha.extra.PLAYLIST_ID";
    static final String EXTRA_TITLE = "com.soltevo.carole_samaha.extra.TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.soltevo.carole_samaha.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.soltevo.carole_samaha.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.soltevo.carole_samaha.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.soltevo.carole_samaha.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.soltevo.carole_samaha.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.soltevo.carole_samaha.broadcast.STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.soltevo.carole_samaha.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.soltevo.carole_samaha.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.soltevo.carole_samaha.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.soltevo.carole_samaha.broadcast.ERROR";

    /**
     * Every Playing transition calls startForeground with this same id, so the notification is
     * replaced, not added.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "com.soltevo.carole_samaha.playback";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, or null. */
    private static AudioService instance;

    /** Where in the next track (ms) playback starts; the screens reset it to 0. */
    public int startIndex;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    /**
     * Echoed in every state broadcast so that receivers can tell which player the state belongs
     * to.
     */
    private int playerType;
    private boolean autoStart;
    /**
     * Id and track index of a play request that is waiting for its playlist to load; the id is
     * null when nothing is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;

    /** Called by a playlist manager on its worker thread after a load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    /** Called by a playlist manager on its worker thread after an expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    private static void takeOnMainThread(final Playlist changed) {
        // Managers call in on a worker thread. Posting to the main looper keeps the playlist swap
        // on the thread where onStartCommand and the player callbacks run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The service is read when the task runs, not when it is posted. If the service
                // has been destroyed by then, the update is dropped.
                AudioService service = instance;
                if (service != null && changed != null) {
                    // A copy replaces the current playlist only when it matches it.
                    if (changed.matches(service.playlist)) {
                        service.takePlaylist(changed);
                    }
                    // This runs even when the copy did not match, because the waiting request may
                    // be for a different playlist.
                    service.startPendingPlay(changed);
                }
            }
        });
    }

    /** Takes a new copy of the playing playlist, keeping its current track where it has it. */
    private void takePlaylist(Playlist changed) {
        AudioItem current = playlist.getCurrentItem();
        if (current != null) {
            // The track is looked up in the new copy by item first, then by its URL alone.
            int index = changed.indexOf(current);
            changed.setCurrentIndex(index != -1 ? index : changed.indexOfUrl(current.url));
        }
        // The manager's copy does not carry these settings, so the ones on the old copy are kept.
        changed.shuffleMode = playlist.shuffleMode;
        changed.repeatMode = playlist.repeatMode;
        changed.playbackState = playlist.playbackState;
        playlist = changed;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static load callbacks reach this service.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A missing extra keeps the player type already stored.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent runs no action; the player type is left unchanged.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pausing only applies while Playing; a request during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf leads to onDestroy, which calls stop again. That second call does nothing:
            // the player is already null and the state is already Stopped.
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                // Whatever advance returns, playTrack gets the current index. If that index is
                // invalid, playTrack only sets the state to Stopped.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playTrack(playlist.getCurrentIndex());
            }
        }
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stop();
        // The instance is cleared only when it is this service, so a newer instance that is
        // already running stays reachable.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The playlist the play, next and previous requests refer to; what plays goes on playing. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Whether a playlist that is being loaded for a play request starts once it is here. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type.isStream();
    }

    /** A track is prepared: playing or paused. */
    public boolean hasTrack() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getCurrentTitle() {
        return nowPlayingText;
    }

    /** Position in the current track in ms, -1 when there is none. */
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** Length of the current track in ms, -1 when there is none or it is a live stream. */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        } else {
            // With no prepared track, the position is kept for the next prepare. For example,
            // seekTo(30000) during Preparing makes onPrepared seek to 30000 ms and then reset the
            // field to 0.
            startIndex = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    private void play(Intent intent) {
        // The track index comes from the extra, else the playlist's current index, else 0.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
        if (index == -1) index = 0; // no current track yet: play starts at the first
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request for another playlist, or for any playlist when none is set, is deferred until
        // the manager has loaded it.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist isn't here: its manager loads it, and the track starts when it is loaded.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            autoStart = true;
            // The requested title is shown at once, while the load is still running.
            setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            try {
                if (loadIntent != null) {
                    // The requester supplies this intent to start the load. When the load
                    // finishes, onPlaylistLoaded leads to startPendingPlay, which plays
                    // pendingTrackIndex. Without an intent, the request waits for any load of that
                    // id.
                    loadIntent.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // pendingPlaylistId stays set, so a later load of that playlist can still start
                // the track.
                fail(getString(R.string.audio_service_error_no_playlist));
            }
            return;
        }
        // Resolves four cases. The same track while Paused resumes. A different track restarts
        // playback. The same track while Stopped restarts it from the beginning. The same track
        // while Playing or Preparing is left alone.
        boolean sameTrack = playlist != null && playlist.isValidIndex(index)
                && AudioItem.areSame(playlist.getItem(index), currentItem);
        if (sameTrack && state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (!sameTrack || state == PlaybackState.Stopped) {
            playTrack(index);
        }
    }

    /** A play request that waited for this playlist to be loaded starts now. */
    private void startPendingPlay(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            // Another copy of the same playlist is not swapped in.
            if (!loaded.matches(playlist)) {
                playlist = loaded;
            }
            if (autoStart) {
                // Clearing the flag means one load starts at most one play. A screen that calls
                // setAutoStart(false) before the load arrives cancels the start.
                autoStart = false;
                playTrack(pendingTrackIndex);
            }
        }
    }

    private void playTrack(int index) {
        // The old player is released even when the index turns out to be invalid, so nothing keeps
        // playing.
        releasePlayer();
        // This also covers an empty playlist and a request made before any playlist is set.
        if (playlist == null || !playlist.isValidIndex(index)) {
            setState(PlaybackState.Stopped);
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        setNowPlayingText(currentItem.title);
        // Receivers hear of the new track before the Preparing state arrives.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Bundled tracks live under the playlist's folder in the assets. The descriptor
                // can be closed once setDataSource returns.
                try (AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url)) {
                    player.setDataSource(fd);
                }
            } else {
                player.setDataSource(currentItem.url);
            }
            // Preparation runs asynchronously; onPrepared starts the track later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(getString(R.string.audio_service_error_playing, currentItem.title));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A stored seek position applies to one prepare only.
        if (startIndex > 0) {
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The playlist's repeat mode decides what follows; at the end with repeat off it stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_service_error_playing, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail(String message) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        // Stopped is broadcast only on an actual change, so repeated stops send one broadcast.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        // A null title becomes an empty string both in the field and in the broadcast.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        broadcastManager.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // The playlist keeps its own copy of the state, which takePlaylist carries over to a fresh
        // copy.
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Entering Playing posts the notification again with the current title; any other state
        // removes it.
        if (newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not make a second channel.
        manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setOngoing(true);
        // A tap opens the screen that owns the playlist, which then doesn't autoplay.
        if (playlist != null && playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps a single pending intent and replaces
            // its extras each time.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }
}
