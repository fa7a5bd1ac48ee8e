package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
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
import java.util.concurrent.TimeUnit;

/** Audio574831, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574831Test {
    private AppHost host;
    private Audio574831 screen;
    private HttpServer server;

    @Before
    public void open() {
        // Every track is a minute long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new AppHost();
        screen = (Audio574831) host.open("Audio 574831").get();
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

    /** Asks for a track's info from its context menu and waits for it to be read. */
    private Dialog trackInfo(int track) throws Exception {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        screen.extraTrackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsItsTracksPlaysTheOneTappedAndShowsItsInfo() throws Exception {
        ListView rows = (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(4, rows.getCount());
        assertEquals("Quiet Harbour", ((TextView) rows.getChildAt(0).findViewById(R.id.row_title)).getText().toString());

        rows.getChildAt(1).performClick();
        host.runServices();
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Rain on the Roof", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        Dialog info = trackInfo(1);
        assertEquals("Tone in C", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Soft drums and rain", text(info, R.id.description_text));
    }

    @Test
    public void fileWhoseTagsCannotBeReadShowsItsOwnTitle() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        AudioItem track = (AudioItem) ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler))
                .getAdapter()).getItem(2);
        track.type = AudioItem.Type.FILE;
        track.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/track3.mp3";

        Dialog info = trackInfo(2);
        assertEquals("Late Train Home", text(info, R.id.title_text));
        assertEquals("A slow piano walk", text(info, R.id.description_text));
    }
}
