/*
 * Runs FileDownloader against a local HTTP server that is started fresh for each test, and records
 * the local broadcasts the downloader sends. The server answers every path. Paths ending in .html
 * get a tiny HTML page typed text/html, and all others get five bytes typed audio/mpeg. download
 * builds the request intent, runs handleIntent synchronously and drains the main looper. The tests
 * then check the single broadcast and what is left on disk.
 */
package com.soltevo.carole_samaha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port. download reads the chosen port back through
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The response depends only on the path suffix, so "page.html" gets HTML and
            // "song.mp3" gets audio.
            boolean page = exchange.getRequestURI().getPath().endsWith(".html");
            byte[] body = page ? "<html></html>".getBytes() : new byte[]{1, 2, 3, 4, 5};
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length equals the body length, so a non-HTML download is exactly 5
            // bytes long.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FileDownloader.BROADCAST_DOWNLOADED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        // An intent filter matches only if it contains every category the intent carries. Adding
        // DEFAULT lets broadcasts that carry that category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Stopping with delay 0 closes the server at once, so the next test starts its own server
        // on a new port.
        server.stop(0);
    }

    private File download(String name) {
        // The target sits in the app cache directory and takes its name from the requested path.
        File target = new File(app.getCacheDir(), name);
        ArrayList<String> refused = new ArrayList<>();
        // The refused list holds the bare type, while the server sends "text/html; charset=utf-8".
        // The refusal test expects this bare entry to reject that response.
        refused.add("text/html");
        Intent intent = new Intent(app, FileDownloader.class)
                .putExtra(FileDownloader.EXTRA_FROM_URI, "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name)
                .putExtra(FileDownloader.EXTRA_TO_PATH, target.getAbsolutePath())
                .putExtra(FileDownloader.EXTRA_ACCEPT_HEADER, "audio/*")
                .putStringArrayListExtra(FileDownloader.EXTRA_UNACCEPTABLE_MIME_TYPES, refused);
        // handleIntent runs the work on the test thread, so the download has finished when this
        // call returns.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return target;
    }

    @Test
    public void downloadsTheFileAndBroadcastsItsPath() throws Exception {
        File target = download("song.mp3");
        assertEquals(1, received.size());
        assertEquals(FileDownloader.BROADCAST_DOWNLOADED, received.get(0).getAction());
        assertEquals(target.getAbsolutePath(), received.get(0).getStringExtra(FileDownloader.EXTRA_TO_PATH));
        // The 5 bytes match the body the server sends for non-HTML paths.
        assertEquals(5, Files.readAllBytes(target.toPath()).length);
    }

    @Test
    public void aRefusedMimeTypeEndsInErrorAndNoFile() {
        File target = download("page.html");
        assertEquals(1, received.size());
        assertEquals(FileDownloader.BROADCAST_ERROR, received.get(0).getAction());
        assertTrue(received.get(0).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE).contains("text/html"));
        // A refused download is expected to leave no file behind at the target path.
        assertFalse(target.exists());
    }

    @Test
    public void aCancelWithoutExtrasCancelsWhateverRuns() {
        Intent cancel = new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class);
        // The cancel intent goes through onStartCommand instead of handleIntent and carries no
        // extras. Even so, the first broadcast must be CANCELLED, though nothing was downloading.
        Robolectric.buildIntentService(FileDownloader.class, cancel).create().get().onStartCommand(cancel, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FileDownloader.BROADCAST_CANCELLED, received.get(0).getAction());
    }
}
