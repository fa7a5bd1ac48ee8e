/*
 * Shows the track-info dialog for an item without lookup data: dialog 3 is removed, only title and
 * description are filled and every other field is blanked.
 */
package com.soltevo.carole_samaha;

final class Audio574832$18 implements Runnable {
	Audio574832$18(Audio574832 activity, AudioItem archiveItem) {
		outer = activity;
		this.archiveItem = archiveItem;
	}
	final Audio574832 outer;
	final AudioItem archiveItem;
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio574832.access$5300(outer);
		// Unlike the callback path, this runs before the fields are set.
		Audio574832.access$5500(outer);
	    outer.trackInfoTitle = archiveItem.title;
	    outer.trackInfoArtist = "";
	    outer.trackInfoAlbum = "";
	    outer.trackInfoYear = "";
	    outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = archiveItem.description;
	    Audio574832.access$5100(outer);
	    outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
