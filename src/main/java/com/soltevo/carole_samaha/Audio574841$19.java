/*
 * Closes dialog 3 and tells the user, through a long toast, that track info could not be fetched.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574841$19
  implements Runnable
{
    final Audio574841 outer;

  Audio574841$19(Audio574841 audio) {
      this.outer = audio;
  }

  public final void run()
  {
      outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

  }
}
