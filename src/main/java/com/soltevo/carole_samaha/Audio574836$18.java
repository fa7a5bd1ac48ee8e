/*
 * Shows the track-info dialog for one item with only its title and description, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package com.soltevo.carole_samaha;

final class Audio574836$18
  implements Runnable
{
  final Audio574836 activity;
  final AudioItem item;

  Audio574836$18(Audio574836 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same steps as a tag result: dialog 3 closes and the pending task and item are cleared before
    // dialog 2 opens.
    this.activity.removeDialog(3);
    this.activity.pendingTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
