/*
 * Turns a tag-parsing result for one item into the track-info dialog: it closes dialog 3, clears
 * the pending task and item, fills the activity's track-info fields, then opens dialog 2.
 */
package com.soltevo.carole_samaha;

final class Audio574836$17 implements ResultListener
{
  final Audio574836 activity;
  final AudioItem item;

  Audio574836$17(Audio574836 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TagParser trackInfo)
  {
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // A null result, which onUnableToRetrieve also passes in, sets artist, album and year to empty
    // strings, so values from an earlier item are overwritten.
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
  }

  @Override
  public final void onUnableToRetrieve(String message)
  {
    // Tags that can't be read count as no track info.
    onResult(null);
  }
}
