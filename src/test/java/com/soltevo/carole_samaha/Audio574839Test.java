package com.soltevo.carole_samaha;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Audio574839, opened from the start screen, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574839Test {
    private AppHost host;
    private HttpServer server;

    @Before
    public void setUp() {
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

    /** Picks a track's "Track info" context-menu entry and waits for the info. */
    private static Dialog trackInfo(Audio574839 screen, int track) throws Exception {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        screen.infoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsItsTracksPlaysOneAndShowsItsInfo() throws Exception {
        Audio574839 screen = (Audio574839) host.open("Audio 574839").get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());

        screen.onItemClick(1);
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Park Bench", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // This screen shows a file's playlist title and description, not its tags.
        Dialog info = trackInfo(screen, 1);
        assertEquals("Park Bench", text(info, R.id.title_text));
        assertEquals("A light guitar tune", text(info, R.id.description_text));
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
        Audio574839 screen = (Audio574839) host.open("Audio 574839").get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The stream's address setting, pointed at this test's server.
        ((AudioItem) ((PlaylistAdapter) list.getAdapter()).getItem(3)).url =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";

        Dialog info = trackInfo(screen, 3);

        assertEquals("Live Radio\n\nTest Tones - Tone in A", text(info, R.id.title_text));
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 16 kbps",
                text(info, R.id.shoutcast_text));
    }
}
