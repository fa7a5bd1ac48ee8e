/*
 * Tests Audio574836 through AppHost, with a fresh host per test and its server stopped afterward.
 * The first test plays track 1 and reads its info. The second points the stream at index 3 to the
 * host's status page and reads the stream's status lines from the info dialog's shoutcast text
 * field.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.rows;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio574836, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574836Test {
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
    public void startScreenOpensItItsTracksShowOneIsPlayedAndItsInfoShown() throws Exception {
        Audio574836 screen = (Audio574836) host.open("Audio 574836").get();
        assertEquals(4, rows(screen).getCount());
        // getChildAt(1) is the second row, the same index played and inspected below.
        assertEquals("River Path", text(rows(screen).getChildAt(1), R.id.row_title));

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("River Path", text(screen, R.id.track_title));

        // This screen titles the info with the playlist's title; the other fields are the file's tags.
        Dialog info = trackInfo(screen, 1, () -> screen.pendingTask);
        assertEquals("River Path", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Sine Tones", text(info, R.id.album_text));
        assertEquals("A walking-pace melody", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfTheStreamShowsItsStatus() throws Exception {
        Audio574836 screen = (Audio574836) host.open("Audio 574836").get();
        // The stream's address setting, pointed at this test's server.
        ((AudioItem) playlist(screen).getItem(3)).url = host.serveStatusPage() + "/stream";

        // The info for index 3 is read only after its address changes, so the dialog reflects what
        // the test server returns.
        Dialog info = trackInfo(screen, 3, () -> screen.pendingTask);

        // The title field holds the stream's title, then a blank line, then the artist and title
        // that the status page reports.
        assertEquals("Live Radio\n\nTest Tones - Tone in A", text(info, R.id.title_text));
        // Each status fact sits on its own line, and the counts and bitrate are the ones the
        // host's status page serves.
        assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 32\nBitrate: 16 kbps",
                text(info, R.id.shoutcast_text));
    }
}
