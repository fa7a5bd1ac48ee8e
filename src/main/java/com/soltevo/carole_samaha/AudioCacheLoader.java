/*
 * Reads one cache index file into memory and makes it available to the rest of the app. It
 * resolves the requested name in the app's private files folder, parses it with
 * AudioCacheMap.read, registers the result with the service, and sends one local broadcast with
 * the outcome.
 */
package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index file from the app's files folder, registers the map with
 * {@link AudioCacheService#registerMap} and reports LOADED, FILE_NOT_FOUND or ERROR, echoing the
 * request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String LOADED_ACTION = "com.soltevo.carole_samaha.AudioCacheLoader.broadcast.LOADED";
    private static final String FILE_NOT_FOUND_ACTION = "com.soltevo.carole_samaha.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String ERROR_ACTION = "com.soltevo.carole_samaha.AudioCacheLoader.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.soltevo.carole_samaha.extra.FILENAME";

    public AudioCacheLoader ()
    {
        super ("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        // The name is used both to find the file and as the key the map is registered under.
        final String fileName = intent.getStringExtra (EXTRA_FILENAME);

        final File file = getFileStreamPath (fileName);

        // The default applies when the file is absent; only an existing file can move the result
        // to LOADED or ERROR.
        String action = FILE_NOT_FOUND_ACTION;

        if (file.exists ())
        {
            try
            {
                // The map is registered only after the whole file has parsed.
                // IllegalArgumentException is caught because CacheState.valueOf throws it for an
                // unknown state name.
                AudioCacheService.registerMap (fileName, AudioCacheMap.read (file));

                action = LOADED_ACTION;
            }
            catch (IOException | JSONException | IllegalArgumentException e)
            {
                action = ERROR_ACTION;
            }
        }

        Intent result = new Intent (action);

        result.addCategory (Intent.CATEGORY_DEFAULT);

        // Copying every request extra back lets a receiver match the reply to its request by the
        // file name or by its own extras.
        result.putExtras (intent.getExtras ());

        LocalBroadcastManager.getInstance (this).sendBroadcast (result);
    }
}
