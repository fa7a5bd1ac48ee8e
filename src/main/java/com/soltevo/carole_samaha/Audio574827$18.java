/*
 * Runnable that removes dialog 3 and shows dialog 2 of an Audio574827 activity for one AudioItem,
 * using only the item's title and description. Artist, album, year and the shoutcast field are
 * cleared to empty strings, so no details from an earlier track remain.
 */
package com.soltevo.carole_samaha;

final class Audio574827$18 implements Runnable {
   final Audio574827 this$0;
   final AudioItem val$audioItem;

   Audio574827$18(Audio574827 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio574827.access$5300(this.this$0);
      Audio574827.access$5500(this.this$0);
      this.this$0.trackInfoTitle = this.val$audioItem.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$audioItem.description;
      Audio574827.access$5100(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
