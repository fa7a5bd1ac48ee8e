/*
 * Shows the track dialog with no metadata: only title and description come from the AudioItem, and
 * the other fields are blanked.
 */
package com.soltevo.carole_samaha;

final class Audio574826$18 implements Runnable {
	final Audio574826 outer;

	final AudioItem item;

	Audio574826$18(Audio574826 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio574826.stopProgress(outer);
		// Unlike the TrackInfo callback, controls refresh here before the fields and
		// trackInfoShown change.
		Audio574826.refreshControls(outer);

		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;

		Audio574826.updateTrackInfo(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
