/*
 * Receives the outcome of a metadata fetch for one audio item; a successful result goes straight
 * to the activity's track-info display.
 */
package com.soltevo.carole_samaha;

final class Audio574836$16 implements MetadataFetchTask.ResultListener
{
  final Audio574836 activity;
  final AudioItem item;

  Audio574836$16(Audio574836 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataFetched(TrackMetadata result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String content, int code)
  {
    // Only error codes -3 and -1 keep the returned content, in lastBadHtml; any other code leaves
    // it untouched.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = content;
  }
}
