/*
 * Fills the activity's track-info fields from a lookup result for one item, then marks track info
 * as showing and opens dialog 2.
 */
package com.soltevo.carole_samaha;

final class Audio574830$17 implements TrackInfoCallback {
    final Audio574830 audio;
    final AudioItem item;

    Audio574830$17(Audio574830 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed and clearTrackInfo() runs before any field is assigned, so its
        // effects come before the new values.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackInfoTitle = item.title;
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            // A null result still shows the dialog, with empty artist, album and year but the
            // item's title and description.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfo();
        audio.showDialog(2);
    }//onTrackInfo
}
