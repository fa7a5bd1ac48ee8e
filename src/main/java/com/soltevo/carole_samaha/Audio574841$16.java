/*
 * Passes a metadata fetch outcome for one AudioItem back to the outer Audio574841.
 */
package com.soltevo.carole_samaha;

final class Audio574841$16
  implements MetadataFetchTask.ResultListener
{
  final Audio574841 outer;
    final AudioItem item;

  
  public void onResult(TrackMetadata metadata)
  {
    
	  outer.onMetadataTaskResult(item, metadata);
  }
  
  public void onError(String url, int errorCode)
  {
    // Only codes -3 and -1 store the url in lastFailedUrl; all other codes fall to default and are
    // dropped.
    switch (errorCode)
    {
    default: 
      break;
    case -3: 
    case -1: 
    outer.lastFailedUrl = url;
  }
}

Audio574841$16(Audio574841 audio, AudioItem item) {
    this.outer = audio;
    this.item = item;
}}
