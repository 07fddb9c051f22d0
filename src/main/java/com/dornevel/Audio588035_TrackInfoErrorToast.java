/*
 * Runnable posted against one Audio588035 instance to end a failed track info request; it leaves
 * every track info field and the pending task untouched.
 */
package com.dornevel;

import android.widget.Toast;

final class Audio588035_TrackInfoErrorToast implements Runnable {
    final Audio588035 this$0;

    Audio588035_TrackInfoErrorToast(Audio588035 audio588035) {
        this.this$0 = audio588035;
    }

    /**
     * Removes dialog 3 and shows a long toast. No track info dialog is opened.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
