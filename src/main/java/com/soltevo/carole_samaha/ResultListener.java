package com.soltevo.carole_samaha;

/**
 * Gets a file's tags from {@link AssetInfoTask} or {@link RemoteInfoTask} on the main thread, or
 * the reason they could not be read.
 */
interface ResultListener {
    /**
     * Called only with tags that are not null.
     */
    void onResult(TagParser tags);

    void onUnableToRetrieve(String message);
}
