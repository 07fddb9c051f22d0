/*
 * Receives the tags fetched for one item and writes them, together with the item's own title and
 * description, into the Audio587996 owner's track fields, then opens dialog 2 with the finished
 * result.
 */
package com.dornevel;

final class Audio587996_TrackInfoResultListener implements TrackInfoListener {
	final Audio587996 owner;
	final AudioItem item;
	Audio587996_TrackInfoResultListener(Audio587996 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed first. All track fields are set before showDialog(2), so whatever it
		// builds sees the new values.
		owner.removeDialog(3);
		owner.pendingItem = null;
		owner.trackTitle = item.title;
		// A null TrackInfo leaves artist, album and year as empty strings, not null.
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		// Tag results carry no stream statistics, so the shoutcast section stays empty.
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		// Clearing the task here, together with pendingItem above, marks the fetch as done.
		owner.metadataTask = null;
		owner.showDialog(2);
	}
}
