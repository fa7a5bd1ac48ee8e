/*
 * Drives the Audio574825 screen through AppHost, which opens it from the start screen by its name
 * and runs its services. One test checks the playlist, playing a tapped track and the tag fields
 * of the first track's info dialog. The other checks that the first track starts by itself once
 * the main looper idles. Each test gets a fresh host from setUp.
 */
package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.text;
import static com.soltevo.carole_samaha.AppHost.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Audio574825, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574825Test {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void startScreenOpensItItsTracksShowOnePlaysAndItsInfoOpens() throws Exception {
        // get() returns the activity the controller built. The cast throws if the start screen
        // opened another class under this name.
        Audio574825 screen = (Audio574825) host.open("Audio 574825").get();
        assertEquals(4, playlist(screen).getItemCount());
        // getItem is zero-based, so index 2 is the third of the four tracks.
        assertEquals("Late Lantern", ((AudioItem) playlist(screen).getItem(2)).title);

        // Index 1 is the second track, so the title shown is that track's title and not the first
        // track's.
        host.play(screen, 1);
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Window Rain", text(screen, R.id.track_title));

        // The first track's info: a bundled file, with its tags.
        Dialog dialog = trackInfo(screen, 0, () -> screen.pendingTask);
        assertEquals("Still Water", text(dialog, R.id.title_text));
        assertEquals("Test Tones", text(dialog, R.id.artist_text));
        assertEquals("Sine Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A calm flute line over a low drone", text(dialog, R.id.description_text));
    }

    @Test
    public void openedWithNothingPlayingItStartsItsFirstTrackOnceItsPlaylistIsLoaded() {
        Audio574825 screen = (Audio574825) host.open("Audio 574825").get();
        // No play call is made here. Idling the main looper for 100 ms is what lets the playlist
        // load and the first track start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        // Still Water is the title of track 0, the same track whose info the first test reads.
        assertEquals("Still Water", text(screen, R.id.track_title));
    }
}
