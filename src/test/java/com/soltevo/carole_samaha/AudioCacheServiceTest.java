/*
 * Drives AudioCacheService with action intents and checks the results through local broadcasts,
 * the files it writes and its cache lookups. A JDK HttpServer on a free loopback port serves a
 * 3000-byte audio file and an HTML page, counting every fetch. Services that the cache starts do
 * not run on their own here, so runNextStartedService builds and starts each one. await then idles
 * the main looper until the expected broadcast is recorded. Each step must therefore start the
 * cache, run the started service, then await, in that order.
 */
package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** AudioCacheService driven by its intents, with FileDownloader fetching from a local server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and broadcast names are built from this prefix. Received actions are stored with
     * PREFIX plus "broadcast." removed, so tests wait on short names such as DOWNLOADED.
     */
    private static final String PREFIX = "com.soltevo.carole_samaha.AudioCache.";
    private static final String EXTRA_FROM_URI = "com.soltevo.carole_samaha.extra.FROM_URI";
    private static final String EXTRA_FILENAME = "com.soltevo.carole_samaha.extra.FILENAME";
    /**
     * This action does not start with PREFIX, so it is stored whole and awaited by its full name.
     */
    private static final String LOADER_LOADED = "com.soltevo.carole_samaha.AudioCacheLoader.broadcast.LOADED";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Atomic because the server's handler threads increment it while the test thread reads it.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> respond(exchange, "audio/mpeg", new byte[3000]));
        server.createContext("/page.html", exchange -> respond(exchange, "text/html", "<html/>".getBytes()));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"})
            filter.addAction(PREFIX + "broadcast." + name);
        filter.addAction(LOADER_LOADED);
        // A filter must list every category an intent carries, so adding the default category lets
        // broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each received action is appended in arrival order, so broadcasts records the whole
        // sequence a test produced.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction().replace(PREFIX + "broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * The fetch is counted before answering, so refused types count too. The declared length
     * equals the body length, so the client reads exactly that many bytes.
     */
    private void respond(HttpExchange exchange, String type, byte[] body) throws IOException {
        fetches.incrementAndGet();
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Builds an action intent; for example, intent("DOWNLOAD", EXTRA_FROM_URI, url) gives action
     * PREFIX + "action.DOWNLOAD" with the URL as its extra.
     */
    private static Intent intent(String action, String extra, String value) {
        return new Intent(PREFIX + "action." + action).putExtra(extra, value);
    }

    /**
     * Creates the service and delivers the intent once with start id 1. Later commands in a test
     * call onStartCommand directly with id 2.
     */
    private AudioCacheService startCache(Intent intent) {
        return Robolectric.buildService(AudioCacheService.class, intent).create().startCommand(0, 1).get();
    }

    /** Runs the next service the app started (FileDownloader, loader, saver), as Android would. */
    @SuppressWarnings("unchecked")
    private void runNextStartedService() throws Exception {
        // Each call consumes the oldest recorded start. When none is left this returns null and
        // the next line throws, so a test must only call this after a start is expected.
        Intent next = shadowOf(app).getNextStartedService();
        // The class is looked up from the intent's component name, so the started intent must name
        // its target class explicitly.
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
        Robolectric.buildService(type, next).create().startCommand(0, 1);
    }

    /** Idles the main looper until the broadcast arrives (background work runs on its own threads). */
    private void await(String broadcast) throws InterruptedException {
        // Tries at most 500 rounds with a 10 ms sleep each, about five seconds. Each round idles
        // the main looper so broadcasts posted from other threads get delivered.
        for (int i = 0; i < 500 && !broadcasts.contains(broadcast); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // On failure the message lists every broadcast seen so far, which shows where the sequence
        // stopped.
        assertTrue("no " + broadcast + " in " + broadcasts, broadcasts.contains(broadcast));
    }

    /**
     * Start the cache, run the downloader, then await DOWNLOADED: the order every download in
     * these tests follows.
     */
    private AudioCacheService download(String url) throws Exception {
        AudioCacheService service = startCache(intent("DOWNLOAD", EXTRA_FROM_URI, url));
        runNextStartedService();
        await("DOWNLOADED");
        return service;
    }

    @Test
    public void downloadPutsTheFileInTheCache() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);

        assertTrue(service.isCached(url));
        File file = new File(service.getCachePath(url));
        // The file sits in audio_cache under the app's files directory and holds all 3000 bytes
        // the server sent.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), file.getParentFile());
        assertEquals(3000, file.length());
    }

    @Test
    public void downloadOfACachedUrlAnswersAlreadyInCache() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);

        // A second DOWNLOAD of the same URL on the live service, with start id 2.
        service.onStartCommand(intent("DOWNLOAD", EXTRA_FROM_URI, url), 0, 2);
        await("ALREADY_IN_CACHE");

        // No new service was started and the server saw a single fetch, so the cached copy
        // answered. The service also leaves the foreground.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, fetches.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeEndsInError() throws Exception {
        String url = base + "/page.html";
        // The HTML page is fetched, but its text/html type ends in an ERROR broadcast and an ERROR
        // cache state instead of a cached file.
        AudioCacheService service = startCache(intent("DOWNLOAD", EXTRA_FROM_URI, url));
        runNextStartedService();
        await("ERROR");

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
        assertFalse(service.isCached(url));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService service = download(url);
        // The path is taken before deletion because, once deleted, the URL is no longer cached.
        File file = new File(service.getCachePath(url));

        service.onStartCommand(intent("DELETE", EXTRA_FROM_URI, url), 0, 2);
        await("DELETED");

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String url = base + "/song.mp3";
        AudioCacheService first = download(url);
        String path = first.getCachePath(url);

        // Saving starts a separate service, which runNextStartedService runs before SAVED is
        // awaited.
        first.onStartCommand(intent("SAVE_CACHE", EXTRA_FILENAME, "test_cache.dat"), 0, 2);
        runNextStartedService();
        await("SAVED");
        first.onDestroy();
        // The maps live in a static registry; forget this one so the new service reads the file.
        AudioCacheService.registerMap("test_cache.dat", null);

        // The second service reads the same file name through a loader service, which reports with
        // its own LOADED broadcast.
        AudioCacheService second = startCache(intent("LOAD_CACHE", EXTRA_FILENAME, "test_cache.dat"));
        runNextStartedService();
        await(LOADER_LOADED);
        // The lookups below run only after setCurrentFile names the loaded file.
        second.setCurrentFile("test_cache.dat");

        assertTrue(second.isCached(url));
        // The loaded entry keeps the same path the first service stored for this URL.
        assertEquals(path, second.getCacheItem(url).fileName);
    }
}
