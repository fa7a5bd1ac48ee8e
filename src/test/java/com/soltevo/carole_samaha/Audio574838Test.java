/*
 * Tests Audio574838 through AppHost: pressing play, track info for a file and for the stream,
 * shuffle and repeat indicators that persist across a restart, and setting a track as the
 * ringtone. A fresh host is made before each test and its server is stopped after. The restart
 * test stops the whole host and builds a new one, so only what the app saved outlives it. The
 * ringtone test compares the ringtone the system then reports, byte for byte, with the bundled
 * asset.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.pick;
import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;

/** Audio574838, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574838Test {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void stopServer() {
        host.stopServer();
    }

    /**
     * Passes this screen's metadataTask to the shared helper, so the info load is awaited before
     * the dialog is read.
     */
    private static Dialog trackInfo(Audio574838 screen, int track) throws Exception {
        return AppHost.trackInfo(screen, track, () -> screen.metadataTask);
    }

    @Test
    public void startScreenOpensItAndPlayIsPressedPlaysTheFirstTrack() {
        Activity screen = host.open("Audio 574838").get();
        // No track is picked first, so the play button starts the first track, Morning Light.
        host.tap(screen.findViewById(R.id.play));

        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Morning Light", text(screen, R.id.track_title));
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        // Index 0 is a file, so every field in the dialog comes from its tags.
        Dialog info = trackInfo((Audio574838) host.open("Audio 574838").get(), 0);

        assertEquals("Tone in A", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Sine Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A short bright piano piece", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
        Audio574838 screen = (Audio574838) host.open("Audio 574838").get();
        // The stream's address setting, pointed at this test's server.
        ((AudioItem) playlist(screen).getItem(3)).url = host.serveStatusPage() + "/stream";

        Dialog info = trackInfo(screen, 3);

        assertEquals("Live Radio\n\nTest Tones - Tone in A", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 16 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRememberedAcrossARestart() {
        ActivityController<? extends Activity> first = host.open("Audio 574838");
        // Shuffle is clicked once and repeat twice. After the restart these read back as SHUFFLE
        // and ALL_TRACKS.
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        // The activity is torn down fully before runServices, so any save done on stop or destroy
        // runs before the host itself stops.
        first.pause().stop().destroy();
        host.runServices();
        host.stop();

        // The new AppHost starts from scratch, so the modes it reports must be ones the app
        // stored.
        host = new AppHost();
        Activity screen = host.open("Audio 574838").get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());

        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        // One more repeat click after ALL_TRACKS gives OFF, and one shuffle click gives
        // SEQUENTIAL, so both indicators cycle back.
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService().getShuffleMode());
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheRingtone() throws Exception {
        // Mounted external storage and the write permission are set up before the screen opens,
        // giving the conditions the ringtone step runs under.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.open("Audio 574838").get();

        // The pick is on track index 1, whose bundled file is track2.mp3 below. runServices then
        // lets the services carry out the choice.
        pick(screen, 1, 1);
        host.runServices();

        // The default ringtone URI is read back from the system, and its content is compared with
        // the asset in full, so a partial or wrong copy fails.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (InputStream set = screen.getContentResolver().openInputStream(ringtone);
             InputStream track = screen.getAssets().open("Audio574838/playlist_1014848_865048_574838/track2.mp3")) {
            assertArrayEquals(track.readAllBytes(), set.readAllBytes());
        }
    }
}
