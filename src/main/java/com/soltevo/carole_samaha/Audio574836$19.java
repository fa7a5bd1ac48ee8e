/*
 * Closes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574836$19
  implements Runnable
{
  final Audio574836 activity;

  Audio574836$19(Audio574836 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
