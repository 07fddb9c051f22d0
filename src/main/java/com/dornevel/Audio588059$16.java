package com.dornevel;

/**
 * Ties one item to the owner so the playlist result is forwarded together with the item that
 * requested it.
 */
final class Audio588059$16 implements PlaylistListenerHolder.PlaylistListener
{
    final Audio588059 owner;
    final AudioItem item;

	Audio588059$16(Audio588059 this$0, AudioItem audioitem)
	{
		owner = this$0;
		item = audioitem;
	}
	
    @Override
    public final void onPlaylistInfo(PlaylistInfo info)
    {
		Audio588059.access$3300(owner, item, info);
    }	
    
    @Override
    public final void onError(String s, int i)
    {
        // Only these error codes keep the returned text
        if(i == -3 || i == -1)
        	owner.lastBadHtml = s;
    }
}
