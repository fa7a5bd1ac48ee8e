package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Audio574838, opened from the start screen as a user does, with its services run by the host. */
@RunWith(RobolectricTestRunner.class)
public class Audio574838Test {
    private AppHost host;

    @Before
    public void setUp() {
        // Every track is a minute long and ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new AppHost();
    }

    @Test
    public void startScreenOpensItAndPlayIsPressedPlaysTheFirstTrack() {
        Activity screen = host.open("Audio 574838").get();
        screen.findViewById(R.id.play).performClick();
        host.runServices();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertEquals(AudioService.PlaybackState.Playing, host.audioService().getState());
        assertEquals("Morning Light", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    }
}
