package com.soltevo.carole_samaha;

import android.widget.Toast;

final class ToastErrorTask implements Runnable {
	private final Audio574878 audio;

	ToastErrorTask(final Audio574878 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Stop loading dialog and show an error toast
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
