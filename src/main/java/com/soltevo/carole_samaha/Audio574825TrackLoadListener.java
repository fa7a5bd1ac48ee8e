/*
 * Relays one track's metadata fetch to the outer screen: a fetched result goes straight to
 * showTrackInfo, while an error only records its description in lastFailedUrl.
 */
package com.soltevo.carole_samaha;

final class Audio574825TrackLoadListener implements MetadataFetchTask.ResultListener {

  Audio574825TrackLoadListener(Audio574825 outer, AudioItem track) {
    this.outer = outer;
    this.track = track;
  }

  final Audio574825 outer;
  final AudioItem track;

  @Override
  public final void onMetadataFetched(TrackMetadata metadata) {
    outer.showTrackInfo(track, metadata);
  }

  @Override
  public final void onFetchError(String description, int statusCode) {
    // Only status codes -3 and -1 are recorded; any other error code is dropped with no effect.
    if (statusCode == -3
      || statusCode == -1) {
      outer.lastFailedUrl = description;
    }
  }
}
