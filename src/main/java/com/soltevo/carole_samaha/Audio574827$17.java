/*
 * Handles a TrackInfoCallback answer for one AudioItem by filling the Audio574827 activity's
 * track-info fields and then showing dialog 2, after removing dialog 3. The title and description
 * always come from the item. Artist, album and year come from the returned TrackInfo, or are set
 * to empty strings when it is null.
 */
package com.soltevo.carole_samaha;

final class Audio574827$17 implements TrackInfoCallback {
   final Audio574827 this$0;
   final AudioItem val$audioItem;

   Audio574827$17(Audio574827 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio574827.access$5300(this.this$0);
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      Audio574827.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio574827.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
