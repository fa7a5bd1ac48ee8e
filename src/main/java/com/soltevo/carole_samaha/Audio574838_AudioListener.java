package com.soltevo.carole_samaha;

/**
 * Passes downloaded track info to the activity and keeps failing HTML for some error reasons.
 */
final class Audio574838_AudioListener implements Downloader.AudioListener {

    final Audio574838 activity;

    final AudioItem item;

    Audio574838_AudioListener(Audio574838 audio574838, AudioItem audioItem) {
        activity = audio574838;
        item = audioItem;
    }

    @Override
    public final void onResult(AudioResult audioResult) {
        // We've got the track info (or at least some of it).
        activity.showTrackInfo(item, audioResult);
    }

    @Override
    public final void onError(String html, int reason) {
        // Save the last bad html to aid troubleshooting errors (reasons -3 and -1 only).
        if (reason != -3 && reason != -1) {
            return;
        }
        activity.lastBad7Html = html;
    }
}
