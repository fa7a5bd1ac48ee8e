/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574834$19 implements Runnable {

    final Audio574834 owner;

    Audio574834$19(Audio574834 audio) {
        super();
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(
                owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
