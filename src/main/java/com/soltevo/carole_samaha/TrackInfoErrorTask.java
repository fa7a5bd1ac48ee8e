/*
 * Runnable that closes the loading dialog and shows a long toast saying track info could not be
 * fetched.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Audio574839 owner;

	TrackInfoErrorTask(Audio574839 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// 3: loading dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
