package com.soltevo.carole_samaha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Starts the app in Robolectric, its host here: launches the manifest's launcher, opens the screen
 * with the title given (-Dscreen=..., default "Audio 574838"), plays a track (-Dtrack=..., default
 * 0) and prints what the screen shows. Not one of the tests: run it by name,
 * mvn -B test -Dtest=StartApp -Dscreen="Audio 574838" -Dtrack=0
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // The host's part: the media player knows every track (a minute long, ready at once).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AppHost host = new AppHost();
        Activity screen = host.open(System.getProperty("screen", "Audio 574838")).get();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        PlaylistAdapter playlist = (PlaylistAdapter) list.getAdapter();

        ((PlaylistAdapter.ItemClickListener) screen).onItemClick(Integer.getInteger("track", 0));
        host.runServices();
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

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
