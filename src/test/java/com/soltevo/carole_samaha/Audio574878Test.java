package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.rows;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio574878, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574878Test {
    /**
     * Its tracks show; a tapped track plays with its title shown; its track info shows the file's
     * tags under the playlist's title and description (its own callback takes them in another
     * shape than the shared task gives).
     */
    @Test
    public void startScreenOpensItATappedTrackPlaysAndItsTrackInfoShowsTheFilesTags() throws Exception {
        AppHost host = new AppHost();
        Audio574878 screen = (Audio574878) host.open("Audio 574878").get();
        assertEquals(4, rows(screen).getCount());
        // The row at index 1 is the one tapped next.
        assertEquals("Hill Road", text(rows(screen).getChildAt(1), R.id.row_title));

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Hill Road", text(screen, R.id.track_title));

        // The lambda reads this screen's task field when the helper needs it.
        Dialog info = trackInfo(screen, 1, () -> screen.trackInfoTask);
        // Title and description are the playlist's own; the artist comes from the file's tags.
        assertEquals("Hill Road", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("A light walking rhythm", text(info, R.id.description_text));
    }
}
