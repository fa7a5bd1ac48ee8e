/*
 * When run, closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class TrackInfoUnavailableToast implements Runnable {
	final Audio574835 owner;

	TrackInfoUnavailableToast(final Audio574835 main) {
		this.owner = main;
	}

	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
