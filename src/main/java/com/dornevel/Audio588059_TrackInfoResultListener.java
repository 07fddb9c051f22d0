/*
 * A TrackInfoListener bound to one AudioItem that turns a lookup result into the owner's
 * track-info fields and then opens dialog 2.
 */
package com.dornevel;

final class Audio588059_TrackInfoResultListener implements TrackInfoListener
{
    final Audio588059 owner;
    final AudioItem item;

    Audio588059_TrackInfoResultListener(Audio588059 owner, AudioItem audioitem)
	{
    	this.owner = owner;
		item = audioitem;
	}
    
    /**
     * Dialog 3 is removed before dialog 2 is shown. A null result still opens the dialog, with
     * artist, album and year set to empty strings. Title and description always come from the
     * item.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A non-null result's artist, album and year are copied as they are, so null fields in the
        // result are passed on as nulls.
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;            
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // A lookup result never supplies the Shoutcast field, so it is blanked on every call.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
