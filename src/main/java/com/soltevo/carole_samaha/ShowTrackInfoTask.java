/*
 * Runnable that shows the track-info dialog using only the item's title and description: it closes
 * the loading dialog, cancels any metadata load and track-info hiding, and clears the artist,
 * album, year and shoutcast fields.
 */
package com.soltevo.carole_samaha;

final class ShowTrackInfoTask implements Runnable {
	final Audio574839 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio574839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: loading dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.cancelLoadMetadata();
		owner.cancelHideTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.logTrackInfoForCreateDialog();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
