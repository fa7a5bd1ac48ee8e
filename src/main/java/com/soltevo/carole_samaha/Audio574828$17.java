/*
 * Fills the owner's track-info fields from a TrackInfo callback for one AudioItem, then removes
 * dialog 3, hides the progress indicator and shows dialog 2.
 */
package com.soltevo.carole_samaha;

final class Audio574828$17 implements TrackInfoCallback{

    Audio574828$17(Audio574828 audio574828, AudioItem audioitem){
        owner = audio574828;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog: artist, album and year become empty strings,
        // while the title and description come from the item.
        if (trackinfo!=null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio574828 owner;
    final AudioItem item;
}
