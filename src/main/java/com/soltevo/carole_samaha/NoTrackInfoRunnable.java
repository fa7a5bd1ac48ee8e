/*
 * Runs on the owner to replace dialog 3 with dialog 2, showing track details built from the audio
 * item alone: its title and description.
 */
package com.soltevo.carole_samaha;

final class NoTrackInfoRunnable implements Runnable {
	final Audio574833 activity;
	final AudioItem item;
	NoTrackInfoRunnable(Audio574833 owner, AudioItem audioItem) {
		activity = owner;
		item = audioItem;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Audio574833.access$5300(activity);
		Audio574833.access$5500(activity);
		activity.trackTitle = item.title;
		// The chained assignment sets all four fields to one empty string, so none keeps an
		// earlier track's value.
		activity.trackArtist = activity.trackAlbum = activity.trackYear = activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio574833.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
