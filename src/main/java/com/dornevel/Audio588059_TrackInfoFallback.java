/*
 * Opens the owner's dialog 2 for an item without any lookup result. It clears trackInfoItem and
 * trackInfoTask, sets trackInfoScrollY to 0 and sets showingTrackInfo before calling
 * showDialog(2), so every field it writes is already in place when the dialog is requested.
 */
package com.dornevel;

final class Audio588059_TrackInfoFallback
    implements Runnable
{
    // fields
    final Audio588059 owner;
    final AudioItem item;

    Audio588059_TrackInfoFallback(Audio588059 owner, AudioItem audioitem)
	{
    	this.owner = owner;
		item = audioitem;
	}

    /**
     * Same dialog sequence as the track-info callback, but every looked-up field is blank. Only
     * title and description come from the item.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
