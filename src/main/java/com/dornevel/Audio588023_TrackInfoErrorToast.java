/*
 * Runnable posted for Audio588023 when track info cannot be obtained: it removes dialog 3, then
 * shows the unable_to_get_track_info message as a toast.
 */
package com.dornevel;

final class Audio588023_TrackInfoErrorToast implements Runnable {
    final com.dornevel.Audio588023 this$0;

    Audio588023_TrackInfoErrorToast(com.dornevel.Audio588023 _this0) {
        super();
        this.this$0 = _this0;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        android.widget.Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
