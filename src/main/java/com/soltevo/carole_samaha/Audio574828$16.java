/*
 * Forwards a metadata fetch result for one AudioItem to the owner's showTrackInfo; on failure
 * codes -3 or -1 it stores the failure string in owner.lastBadHtml.
 */
package com.soltevo.carole_samaha;

final class Audio574828$16 implements MetadataFetchTask.ResultListener{

    final Audio574828 owner;
    final AudioItem item;

    Audio574828$16(Audio574828 audio574828, AudioItem audioitem){
        owner = audio574828;

        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onFailure(String s, int i)
    {
        if (i==-3 || i==-1){
            owner.lastBadHtml=s;
        }
    }
}
