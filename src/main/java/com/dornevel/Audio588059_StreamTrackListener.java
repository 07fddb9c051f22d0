/*
 * A MetadataLoader callback bound to one AudioItem: stream info goes to the owner's showTrackInfo
 * paired with that item, and an error can only ever set the owner's lastBadHtml.
 */
package com.dornevel;

/**
 * Ties one item to the owner so the stream info is forwarded together with the item that
 * requested it.
 */
final class Audio588059_StreamTrackListener implements MetadataLoader.TrackListener
{
    final Audio588059 owner;
    final AudioItem item;

	Audio588059_StreamTrackListener(Audio588059 this$0, AudioItem audioitem)
	{
		owner = this$0;
		item = audioitem;
	}
	
    @Override
    public final void onStreamInfo(StreamInfo info)
    {
		owner.showTrackInfo(item, info);
    }	
    
    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep the returned text
        if(i == -3 || i == -1)
        	owner.lastBadHtml = s;
    }
}
