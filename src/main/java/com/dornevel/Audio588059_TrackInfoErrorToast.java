/*
 * A Runnable that ends a failed track-info request on the owner, which is also the toast's
 * Context, so the message text comes from the owner's resources.
 */
package com.dornevel;

import android.widget.Toast;

final class Audio588059_TrackInfoErrorToast implements Runnable
{
    // fields
    final Audio588059 owner;

	Audio588059_TrackInfoErrorToast(Audio588059 owner)
	{
    	this.owner = owner;
	}

	/**
	 * Closes dialog 3, then shows a long toast.
	 */
	@Override
	public final void run()
	{
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
