/*
 * Runs three background tasks the way the screens use them and checks what reaches their
 * listeners. AssetInfoTask reads tags from a bundled asset, RemoteInfoTask from a URL, and
 * MetadataFetchTask reads a stream status page. The URL-based tests get their files or pages from
 * a local HttpServer started by serve. Every test calls execute and then finish, which lets the
 * listener callbacks run before the assertions read the fields that Tags or Status recorded. The
 * server is kept in a field so stopServer can shut it down after each test.
 */
package com.soltevo.carole_samaha;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Track info: a file's tags and a live stream's status, through the tasks as the screens run them. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Only one server is held per test, so serve overwrites it; each test calls serve at most
     * once, so nothing is left running.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        // Stays null in readsTagsOfBundledAsset, which serves nothing; stop(0) does not wait for
        // open exchanges.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void readsTagsOfBundledAsset() throws Exception {
        Tags listener = new Tags();
        AssetInfoTask task = new AssetInfoTask(listener);
        task.execute(new AssetFileDescriptor[]{
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio574838/playlist_1014848_865048_574838/track1.mp3")});
        finish(task);
        assertTags(listener, "Tone in A", "Test Tones", "Sine Tones", "2024");
    }

    @Test
    public void readsTagsOfFileByUrl() throws Exception {
        byte[] file;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Audio574838/playlist_1014848_865048_574838/track3.mp3")) {
            file = in.readAllBytes();
        }
        Tags listener = new Tags();
        RemoteInfoTask task = new RemoteInfoTask(listener);
        task.execute(new String[]{serve("/track3.mp3", file) + "/track3.mp3"});
        finish(task);
        assertTags(listener, "Tone in E", "Test Tones", "Sine Tones", "2025");
    }

    @Test
    public void fileWithoutTagsGivesEmptyTags() throws Exception {
        Tags listener = new Tags();
        RemoteInfoTask task = new RemoteInfoTask(listener);
        // 2048 zero bytes carry no tags; the test expects every field to be an empty string, with
        // no error and no null.
        task.execute(new String[]{serve("/plain.mp3", new byte[2048]) + "/plain.mp3"});
        finish(task);
        assertTags(listener, "", "", "", "");
    }

    @Test
    public void readsStreamStatusPage() throws Exception {
        Status listener = new Status();
        MetadataFetchTask task = new MetadataFetchTask(listener);
        // The server answers only /7.html, while the task is given the /stream URL, so the test
        // passes only if the task fetches /7.html from the same host. The expected values map the
        // fields in order: 3 current listeners, status 1, peak 5, max 32, unique 2, bitrate 16,
        // and the rest is the song title.
        task.execute(new String[]{serve("/7.html",
                "<html><body>3,1,5,32,2,16,Test Tones - Tone in A</body></html>".getBytes(UTF_8)) + "/stream"});
        finish(task);
        TrackMetadata metadata = listener.metadata;
        assertEquals(1, metadata.streamStatus);
        assertEquals(3, metadata.currentListeners);
        assertEquals(2, metadata.uniqueListeners);
        assertEquals(5, metadata.peakListeners);
        assertEquals(32, metadata.maxListeners);
        assertEquals(16, metadata.bitrate);
        assertEquals("Test Tones - Tone in A", metadata.getSongTitle());
        assertNull(listener.html);
    }

    @Test
    public void pageThatIsNotStatusPageGivesErrorWithItsText() throws Exception {
        String page = "<html><body>Server busy, try again</body></html>";
        Status listener = new Status();
        MetadataFetchTask task = new MetadataFetchTask(listener);
        task.execute(new String[]{serve("/7.html", page.getBytes(UTF_8)) + "/stream"});
        finish(task);
        assertEquals(page, listener.html);
        // Both callbacks are expected: onError with the raw page and -1, and onMetadataFetched
        // with the very instance that TrackMetadata.empty() returns.
        assertEquals(-1, listener.code);
        assertSame(TrackMetadata.empty(), listener.metadata);
    }

    private String serve(String path, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // The Content-Length is set to the exact body size, so the client reads the whole file
            // and then stops.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Waits for the background part, then runs the result on the main looper. */
    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        // The task's result is delivered on the main looper, which Robolectric runs only when it
        // is idled; without this call the listener fields would stay unset.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertTags(Tags listener, String title, String artist, String album, String year) {
        // Checked first, so a failed read shows its message rather than a null tags dereference.
        assertNull(listener.error);
        assertEquals(title, listener.tags.title);
        assertEquals(artist, listener.tags.artist);
        assertEquals(album, listener.tags.album);
        assertEquals(year, listener.tags.year);
    }

    private static final class Tags implements ResultListener {
        TagParser tags;
        String error;

        @Override
        public void onResult(TagParser tags) {
            this.tags = tags;
        }

        @Override
        public void onUnableToRetrieve(String message) {
            error = message;
        }
    }

    private static final class Status implements MetadataFetchTask.ResultListener {
        TrackMetadata metadata;
        String html;
        int code;

        @Override
        public void onMetadataFetched(TrackMetadata metadata) {
            this.metadata = metadata;
        }

        @Override
        public void onError(String html, int code) {
            this.html = html;
            this.code = code;
        }
    }
}
