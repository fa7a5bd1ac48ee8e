/*
 * Closes dialog 3, fills the outer's trackInfo fields from the item and the returned TrackInfo,
 * then shows dialog 2 with showingTrackInfo set.
 */
package com.soltevo.carole_samaha;

final class Audio574842$17 implements TrackInfoCallback {
	 Audio574842$17(final Audio574842 audio574842, final AudioItem audioItem) {
		this.outer = audio574842;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		Audio574842.access$5300(this.outer);
		this.outer.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		Audio574842.access$5100(this.outer);
		this.outer.showingTrackInfo = true;
		Audio574842.access$5500(this.outer);
		this.outer.showDialog(2);
	}

	final AudioItem item;
	final Audio574842 outer;
}
