/*
 * Receives track info for one item, removes dialog 3, fills the owner's track-info fields from the
 * item and trackInfo, and then shows dialog 2.
 */
package com.soltevo.carole_samaha;

final class Audio574834$17 implements TrackInfoCallback {

    final Audio574834 owner;
    final AudioItem item;

    Audio574834$17(Audio574834 audio, AudioItem item) {
        super();
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio574834.access$5300(owner);

        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still opens the dialog, with blank artist, album and year.
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blanked, and the description always comes from the item rather than
        // trackInfo.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio574834.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio574834.access$5500(owner);
        owner.showDialog(2);
    }
}
