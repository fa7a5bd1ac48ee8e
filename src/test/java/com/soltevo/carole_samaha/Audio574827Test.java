/*
 * Opens Audio574827 through AppHost as from the start screen. It checks the four rows, plays the
 * row at index 1, and reads the info dialog for that same track, whose fields come from the file's
 * tags.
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

/** Audio574827, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574827Test {
    @Test
    public void startScreenOpensItItsTracksShowATappedOnePlaysAndItsTrackInfoShowsTheFileTags() throws Exception {
        AppHost host = new AppHost();
        Audio574827 screen = (Audio574827) host.open("Audio 574827").get();
        assertEquals(4, rows(screen).getCount());
        assertEquals("Lantern Light", text(rows(screen).getChildAt(1), R.id.row_title));

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Lantern Light", text(screen, R.id.track_title));

        // The supplier gives trackInfo the screen's currentTrackTask, so the info load for index 1
        // is awaited before the dialog is read.
        Dialog info = trackInfo(screen, 1, () -> screen.currentTrackTask);
        assertEquals("Lantern Light", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Sine Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A soft piece with a steady beat.", text(info, R.id.description_text));
    }
}
