/*
 * Fills the outer screen's track info fields when info arrives, then opens dialog 2 after removing
 * dialog 3 and clearing the pending track. Artist, album and year come from trackInfo, or are
 * blanked when it is null. Title and description always come from the track, and the views are
 * bound, marked as showing and refreshed before the dialog opens.
 */
package com.soltevo.carole_samaha;

final class Audio574824TrackInfoLoadCallback implements TrackInfoCallback {

  Audio574824TrackInfoLoadCallback(Audio574824 outer, AudioItem track) {
    this.outer = outer;
    this.track = track;
  }

  final Audio574824 outer;
  final AudioItem track;

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.clearPendingTrack();
    outer.trackInfoTitle = track.title;
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = track.description;
    outer.bindTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.refreshTrackInfoViews();
    outer.showDialog(2);
  }
}
