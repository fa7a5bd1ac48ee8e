/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a long toast.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574842$19 implements Runnable {
	 Audio574842$19(final Audio574842 audio574842) {
		this.outer = audio574842;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio574842 outer;
}
