/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.soltevo.carole_samaha;

import android.widget.Toast;

final class Audio574829$19 implements Runnable {
	final Audio574829 audio;

	Audio574829$19(Audio574829 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
