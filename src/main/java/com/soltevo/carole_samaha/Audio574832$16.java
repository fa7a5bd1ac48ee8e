/*
 * Binds download callbacks to one activity and item, passing results on and storing chosen status
 * texts as the last error.
 */
package com.soltevo.carole_samaha;

final class Audio574832$16 implements Downloader.ResultListener {
	Audio574832$16(Audio574832 activity, AudioItem AudioItem) {
		this.outer = activity;
		this.AudioItem = AudioItem;
	}
	final Audio574832 outer;
	final AudioItem AudioItem;

	@Override
	public final void onResult(AudioResult result) {
		Audio574832.access$3300(outer, AudioItem, result);
	}

	@Override
	public final void onStatus(String text, int code) {
		// Only codes -1 and -3 record the text.
		if (code != -3 && code != -1) {
			return;
		}
		// Overwrites any earlier text, so only the latest matching status is kept.
		outer.lastErrorText = text;
	}
}
