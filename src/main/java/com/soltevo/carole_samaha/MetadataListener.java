/*
 * Passes a downloader's metadata result for one AudioItem on to its owner; on error, only codes -3
 * and -1 store the returned html in owner.lastBadHtml, and other codes are ignored.
 */
package com.soltevo.carole_samaha;

final class MetadataListener implements Downloader.AudioListener {
	final Audio574839 owner;
	final AudioItem item;

	MetadataListener(Audio574839 owner, AudioItem item) {
		this.owner = owner; 
		this.item = item;
	}

	@Override
	public final void onResult(AudioResult result) {
		owner.handleMetadataResult(item, result);
	}
	
	@Override
	public final void onError(String html, int error) {
		if (error == -3 || error == -1) {
			owner.lastBadHtml = html;
		}
	}
}
