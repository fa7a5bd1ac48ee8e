/*
 * Runnable that calls removeDialog(3) on the stored Audio574831 instance and then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574831$19 implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio574831$19(Audio574831 activity) {
        this.activity = activity;
    }

    final Audio574831 activity;
}
