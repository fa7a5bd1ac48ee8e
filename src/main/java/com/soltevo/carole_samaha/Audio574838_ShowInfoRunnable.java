package com.soltevo.carole_samaha;

/**
 * Fallback when no track details are fetched; fields cleared to empty strings so earlier values
 * don't show.
 */
final class Audio574838_ShowInfoRunnable implements Runnable {
    // Shows the track info dialog with only the item's title and description.
    final Audio574838 activity;

    final AudioItem item;

    Audio574838_ShowInfoRunnable(Audio574838 audio574838, AudioItem audioItem) {
        activity = audio574838;
        item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is the "getting track info" dialog, dialog 2 the track info dialog.
        activity.removeDialog(3);
        activity.hideTimeBar();
        activity.displayStopCountdown();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.setTrackNumberFromDatabase();
        activity.showingTrackInfo = true;
        // Fields are set first because the dialog reads them when it is built.
        activity.showDialog(2);
    }
}
