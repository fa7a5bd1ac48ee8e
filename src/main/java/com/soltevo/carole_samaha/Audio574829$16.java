/*
 * Passes metadata fetch results for one AudioItem to Audio574829: a result is shown as track info,
 * a failure with status -1 or -3 keeps its HTML in lastBadHtml, and other statuses are ignored.
 */
package com.soltevo.carole_samaha;

final class Audio574829$16 implements MetadataFetchTask.ResultListener {
	final Audio574829 audio;
	final AudioItem item;

	Audio574829$16(Audio574829 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata md) {
		audio.showTrackInfo(item, md);
	}

	@Override
	public final void onFailure(String html, int status) {
		switch (status) {
			case -1:
			case -3:
				audio.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}
