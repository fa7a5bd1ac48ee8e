/*
 * Forwards a metadata fetch result for one audio item to its Audio574834 owner through
 * access$3300. It also keeps the raw html of some failures on the owner.
 */
package com.soltevo.carole_samaha;

import com.soltevo.carole_samaha.TrackMetadataFetcher.ResultListener;

final class Audio574834$16 implements ResultListener {

    final Audio574834 owner;
    final AudioItem item;

    Audio574834$16(Audio574834 audio, AudioItem item) {
        super();
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackMetadata) {
        Audio574834.access$3300(owner, item, trackMetadata);
    }

    @Override
    public final void onError(String html, int i) {
        // Only codes -3 and -1 store the html in lastBadHtml; every other code is ignored.
        switch(i) {
            default:
                break;

            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
