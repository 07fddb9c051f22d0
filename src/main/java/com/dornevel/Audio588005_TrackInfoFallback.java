/*
 * Runnable used when no lookup result will arrive for an item: it ends the waiting state on
 * Audio588005 by removing dialog 3 and dropping the pending item and task, then opens dialog 2.
 */
package com.dornevel;

/**
 * Shows track info for the item with only its title and description, clearing every looked-up
 * field.
 */
final class Audio588005_TrackInfoFallback implements Runnable {
	Audio588005_TrackInfoFallback(Audio588005 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearPendingTrackInfo();
		// Unlike the callback path, the task is cleared before the fields are set.
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		// Artist, album, year and the status text are blanked rather than kept, since no lookup
		// supplied them for this item.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScrollY();
		// The flag is set before showDialog, just as in the callback path.
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}

	final AudioItem item;
	final Audio588005 activity;
}
