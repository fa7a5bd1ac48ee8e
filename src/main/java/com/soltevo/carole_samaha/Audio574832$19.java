/*
 * Removes dialog 3 and tells the user, with a long toast, that track info could not be fetched.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574832$19 implements Runnable {
	Audio574832$19(Audio574832 activity) {
		outer = activity;
	}
	final Audio574832 outer;
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
