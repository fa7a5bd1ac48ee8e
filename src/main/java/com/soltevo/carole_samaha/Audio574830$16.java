/*
 * Hands a fetched metadata result for one audio item, with that item, to the activity's track-info
 * display.
 */
package com.soltevo.carole_samaha;

final class Audio574830$16 implements MetadataFetchTask.ResultListener {
    final Audio574830 audio;
    final AudioItem item;

    Audio574830$16(Audio574830 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata result) {
        audio.showTrackInfo(item, result);
    }//onResult

    @Override
    public final void onError(final String message, final int errorCode) {
        // Only codes -3 and -1 store the message in lastBadHtml; every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                audio.lastBadHtml = message;
        }
    }//onError
}
