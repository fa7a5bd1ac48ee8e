/*
 * Runnable that removes dialog 3 from an Audio574827 activity and shows the
 * unable_to_get_track_info string in a toast of duration 1, which is Toast.LENGTH_LONG.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574827$19 implements Runnable {
   final Audio574827 this$0;

   Audio574827$19(Audio574827 activity) {
      this.this$0 = activity;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
