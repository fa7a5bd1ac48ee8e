package com.soltevo.carole_samaha;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all were deleted.
 */
public class FileDeleterTask extends AsyncTask <String, Void, Boolean>
{
    public interface Callback
    {
        void onResult (boolean result);
    }

    private final Callback callback;

    public FileDeleterTask (Callback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground (String... paths)
    {
        boolean result = true;

        // Keeps deleting after a failure. No paths gives true, and a file that isn't there counts
        // as not deleted.
        for (String path : paths)
            result &= new File (path).delete ();

        return result;
    }

    @Override
    protected void onPostExecute (Boolean result)
    {
        if (callback != null)
            callback.onResult (result);
    }
}
