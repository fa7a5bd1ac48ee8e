/*
 * Shows track details taken only from the AudioItem: removes dialog 3, stops the fallback timer,
 * blanks artist, album, year and shoutcast, then calls tryUpdatingTrackInfoShoutcastValue and
 * opens dialog 2.
 */
package com.soltevo.carole_samaha;

final class TrackInfoFallbackTask implements Runnable {
	private final AudioItem track;
	private final Audio574878 audio;

	TrackInfoFallbackTask(final Audio574878 audio, final AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void run() {
		// Stop loading dialog
		audio.removeDialog(3);
		audio.stopTrackInfoFallbackTimer();

		// Called before the fields below are set, whereas TrackInfoLoadedCallback calls it after
		// setting them.
		audio.updateLastShownTrackInfo();
		audio.trackInfoTitle = this.track.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.track.description;
		
		audio.tryUpdatingTrackInfoShoutcastValue();

		// Now show alert
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
