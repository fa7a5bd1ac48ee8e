/*
 * Tests Audio574839 through AppHost, with a fresh host per test and its server stopped after. One
 * test plays track 1 and checks that its info shows the playlist's title and description. The
 * other points the stream at index 3 to the host's status page and checks the status text. Both
 * wait on the screen's infoTask before reading the dialog.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio574839, opened from the start screen, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574839Test {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void stopServer() {
        host.stopServer();
    }

    @Test
    public void showsItsTracksPlaysOneAndShowsItsInfo() throws Exception {
        Audio574839 screen = (Audio574839) host.open("Audio 574839").get();
        // Only the count is checked here; the track's title is checked after the tap.
        assertEquals(4, playlist(screen).getItemCount());

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Park Bench", text(screen, R.id.track_title));

        // This screen shows a file's playlist title and description, not its tags.
        Dialog info = trackInfo(screen, 1, () -> screen.infoTask);
        assertEquals("Park Bench", text(info, R.id.title_text));
        assertEquals("A light guitar tune", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
        Audio574839 screen = (Audio574839) host.open("Audio 574839").get();
        // The stream's address setting, pointed at this test's server.
        ((AudioItem) playlist(screen).getItem(3)).url = host.serveStatusPage() + "/stream";

        // The supplier reads infoTask only when trackInfo calls it, so it sees the task started
        // for index 3 rather than any earlier one.
        Dialog info = trackInfo(screen, 3, () -> screen.infoTask);

        assertEquals("Live Radio\n\nTest Tones - Tone in A", text(info, R.id.title_text));
        // These are the same five status lines the other screens' stream tests expect, built from
        // the page the host serves.
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 16 kbps",
                text(info, R.id.shoutcast_text));
    }
}
