package com.dornevel;

import android.widget.Toast;

final class Audio588004$19 implements Runnable {
    final Audio588004 this$0;

    Audio588004$19(Audio588004 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // Dialog 3 is removed first; duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
