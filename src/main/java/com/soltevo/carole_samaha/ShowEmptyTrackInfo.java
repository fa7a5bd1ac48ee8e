/*
 * Fills the owner's track-info fields from the item alone, blanking the fetched fields, then swaps
 * dialog 3 for dialog 2 when run.
 */
package com.soltevo.carole_samaha;

final class ShowEmptyTrackInfo implements Runnable {
	final Audio574835 owner;
	final AudioItem item;

	ShowEmptyTrackInfo(final Audio574835 main,
			final AudioItem audioItem) {
		this.owner = main;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio574835.access$5300(this.owner);
		Audio574835.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Blanked rather than left as they were, so values from an earlier track never show with
		// this item.
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio574835.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
