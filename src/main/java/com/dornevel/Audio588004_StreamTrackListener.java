/*
 * Hands the result of a stream metadata fetch for one item back to its Audio588004 owner. Stream
 * info goes to this$0.showTrackInfo with the stored item, and an error may store the returned HTML
 * in this$0.lastBadHtml.
 */
package com.dornevel;

final class Audio588004_StreamTrackListener implements MetadataLoader.TrackListener {
    final Audio588004 this$0;
    final AudioItem item;

    Audio588004_StreamTrackListener(Audio588004 this$0, AudioItem audioitem) {
        this.this$0 = this$0;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this$0.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String errorHtml, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes are
        // ignored.
        if (error == -3 || error == -1) {
            this$0.lastBadHtml = errorHtml;
        }
    }
}
