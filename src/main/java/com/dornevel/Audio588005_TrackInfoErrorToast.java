/*
 * Runs against one Audio588005 instance and changes none of its track info fields, so any pending
 * item or task there stays as it was.
 */
package com.dornevel;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Audio588005_TrackInfoErrorToast implements Runnable {
	Audio588005_TrackInfoErrorToast(Audio588005 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio588005 activity;
}
