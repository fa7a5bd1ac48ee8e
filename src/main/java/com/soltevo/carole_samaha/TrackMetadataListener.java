package com.soltevo.carole_samaha;

/**
 * Passes fetched track metadata back to its owning Audio574835 for the given item.
 */
final class TrackMetadataListener implements MetadataFetchTask.ResultListener {
	final Audio574835 owner;
	final AudioItem item;

	TrackMetadataListener(final Audio574835 main,
			final AudioItem item) {
		this.owner = main;
		this.item = item;
	}
	// Called by MetadataFetchTask when metadata is obtained.
	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		Audio574835.access$3300(this.owner, this.item, metadata);
	}

	@Override
	public final void onError(final String html, final int errno) {
		// Keep the response only for these two error codes
		switch (errno) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
		// ignored.
		case -3:
		case -1:
			this.owner.lastBadHtml = html;
			break;
		}
	}
}
