package com.soltevo.carole_samaha;

/**
 * Callback that fills in the activity's track-info fields for the item and opens dialog 2.
 */
final class Audio574836$17 implements TrackInfoCallback
{
  final Audio574836 activity;
  final AudioItem item;

  Audio574836$17(Audio574836 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown in its place.
    this.activity.removeDialog(3);
    Audio574836.access$5300(this.activity);
    this.activity.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // Without track info, the fields are blanked so that values from an earlier track are not
      // shown.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    // Title and description come from the item whether or not track info arrived.
    this.activity.trackInfoDescription = this.item.description;
    Audio574836.access$5100(this.activity);
    this.activity.showingTrackInfo = true;
    Audio574836.access$5500(this.activity);
    this.activity.showDialog(2);
  }
}
