/*
 * Passes a downloader's result for one audio item, together with that item, to the owner; on error
 * it only records the message in the owner's lastBadHtml for codes -3 and -1, ignoring all others.
 */
package com.soltevo.carole_samaha;

final class TrackInfoDownloadListener implements Downloader.AudioListener {
	final Audio574833 activity;
	final AudioItem item;
	TrackInfoDownloadListener(Audio574833 owner, AudioItem audioItem) {
		activity = owner;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioResult result) {
		Audio574833.access$3300(this.activity, this.item, result);
	}

	@Override
	public final void onError(String message, int code) {
		switch (code) {
			case -3:
			case -1:
				this.activity.lastBadHtml = message;
				break;
		}
	}
	
}
