/*
 * Receives the tags fetched for one item and writes them, together with the item's own title and
 * description, into the Audio588004 owner's trackInfo fields, then opens dialog 2.
 */
package com.dornevel;

final class Audio588004_TrackInfoResultListener implements TrackInfoListener {
    final Audio588004 this$0;
    final AudioItem item;

    Audio588004_TrackInfoResultListener(Audio588004 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Tag results carry no stream statistics, so the shoutcast text is always empty here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag is already true while dialog 2 is being built.
        this$0.showingTrackInfo = true;
        this$0.trackInfoTask = null;
        this$0.showDialog(2);
    }
}
