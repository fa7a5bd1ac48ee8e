/*
 * Fills the activity's track-info fields when a lookup answers, then replaces dialog 3 with dialog
 * 2; title and description come from the item.
 */
package com.soltevo.carole_samaha;

final class Audio574832$17 implements TrackInfoCallback {
	Audio574832$17(Audio574832 activity, AudioItem archiveItem) {
		outer = activity;
		this.archiveItem = archiveItem;
	}
	final Audio574832 outer;
	final AudioItem archiveItem;

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio574832.access$5300(outer);
	    outer.trackInfoTitle = archiveItem.title;
	    // A null result still shows dialog 2, with artist, album and year blanked instead of kept
	    // from an earlier track.
	    if (trackInfo != null) {
		    outer.trackInfoArtist = trackInfo.artist;
		    outer.trackInfoAlbum = trackInfo.album;
		    outer.trackInfoYear = trackInfo.year;
	    }
	    else {
		    outer.trackInfoArtist = "";
		    outer.trackInfoAlbum = "";
		    outer.trackInfoYear = "";
	    }
		outer.trackInfoShoutcast = "";
	    outer.trackInfoDescription = archiveItem.description;
	    Audio574832.access$5100(outer);
	    outer.showingTrackInfo = true;
	    Audio574832.access$5500(outer);
		outer.showDialog(2);
	}
}
