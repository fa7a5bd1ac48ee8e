/*
 * Receives a TrackMetadataLoader result for one AudioItem of an Audio574827 activity. A result is
 * passed, together with that item, to the activity's access$3300. An error message is stored in
 * metadataError only for codes -3 and -1; any other code is ignored.
 */
package com.soltevo.carole_samaha;

final class Audio574827$16 implements TrackMetadataLoader.ResultListener {
   final Audio574827 this$0;
   final AudioItem val$audioItem;

   Audio574827$16(Audio574827 activity, AudioItem audioItem) {
      this.this$0 = activity;
      this.val$audioItem = audioItem;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      Audio574827.access$3300(this.this$0, this.val$audioItem, metadata);
   }

   @Override
   public final void onError(String message, int code) {
      switch(code) {
      case -3:
      case -1:
         this.this$0.metadataError = message;
      default:
      }
   }
}
