package com.soltevo.carole_samaha;

/**
 * Reads a file's tags in the background and gives them to its {@link ResultListener} on the main
 * thread, or the reason they could not be read ({@link #error}).
 */
abstract class TagInfoTask<Params> extends TrackInfoTask<Params, TagParser> {
    private final ResultListener listener;
    /**
     * Set by the subclass before doInBackground returns null, and handed to onUnableToRetrieve.
     */
    String error;

    TagInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TagParser tags) {
        // Runs on the main thread. A null result means the read failed.
        if (tags != null) {
            listener.onResult(tags);
        } else {
            listener.onUnableToRetrieve(error);
        }
    }
}
