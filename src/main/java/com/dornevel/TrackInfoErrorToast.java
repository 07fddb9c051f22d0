/*
 * Removes dialog 3 from the outer object and shows a long toast saying track info is unavailable.
 */
package com.dornevel;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final Audio588037 outer;
	
	TrackInfoErrorToast(Audio588037 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
