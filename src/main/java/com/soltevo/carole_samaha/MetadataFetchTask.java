package com.soltevo.carole_samaha;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status in the background from its server's status page, "/7.html" on
 * the stream's host, whose body is one line: current listeners, stream status, peak listeners,
 * max listeners, unique listeners, bitrate, song title.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    /** Gets the stream's status on the main thread; {@link TrackMetadata#empty()} if none. */
    interface ResultListener {
        void onMetadataFetched(TrackMetadata metadata);

        /**
         * Called before an empty result, with the page that was not a status page (code -1),
         * the error that kept the page from being read (-2) or the server's error page (-3).
         */
        default void onError(String html, int code) {
        }
    }

    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String errorHtml;
    private int errorCode;

    MetadataFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        String html;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html")
                    .openConnection();
            // Such servers give the status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            // Error statuses are read from the error stream, which may be null; the body is then
            // "".
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            html = in != null ? read(in) : "";
            connection.disconnect();
            // Any status but 200 counts as a server error page, including one whose body came from
            // the input stream.
            if (code != HttpURLConnection.HTTP_OK) {
                return fail(html, -3);
            }
        } catch (IOException e) {
            return fail(e.toString(), -2);
        }
        Matcher body = BODY.matcher(html);
        // The limit of 7 keeps commas in the title: "3,1,9,100,5,128,A, B" gives the title "A, B".
        // No body, or fewer than 7 fields, means this is not a status page.
        String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
        if (fields.length < 7) {
            return fail(html, -1);
        }
        try {
            // Fields are passed as status, current, unique, peak and max listeners, bitrate,
            // title, which is not the page's order.
            return new TrackMetadata(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return fail(html, -1);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // errorCode stays 0 only when the page was parsed. The listener always gets the result,
        // after onError when there was one.
        if (errorCode != 0) {
            listener.onError(errorHtml, errorCode);
        }
        listener.onMetadataFetched(metadata);
    }

    private TrackMetadata fail(String html, int code) {
        errorHtml = html;
        errorCode = code;
        return TrackMetadata.empty();
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = stream.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
