/*
 * Handles a track-info callback for one AudioItem: it removes dialog 3, clears and refills the
 * stored Audio574831 instance's track-info fields, then refreshes the view and shows dialog 2.
 * Title and description come from the item, and artist, album and year come from trackInfo.
 */
package com.soltevo.carole_samaha;

final class Audio574831$17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.trackInfoTitle = item.title;

        // A null trackInfo still opens the dialog, with empty artist, album and year strings;
        // shoutcast is always empty.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.resetTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoView();
        activity.showDialog(2);
    }

    Audio574831$17(Audio574831 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final Audio574831 activity;
    final AudioItem item;
}
