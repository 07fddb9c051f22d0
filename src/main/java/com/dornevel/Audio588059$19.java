package com.dornevel;

import android.widget.Toast;

final class Audio588059$19 implements Runnable
{
    // fields
    final Audio588059 owner;

	Audio588059$19(Audio588059 this$0)
	{
    	owner = this$0;
	}

	/**
	 * Closes dialog 3, then shows a long toast; 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

}
