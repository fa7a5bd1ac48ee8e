/*
 * Opens Audio574841 through AppHost, plays the track at index 1, and reads its info dialog while
 * waiting on the screen's currentTask. The playing title is the playlist's, while the dialog title
 * is the file's tag, so the two differ.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio574841, opened from the start screen, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574841Test {
    @Test
    public void showsItsTracksPlaysOneAndShowsItsInfo() throws Exception {
        AppHost host = new AppHost();
        Audio574841 screen = (Audio574841) host.open("Audio 574841").get();
        assertEquals(4, playlist(screen).getItemCount());

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Park Bench", text(screen, R.id.track_title));

        Dialog info = trackInfo(screen, 1, () -> screen.currentTask);
        // Tone in C is the tag title, unlike the Park Bench title shown while the track plays.
        assertEquals("Tone in C", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Light guitar and birds", text(info, R.id.description_text));
    }
}
