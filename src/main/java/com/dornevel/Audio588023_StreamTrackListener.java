/*
 * Callback pair for a metadata loader running on behalf of Audio588023. Successful stream info
 * goes to showTrackInfo with the item fixed at construction; errors only ever record text in
 * lastBadHtml and never touch the dialogs.
 */
package com.dornevel;

/**
 * Bound to one item, so the stream's info is forwarded to the outer class together with that item.
 */
final class Audio588023_StreamTrackListener implements com.dornevel.MetadataLoader.TrackListener {
    final com.dornevel.Audio588023 this$0;
    final com.dornevel.AudioItem item;

    Audio588023_StreamTrackListener(com.dornevel.Audio588023 _this0, com.dornevel.AudioItem item) {
        super();
        this.this$0 = _this0;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(com.dornevel.StreamInfo pd) {
        this.this$0.showTrackInfo(this.item, pd);
    }

    @Override
    public final void onError(String error, int type) {
        // Despite its name, url holds the outer activity instance, not an address; it is only a
        // shorthand for this$0.
        com.dornevel.Audio588023 url = this.this$0;
        // Type -3 falls through to -1, so both store the error text in lastBadHtml. All other
        // types are ignored.
        switch (type) {
            case -3: {
            }
            case -1: {
                url.lastBadHtml = error;
            }
            default: {
            }
        }
        return;
    }
}
