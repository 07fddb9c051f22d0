package com.dornevel;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
		final Audio588054 owner;

		TrackInfoErrorRunnable(Audio588054 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// Only dialog 3 is removed; no track info fields change.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
