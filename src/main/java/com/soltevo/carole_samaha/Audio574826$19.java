/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574826$19 implements Runnable {
	final Audio574826 outer;

	Audio574826$19(Audio574826 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
