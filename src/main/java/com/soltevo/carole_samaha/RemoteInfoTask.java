/*
 * Runs on the AsyncTask's background thread and opens only the first URL given. A non-200 HTTP
 * answer or an IOException stores its text in error and returns null, which TagInfoTask passes to
 * onUnableToRetrieve. Otherwise the response body streams into TagParser, which reads from the
 * start and may skip ahead to the last 128 bytes.
 */
package com.soltevo.carole_samaha;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads the tags of a file given by its URL in the background and gives them to its
 * {@link ResultListener}.
 */
final class RemoteInfoTask extends TagInfoTask<String> {

    RemoteInfoTask(ResultListener listener) {
        super(listener);
    }

    @Override
    protected TagParser doInBackground(String... urls) {
        try {
            URLConnection connection = new URL(urls[0]).openConnection();
            // Each wait is limited to 10 seconds, so a silent server ends the task with a timeout
            // error instead of blocking it.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = "HTTP " + http.getResponseCode() + " " + http.getResponseMessage();
                    http.disconnect();
                    return null;
                }
            }
            try (InputStream in = connection.getInputStream()) {
                // When the server sends no length this is -1, and TagParser then reads only the
                // ID3v2 tag.
                return new TagParser(in, connection.getContentLengthLong());
            }
        } catch (IOException e) {
            error = e.toString();
            return null;
        }
    }
}
