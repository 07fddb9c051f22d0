/*
 * Runnable that ends a failed track info request on its Audio587996 owner by removing dialog 3 and
 * showing the unable-to-get-track-info toast.
 */
package com.dornevel;

import android.widget.Toast;

final class Audio587996_TrackInfoErrorToast implements Runnable {
	final Audio587996 owner;
	Audio587996_TrackInfoErrorToast(Audio587996 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// Failure path: dialog 3 is closed and a long toast is shown instead of dialog 2.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
