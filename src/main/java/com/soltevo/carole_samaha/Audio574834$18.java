/*
 * Shows dialog 2 for one item with only its title and description, clearing the artist, album,
 * year and shoutcast fields.
 */
package com.soltevo.carole_samaha;

final class Audio574834$18 implements Runnable {

    final Audio574834 owner;
    final AudioItem item;

    Audio574834$18(Audio574834 audio, AudioItem item) {
        super();
        owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio574834.access$5300(owner);

        // Unlike the track-info callback, access$5500 is called here before the fields are filled.
        Audio574834.access$5500(owner);

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        Audio574834.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
