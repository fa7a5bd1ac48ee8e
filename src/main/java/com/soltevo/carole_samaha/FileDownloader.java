/*
 * An IntentService that downloads one URI per queued intent to a file path on its worker thread
 * and reports each stage to in-app receivers through LocalBroadcastManager. onHandleIntent reads
 * the request extras and calls download, which holds a Wi-Fi lock, announces the start and hands a
 * ProgressReporter to DownloadUtil. onHandleIntent then broadcasts either cancelled or downloaded.
 * Each broadcast copies the request's extras so receivers can match it to its request. Cancels
 * arrive through onStartCommand or onDestroy, which set the shared volatile cancelled flag and the
 * current reporter's flag, and the reporter hands that flag back on each progress callback.
 */
package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.soltevo.carole_samaha.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.soltevo.carole_samaha.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.soltevo.carole_samaha.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_ERROR = "com.soltevo.carole_samaha.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.soltevo.carole_samaha.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_PROGRESS = "com.soltevo.carole_samaha.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_FROM_URI = "com.soltevo.carole_samaha.extra.FROM_URI";
    public static final String EXTRA_TIMESTAMP = "com.soltevo.carole_samaha.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH = "com.soltevo.carole_samaha.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.soltevo.carole_samaha.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.soltevo.carole_samaha.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.soltevo.carole_samaha.extra.OVERWRITE";
    public static final String EXTRA_ERROR_MESSAGE = "com.soltevo.carole_samaha.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.soltevo.carole_samaha.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.soltevo.carole_samaha.extra.TOTAL_BYTES";
    /**
     * The worker thread running onHandleIntent and the main thread running onStartCommand and
     * onDestroy both use these, hence volatile. currentUri and timestamp identify the request in
     * progress so that a cancel intent can be matched against it.
     */
    private volatile boolean cancelled;
    private volatile String currentUri;
    private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced on each download call; the cancel paths read it once into a local before setting
     * its flag.
     */
    ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null on null
     * arguments, or after broadcasting the error when an IOException occurs. A directory target
     * with no guessable name throws IllegalArgumentException instead.
     */
    private File download(String uri, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (uri == null || path == null) return null;

        File file = new File(path);

        if (file.isDirectory()) {
            // For a directory target the file name is guessed from the download URI.
            String file_name = URLUtil.guessFileName(uri, null, null);
            if (file_name == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, file_name);
        }

        // With overwrite off, an existing file is returned without any downloading broadcast, and
        // onHandleIntent then reports it as downloaded.
        if (!overwrite && file.exists()) return file;

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" + FileDownloader.class.getSimpleName());
        try {
            // keep Wi-Fi awake while downloading
            if (wifiLock != null) {
                // Not reference counted, so the single release in the finally block frees the
                // lock. A failed acquire is only logged, and the download still goes ahead.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            String to_path = file.getAbsolutePath();
            broadcastDownloading(uri, to_path, originalIntent);

            // The reporter gets its own copy of the request intent, and its progress broadcasts
            // copy their extras from that copy.
            reporter = new ProgressReporter(uri, new Intent(originalIntent));
            DownloadUtil.download(uri, file, acceptHeader, unacceptableMimeTypes, reporter);

            return file;
        } catch (IOException ioe) {
            ioe.printStackTrace();

            broadcastError(uri, ioe.getMessage(), originalIntent);
        } finally {
            // Checked with isHeld so that a lock whose acquire failed is not released.
            if ((wifiLock != null) && wifiLock.isHeld())
                wifiLock.release();
        }
        return null;
    }

    /**
     * The request extras are put first, so the URI key added afterwards overrides a same-named
     * extra from the request.
     */
    private void broadcastCancelled(String uri, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloading(String uri, String path, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String uri, String path, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the request's extras plus the URI and the error text. The text may be null when the
     * exception had no message.
     */
    private void broadcastError(String uri, String message, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and any running reporter, so an in-progress transfer sees the
        // cancel at its next progress callback.
        cancelled = true;
        ProgressReporter reporter = this.reporter;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. The timestamp defaults to
        // 0, which the cancel check treats as matching any cancel. Overwrite defaults to true when
        // the extra is absent.
        currentUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String to_path = intent.getStringExtra(EXTRA_TO_PATH);
        String accept_header = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptable_mime_types = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (currentUri == null || to_path == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = download(currentUri, to_path, accept_header, unacceptable_mime_types, overwrite, intent);

        // Checked before the file so that a cancelled run broadcasts cancelled rather than
        // downloaded, even when download returned a file.
        if (cancelled) {
            broadcastCancelled(currentUri, intent);
            return;
        }

        // A null file here means download has already broadcast its IOException error.
        if (file != null) {
            broadcastDownloaded(currentUri, file.getAbsolutePath(), intent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so it can cancel while onHandleIntent is still busy. A cancel
        // with no URI stops whatever is running. One with a URI must equal currentUri and, when
        // both timestamps are nonzero, be no older than the current one: with current 1000, a
        // cancel stamped 900 is ignored, while one stamped 1000 or 0 cancels.
        if (intent != null) {
            String action = intent.getAction();
            if ((action != null) && action.equals(ACTION_CANCEL)) {
                String uri = intent.getStringExtra(EXTRA_FROM_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                boolean related = false;
                if ((uri != null) && (uri.length() > 0) && uri.equals(currentUri)) {
                    related = ((timestamp == 0) || (this.timestamp == 0) || (timestamp >= this.timestamp));
                }
                if ((uri == null) || related) {
                    cancelled = true;
                    ProgressReporter reporter = this.reporter;
                    if (reporter != null)
                        reporter.cancelled = true;
                    // After flagging, the cancel is broadcast at once with the current URI, and
                    // the service is asked to stop.
                    broadcastCancelled(currentUri, intent);
                    this.stopSelf();
                }
            }
        }
        // Every intent, cancel ones included, is still passed on to IntentService, which queues it
        // for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener given to DownloadUtil. It stores the total passed to setTotalBytes and sizes the
     * report interval from it. On each onProgress it broadcasts unless cancelled, then returns the
     * cancel flag.
     */
    private final class ProgressReporter implements DownloadUtil.ProgressListener {

        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressReporter(String uri, Intent originalIntent) {
            fromUri = uri;
            this.originalIntent = originalIntent;
        }

        // report every 5% of the total, but at least every 2 MiB
        @Override
        public final int getProgressInterval() {
            // Example: a 100 MiB total gives 5,242,880 bytes, above the floor. A 10 MiB total
            // gives 524,288, so the 2,097,152-byte floor wins, as it also does while the total is
            // still 0.
            return Math.max((int) (totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long bytes) {
            // Once cancelled, no more progress is broadcast, and true is returned to the caller
            // from then on.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, totalBytes, bytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Progress carries the bytes so far and the total, which stays 0 until setTotalBytes is
     * called.
     */
    private void broadcastProgress(String uri, long totalBytes, long progressBytes, Intent originalIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            broadcastIntent.putExtras(originalIntent.getExtras());
        broadcastIntent.putExtra(EXTRA_FROM_URI, uri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
