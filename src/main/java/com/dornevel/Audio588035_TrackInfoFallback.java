/*
 * Runnable that ends the waiting state for Audio588035 when an item's info will not be looked up.
 * It writes straight into the outer instance's fields: pendingTrackInfoItem and trackInfoTask
 * become null, artist, album, year and the status text are blanked, the scroll offset returns to
 * 0, and showingTrackInfo is set just before showDialog.
 */
package com.dornevel;

final class Audio588035_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio588035 this$0;

    Audio588035_TrackInfoFallback(Audio588035 audio588035, AudioItem audioItem) {
        this.this$0 = audio588035;
        this.item = audioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Unlike the listener path, the
     * task is cleared before the fields are filled.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
