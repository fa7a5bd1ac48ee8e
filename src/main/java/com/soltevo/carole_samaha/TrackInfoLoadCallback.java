/*
 * Fills the owner's track-info fields from a loaded TrackInfo, or with empty artist, album and
 * year when it is null, then closes the loading dialog and shows the track-info dialog. Unlike
 * ShowTrackInfoTask, it cancels track-info hiding only after setting showingTrackInfo.
 */
package com.soltevo.carole_samaha;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	final Audio574839 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Audio574839 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3: loading dialog, 2: track info dialog
		owner.removeDialog(3);
		owner.cancelLoadMetadata();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.logTrackInfoForCreateDialog();
		owner.showingTrackInfo = true;
		owner.cancelHideTrackInfo();
		owner.showDialog(2);
	}
}
