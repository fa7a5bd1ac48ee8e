package com.soltevo.carole_samaha;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Audio574838, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574838Test {
    private AppHost host;
    private HttpServer server;

    @Before
    public void setUp() {
        // Every track is a minute long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new AppHost();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Picks an entry of a track's context menu: the menu's group, the track's index as id. */
    private static void pick(Activity screen, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Asks for a track's info and waits for it to be read. */
    private static Dialog trackInfo(Audio574838 screen, int track) throws Exception {
        pick(screen, 6, track);
        screen.metadataTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void startScreenOpensItAndPlayIsPressedPlaysTheFirstTrack() {
        Activity screen = host.open("Audio 574838").get();
        screen.findViewById(R.id.play).performClick();
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Morning Light", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception {
        Dialog info = trackInfo((Audio574838) host.open("Audio 574838").get(), 0);

        assertEquals("Tone in A", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Sine Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A short bright piano piece", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
        byte[] page = "<html><body>3,1,5,32,2,16,Test Tones - Tone in A</body></html>".getBytes(UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        Audio574838 screen = (Audio574838) host.open("Audio 574838").get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The stream's address setting, pointed at this test's server.
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).url =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        Dialog info = trackInfo(screen, 3);

        assertEquals("Live Radio\n\nTest Tones - Tone in A", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 16 kbps",
                text(info, R.id.shoutcast_text));
    }

    @Test
    public void shuffleAndRepeatCycleAndAreRememberedAcrossARestart() {
        ActivityController<? extends Activity> first = host.open("Audio 574838");
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.get().findViewById(R.id.indicator_repeat).performClick();
        first.pause().stop().destroy();
        host.runServices();
        host.stop();

        host = new AppHost();
        Activity screen = host.open("Audio 574838").get();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService().getRepeatMode());

        screen.findViewById(R.id.indicator_repeat).performClick();
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(Playlist.RepeatMode.OFF, host.audioService().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService().getShuffleMode());
    }

    @Test
    public void setAsRingtoneMakesTheTrackTheRingtone() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = host.open("Audio 574838").get();

        pick(screen, 1, 1);
        host.runServices();

        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE);
        try (InputStream set = screen.getContentResolver().openInputStream(ringtone);
             InputStream track = screen.getAssets().open("Audio574838/playlist_1014848_865048_574838/track2.mp3")) {
            assertArrayEquals(track.readAllBytes(), set.readAllBytes());
        }
    }
}
