/*
 * Shows loaded details for one track: removes dialog 3, stops the fallback timer, fills the track
 * info fields from the TrackInfo and the AudioItem, calls tryUpdatingTrackInfoShoutcastValue and
 * opens dialog 2.
 */
package com.soltevo.carole_samaha;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final AudioItem track;
	private final Audio574878 audio;

	TrackInfoLoadedCallback(final Audio574878 audio,
			final AudioItem track) {
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(final TrackInfo audioInfo) {
		this.audio.removeDialog(3);
		this.audio.stopTrackInfoFallbackTimer();
		this.audio.trackInfoTitle = this.track.title;
		// A null TrackInfo leaves artist, album and year as empty strings, so values from a
		// previously shown track are not carried over.
		if (audioInfo != null) {
			this.audio.trackInfoArtist 
				= audioInfo.artist;
			this.audio.trackInfoAlbum 
				= audioInfo.album;
			this.audio.trackInfoYear 
				= audioInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// Reset before tryUpdatingTrackInfoShoutcastValue runs, so an old value does not remain if
		// that call sets nothing.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.track.description;
		
		this.audio.tryUpdatingTrackInfoShoutcastValue();
		
		// Now show alert
		this.audio.showingTrackInfo = true;
		this.audio.updateLastShownTrackInfo();
		this.audio.showDialog(2);
	}
}
