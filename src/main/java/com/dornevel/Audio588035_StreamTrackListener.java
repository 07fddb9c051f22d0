/*
 * Forwards metadata loader results to one Audio588035 instance: stream info goes to
 * onTrackInfoReady together with the item bound at construction, and errors never touch the
 * dialogs.
 */
package com.dornevel;

final class Audio588035_StreamTrackListener implements MetadataLoader.TrackListener {
    final AudioItem item;
    final Audio588035 this$0;

    Audio588035_StreamTrackListener(Audio588035 audio588035, AudioItem audioItem) {
        this.this$0 = audio588035;
        this.item = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        this.this$0.onTrackInfoReady(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int error) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other errors are
        // ignored here.
        if (error == -3 || error == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
