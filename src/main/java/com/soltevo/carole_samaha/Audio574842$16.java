/*
 * Receives a metadata fetch outcome for one audio item: a result goes with the item to
 * Audio574842.access$3300, and for error types -3 or -1 the HTML is kept in lastBadHtml.
 */
package com.soltevo.carole_samaha;

final class Audio574842$16 implements MetadataFetchTask.ResultListener {
	 Audio574842$16(final Audio574842 audio574842, final AudioItem audioItem) {
		this.outer = audio574842;
		this.item = audioItem;
	}

	@Override
	public final void onError(final String html, final int type) {
		// Other error types are ignored.
		if (type == -3 || type == -1)
			this.outer.lastBadHtml = html;
	}

	@Override
	public final void onResult(final TrackMetadata trackMetadata) {
		Audio574842.access$3300(this.outer, this.item, trackMetadata);
	}

	final AudioItem item;
	final Audio574842 outer;
}
