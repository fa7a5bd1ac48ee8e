/*
 * Receives track info for one audio item and fills the owner's track fields, taking title and
 * description from the item and artist, album and year from the info, then replaces dialog 3 with
 * dialog 2.
 */
package com.soltevo.carole_samaha;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Audio574833 activity;
	final AudioItem item;
	TrackInfoReadyCallback(Audio574833 owner, AudioItem audioItem) {
		activity = owner;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(3);
		Audio574833.access$5300(activity);
		activity.trackTitle = item.title;
		// A null info still opens dialog 2, with artist, album and year set to empty strings
		// rather than left with old values.
		if (trackInfo != null) {
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = activity.trackAlbum = activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio574833.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio574833.access$5500(activity);
		activity.showDialog(2);
	}
}
