/*
 * Closes dialog 3, frees the full-size album art and shows track info with only the item's title
 * and description, the other fields blanked; this gives the same result as the null-TrackInfo path
 * of Audio574841$17.
 */
package com.soltevo.carole_samaha;

final class Audio574841$18
  implements Runnable
{
  final Audio574841 outer;
    final AudioItem item;

  Audio574841$18(Audio574841 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
  }
  
  public final void run()
  {
      outer.removeDialog(3);
      outer.freeFullSizeAlbumArt();
      outer.setNotTaskRunning();

      outer.trackInfoTitle = item.title;
     outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
     outer.trackInfoYear = "";
     outer.trackInfoShoutcast = "";
      outer.trackInfoDescription = item.description;
      outer.setTrackInfoText();
      outer.showingTrackInfo = true;
     outer.showDialog(2);

  }
}
