package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The playlist model and its managers: expand, save and load a playlist file through intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String PREFIX = "com.soltevo.carole_samaha.Audio574838.PlaylistManager.";
    /**
     * Extra keys share one prefix across managers, while action names carry the manager's own
     * prefix.
     */
    private static final String EXTRA = "com.soltevo.carole_samaha.PlaylistManager.extra.";
    private static final String FILE = "Audio574838_playlist.json";
    /**
     * This key is the playlist id that is expected back after loading and also the folder of the
     * loaded playlist.
     */
    private static final String KEY = "Audio574838/playlist_1014848_865048_574838";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        listen(app, PREFIX, broadcasts);
        // The current playlist is static, so it is reset here to keep a playlist from an earlier
        // test out of this one.
        Audio574838_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Collects the broadcasts a playlist manager with the action prefix sends. */
    static void listen(Application app, String prefix, List<Intent> broadcasts) {
        IntentFilter filter = new IntentFilter();
        // "ERROR" has to be included for loadWithEmptyFileName, which expects that broadcast
        // instead of PLAYLIST_NOT_LOADED.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // Broadcasts that carry the DEFAULT category match only if the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Starts the manager with the intent as the app does, and runs it. */
    private Intent run(Intent intent) {
        broadcasts.clear();
        app.startService(intent);
        Intent started = shadowOf(app).getNextStartedService();
        // Confirms that the intent, once started, resolved to the manager class before running it
        // directly.
        assertEquals(Audio574838_PlaylistManager.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(Audio574838_PlaylistManager.class, started).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        // run was designed around one answer per action, so any extra or missing broadcast fails
        // here.
        assertEquals(1, broadcasts.size());
        return broadcasts.get(0);
    }

    private Intent action(String name) {
        return new Intent(PREFIX + "action." + name, null, app, Audio574838_PlaylistManager.class);
    }

    private Intent load(String filename, long maxAge) {
        Intent intent = action("LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void expandThenSaveThenLoad_givesBackTheSameTracks() {
        Playlist.PlaylistExpander screenList = new Playlist.PlaylistExpander(app);
        // The expander is given only a key. The tracks arrive through EXPAND from the four
        // resource arrays passed below.
        screenList.key = KEY;
        Audio574838_PlaylistManager.setCurrentPlaylist(screenList.build());
        Intent expand = action("EXPAND");
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio574838_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio574838_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio574838_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio574838_track_types);
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", run(expand).getAction());
        // After an expand, the stored status reads EXPANDED.
        assertEquals(PlaylistStatus.EXPANDED, Audio574838_PlaylistManager.getStatus(app));
        Playlist expanded = Audio574838_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());

        Intent save = action("SAVE");
        save.putExtra(EXTRA + "FILENAME", FILE);
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", run(save).getAction());

        // Clearing the playlist here means the loaded result can only come from the saved file.
        Audio574838_PlaylistManager.setCurrentPlaylist(null);
        // This test uses the manager's own helper to build the load intent instead of load.
        Intent loaded = run(Audio574838_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals(KEY, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load that succeeds moves the stored status from EXPANDED to FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio574838_PlaylistManager.getStatus(app));
        Playlist playlist = Audio574838_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, playlist.size());
        for (int i = 0; i < 4; i++) {
            // Each item must match its counterpart by isSame and also keep its type through the
            // JSON round trip.
            assertTrue(playlist.getItem(i).isSame(expanded.getItem(i)));
            assertEquals(expanded.getItem(i).type, playlist.getItem(i).type);
        }
        // The resource arrays make entry 0 an asset and entry 3 a stream whose URL is the
        // stream_url string.
        assertTrue(playlist.getItem(0).isAsset());
        assertTrue(playlist.getItem(3).type.isStream());
        assertEquals(app.getString(R.string.stream_url), playlist.getUrl(3));
        assertEquals(KEY, playlist.folder);
    }

    @Test
    public void loadOfMissingFile_isNotFound() {
        // With max age 0 and no such file, the status is NOT_FOUND rather than STALE.
        Intent result = run(load("missing.json", 0L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals("NOT_FOUND", result.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audio574838_PlaylistManager.getStatus(app));
    }

    @Test
    public void loadOfFileOlderThanMaxAge_isStale() throws Exception {
        try (FileOutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            // The file was saved 90,000,000 ms ago, which is 25 hours, and the max age passed
            // below is 86,400,000 ms, which is 24 hours. The file is therefore one hour too old
            // and counts as STALE, and no playlist is set.
            String json = "{\"saved\":" + (System.currentTimeMillis() - 90000000L)
                    + ",\"id\":\"" + KEY + "\",\"files\":[\"track1.mp3\"],\"trackTypes\":[\"asset\"]}";
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        Intent result = run(load(FILE, 86400000L));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", result.getAction());
        assertEquals(PlaylistStatus.STALE, Audio574838_PlaylistManager.getStatus(app));
        assertNull(Audio574838_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadWithEmptyFileName_isAnError() {
        // An empty file name gives an ERROR broadcast and ERROR_LOADING status, unlike the
        // NOT_LOADED answer for a missing file.
        Intent result = run(load("", 0L));
        assertEquals(PREFIX + "broadcast.ERROR", result.getAction());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio574838_PlaylistManager.getStatus(app));
    }

    @Test
    public void trackEnd_followsRepeatMode_whileNextAlwaysWraps() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        // Builds the playlist straight from the resource arrays, without going through a manager.
        Playlist playlist = expander.withResources(app, R.array.Audio574838_track_files,
                R.array.Audio574838_track_titles, R.array.Audio574838_track_descriptions,
                R.array.Audio574838_track_types).build();
        // Index 3 is the last of four tracks. With the repeat mode the build leaves, a track
        // ending there does not advance.
        playlist.setCurrentIndex(3);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // With ONE_TRACK, the end of a track stays on the same track, so the index remains 3.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // A MANUAL advance wraps from 3 to 0 even with repeat OFF.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }
}
