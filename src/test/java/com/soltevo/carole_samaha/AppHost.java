package com.soltevo.carole_samaha;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The host's part of running the app in Robolectric, as a phone would: the playback service is
 * there to bind, the services the app starts run in turn, the screens it starts are created, every
 * track the media player is given is a minute long and ready at once, and a web server on this
 * machine answers where a test points the app.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioService> audio;
    private int startId;
    private HttpServer server;

    AppHost() {
        // Every source reports 60000 ms of duration and a preparation delay of 0, so prepare
        // finishes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent start = new Intent("com.soltevo.carole_samaha.audio.action.START", null, app, AudioService.class);
        // Created but not started. Its start commands arrive through runServices().
        audio = Robolectric.buildService(AudioService.class, start).create();
        // Binding to AudioService gives this service's binder, so the screens and the test share
        // one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
    }

    AudioService audioService() {
        return audio.get();
    }

    /** Opens the screen the manifest's launcher lists under the title. */
    ActivityController<? extends Activity> open(String title) {
        // The launcher is a ListActivity whose rows are screen titles.
        ListActivity launcher = (ListActivity) start(app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                // The click makes the launcher start the screen. The shadow records that intent,
                // and it is built here.
                list.performItemClick(null, i, i);
                return start(shadowOf(launcher).getNextStartedActivity());
            }
        }
        throw new IllegalArgumentException("Not on the start screen: " + title);
    }

    /** Creates and shows the activity the intent names, then runs what it starts. */
    @SuppressWarnings("unchecked")
    ActivityController<? extends Activity> start(Intent intent) {
        try {
            Class<? extends Activity> screen =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, resume and visible.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
            runServices();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Runs the services the app has started, and those they start, each to its end. */
    @SuppressWarnings("unchecked")
    void runServices() {
        // Idling first runs posted work that may start services.
        shadowOf(Looper.getMainLooper()).idle();
        // Loops until the queue is empty, so services started while handling others are run too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                // Each command gets its own start id, as the system would give.
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
                    // The service is created, handles the intent on this thread and is destroyed.
                    Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(name), intent)
                            .create().handleIntent().destroy();
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(e);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Stops the playback service, as when the app's process ends. */
    void stop() {
        audio.destroy();
    }

    /** Taps the view, then runs the services the tap starts and lets the player start. */
    void tap(View view) {
        view.performClick();
        runServices();
        // 100 ms of looper time lets the player's posted prepare and start callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Taps the screen's row of the track, as a user plays it. */
    void play(Activity screen, int track) {
        // The index is a child view's, so the track must be among the rows laid out.
        tap(rows(screen).getChildAt(track));
    }

    /**
     * Serves the page (no body when null) with the status under the path, on this machine, until
     * stopServer(); returns the server's address.
     */
    String serve(String path, int status, String page) throws IOException {
        // Port 0 lets the system pick a free port, which the returned address carries.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] body = page == null ? null : page.getBytes(UTF_8);
            // A length of -1 sends the response without a body.
            exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Serves a stream server's status page (/7.html: 3 listeners, 1 stream, peak 5, at most 32,
     * 2 unique, 16 kbps, "Test Tones - Tone in A" playing) as serve() does; returns its address.
     */
    String serveStatusPage() throws IOException {
        return serve("/7.html", 200, "<html><body>3,1,5,32,2,16,Test Tones - Tone in A</body></html>");
    }

    void stopServer() {
        if (server != null) {
            // A delay of 0 stops the server at once. Without an earlier serve() call there is
            // nothing to stop.
            server.stop(0);
        }
    }

    /** The screen's track list. */
    static PlaylistAdapter playlist(Activity screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** The rows the screen's track list shows. */
    static ListView rows(Activity screen) {
        return (ListView) ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** Picks an entry of a track's context menu: the menu's group, the track's index as id. */
    static void pick(Activity screen, int group, int track) {
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    /** Picks a track's "Track info" entry (group 6), waits for the screen's info task and returns the info shown. */
    static Dialog trackInfo(Activity screen, int track, Supplier<? extends TrackInfoTask<?, ?>> task) throws Exception {
        pick(screen, 6, track);
        // Waits up to 10 seconds for the background read, then idles so its result reaches the
        // main thread and the dialog is shown.
        task.get().get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }
}
