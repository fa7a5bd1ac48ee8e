/*
 * Fills Audio574826's track fields from a TrackInfo result for one AudioItem, then closes dialog
 * 3, refreshes the views and shows dialog 2.
 */
package com.soltevo.carole_samaha;

final class Audio574826$17 implements TrackInfoCallback {
	final Audio574826 outer;

	final AudioItem item;

	Audio574826$17(Audio574826 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);

		Audio574826.stopProgress(outer);

		outer.trackTitle = item.title;

		// A null info blanks artist, album and year rather than leaving an earlier track's values;
		// the comment is cleared in both cases.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
			outer.trackComment = "";
		} else {
			// No track metadata for preview
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
			outer.trackComment = "";
		}
		outer.trackDescription = item.description;

		Audio574826.updateTrackInfo(outer);
		outer.trackInfoShown = true;
		Audio574826.refreshControls(outer);
		outer.showDialog(2);
	}
}
