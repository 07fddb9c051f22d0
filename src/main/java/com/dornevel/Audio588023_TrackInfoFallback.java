/*
 * Runnable that ends the waiting state for Audio588023 when no metadata will be fetched for an
 * item. It writes straight into the outer instance's fields: the pending item and task become
 * null, title and description come from the item, the scroll offset returns to 0, and dialog 2
 * opens after showingTrackInfo is set.
 */
package com.dornevel;

final class Audio588023_TrackInfoFallback implements Runnable {
    final com.dornevel.Audio588023 this$0;
    final com.dornevel.AudioItem item;

    Audio588023_TrackInfoFallback(com.dornevel.Audio588023 _this0, com.dornevel.AudioItem item) {
        super();
        this.this$0 = _this0;
        this.item = item;
    }

    /**
     * Fills the same fields as the track info callback but leaves every fetched value empty, so
     * nothing from the previous item remains.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoItem = null;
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
