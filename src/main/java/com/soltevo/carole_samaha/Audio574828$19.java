/*
 * Removes the owner's dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574828$19 implements Runnable{

    Audio574828$19(Audio574828 audio574828){
        owner = audio574828;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio574828 owner;
}
