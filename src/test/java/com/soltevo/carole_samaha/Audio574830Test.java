package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio574830, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574830Test {
    @Test
    public void showsItsTracksPlaysOneAndShowsItsTrackInfo() throws Exception {
        AppHost host = new AppHost();
        Audio574830 screen = (Audio574830) host.open("Audio 574830").get();
        assertEquals(4, playlist(screen).getItemCount());
        assertEquals("Rainy Window", ((AudioItem) playlist(screen).getItem(1)).title);

        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Rainy Window", text(screen, R.id.track_title));

        Dialog dialog = trackInfo(screen, 1, () -> screen.trackInfoTask);
        assertEquals("Rainy Window", text(dialog, R.id.title_text));
        assertEquals("Soft notes and falling rain", text(dialog, R.id.description_text));
    }
}
