package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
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

/** Audio574829, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574829Test {
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Its tracks show; a tapped track plays with its title shown; its track info shows the file's
     * tags under the playlist's title (this screen keeps the playlist's title, not the tag's).
     */
    @Test
    public void startScreenOpensItATappedTrackPlaysAndItsTrackInfoShowsTheFilesTags() throws Exception {
        // Every track is a minute long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost host = new AppHost();
        Audio574829 screen = (Audio574829) host.open("Audio 574829").get();
        ListView rows = (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
        assertEquals(4, rows.getCount());
        View row = rows.getChildAt(1);
        assertEquals("Second Chime", text(row, R.id.row_title));

        row.performClick();
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Second Chime", text(screen.getWindow().getDecorView(), R.id.track_title));

        RoboMenuItem trackInfo = new RoboMenuItem(1);
        trackInfo.setGroupId(6);
        screen.onContextItemSelected(trackInfo);
        screen.pendingTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Second Chime", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Test Tones", text(info.getWindow().getDecorView(), R.id.artist_text));
    }
}
