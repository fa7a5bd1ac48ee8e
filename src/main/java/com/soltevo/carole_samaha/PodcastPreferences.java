package com.soltevo.carole_samaha;

import android.content.Context;

/**
 * The app's playback settings.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the screens use: the app streams every track. */
    public static PlayerType getPlayerType(Context context) {
        // The context is not read, so every caller gets STREAM.
        return PlayerType.STREAM;
    }
}
