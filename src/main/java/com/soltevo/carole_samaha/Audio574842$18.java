/*
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, blanking the
 * other trackInfo fields.
 */
package com.soltevo.carole_samaha;

final class Audio574842$18 implements Runnable {
	 Audio574842$18(final Audio574842 audio574842, final AudioItem audioItem) {
		this.outer = audio574842;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Audio574842.access$5300(this.outer);
		// Unlike the TrackInfo callback, access$5500 runs here before the fields are filled.
		Audio574842.access$5500(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio574842.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}

	final AudioItem item;
	final Audio574842 outer;
}
