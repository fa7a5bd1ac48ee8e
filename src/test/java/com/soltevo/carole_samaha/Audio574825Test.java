package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Audio574825, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574825Test {
    private AppHost host;

    @Before
    public void setUp() {
        // Every track is a minute long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new AppHost();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenOpensItItsTracksShowOnePlaysAndItsInfoOpens() throws Exception {
        Audio574825 screen = (Audio574825) host.open("Audio 574825").get();
        PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, tracks.getItemCount());
        assertEquals("Late Lantern", ((AudioItem) tracks.getItem(2)).title);

        screen.onItemClick(1);
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Window Rain", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // The track info entry of the first track's context menu: a bundled file, with its tags.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Still Water", text(dialog, R.id.title_text));
        assertEquals("Test Tones", text(dialog, R.id.artist_text));
        assertEquals("Sine Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A calm flute line over a low drone", text(dialog, R.id.description_text));
    }

    @Test
    public void openedWithNothingPlayingItStartsItsFirstTrackOnceItsPlaylistIsLoaded() {
        Audio574825 screen = (Audio574825) host.open("Audio 574825").get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Still Water", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
