/*
 * Tests Audio574831, opened through AppHost before each test, with the host's server stopped after
 * each one. A local helper reads track info through the screen's extraTrackInfoTask. One test
 * plays track 1 and reads its tag-based info. The other points track 2 at a server that answers
 * 404, so its tags cannot be read and the dialog shows the playlist's own title and description
 * instead.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.rows;
import static com.soltevo.carole_samaha.AppHost.text;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio574831, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574831Test {
    private AppHost host;
    private Audio574831 screen;

    @Before
    public void open() {
        host = new AppHost();
        screen = (Audio574831) host.open("Audio 574831").get();
    }

    @After
    public void stopServer() {
        host.stopServer();
    }

    /**
     * Binds the shared helper to this screen's extraTrackInfoTask, so each test passes only a
     * track index.
     */
    private Dialog trackInfo(int track) throws Exception {
        return AppHost.trackInfo(screen, track, () -> screen.extraTrackInfoTask);
    }

    @Test
    public void showsItsTracksPlaysTheOneTappedAndShowsItsInfo() throws Exception {
        assertEquals(4, rows(screen).getCount());
        assertEquals("Quiet Harbour", text(rows(screen).getChildAt(0), R.id.row_title));

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        // Row 0 is Quiet Harbour, so this title belongs to the second row, the one tapped.
        assertEquals("Rain on the Roof", text(screen, R.id.track_title));

        Dialog info = trackInfo(1);
        // The dialog title comes from the file's tag, which differs from the playlist title shown
        // while playing.
        assertEquals("Tone in C", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Soft drums and rain", text(info, R.id.description_text));
    }

    @Test
    public void fileWhoseTagsCannotBeReadShowsItsOwnTitle() throws Exception {
        AudioItem track = (AudioItem) playlist(screen).getItem(2);
        // Making the track a file whose address gets a 404 from the local server means its tags
        // fail to load.
        track.type = AudioItem.Type.FILE;
        track.url = host.serve("/", 404, null) + "/track3.mp3";

        Dialog info = trackInfo(2);
        assertEquals("Late Train Home", text(info, R.id.title_text));
        assertEquals("A slow piano walk", text(info, R.id.description_text));
    }
}
