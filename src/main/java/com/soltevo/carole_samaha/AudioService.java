package com.soltevo.carole_samaha;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a screen's playlist. The playlist managers tell a running service when they have loaded
 * or expanded a playlist; a service playing a playlist with that key takes it.
 */
public class AudioService extends android.app.Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /** The running service, or null. */
    private static AudioService instance;

    private Playlist playlist;

    /** Called by a playlist manager on its worker thread after a load. */
    public static void onPlaylistLoaded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    /** Called by a playlist manager on its worker thread after an expansion. */
    public static void onPlaylistExpanded(Playlist playlist) {
        takeOnMainThread(playlist);
    }

    private static void takeOnMainThread(final Playlist changed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && changed != null && changed.matches(service.playlist)) {
                    service.takePlaylist(changed);
                }
            }
        });
    }

    /** Takes a new copy of the playing playlist, keeping its current track where it has it. */
    private void takePlaylist(Playlist changed) {
        AudioItem current = playlist.getCurrentItem();
        if (current != null) {
            int index = changed.indexOf(current);
            changed.setCurrentIndex(index != -1 ? index : changed.indexOfUrl(current.url));
        }
        changed.shuffleMode = playlist.shuffleMode;
        changed.repeatMode = playlist.repeatMode;
        changed.playbackState = playlist.playbackState;
        playlist = changed;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
