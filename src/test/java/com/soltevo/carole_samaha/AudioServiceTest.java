/*
 * Drives AudioService through start-command intents and checks the local broadcasts it sends, its
 * playback state and its current track. The setup registers two one-second media entries with
 * ShadowMediaPlayer and subscribes a receiver that turns each broadcast into a short string. It
 * then creates the service and takes the instance out of its binder. Each test gives that instance
 * a playlist and a repeat mode, then sends an action intent through send. send runs startCommand
 * and drains the main looper, so every broadcast has arrived before the assertions run.
 */
package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String ONE = "/music/one.mp3";
    private static final String TWO = "/music/two.mp3";

    /**
     * Holds one entry per broadcast, in order of arrival, such as "STATE_CHANGED Playing" or
     * "ERROR Unable to play One". JUnit makes a new test instance for each test, so the list
     * starts empty every time.
     */
    private final List<String> received = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void bind() {
        // Two one-second tracks, ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // Only the three actions named here reach the receiver, so playsTheTrackAsked can compare
        // the whole list exactly.
        IntentFilter filter = new IntentFilter("com.soltevo.carole_samaha.broadcast.STATE_CHANGED");
        filter.addAction("com.soltevo.carole_samaha.broadcast.TRACK_CHANGED");
        filter.addAction("com.soltevo.carole_samaha.broadcast.ERROR");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra("com.soltevo.carole_samaha.extra.STATE");
                String error = intent.getStringExtra("com.soltevo.carole_samaha.extra.ERROR_MESSAGE");
                // The shared action prefix is stripped and the extras that are present are
                // appended. For example, STATE_CHANGED with state "Paused" becomes "STATE_CHANGED
                // Paused", and an absent extra adds nothing.
                received.add(intent.getAction().replace("com.soltevo.carole_samaha.broadcast.", "")
                        + (state != null ? " " + state : "") + (error != null ? " " + error : ""));
            }
        }, filter);

        // The same START intent is used to create the service and to bind it. Creating the service
        // here does not run onStartCommand.
        Intent start = new Intent("com.soltevo.carole_samaha.audio.action.START", null, context, AudioService.class);
        controller = Robolectric.buildService(AudioService.class, start).create();
        // The tests call the service instance that the binder holds in serviceRef directly, not
        // through the binder.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(start);
        service = (AudioService) binder.serviceRef.get();
    }

    private static Playlist playlist(String[] files, String[] types) {
        // Both titles and both empty descriptions are fixed, so files and types must each hold
        // exactly two entries.
        return new Playlist.PlaylistExpander("Test/playlist", "Test")
                .expand(files, new String[]{"One", "Two"}, new String[]{"", ""}, types).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), AudioService.class);
        // Passing -1 sends the intent without a TRACK_INDEX extra.
        if (trackIndex >= 0) {
            intent.putExtra("com.soltevo.carole_samaha.extra.TRACK_INDEX", trackIndex);
        }
        // startCommand runs with flags 0 and start id 1. Idling the main looper then runs work
        // posted from the command, such as preparation callbacks and broadcasts.
        controller.withIntent(intent).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playTwoTracks(Playlist.RepeatMode repeat, int trackIndex) {
        service.setPlaylist(playlist(new String[]{ONE, TWO}, new String[]{"file", "file"}));
        service.setRepeatMode(repeat);
        send(service.getPlayAction(), trackIndex);
    }

    @Test
    public void playsTheTrackAsked() {
        playTwoTracks(Playlist.RepeatMode.OFF, 0);

        // The order matters: the track change comes first, then Preparing, then Playing.
        assertEquals(List.of("TRACK_CHANGED", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"), received);
        assertEquals("One", service.getCurrentTitle());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void nextPlaysTheSecondTrack() {
        playTwoTracks(Playlist.RepeatMode.OFF, 0);
        send(service.getNextAction(), -1);

        assertEquals(TWO, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void repeatAllGoesBackToTheFirstAfterTheLast() {
        // Playback starts at index 1, the last of the two tracks. Advancing the clock 1100 ms
        // passes its 1000 ms length, so the track completes and ALL_TRACKS wraps back to index 0.
        playTwoTracks(Playlist.RepeatMode.ALL_TRACKS, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        assertEquals(ONE, service.getCurrentItem().url);
        assertTrue(service.isPlaying());
    }

    @Test
    public void pauseGivesPaused() {
        playTwoTracks(Playlist.RepeatMode.OFF, 0);
        send(service.getPauseAction(), -1);

        // Only the last entry is checked, because the earlier ones come from starting playback.
        assertEquals("STATE_CHANGED Paused", received.get(received.size() - 1));
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
    }

    @Test
    public void aTrackThatCannotBeOpenedGivesError() {
        // The first entry is of type "asset" and has no media info registered with the shadow
        // player. The error message names it by its title, "One".
        service.setPlaylist(playlist(new String[]{"missing.mp3", TWO}, new String[]{"asset", "file"}));
        send(service.getPlayAction(), 0);

        assertEquals("ERROR Unable to play One", received.get(received.size() - 1));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    }
}
