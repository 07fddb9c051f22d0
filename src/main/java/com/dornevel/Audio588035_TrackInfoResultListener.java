/*
 * Receives a metadata lookup result for one item on behalf of Audio588035 and stores it in the
 * fields that dialog 2 shows. Title and description always come from the item bound at
 * construction, and only artist, album and year come from the result. pendingTrackInfoItem is
 * cleared at the start and trackInfoTask only at the end, so the activity keeps the task reference
 * while the fields are written.
 */
package com.dornevel;

final class Audio588035_TrackInfoResultListener implements TrackInfoListener {
    final AudioItem item;
    final Audio588035 this$0;

    Audio588035_TrackInfoResultListener(Audio588035 audio588035, AudioItem audioItem) {
        this.this$0 = audio588035;
        this.item = audioItem;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. A null trackInfo still opens the dialog, with
     * empty artist, album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTrackInfoItem = null;
        this.this$0.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.trackInfoScrollY = 0;
        // The fields and the flag are set before the task is cleared and dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoTask = null;
        this.this$0.showDialog(2);
    }
}
