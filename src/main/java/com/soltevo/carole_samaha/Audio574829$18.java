/*
 * Shows the track-info dialog for one AudioItem using only its title and description, with the
 * other fields cleared; unlike the TrackInfo callback, it restarts the heartbeat before loading
 * the info.
 */
package com.soltevo.carole_samaha;

final class Audio574829$18 implements Runnable {
	final Audio574829 audio;
	final AudioItem item;

	Audio574829$18(Audio574829 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.stopHeartbeat();
		audio.startHeartbeat();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.loadTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
