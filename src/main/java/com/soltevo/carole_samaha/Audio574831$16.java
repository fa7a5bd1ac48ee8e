/*
 * Passes a track-info fetch result for one AudioItem to the stored Audio574831 instance: on
 * success it calls showTrackInfo with the item and the metadata.
 */
package com.soltevo.carole_samaha;

final class Audio574831$16 implements TrackInfoFetcher.ResultListener {
    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String html, int errorCode) {
        // Only error codes -3 and -1 store the html in lastBadHtml; any other code returns and
        // leaves it unchanged.
        switch (errorCode) {
            case -3:
                break;
            case -1:
                break;
            default:
                return;
        }

        activity.lastBadHtml = html;
    }

    Audio574831$16(Audio574831 activity, AudioItem audioItem) {
        this.activity = activity;
        item = audioItem;
    }

    final Audio574831 activity;
    final AudioItem item;
}
