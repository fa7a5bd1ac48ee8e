/*
 * Opens Audio574842 through AppHost, plays track 1, then uses the go-to-current-track menu item
 * and reads that track's info dialog. The info shows the playlist's title and description.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.rows;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Audio574842, opened from the start screen, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574842Test {
    @Test
    public void showsItsTracksPlaysOneGoesToItAndShowsItsInfo() throws Exception {
        AppHost host = new AppHost();
        Audio574842 screen = (Audio574842) host.open("Audio 574842").get();
        assertEquals(4, playlist(screen).getItemCount());

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Open Road", text(screen, R.id.track_title));

        // The menu item is handed straight to onOptionsItemSelected. The assertions below expect
        // row 1, the playing track, to be selected with no toast shown.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(1, rows(screen).getSelectedItemPosition());
        assertNull(ShadowToast.getLatestToast());

        Dialog info = trackInfo(screen, 1, () -> screen.infoTask);
        assertEquals("Open Road", text(info, R.id.title_text));
        assertEquals("Steady drums and bass", text(info, R.id.description_text));
    }
}
