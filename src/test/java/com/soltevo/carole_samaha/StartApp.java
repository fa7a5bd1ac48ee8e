package com.soltevo.carole_samaha;

import static com.soltevo.carole_samaha.AppHost.playlist;
import static com.soltevo.carole_samaha.AppHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here: launches the manifest's launcher, opens the screen
 * with the title given (-Dscreen=..., default "Audio 574838"), plays a track (-Dtrack=..., default
 * 0) and prints what the screen shows. Not one of the tests: run it by name,
 * mvn -B test -Dtest=StartApp -Dscreen="Audio 574838" -Dtrack=0
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Runs as a JUnit test only so that Robolectric gives it an application. It asserts nothing.
     */
    @Test
    public void start() {
        AppHost host = new AppHost();
        Activity screen = host.open(System.getProperty("screen", "Audio 574838")).get();
        PlaylistAdapter playlist = playlist(screen);

        // Integer.getInteger gives 0 when -Dtrack is unset or not a number.
        host.play(screen, Integer.getInteger("track", 0));
        // Runs the main-looper work that play queued, and anything delayed up to five seconds,
        // before the screen is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        System.out.println("Screen: " + screen.getTitle());
        for (int i = 0; i < playlist.getItemCount(); i++) {
            AudioItem item = (AudioItem) playlist.getItem(i);
            System.out.println("  " + i + ". " + item.title + " - " + item.description);
        }
        System.out.println("Now playing: " + text(screen, R.id.track_title)
                + "  " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
                + "  (" + host.audioService().getState() + ")");
    }
}
