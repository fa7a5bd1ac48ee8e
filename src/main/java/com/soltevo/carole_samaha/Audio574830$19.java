/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574830$19 implements Runnable {
    final Audio574830 audio;

    Audio574830$19(Audio574830 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }//run
}
