/*
 * Fills the activity's track-info fields when info arrives: the title and description come from
 * the AudioItem, while artist, album and year come from the TrackInfo. It then closes the loading
 * dialog and opens the track info dialog.
 */
package com.soltevo.carole_samaha;

final class Audio574838_InfoCallback implements InfoCallback {
    final Audio574838 activity;

    final AudioItem item;

    Audio574838_InfoCallback(Audio574838 audio574838, AudioItem audioItem) {
        activity = audio574838;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo audioInfo) {
        // Get the track audioInfo and display it in the dialog.
        // Dialog 3 is the "getting track info" dialog, dialog 2 the track info dialog.
        activity.removeDialog(3);
        activity.hideTimeBar();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with the artist, album and year left blank
        // instead of stale values.
        if (audioInfo != null) {
            activity.trackInfoArtist = audioInfo.artist;
            activity.trackInfoAlbum = audioInfo.album;
            activity.trackInfoYear = audioInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackNumberFromDatabase();
        activity.showingTrackInfo = true;
        activity.displayStopCountdown();
        activity.showDialog(2);
    }
}
