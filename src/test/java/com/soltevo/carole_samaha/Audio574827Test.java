package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Audio574827, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574827Test {
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void startScreenOpensItItsTracksShowATappedOnePlaysAndItsTrackInfoShowsTheFileTags() throws Exception {
        // Every track is a minute long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost host = new AppHost();
        Audio574827 screen = (Audio574827) host.open("Audio 574827").get();
        ListView rows = (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(4, rows.getCount());
        TextView row = (TextView) rows.getAdapter().getView(1, null, rows).findViewById(R.id.row_title);
        assertEquals("Lantern Light", row.getText().toString());

        ((android.view.View) row.getParent()).performClick();
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Lantern Light", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // Track info, from the track's context menu: group 6, the track's index as id.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        screen.currentTrackTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Lantern Light", text(info, R.id.title_text));
        assertEquals("Test Tones", text(info, R.id.artist_text));
        assertEquals("Sine Tones", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("A soft piece with a steady beat.", text(info, R.id.description_text));
    }
}
