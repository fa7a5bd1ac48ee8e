/*
 * Shows the track-info dialog for an item using only its title and description, with the other
 * fields empty.
 */
package com.soltevo.carole_samaha;

final class Audio574830$18 implements Runnable {
    final Audio574830 audio;
    final AudioItem item;

    Audio574830$18(Audio574830 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Unlike the lookup callback, refreshTrackInfo() runs here before the fields are assigned,
        // not after.
        audio.refreshTrackInfo();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }//run
}
