/*
 * Runnable that ends a track info request on its Audio588004 owner without fetched data. It clears
 * pendingItem and trackInfoTask, fills the trackInfo fields from the item alone and opens dialog
 * 2.
 */
package com.dornevel;

final class Audio588004_TrackInfoFallback implements Runnable {
    final Audio588004 this$0;
    final AudioItem item;

    Audio588004_TrackInfoFallback(Audio588004 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void run() {
        // Same field values as a null TrackInfo in the result listener, except the task is nulled before
        // the fields are filled.
        this$0.removeDialog(3);
        this$0.pendingItem = null;
        this$0.trackInfoTask = null;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        // Set before showDialog(2), so whatever dialog 2 builds already sees the flag as true.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
