/*
 * Listener for a metadata lookup started by Audio588023 for one item; it turns the result into the
 * fields that dialog 2 reads. The item bound at construction gives title and description, while
 * the result may give artist, album and year. The pending item is cleared at the start, but the
 * task only just before dialog 2 opens.
 */
package com.dornevel;

final class Audio588023_TrackInfoResultListener implements com.dornevel.TrackInfoListener {
    final com.dornevel.Audio588023 this$0;
    final com.dornevel.AudioItem item;

    Audio588023_TrackInfoResultListener(com.dornevel.Audio588023 _this0, com.dornevel.AudioItem item) {
        super();
        this.this$0 = _this0;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown, and showingTrackInfo is set first.
     */
    @Override
    public final void onTrackInfo(com.dornevel.TrackInfo ti) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        // With no info, the fields are cleared so values from an earlier item do not stay on
        // screen.
        if (ti != null) {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Always cleared, whether or not info arrived.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // Each item's dialog opens scrolled to the top, whatever offset the previous item left
        // behind.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        this.this$0.showDialog(2);
    }
}
