/*
 * Receives the outcome of a metadata lookup for one item and copies it into the Audio588005 fields
 * that dialog 2 displays. The item bound at construction supplies title and description, while the
 * result supplies only artist, album and year. Dialog 3 is removed and the pending item cleared
 * first, so the waiting state ends before the new dialog is opened.
 */
package com.dornevel;

/**
 * Fills the track info fields from the lookup result and shows dialog 2 in place of dialog 3.
 */
final class Audio588005_TrackInfoResultListener implements TrackInfoListener {
	Audio588005_TrackInfoResultListener(Audio588005 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo t) {
		this.activity.removeDialog(3);
		this.activity.clearPendingTrackInfo();
		this.activity.trackInfoTitle = this.item.title;
		// With a null result the fields are blanked, so values from a previously shown item cannot
		// remain.
		if (t != null) {
			this.activity.trackInfoArtist = t.artist;
			this.activity.trackInfoAlbum = t.album;
			this.activity.trackInfoYear = t.year;
		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// Always cleared, whatever the result holds.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.resetTrackInfoScrollY();
		this.activity.showingTrackInfo = true;
		// Called after the fields are filled and before the dialog opens.
		this.activity.clearTrackInfoTask();
		this.activity.showDialog(2);
	}

	final AudioItem item;
	final Audio588005 activity;
}
