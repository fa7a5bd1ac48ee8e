package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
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

/** Audio574826, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574826Test {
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
    public void itsTracksShowOnePlaysAndItsInfoShowsTheFileTags() throws Exception {
        Audio574826 screen = (Audio574826) host.open("Audio 574826").get();
        ListView rows = (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(4, rows.getCount());
        ViewGroup second = (ViewGroup) rows.getChildAt(1);
        assertEquals("Old Lighthouse", ((TextView) second.findViewById(R.id.row_title)).getText().toString());

        second.performClick();
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Old Lighthouse", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This screen keeps the playlist's title; the file's tags give the rest.
        assertEquals("Rain on the Window", text(dialog, R.id.title_text));
        assertEquals("Test Tones", text(dialog, R.id.artist_text));
        assertEquals("Sine Tones", text(dialog, R.id.album_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertEquals("A soft piano piece for a grey day", text(dialog, R.id.description_text));
    }
}
