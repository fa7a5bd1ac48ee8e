package com.soltevo.carole_samaha;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio574825ToastErrorRunnable implements Runnable {

  Audio574825ToastErrorRunnable(Audio574825 outer) {
    this.outer = outer;
  }

  final Audio574825 outer;

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(
      outer,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG
    ).show();
  }
}
