/*
 * Clears the "getting track info" dialog and shows a long toast saying the track info couldn't be
 * fetched, on the activity this runnable holds.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574838_ErrorRunnable implements Runnable {

    final Audio574838 activity;

    Audio574838_ErrorRunnable(Audio574838 audio574838) {
        activity = audio574838;
    }

    @Override
    public final void run() {
        // Dialog 3 is the "getting track info" dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
