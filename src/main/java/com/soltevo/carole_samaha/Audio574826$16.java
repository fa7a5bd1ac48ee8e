/*
 * Relays one AudioItem's metadata fetch back to Audio574826: results go to its static
 * onMetadataLoaded, and some errors record the URL.
 */
package com.soltevo.carole_samaha;

final class Audio574826$16 implements MetadataFetchTask.ResultListener {
	final Audio574826 outer;

	final AudioItem item;

	Audio574826$16(Audio574826 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata result) {
		Audio574826.onMetadataLoaded(this.outer, this.item, result);
	}

	@Override
	public final void onError(String url, int error) {
		// Only codes -3 and -1 store the URL in errorUrl; any other code is ignored.
		switch (error) {
			case -3:
			case -1: {
				outer.errorUrl = url;
			}
		}
	}
}
