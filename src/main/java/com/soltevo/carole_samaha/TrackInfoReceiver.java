/*
 * Receives fetched track info for an item and shows it in dialog 2 on the owner, taking title and
 * description from the item and artist, album and year from the result.
 */
package com.soltevo.carole_samaha;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio574835 owner;
	final AudioItem item;
	
	TrackInfoReceiver(final Audio574835 main, final AudioItem audioItem) {
		this.owner = main;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio574835.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// A null result still shows the dialog, with those three fields empty.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Audio574835.access$5100(this.owner);
		this.owner.showingTrackInfo = true;
		Audio574835.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
