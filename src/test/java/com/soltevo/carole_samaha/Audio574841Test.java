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

/** Audio574841, opened from the start screen, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574841Test {
    @Test
    public void showsItsTracksPlaysOneAndShowsItsInfo() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost host = new AppHost();
        Audio574841 screen = (Audio574841) host.open("Audio 574841").get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());

        screen.onItemClick(1);
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Park Bench", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        screen.currentTask.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tone in C", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Test Tones", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Light guitar and birds", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
