/*
 * Opens the Audio574826 screen from the start screen through AppHost. It checks the list rows,
 * playing a tapped track, and the track info dialog. The host also runs the services, so the
 * playback state can be read from its audio service right after the tap.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.rows;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio574826, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574826Test {
    @Test
    public void itsTracksShowOnePlaysAndItsInfoShowsTheFileTags() throws Exception {
        AppHost host = new AppHost();
        Audio574826 screen = (Audio574826) host.open("Audio 574826").get();
        // rows() gives the list view. getChildAt(1) is the second row, the same index that is
        // played below.
        assertEquals(4, rows(screen).getCount());
        assertEquals("Old Lighthouse", text(rows(screen).getChildAt(1), R.id.row_title));

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Old Lighthouse", text(screen, R.id.track_title));

        // The supplier hands trackInfo the screen's trackInfoTask for track 0, which is not the
        // track that was played.
        Dialog dialog = trackInfo(screen, 0, () -> screen.trackInfoTask);
        // This screen keeps the playlist's title; the file's tags give the rest.
        assertEquals("Rain on the Window", text(dialog, R.id.title_text));
        assertEquals("Test Tones", text(dialog, R.id.artist_text));
        assertEquals("Sine Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A soft piano piece for a grey day", text(dialog, R.id.description_text));
    }
}
