/*
 * Passes the outcome of an audio load for one track to Audio574878: a result goes to
 * showTrackInfo, and a failure with code -3 or -1 stores the filename in lastFailedUri; other
 * codes are ignored.
 */
package com.soltevo.carole_samaha;

final class TrackAudioListener implements AudioLoader.AudioListener {
	private final AudioItem track;
	private final Audio574878 audio;

	TrackAudioListener(final Audio574878 audio,
			final AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onResult(final AudioResult result) {
		audio.showTrackInfo(this.track, result);
	}

	@Override
	public final void onFailure(final String filename, final int error) {
		// Only these error codes record the failed filename
		switch (error) {
		case -3:
		case -1:
			audio.lastFailedUri = filename;
			break;
		}
	}
}
