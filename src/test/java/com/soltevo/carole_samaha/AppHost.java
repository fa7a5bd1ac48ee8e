package com.soltevo.carole_samaha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part of running the app in Robolectric, as a phone would: the playback service is
 * there to bind, the services the app starts run in turn, the screens it starts are created.
 * The media the app plays must be registered with ShadowMediaPlayer by the caller.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<AudioService> audio;
    private int startId;

    AppHost() {
        Intent start = new Intent("com.soltevo.carole_samaha.audio.action.START", null, app, AudioService.class);
        audio = Robolectric.buildService(AudioService.class, start).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audio.get().onBind(start));
    }

    AudioService audioService() {
        return audio.get();
    }

    /** Opens the screen the manifest's launcher lists under the title. */
    ActivityController<? extends Activity> open(String title) {
        ListActivity launcher = (ListActivity) start(app.getPackageManager()
                .getLaunchIntentForPackage(app.getPackageName())).get();
        ListView list = launcher.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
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
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else {
                try {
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
}
