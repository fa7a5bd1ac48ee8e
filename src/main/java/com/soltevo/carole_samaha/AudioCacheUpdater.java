package com.soltevo.carole_samaha;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: marks the key
 * downloaded at its path in that file's map (the registered one, else the file's contents) and
 * writes the file. Reports SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    private static final String SAVED_ACTION = "com.soltevo.carole_samaha.AudioCacheUpdater.broadcast.SAVED";
    private static final String ERROR_ACTION = "com.soltevo.carole_samaha.AudioCacheUpdater.broadcast.ERROR";

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.soltevo.carole_samaha.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.soltevo.carole_samaha.extra.KEY";
    private static final String EXTRA_PATH = "com.soltevo.carole_samaha.extra.PATH";

    public AudioCacheUpdater ()
    {
        super ("AudioCacheUpdater");
    }

    @Override
    public void onCreate ()
    {
        super.onCreate ();

        AudioCacheSaver.startSavingInForeground (this);
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        final String fileName = intent.getStringExtra (EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra (EXTRA_KEY);

        final File file = getFileStreamPath (fileName);

        String action = ERROR_ACTION;

        try
        {
            // The registered map is preferred, so the in-memory state, with this change added, is
            // what gets written.
            AudioCacheMap map = AudioCacheService.findMap (fileName);

            if (map == null)
                map = file.exists () ? AudioCacheMap.read (file) : new AudioCacheMap (null);

            // The path and downloaded flag are set before the state, so the DOWNLOADED callback of
            // a registered map sees a complete item.
            map.setPath (key, intent.getStringExtra (EXTRA_PATH));
            map.setDownloaded (key, true);
            map.setState (key, CacheItem.CacheState.DOWNLOADED);

            map.write (file);

            action = SAVED_ACTION;
        }
        catch (IOException | JSONException | IllegalArgumentException e)
        {
            // IllegalArgumentException covers an unknown state name in the file.
            e.printStackTrace ();
        }

        Intent result = new Intent (action);

        result.addCategory (Intent.CATEGORY_DEFAULT);

        // Every extra is echoed, so the caller gets its key and path back.
        result.putExtras (intent.getExtras ());

        LocalBroadcastManager.getInstance (this).sendBroadcast (result);
    }
}
