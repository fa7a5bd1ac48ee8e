package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/** Audio574830, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574830Test {

    @Test
    public void showsItsTracksPlaysOneAndShowsItsTrackInfo() throws Exception {
        // Every track is a minute long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost host = new AppHost();
        Audio574830 screen = (Audio574830) host.open("Audio 574830").get();
        PlaylistAdapter tracks = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, tracks.getItemCount());
        assertEquals("Rainy Window", ((AudioItem) tracks.getItem(1)).title);

        screen.onItemClick(1);
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Rainy Window", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        // The track's context menu entry "Track info" (group 6, the track's index as id).
        RoboMenuItem info = new RoboMenuItem(1);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        screen.trackInfoTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Rainy Window", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Soft notes and falling rain",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }
}
