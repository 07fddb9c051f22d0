/*
 * Takes the tags fetched for one item and stores them, together with the item's own title and
 * description, in the Audio588002 owner's trackInfo fields, then opens dialog 2 with the result.
 */
package com.dornevel;

final class Audio588002_TrackInfoResultListener implements TrackInfoListener {
	final Audio588002 owner;
	final AudioItem item;
	Audio588002_TrackInfoResultListener(Audio588002 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. All track fields are set before showDialog(2), so whatever it
		// builds sees the new values.
		owner.removeDialog(3);
		owner.trackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, not null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Tag fetches bring no stream statistics, so the shoutcast section stays hidden.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Clearing the task, like trackInfoItem above, marks the fetch as finished.
		owner.trackInfoTask = null;
		owner.showDialog(2);
	}
}
