/*
 * Runs the same expand, save and load checks against each numbered playlist manager class, which
 * it loads by name through reflection. The constructor finds the class's static action-prefix
 * getter and derives the extra-key prefix from it. run sends an action intent that always carries
 * the Audio574838 resource arrays and a zero max age. It executes the intent synchronously and
 * returns the single answering broadcast with the prefix stripped. The managers differ in accessor
 * names, so the tests reach their static current-playlist accessors through find, which accepts
 * either name.
 */
package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the 18 playlist managers expands, saves and loads a playlist on its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The {0} placeholder puts the number into the test name. For example, "24" shows as
     * Audio574824.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio5748{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> numbers = new ArrayList<>();
        // Each string becomes the class name suffix. For example, "24" loads
        // com.soltevo.carole_samaha.Audio574824_PlaylistManager.
        for (String n : Arrays.asList("24", "25", "26", "27", "28", "29", "30", "31", "32", "33", "34",
                "35", "36", "38", "39", "41", "42", "78")) {
            numbers.add(new Object[]{n});
        }
        return numbers;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final Class<? extends IntentService> manager;
    private final String prefix;
    private final String extra;

    @SuppressWarnings("unchecked")
    public PlaylistManagersTest(String number) throws Exception {
        manager = (Class<? extends IntentService>) Class.forName("com.soltevo.carole_samaha.Audio5748" + number + "_PlaylistManager");
        Method getPrefix = find(manager, "getActionPrefix", "getPrefix");
        // The method is invoked with a null receiver, so it must be static.
        prefix = (String) getPrefix.invoke(null);
        // A prefix such as "com.soltevo.carole_samaha.Audio574838.PlaylistManager." becomes
        // "com.soltevo.carole_samaha.PlaylistManager.extra.", which is the same extra prefix
        // PlaylistTest uses.
        extra = prefix.replace("Audio5748" + number + ".PlaylistManager.", "PlaylistManager.extra.");
    }

    private static Method find(Class<?> type, String... names) throws NoSuchMethodException {
        // Only methods declared on the class itself are searched, not inherited ones. The first
        // method whose name is in the list is returned, and setAccessible lets private methods be
        // called too. If no method matches, the exception lists the names that were tried.
        for (Method method : type.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName())) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    /** Starts the manager with the intent, runs it, and gives the one broadcast it answers with. */
    private String run(String action, String... extras) {
        Intent intent = new Intent(prefix + "action." + action, null, app, manager);
        // The extras come as key/value pairs, so an odd count would index past the end of the
        // array.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extra + extras[i], extras[i + 1]);
        }
        // Every action gets the same max age and the same resource arrays, whether or not it reads
        // them.
        intent.putExtra(extra + "MAX_AGE_MILLISECS", 0L);
        intent.putExtra(extra + "FILES_RES_ID", R.array.Audio574838_track_files);
        intent.putExtra(extra + "TITLES_RES_ID", R.array.Audio574838_track_titles);
        intent.putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.Audio574838_track_descriptions);
        intent.putExtra(extra + "TRACK_TYPES_RES_ID", R.array.Audio574838_track_types);
        broadcasts.clear();
        // startService only records the intent in the shadow application. The recorded intent is
        // then handed to a freshly built manager and handled on the test thread.
        app.startService(intent);
        Robolectric.buildIntentService(manager, shadowOf(app).getNextStartedService()).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // The list was cleared just before starting the manager, so exactly one broadcast must
        // answer each action.
        assertEquals(1, broadcasts.size());
        // Stripping the prefix leaves a shared suffix such as "broadcast.PLAYLIST_SAVED", so one
        // expected string fits every manager.
        return broadcasts.get(0).getAction().substring(prefix.length());
    }

    @Test
    public void expandsSavesAndLoadsAPlaylist() throws Exception {
        PlaylistTest.listen(app, prefix, broadcasts);
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.key = "key";
        // The shell playlist carries only a key. EXPAND has to fill in its tracks from the
        // resource arrays.
        find(manager, "setCurrentPlaylist", "setLoadedPlaylist").invoke(null, shell.build());

        assertEquals("broadcast.PLAYLIST_EXPANDED", run("EXPAND"));
        assertEquals("broadcast.PLAYLIST_SAVED", run("SAVE", "FILENAME", "list.json"));
        // Clearing the in-memory playlist forces LOAD to read the saved file back.
        find(manager, "setCurrentPlaylist", "setLoadedPlaylist").invoke(null, (Playlist) null);
        assertEquals("broadcast.PLAYLIST_LOADED", run("LOAD", "FILENAME", "list.json"));
        assertEquals("key", broadcasts.get(0).getStringExtra(extra + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) find(manager, "getCurrentPlaylist", "getLoadedPlaylist").invoke(null);
        // Four entries come from the Audio574838 resource arrays and survive the save and load.
        assertEquals(4, loaded.size());
    }

    @Test
    public void theServicePlayingThePlaylistGetsItExpanded() throws Exception {
        PlaylistTest.listen(app, prefix, broadcasts);
        Playlist.PlaylistExpander shell = new Playlist.PlaylistExpander(app);
        shell.key = "key";
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(shell.build());
        // The manager is given the exact Playlist object the service holds, so the size check
        // after EXPAND passes only if the expansion reaches that object.
        find(manager, "setCurrentPlaylist", "setLoadedPlaylist").invoke(null, service.getPlaylist());

        assertEquals("broadcast.PLAYLIST_EXPANDED", run("EXPAND"));
        assertEquals(4, service.getPlaylist().size());
    }

    @Test
    public void loadOfAFileThatIsNoPlaylist_isAnError() throws Exception {
        PlaylistTest.listen(app, prefix, broadcasts);
        // Writes non-JSON into the app's private file under the name LOAD will read.
        try (OutputStream out = app.openFileOutput("list.json", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes());
        }

        assertEquals("broadcast.PLAYLIST_NOT_LOADED", run("LOAD", "FILENAME", "list.json"));
        assertEquals("ERROR_LOADING", broadcasts.get(0).getStringExtra(extra + "STATUS"));
    }
}
