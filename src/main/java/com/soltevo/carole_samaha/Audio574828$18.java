/*
 * Opens the owner's track-info dialog for one AudioItem using only its title and description, with
 * the artist, album, year and shoutcast fields set to empty strings.
 */
package com.soltevo.carole_samaha;

final class Audio574828$18 implements Runnable{

    Audio574828$18(Audio574828 audio574828, AudioItem audioitem){
        owner = audio574828;
        item = audioitem;
    }


    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.hideTrackInfoProgress();
        // Unlike the TrackInfo callback, this prepares the dialog before the fields are filled
        // rather than after the views are refreshed.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio574828 owner;
    final AudioItem item;
}
