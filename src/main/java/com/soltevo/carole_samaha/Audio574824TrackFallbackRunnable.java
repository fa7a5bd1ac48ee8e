/*
 * Opens track info dialog 2 using only the track's own title and description. It first removes
 * dialog 3, clears the pending track and refreshes the views, then blanks the artist, album, year
 * and shoutcast fields, binds the views and marks the info as showing.
 */
package com.soltevo.carole_samaha;

final class Audio574824TrackFallbackRunnable implements Runnable {

  Audio574824TrackFallbackRunnable(Audio574824 outer, AudioItem track) {
    this.outer = outer;
    this.track = track;
  }

  final Audio574824 outer;
  final AudioItem track;

  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.clearPendingTrack();
    outer.refreshTrackInfoViews();
    outer.trackInfoTitle = track.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = track.description;
    outer.bindTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
