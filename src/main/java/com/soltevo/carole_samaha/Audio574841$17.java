/*
 * Fills the outer object's track-info fields from a fetched TrackInfo and from the item's title
 * and description, then closes dialog 3 and shows dialog 2.
 */
package com.soltevo.carole_samaha;

final class Audio574841$17
  implements TrackInfoCallback
{
	  final Audio574841 outer;
	    final AudioItem item;
  
  public void onTrackInfo(TrackInfo trackInfo)
  {
      outer.removeDialog(3);
      outer.freeFullSizeAlbumArt();
    outer.trackInfoTitle = item.title;
    // A null TrackInfo still opens the dialog, with artist, album and year set to empty strings.
    if (trackInfo != null)
    {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
    }
    else
    {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.setTrackInfoText();
    outer.showingTrackInfo = true;
    outer.setNotTaskRunning();
    outer.showDialog(2);
  }
  
  Audio574841$17(Audio574841 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
  }
}
