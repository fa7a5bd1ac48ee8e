/*
 * Fills the Audio574829 track-info fields when a TrackInfo lookup for one AudioItem finishes, then
 * swaps dialog 3 for dialog 2. Title and description come from the item; a null TrackInfo leaves
 * artist, album and year empty, and the shoutcast field is always cleared.
 */
package com.soltevo.carole_samaha;

final class Audio574829$17 implements TrackInfoCallback {
	final Audio574829 audio;
	final AudioItem item;

	Audio574829$17(Audio574829 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti) {
		audio.removeDialog(3);
		audio.stopHeartbeat();
		audio.trackInfoTitle = item.title;
		if (ti != null) {
			audio.trackInfoArtist = ti.artist;
			audio.trackInfoAlbum = ti.album;
			audio.trackInfoYear = ti.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.loadTrackInfo();
		audio.showingTrackInfo = true;
		audio.startHeartbeat();
		audio.showDialog(2);
	}
}
