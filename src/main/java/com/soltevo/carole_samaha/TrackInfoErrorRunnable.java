/*
 * Closes dialog 3 on the owner and shows the unable_to_get_track_info string as a long toast.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio574833 activity;
	TrackInfoErrorRunnable(Audio574833 owner) {
		activity = owner;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
