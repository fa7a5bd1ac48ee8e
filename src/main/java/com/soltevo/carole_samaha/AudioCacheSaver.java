/*
 * Writes an in-memory cache map back to disk while the service runs in the foreground. The request
 * carries only a file name: the map is looked up by that name and written to the file of the same
 * name in the app's files folder. One local broadcast reports the outcome.
 */
package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under a file name (see {@link AudioCacheService#findMap}) to that
 * file in the app's files folder and reports SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String SAVED_ACTION = "com.soltevo.carole_samaha.AudioCacheSaver.broadcast.SAVED";
    private static final String ERROR_ACTION = "com.soltevo.carole_samaha.AudioCacheSaver.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.soltevo.carole_samaha.extra.FILENAME";

    public AudioCacheSaver ()
    {
        super ("AudioCacheSaver");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();

        // The service goes to the foreground before any intent is handled. AudioCacheUpdater
        // reuses the same helper for the same reason.
        startSavingInForeground (this);
    }

    /** A service started with startForegroundService goes to the foreground with the "saving" notice. */
    static void startSavingInForeground (android.app.Service service)
    {
        // The notification id is a resource id, so this service and AudioCacheUpdater post under
        // the same id.
        service.startForeground (R.id.audio_cache_notification,
            new NotificationCompat.Builder (service, "audio_cache")
                .setContentTitle (service.getString (R.string.status_saving_cache))
                .setSmallIcon (android.R.drawable.stat_sys_download_done)
                .build ());
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        final String fileName = intent.getStringExtra (EXTRA_FILENAME);

        // When no map is registered under this name, nothing is written and the reply is ERROR.
        final AudioCacheMap map = AudioCacheService.findMap (fileName);

        String action = ERROR_ACTION;

        if (map != null)
        {
            try
            {
                // The file is overwritten as a whole with the map's current items.
                map.write (getFileStreamPath (fileName));

                action = SAVED_ACTION;
            }
            catch (IOException | JSONException e)
            {
                // A failed write is only printed; the action stays ERROR.
                e.printStackTrace ();
            }
        }

        Intent result = new Intent (action);

        result.addCategory (Intent.CATEGORY_DEFAULT);

        // Unlike the loader and the updater, the reply carries only the file name, not the
        // request's other extras.
        result.putExtra (EXTRA_FILENAME, fileName);

        LocalBroadcastManager.getInstance (this).sendBroadcast (result);
    }
}
