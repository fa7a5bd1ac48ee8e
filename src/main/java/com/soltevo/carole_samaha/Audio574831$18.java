/*
 * Runnable that swaps dialog 3 for dialog 2 to show one AudioItem's track info using only its
 * title and description, with artist, album, year and shoutcast left empty. Unlike the
 * TrackInfoCallback handler, it needs no lookup result, and it calls refreshTrackInfoView before
 * assigning the fields.
 */
package com.soltevo.carole_samaha;

final class Audio574831$18 implements Runnable {
    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.refreshTrackInfoView();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.resetTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio574831$18(Audio574831 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final Audio574831 activity;
    final AudioItem item;
}
