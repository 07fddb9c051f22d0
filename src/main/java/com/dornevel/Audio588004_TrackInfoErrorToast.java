/*
 * Runnable that ends a failed track info request on its Audio588004 owner: dialog 3 is removed and
 * a long unable-to-get-track-info toast is shown.
 */
package com.dornevel;

import android.widget.Toast;

final class Audio588004_TrackInfoErrorToast implements Runnable {
    final Audio588004 this$0;

    Audio588004_TrackInfoErrorToast(Audio588004 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
