/*
 * Downloads a URL into a file: it opens the connection and rejects any non-2xx status or refused
 * content type. It then copies the body to the file in 8 KB reads. If a listener is given, it
 * first gets the length the server declares, then the running byte count each time its interval
 * has been reached. A true answer from the listener ends the download early, and the file keeps
 * what was written so far. The connection is disconnected on every exit, normal or thrown.
 */
package com.soltevo.carole_samaha;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file with an HTTP GET, reporting progress to a listener that can stop it.
 */
public final class DownloadUtil {

    public interface ProgressListener {
        /** Bytes between two progress reports. */
        int getProgressInterval();

        /** Returns true to stop the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long totalBytes);
    }

    private DownloadUtil() {
    }

    public static void download(String uri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes,
                                ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 204 / 100 is 2 and passes, while 301 /
            // 100 is 3 and throws.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters after ';' are dropped before comparing, so "audio/mpeg;
                // charset=utf-8" is checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim();
                for (String refused : unacceptableMimeTypes) {
                    if (refused.equalsIgnoreCase(mimeType))
                        throw new IOException("Unacceptable MIME type: " + mimeType);
                }
            }
            // getContentLengthLong gives -1 when the server sends no length.
            if (listener != null) listener.setTotalBytes(connection.getContentLengthLong());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    total += read;
                    // With an interval of 10000, reports come at the first total of at least
                    // 10000, then at the first total at least 10000 beyond that one.
                    if (listener != null && total - reported >= listener.getProgressInterval()) {
                        reported = total;
                        if (listener.onProgress(total)) return;
                    }
                }
                // A last report with the full total follows the loop even if the previous report
                // had the same total; its answer is ignored.
                if (listener != null) listener.onProgress(total);
            }
        } finally {
            connection.disconnect();
        }
    }
}
